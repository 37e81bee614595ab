package eu.quamedex.emusevgui.core.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities and applies the orientation setting to them.
 */
public class ActivityOrientation {

    /**
     * Requested orientations, in the order of R.array.orientation_types.
     */
    private static final int[] ORIENTATIONS = {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    };

    /**
     * Holds the activities strongly, so each added one must be passed to remove or it stays
     * reachable.
     */
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    /**
     * An unknown setting value gives the automatic (unspecified) orientation.
     */
    private static int getOrientation(String value) {
        String[] values = EmusBmsApplication.getContext().getResources().getStringArray(R.array.orientation_types);
        // Bounded by both lengths, so extra resource entries never index past ORIENTATIONS.
        for (int i = 0; i < values.length && i < ORIENTATIONS.length; i++) {
            if (values[i].equals(value))
                return ORIENTATIONS[i];
        }
        return ORIENTATIONS[0];
    }

    /**
     * Applies the stored setting to the activity and keeps it until remove.
     */
    public static void add(Activity activity) {
        activity.setRequestedOrientation(getOrientation(SharedPreferencesManager.getSharedPreferences()
                .getString(Preferences.PREFERENCE_ORIENTATION, "")));
        // A repeated add only reapplies the orientation; the list keeps one entry per activity.
        if (!sActivities.contains(activity))
            sActivities.add(activity);
    }

    public static void remove(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * Applies a new setting value to every kept activity.
     */
    public static void set(String orientation) {
        // Does not store the value; add keeps reading the stored preference for activities added
        // later.
        int requestedOrientation = getOrientation(orientation);
        for (Activity activity : sActivities) {
            activity.setRequestedOrientation(requestedOrientation);
        }
    }
}
