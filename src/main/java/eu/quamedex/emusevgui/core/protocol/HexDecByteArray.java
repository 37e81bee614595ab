package eu.quamedex.emusevgui.core.protocol;

import com.google.gson.annotations.SerializedName;

import eu.quamedex.emusevgui.core.parameters.IFloatArrayParameter;

import java.nio.ByteBuffer;

/**
 * Field of hex byte pairs, one value per byte: value[i] = (byte + offset) * multiplier.
 */
public class HexDecByteArray extends DataField implements IFloatArrayParameter {

    @SerializedName("Multiplier")
    private double mMultiplier = 1;

    @SerializedName("Offset")
    private int mOffset = 0;

    private float[] mValues;

    @Override
    public float[] getFloatArrayValue() {
        return mValues;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * An empty or unreadable field leaves no value; a trailing odd digit is ignored.
     */
    @Override
    public void onFieldReceived(ByteBuffer rawData) {
        mHasValue = false;
        if (rawData.hasRemaining()) {
            String text = new String(rawData.array(), rawData.position(), rawData.remaining());
            try {
                // Example: "0A14" with multiplier 0.5 gives [5.0, 10.0]; "0A1" gives [5.0].
                float[] values = new float[text.length() / 2];
                for (int i = 0; i < values.length; i++) {
                    int b = Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
                    values[i] = (float) ((b + mOffset) * mMultiplier);
                }
                // Assigned only once every pair has parsed, so a bad pair leaves the previous
                // array in place with hasValue false.
                mValues = values;
                mHasValue = true;
            } catch (NumberFormatException e) {
                mHasValue = false;
            }
        }
        // Notifies on failure too.
        super.onFieldReceived(rawData);
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }
}
