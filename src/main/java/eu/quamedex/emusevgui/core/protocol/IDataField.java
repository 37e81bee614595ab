package eu.quamedex.emusevgui.core.protocol;

import java.nio.ByteBuffer;

/**
 * One field of a sentence, fed with its raw text when the sentence arrives.
 */
public interface IDataField {

    /**
     * The field's 1-based position in its sentence.
     */
    int getFieldNumber();

    /**
     * The remaining bytes are the field's text; the implementations here read the backing array
     * and leave the position unchanged.
     */
    void onFieldReceived(ByteBuffer rawData);

    void onFieldTimedOut();

    void registerParameter();

    void deregisterParameter();
}
