package eu.quamedex.emusevgui.core.communication.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Location permissions that Bluetooth scans need.
 */
public class BluetoothLocationGPSProvider {

    /**
     * The request code BluetoothLECommunicationProvider answers; the result reaches the provider
     * through CurrentActivity.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 541;

    /**
     * Asks for the location permissions when they are not granted yet.
     */
    public static void handleBluetoothPerms(Activity activity) {
        // Asks for both permissions together when either one is missing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns at once; the answer arrives later in the activity's
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, LOCATION_PERMISSION_REQUEST);
        }
    }
}
