/*
 * Describes one protocol sentence as loaded by Gson: its name, title, polling and timeout flags
 * and its data fields. Received field data is handed to the fields by list position, and
 * registration, timeout and deregistration calls are forwarded to the fields.
 */
package eu.quamedex.emusevgui.core.protocol;

import eu.quamedex.emusevgui.core.utils.EncryptionUtils;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Sentence {
    /**
     * Defaults to true, so a sentence times out unless configured otherwise.
     */
    @SerializedName("IsTimingOut")
    private boolean mIsTimingOut = true;

    @SerializedName("Title")
    private String mTitle;

    @SerializedName("Name")
    private String mName;

    @SerializedName("IsPolled")
    private boolean mIsPolled;

    @SerializedName("DataFields")
    private List<IDataField> mDataFields;

    /**
     * Cached bytes of mName using the platform charset; setName clears it.
     */
    byte[] mNameBuffer;

    public Sentence() {
        this(null, null);
    }

    /**
     * The title comes first here but second in the three-argument constructor.
     */
    public Sentence(String title, String name) {
        this(name, title, false);
    }

    public Sentence(String name, String title, boolean isPolled) {
        mTitle = title;
        mName = name;
        mIsPolled = isPolled;
    }

    public static String getAlias() {
        return Sentence.class.getSimpleName();
    }

    public void deregisterParameters() {
        Iterator<IDataField> dataFieldIt = mDataFields.iterator();
        while (dataFieldIt.hasNext()) {
            dataFieldIt.next().deregisterParameter();
        }
    }

    /**
     * Matches the field's own number rather than its list position; returns null when none
     * matches.
     */
    public IDataField getDataFieldByNumber(int number) {
        Iterator<IDataField> dataFieldIt = getDataFields().iterator();

        while (dataFieldIt.hasNext()) {
            IDataField dataField = dataFieldIt.next();
            if (dataField.getFieldNumber() == number) {
                return dataField;
            }
        }

        return null;
    }

    public List<IDataField> getDataFields() {
        if (mDataFields == null) {
            mDataFields = new ArrayList<>();
        }
        return mDataFields;
    }

    /**
     * The bytes are cached on first use; each call wraps the same array in a fresh buffer, so
     * callers get their own position and limit but share the content.
     */
    public ByteBuffer getName() {
        if (mNameBuffer == null) {
            mNameBuffer = mName.getBytes();
        }
        return ByteBuffer.wrap(mNameBuffer);
    }

    /**
     * Builds the name followed by ",?,", then the CRC8 of that text as two uppercase hex digits,
     * then CRLF.
     */
    public String getRequestCommand() {
        String command = mName + ",?,";
        command += String.format("%02x",
                        EncryptionUtils.computeCRC8(ByteBuffer.wrap(command.getBytes()))).toUpperCase(
                Locale.ROOT);
        command += "\r\n";
        return command;
    }

    public String getStrName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isPolled() {
        return mIsPolled;
    }

    public boolean isTimingOut() {
        return mIsTimingOut;
    }

    /**
     * Field i of the parsed data goes to the i-th entry of the list; fields beyond the received
     * count, and null entries, keep their previous state.
     */
    public void onSentenceReceived(SentenceDataProcessor p) {
        int size = mDataFields.size();
        for (int i = 0; i < size; i++) {
            if (i < p.getNumberOfDataFields()) {
                ByteBuffer fData = p.getDataByFieldIndex(i);
                if (fData != null) {
                    mDataFields.get(i).onFieldReceived(fData);
                }
            }

        }
    }

    public void onSentenceTimedOut() {
        int size = mDataFields.size();
        for (int i = 0; i < size; i++) {
            mDataFields.get(i).onFieldTimedOut();
        }
    }

    public void registerParameters() {
        if (mDataFields == null) {
            return;
        }

        int size = mDataFields.size();
        for (int i = 0; i < size; i++) {
            mDataFields.get(i).registerParameter();
        }
    }

    public void setDataFields(List<IDataField> dataFields) {
        mDataFields = dataFields;
    }

    public void setIsPolled(boolean polled) {
        mIsPolled = polled;
    }

    public void setName(String name) {
        mName = name;
        mNameBuffer = null;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

}
