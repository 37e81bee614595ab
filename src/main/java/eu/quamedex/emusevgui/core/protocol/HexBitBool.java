package eu.quamedex.emusevgui.core.protocol;

import com.google.gson.annotations.SerializedName;

import eu.quamedex.emusevgui.core.parameters.IBooleanParameter;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Hex bit field: the whole number is an int parameter, and each named bit is a boolean parameter
 * of its own, notified whenever the number changes.
 */
public class HexBitBool extends DataField implements IIntParameter {

    @SerializedName("Bits")
    private List<Bit> mBits;

    private int mIntValue;

    /**
     * The named bit whose Number is index, or null.
     */
    public DataField getBitByIndex(int index) {
        if (mBits != null) {
            for (Bit bit : mBits) {
                if (bit.getFieldNumber() == index) {
                    return bit;
                }
            }
        }
        return null;
    }

    @Override
    public int getIntValue() {
        return mIntValue;
    }

    @Override
    public void deregisterParameter() {
        super.deregisterParameter();
        if (mBits != null) {
            for (Bit bit : mBits) {
                bit.deregisterParameter();
            }
        }
    }

    @Override
    public void onFieldReceived(ByteBuffer rawData) {
        // Cleared first so an empty or unparsable field ends without a value.
        mHasValue = false;
        if (rawData.hasRemaining()) {
            try {
                // Parsed as long and then cast so that eight digits with the top bit set fit:
                // "FFFFFFFF" gives -1, where Integer.parseInt would throw.
                mIntValue = (int) Long.parseLong(
                        new String(rawData.array(), rawData.position(), rawData.remaining()), 16);
                mHasValue = true;
            } catch (NumberFormatException e) {
                mHasValue = false;
            }
        }
        // The word is announced before its bits are updated.
        super.onFieldReceived(rawData);
        if (mBits != null) {
            for (Bit bit : mBits) {
                // On a failed parse mIntValue keeps the old number; the bits then carry hasValue
                // false.
                bit.mHasValue = mHasValue;
                // Example: word 0x0A gives true for bit 1 and false for bit 2. Java uses only the
                // low five bits of the shift count, so bit 33 reads bit 1.
                bit.mBooleanValue = ((mIntValue >> bit.getFieldNumber()) & 1) != 0;
                // Only notifies through DataField; the bit's value is already set.
                bit.onFieldReceived(rawData);
            }
        }
    }

    @Override
    public void onFieldTimedOut() {
        super.onFieldTimedOut();
        if (mBits != null) {
            for (Bit bit : mBits) {
                bit.onFieldTimedOut();
            }
        }
    }

    @Override
    public void registerParameter() {
        super.registerParameter();
        if (mBits != null) {
            for (Bit bit : mBits) {
                bit.registerParameter();
            }
        }
    }

    /**
     * One named bit; Number is the bit index. Its value is set by the owning HexBitBool.
     */
    static class Bit extends DataField implements IBooleanParameter {

        private boolean mBooleanValue;

        @Override
        public boolean getBooleanValue() {
            return mBooleanValue;
        }
    }
}
