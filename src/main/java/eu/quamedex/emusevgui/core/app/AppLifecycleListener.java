package eu.quamedex.emusevgui.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

/**
 * Counts the started activities of the application: when the last one stops, the app is in the
 * background and polling is put to sleep; when one starts again, polling wakes.
 */
public class AppLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private int mStartedActivities = 0;
    /**
     * Starts awake, so a start only calls setSleep after a stop has put polling to sleep.
     */
    private boolean mSleeping = false;

    /**
     * Registers itself for the application's activity lifecycle callbacks.
     */
    public AppLifecycleListener(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Keeps the protocol manager and Polling in the same sleep state.
     */
    private void setSleep(boolean sleep) {
        mSleeping = sleep;
        ProtocolManager.getInstance().setPollingSleep(sleep);
        Polling.setSleep(sleep);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Android starts the next activity before stopping the previous one, so moving between
        // activities never lets the count reach zero.
        mStartedActivities++;
        if (mSleeping)
            setSleep(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
        if (mStartedActivities == 0)
            setSleep(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
