/*
 * Fallback provider that never connects: every action method does nothing, and every query returns
 * false, 0 or null. Callers therefore get a null device-list intent and a null list of request
 * codes and must handle both.
 */
package eu.quamedex.emusevgui.core.communication.none;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import eu.quamedex.emusevgui.core.communication.CommunicationProvider;

public class NoneCommunicationProvider extends CommunicationProvider {

    public NoneCommunicationProvider() {
        this("None");
    }

    public NoneCommunicationProvider(String name) {
        super(name);
    }
    /**
     * Always true, so this provider can be offered even where no transport is available.
     */
    public static boolean isSupported() {
        return true;
    }

    @Override
    public void checkConnectivity(Activity activity) {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public Intent getDeviceListIntent(Context context) { return null; }

    @Override
    public int getDeviceListActivityRequestCode() {
        return 0;
    }

    @Override
    public int[] getListeningActivityRequestCodes() { return null; }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void stop(Activity activity, boolean acceptClose) {

    }

    /**
     * Outgoing data is dropped silently, with no error and nothing sent.
     */
    @Override
    public void write(byte[] out) {

    }
}
