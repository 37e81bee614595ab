package eu.quamedex.emusevgui.core.utils;

import java.nio.ByteBuffer;

/**
 * Hex text helpers for the sentence format.
 */
public class ProtocolUtils {

    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    /**
     * The low byte of value as two uppercase ASCII hex digits: 10 gives "0A".
     */
    public static byte[] encodeHexByte(int value) {
        // Only the low byte is encoded: 300 gives "2C".
        return new byte[]{HEX_DIGITS[(value >> 4) & 0x0F], HEX_DIGITS[value & 0x0F]};
    }

    /**
     * The buffer's remaining bytes read as hex text; -1 when empty or not hex.
     */
    public static int decodeHexCode(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        int value = 0;
        // Absolute reads leave the position unchanged; lowercase digits are accepted too.
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            int digit = Character.digit((char) buffer.get(i), 16);
            if (digit < 0) {
                return -1;
            }
            // More than eight digits shift the first ones out: "123456789" gives 0x23456789.
            value = (value << 4) | digit;
        }
        return value;
    }
}
