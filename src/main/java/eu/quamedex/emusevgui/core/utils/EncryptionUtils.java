package eu.quamedex.emusevgui.core.utils;

import java.nio.ByteBuffer;

/**
 * Sentence checksum: CRC-8/MAXIM (polynomial 0x31 reflected, initial value 0, no final xor).
 */
public class EncryptionUtils {

    /**
     * Checksum of the buffer's remaining bytes.
     */
    public static int computeCRC8(ByteBuffer buffer) {
        // Reads by absolute index, so the buffer's position is unchanged.
        return computeCRC8(buffer, buffer.position(), buffer.remaining());
    }

    /**
     * Checksum of length bytes from the buffer's index start; the buffer's position is not used.
     */
    public static int computeCRC8(ByteBuffer buffer, int start, int length) {
        int crc = 0;
        for (int i = start; i < start + length; i++) {
            // Masking keeps a negative byte such as 0xF0 from setting bits above the low eight.
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x01) != 0) {
                    // 0x8C is 0x31 with its bits reversed, for least-significant-bit-first
                    // processing; empty input gives 0.
                    crc = (crc >>> 1) ^ 0x8C;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }
}
