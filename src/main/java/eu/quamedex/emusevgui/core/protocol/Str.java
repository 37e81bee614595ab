/*
 * String data field that decodes the received bytes with the platform charset and marks whether a
 * value is present. DataField then finishes handling the reception.
 */
package eu.quamedex.emusevgui.core.protocol;

import eu.quamedex.emusevgui.core.parameters.IStringParameter;

import java.nio.ByteBuffer;

public class Str extends DataField implements IStringParameter {

    private String mStringValue;

    public Str() {
        super();
    }

    public Str(int number, String name, String title) {
        super(number, name, title);
    }

    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public String getStringValue() {
        return mStringValue;
    }

    @Override
    public void onFieldReceived(ByteBuffer rawData) {
        if (rawData.hasRemaining()) {
            mHasValue = true;
            try {
                // Decodes only the field's window of the shared sentence array; a decoding failure
                // leaves an empty string with no value.
                mStringValue = new String(rawData.array(), rawData.position(),
                        rawData.remaining());
            } catch (Exception e) {
                mStringValue = "";
                mHasValue = false;
            }
        } else {
            // An empty field clears the value flag but keeps the previous string.
            mHasValue = false;
        }
        super.onFieldReceived(rawData);
    }

    public void setStringValue(String stringValue) {
        mStringValue = stringValue;
    }
}
