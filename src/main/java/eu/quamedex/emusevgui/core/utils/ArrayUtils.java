package eu.quamedex.emusevgui.core.utils;

/**
 * Byte array helpers used while splitting sentences.
 */
public class ArrayUtils {

    /**
     * Returns a new array holding the bytes of first followed by the bytes of second.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // Either array being null throws NullPointerException.
        byte[] result = new byte[first.length + second.length];
        // The result is a new array; neither input is modified.
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Index of the first value at or after from, or -1 when absent.
     */
    public static int indexOf(byte[] array, int from, byte value) {
        // A negative from starts at 0; a from at or past the end gives -1.
        for (int i = Math.max(from, 0); i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the last value in the whole array, or -1 when absent.
     */
    public static int lastIndexOf(byte[] array, byte value) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
