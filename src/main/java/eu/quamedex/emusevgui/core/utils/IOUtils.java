package eu.quamedex.emusevgui.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * File and installation helpers.
 */
public class IOUtils {

    private static final String PREFERENCE_LAST_VERSION_CODE = "last_version_code";

    /**
     * True once after each change of the app's version code, which is kept in the shared
     * preferences; false when the package cannot be read.
     */
    public static boolean isAppUpdated(Context context) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the -1 default differs from any real version code, so the first run
        // also returns true.
        if (preferences.getInt(PREFERENCE_LAST_VERSION_CODE, -1) == versionCode)
            return false;
        // apply writes to disk in the background, but the next read in this process already sees
        // the new code.
        preferences.edit().putInt(PREFERENCE_LAST_VERSION_CODE, versionCode).apply();
        return true;
    }
}
