package eu.quamedex.emusevgui.core.utils;

import android.content.res.Resources;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;

/**
 * Unit settings and conversions from the metric values the BMS sends.
 */
public class Units {

    /**
     * Distance units, in the order of R.array.distance_units.
     */
    public enum DistUnit {
        DISTANCE_KILOMETERS,
        DISTANCE_MILES,
        DISTANCE_NAUTICAL_MILES
    }

    /**
     * 100 km gives 62.137 miles.
     */
    private static final float KILOMETERS_TO_MILES = 0.62137f;
    /**
     * Equals 1 / 1.852, since a nautical mile is 1.852 km: 100 km gives about 54.00.
     */
    private static final float KILOMETERS_TO_NAUTICAL_MILES = 0.5399568034557234f;

    /**
     * Position of the stored setting in the array of its values; 0 when nothing or an unknown
     * value is stored.
     */
    private static int getSettingIndex(String key, int arrayId) {
        Resources resources = EmusBmsApplication.getContext().getResources();
        String[] values = resources.getStringArray(arrayId);
        // The array must hold at least one entry; its first one is the default.
        String value = SharedPreferencesManager.getSharedPreferences().getString(key, values[0]);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value))
                return i;
        }
        return 0;
    }

    public static DistUnit getDistUnit() {
        // The resource array must not have more entries than DistUnit, in the same order, or an
        // index past the last constant throws ArrayIndexOutOfBoundsException.
        return DistUnit.values()[getSettingIndex(Preferences.PREFERENCE_DISTANCE_UNITS, R.array.distance_units)];
    }

    /**
     * True when the temperature setting is the second entry of R.array.temperature_units.
     */
    public static boolean useFahrenheit() {
        return getSettingIndex(Preferences.PREFERENCE_TEMPERATURE_UNITS, R.array.temperature_units) == 1;
    }

    public static float ConvertKilometersToMiles(float value) {
        return value * KILOMETERS_TO_MILES;
    }

    public static float ConvertKilometersToNauticalMiles(float value) {
        return value * KILOMETERS_TO_NAUTICAL_MILES;
    }

    public static float ConvertKmphToMph(float value) {
        // Speeds reuse the distance factors, since both units are per hour.
        return value * KILOMETERS_TO_MILES;
    }

    public static float ConvertKmphToNMph(float value) {
        return value * KILOMETERS_TO_NAUTICAL_MILES;
    }
}
