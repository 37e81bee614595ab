/*
 * Parses one raw sentence of the form name, comma-separated fields and a trailing hex checksum
 * into its parts, and verifies the checksum as a CRC8 over all bytes up to the last comma. It also
 * builds request sentences with the same checksum rule for polling.
 */
package eu.quamedex.emusevgui.core.protocol;

import eu.quamedex.emusevgui.core.exceptions.SentenceFormatException;
import eu.quamedex.emusevgui.core.utils.ArrayUtils;
import eu.quamedex.emusevgui.core.utils.EncryptionUtils;
import eu.quamedex.emusevgui.core.utils.ProtocolUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class SentenceDataProcessor {
    public static final String DEFAULT_ENCODING = "US-ASCII";
    public static final char FIELD_SPLITTER = ',';
    private ByteBuffer[] mDataFields;
    private ByteBuffer mName;
    // Stays -1 when the sentence has no checksum field, which skips the check.
    private int mReceivedChecksum = -1;

    private SentenceDataProcessor() {

    }

    /**
     * For a name AB the result is AB,?, then the CRC8 of those six bytes hex-encoded by
     * ProtocolUtils.encodeHexByte, then a newline; slice().array() returns the whole backing
     * array, so the buffer should wrap exactly the name bytes.
     */
    public static byte[] addCRCRToRequestSentence(ByteBuffer sentence) {
        byte[] payloadWithFS = ArrayUtils.concat(sentence.slice().array(), new byte[]{FIELD_SPLITTER, '?', FIELD_SPLITTER});
        int crc8Exact = getChecksumFromSentence(ByteBuffer.wrap(payloadWithFS));
        byte[] crc8Hex = ProtocolUtils.encodeHexByte(crc8Exact);

        byte[] EOL = {'\n'};

        return ArrayUtils.concat(ArrayUtils.concat(payloadWithFS, crc8Hex), EOL);
    }

    public static ByteBuffer encodeRequestSentence(String name, boolean addCRC) {
        return null;
    }

    /**
     * Offsets are taken in the backing array from index 0 up to the limit, so rawData must start
     * at array index 0. Example: AB,12,34,5F gives name AB, fields 12 and 34, and 5F as the
     * received checksum.
     */
    public static SentenceDataProcessor fromByteArray(ByteBuffer rawData) throws SentenceFormatException {
        boolean isLong = rawData.remaining() > 70;

        SentenceDataProcessor retVal = new SentenceDataProcessor();
        int curPos;

        int nameSeparatorPos = ArrayUtils.indexOf(rawData.array(), 0, (byte) FIELD_SPLITTER);
        // With no comma, the whole input is the name and no fields or checksum follow.
        if (nameSeparatorPos == -1) {
            nameSeparatorPos = rawData.remaining();
        }
        retVal.mName = ByteBuffer.wrap(rawData.array(), 0, nameSeparatorPos);

        List<ByteBuffer> fieldL = new ArrayList<>();
        curPos = nameSeparatorPos + 1;

        // The segment after the last comma is read as the checksum; input ending in a comma or in
        // a one-byte final segment leaves none, so the check is skipped.
        while (curPos < (rawData.limit() - 1)) {

            int endOfField = ArrayUtils.indexOf(rawData.array(), curPos, (byte) FIELD_SPLITTER);
            if (endOfField != -1) {
                fieldL.add(ByteBuffer
                                .wrap(rawData.array(), curPos, endOfField - curPos)
                );
                curPos = endOfField + 1;
            } else {
                ByteBuffer crcField = ByteBuffer.wrap(rawData.array(), curPos,
                        rawData.limit() - curPos);

                if (crcField != null) {
                    retVal.mReceivedChecksum = ProtocolUtils.decodeHexCode(crcField);
                } else {
                    retVal.mReceivedChecksum = -1;
                }

                break;
            }
        }

        // CRC
        if (retVal.mReceivedChecksum >= 0) {
            // Recomputed over bytes 0 through the last comma of the backing array; a mismatch
            // throws with the sentence text and both values.
            int calculatedChecksum = getChecksumFromSentence(rawData);
            if (retVal.mReceivedChecksum != calculatedChecksum) {
                ByteBuffer tmpSentence = rawData.slice();
                byte[] sentence = new byte[tmpSentence.remaining()];
                tmpSentence.get(sentence);
                throw new SentenceFormatException(
                        "Sentence " + new String(sentence) + " computed checksum is " + calculatedChecksum + " . But " + retVal.mReceivedChecksum + " was received." + isLong);
            }
        }

        // The name and checksum are excluded, so field index 0 is the first value after the name.
        retVal.mDataFields = fieldL.toArray(new ByteBuffer[fieldL.size()]);

        return retVal;
    }

    /**
     * Formats a checksum as two uppercase hex digits, zero-padded: 10 gives 0A, 171 gives AB;
     * values above 255 or negative values produce more digits and throw.
     */
    public static String getChecksum(int crc) throws Exception {
        String crc8Str = Integer.toHexString(crc).toUpperCase();
        if (crc8Str.length() >= 1 && crc8Str.length() <= 2) {
            if (crc8Str.length() == 1) {
                return String.format("0%s", crc8Str);
            } else {
                return crc8Str;
            }
        } else {
            throw new Exception("Failed to format CRC8.");
        }
    }

    private static int getChecksumFromSentence(ByteBuffer sentence) {
        int lastSplitterPos = ArrayUtils.lastIndexOf(sentence.array(), (byte) FIELD_SPLITTER);
        if (lastSplitterPos != -1) {
            // The checksum covers everything up to and including the last splitter.
            return EncryptionUtils.computeCRC8(sentence, 0, lastSplitterPos + 1);
        }

        // Returns -1 when the bytes contain no comma.
        return -1;
    }

    public ByteBuffer getDataByFieldIndex(int fieldIndex) {
        return mDataFields[fieldIndex];
    }

    public ByteBuffer getDataByFieldNumber(int fieldNumber) {
        // Field numbers are 1-based, so number 1 reads index 0; numbers outside 1 to the field
        // count throw ArrayIndexOutOfBoundsException.
        return mDataFields[fieldNumber - 1];
    }

    public ByteBuffer[] getDataFields() {
        return mDataFields;
    }

    public ByteBuffer getName() {
        return mName;
    }

    public int getNumberOfDataFields() {
        return mDataFields.length;
    }
}
