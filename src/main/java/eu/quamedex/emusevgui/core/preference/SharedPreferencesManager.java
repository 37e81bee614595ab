package eu.quamedex.emusevgui.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives the whole app the default SharedPreferences; init must run before the first use.
 */
public class SharedPreferencesManager {

    /**
     * Null until init runs; getSharedPreferences returns that null before then.
     */
    private static SharedPreferences sSharedPreferences;

    public static void init(Context context) {
        // The same preferences the settings screen writes and PreferenceManager returns elsewhere.
        sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getSharedPreferences() {
        return sSharedPreferences;
    }
}
