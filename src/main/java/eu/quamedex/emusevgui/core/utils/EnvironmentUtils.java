package eu.quamedex.emusevgui.core.utils;

import android.os.Environment;

/**
 * Storage state helpers.
 */
public class EnvironmentUtils {

    /**
     * True when the shared external storage is mounted for reading and writing.
     */
    public static boolean isSdCardPresent() {
        // Storage mounted read-only returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
