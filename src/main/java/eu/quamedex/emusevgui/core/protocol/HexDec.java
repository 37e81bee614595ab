package eu.quamedex.emusevgui.core.protocol;

import com.google.gson.annotations.SerializedName;

import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;

import java.nio.ByteBuffer;

/**
 * Numeric field given as hex text (or decimal with IsDecimal); value = (raw + offset) * multiplier.
 */
public class HexDec extends DataField implements IIntParameter, IFloatParameter {

    @SerializedName("Multiplier")
    private double mMultiplier = 1;

    @SerializedName("Offset")
    private int mOffset = 0;

    @SerializedName("IsSigned")
    private boolean mIsSigned = false;

    @SerializedName("IsDecimal")
    private boolean mIsDecimal = false;

    private long mRawValue;

    @Override
    public float getFloatValue() {
        // The offset is added before multiplying: raw 100, offset -40, multiplier 0.1 gives 6.0.
        return (float) ((mRawValue + mOffset) * mMultiplier);
    }

    @Override
    public int getIntValue() {
        // The cast truncates toward zero, so 6.9 gives 6 and -6.9 gives -6.
        return (int) ((mRawValue + mOffset) * mMultiplier);
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * An empty or unreadable field leaves no value.
     */
    @Override
    public void onFieldReceived(ByteBuffer rawData) {
        mHasValue = false;
        if (rawData.hasRemaining()) {
            String text = new String(rawData.array(), rawData.position(), rawData.remaining());
            try {
                long raw = Long.parseLong(text, mIsDecimal ? 10 : 16);
                // Each hex digit is 4 bits, so "FE4E" is 16 bits wide; the bits < 64 test below is
                // needed because Java shifts longs by the count modulo 64.
                int bits = text.length() * 4;
                // Two's complement over the field's own width: "FE4E" gives -434.
                if (mIsSigned && !mIsDecimal && bits < 64 && raw >= (1L << (bits - 1))) {
                    raw -= (1L << bits);
                }
                mRawValue = raw;
                mHasValue = true;
            } catch (NumberFormatException e) {
                mHasValue = false;
            }
        }
        // Listeners are notified even when parsing failed, so they see hasValue false.
        super.onFieldReceived(rawData);
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }
}
