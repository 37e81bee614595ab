package eu.quamedex.emusevgui.core.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Copy of a buffer's remaining bytes that compares by content, so it can key a map.
 */
public class ByteArrayWrapper {

    /**
     * The array stays mutable; changing it after use as a map key changes its hash and loses the
     * entry.
     */
    public final byte[] data;

    public ByteArrayWrapper(ByteBuffer buffer) {
        // Reads through a duplicate so the caller's buffer position is left unchanged.
        ByteBuffer b = buffer.duplicate();
        data = new byte[b.remaining()];
        b.get(data);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ByteArrayWrapper)) {
            return false;
        }
        // Compares contents, so two wrappers over equal bytes are equal.
        return Arrays.equals(data, ((ByteArrayWrapper) other).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
