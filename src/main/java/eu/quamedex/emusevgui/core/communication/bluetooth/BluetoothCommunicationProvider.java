package eu.quamedex.emusevgui.core.communication.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.CoreDashboardActivity;
import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivityManager;
import eu.quamedex.emusevgui.core.communication.ClosingSequenceFinishedCallback;
import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.communication.CountedHandler;
import eu.quamedex.emusevgui.core.communication.DataReceivedCallback;
import eu.quamedex.emusevgui.core.communication.DataSentCallback;
import eu.quamedex.emusevgui.core.communication.HandlerConstants;
import eu.quamedex.emusevgui.core.communication.UnsupportedProviderException;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * This class takes care of the Bluetooth communication setup and then forwards any bytes to the Bluetooth service or handles data read from the Bluetooth service.
 */
public class BluetoothCommunicationProvider extends CommunicationProvider {

    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BLUETOOTH = 2;
    private static final int COARSE_LOCATION_REQUEST = 865;

    // Device's Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Service for Bluetooth communication
    private BluetoothService mBluetoothService = null;
    // Default device
    private BluetoothDevice defaultDevice = null;
    // True if enable request was already sent
    private boolean bluetoothEnableRequested = false;

    /**
     * Create BluetoothCommunicationProvider.
     *
     * @throws UnsupportedProviderException When the device does not support this communication type.
     */
    public BluetoothCommunicationProvider(String providerId) throws UnsupportedProviderException {
        super(providerId);

        if (!isSupported()) {
            throw new UnsupportedProviderException("Bluetooth");
        }
        // BluetoothManager exists from API 18 (JELLY_BEAN_MR2). Older releases use the static
        // default adapter.
        mBluetoothAdapter = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ((BluetoothManager) EmusBmsApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() :
                BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            throw new RuntimeException(CoreDashboardActivity.mInstance.getString(R.string.msg_bluetooth_in_not_available));
        }

        // Bonded devices can only be matched while the adapter is on. If it is enabled later, the
        // REQUEST_ENABLE_BLUETOOTH result loads the default device instead.
        if (mBluetoothAdapter.isEnabled()) {
            loadDefaultDevice();
        }
    }

    /**
     * Returns whether BT adapter is enabled or not.
     *
     * @return True when Bluetooth adapter is enabled.
     */
    public boolean isEnabled() {
        return (mBluetoothAdapter.isEnabled());
    }

    /**
     * Connect to preferred device.
     */
    private void connect(BluetoothDevice dev) {
        // If already connected, skip...
        if (isConnected()) {
            return;
        }

        // ... if there is no device, skip...
        if (dev == null) {
            return;
        }

        // The service is created once and reused. isConnected and write both depend on its
        // connection state.
        if (mBluetoothService == null) {
            mBluetoothService = new BluetoothService(mHandler);
        }

        // Set default device address.
        SharedPreferences sp = SharedPreferencesManager.getSharedPreferences();
        // The choice is saved before the connection attempt, so it is remembered even if
        // connecting fails. defaultDevice is also read when STATE_CONNECTED is logged.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, dev.getAddress());
        editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_NAME, dev.getName());
        editor.apply();
        defaultDevice = dev;

        // Attempt to connect to preferred device.
        mBluetoothService.connect(dev);
    }

    /**
     * Starts device discovery and connect to the selected device.
     */
    private void discoverAndConnect() {

        // The receiver is registered only when no discovery is already running.
        // mReceiver_registered lets stopScan unregister it exactly once.
        if (! mBluetoothAdapter.isDiscovering()) {
            // Register the BroadcastReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            EmusBmsApplication.getContext().registerReceiver(mReceiver, filter);
            mReceiver_registered = true;

            // Start discovery process.
            mBluetoothAdapter.startDiscovery();

            // Notify connection change listeners.
            mHandler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, CommunicationProviderState.DISCOVERING, -1).sendToTarget();

            CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Searching for Emus Bluetooth Classic Module...");
        }
    }


    /**
     * Get default Bluetooth device from preferences.
     */
    private void loadDefaultDevice() {
        SharedPreferences sp = SharedPreferencesManager.getSharedPreferences();

        String address = sp.getString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
        // A stored address that matches no bonded device clears both the address and the name.
        // Auto-connect then falls back to discovery, if that is enabled.
        if (! address.isEmpty()) { // this means there is any default device in prefs
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            BluetoothDevice device = null;
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice d : bondedDevices) {
                    if (d.getAddress().equals(address)) {
                        device = d;
                        break;
                    }
                }
            }
            if (device != null) {
                defaultDevice = device;
                return;
            }

            // we can get there only if there is some default device in prefs
            // but not in paired devices and we should reset it
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
            editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_NAME, "");
            editor.apply();
        }
    }

    @SuppressLint("HandlerLeak")
    private final CountedHandler mHandler = new CountedHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    for (ConnectionChangeCallback listener : mConnectionChangeCallbacks) {
                        listener.onConnectionStateChanged(msg.arg1);
                    }

                    if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
                        // Log entry to communication log.
                        CommunicationLogger log = CommunicationLogger.getInstance();
                        try {
                            log.log("BT connected. Device: " + defaultDevice.getName() + "/" + defaultDevice.getAddress());
                        } catch (IOException ignored) {
                        }
                    }

                    // Only STATE_DISCONNECTED, a lost or failed link, gives this notice. The
                    // connectivity check can start auto-connect again, whereas STATE_NONE from a
                    // deliberate stop does not.
                    if (msg.arg1 == BluetoothService.STATE_DISCONNECTED) {
                        // Update dashboard status message.
                        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Lost connection. Waiting for device...");

                        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_CHECK_CONNECTIVITY);
                    }
                    break;

                case BluetoothService.MESSAGE_DATA_READ:
                    // This must run for every MESSAGE_DATA_READ, empty or not. It pairs with
                    // obtainMessageLimited in the reader thread, and skipping it leaves a slot of
                    // the pending-message cap taken for good.
                    decrementCounter(); // waiting counter

                    byte[] readData = (byte[]) msg.obj;
                    // Empty reads are neither parsed nor passed to listeners. They still count
                    // against the cap above.
                    if (readData.length > 0) {
                        ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(readData));
                        for (DataReceivedCallback eventListener : mDataReceivedCallbacks) {
                            eventListener.onDataReceived(readData);
                        }
                    }
                    break;

                case BluetoothService.MESSAGE_DATA_WRITE:
                    byte[] data = (byte[]) msg.obj;
                    for (DataSentCallback eventListener : mDataSentCallbacks) {
                        eventListener.onDataSent(data);
                    }
                    break;

                case BluetoothService.MESSAGE_DEVICE_INFO:
                    SharedPreferences sp = SharedPreferencesManager.getSharedPreferences();
                    SharedPreferences.Editor editor = sp.edit();
                    // Only the address is stored here. The name key keeps whatever connect last
                    // wrote.
                    editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, msg.getData().getString(HandlerConstants.DEVICE_ADDRESS));
                    editor.apply();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns the request code used by the get device activity.
     *
     * @return The request code used by the activity, which can be used later in onActivityResult.
     */
    @Override
    public int getDeviceListActivityRequestCode() {
        return REQUEST_CONNECT_DEVICE;
    }

    /**
     * Returns the intent for getting a device by given communication implementation.
     *
     * @param callingActivity The Activity where the connection flow is started.
     * @return Intent The intent to start device get activity.
     */
    @Override
    public Intent getDeviceListIntent(Context callingActivity) {
        // A disabled adapter triggers the enable request, but the device list intent is still
        // returned.
        if (!mBluetoothAdapter.isEnabled()) {
            checkConnectivity((Activity) callingActivity);
        }

        return new Intent(callingActivity, DeviceListActivity.class);
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    /**
     * Returns an array of request codes, used by the device in order to execute its methods when the activities return.
     * The returned array is used in the calling activity in order to handle separately each of those requests.
     *
     * @return array The array of request codes.
     */
    @Override
    public int[] getListeningActivityRequestCodes() {
        // Both codes must be listed, or the calling activity will not route the device pick and
        // enable results back here.
        return new int[]{REQUEST_CONNECT_DEVICE, REQUEST_ENABLE_BLUETOOTH};
    }

    /**
     * Handles the returned result from another activities or application.
     *
     * @param requestCode The int code for the request.
     * @param resultCode  The int code for the result of executing that request.
     * @param data        The returned data.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    if (mBluetoothService == null) {
                        mBluetoothService = new BluetoothService(mHandler);
                    }
                    connect(dev);
                }
                break;

            case REQUEST_ENABLE_BLUETOOTH:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    loadDefaultDevice();
                    checkConnectivity(activity);
                } else {
                    // Clicked 'Cancel' of Bluetooth Adapter request. Reset preferred device and autodiscover options.
                    SharedPreferences sp = SharedPreferencesManager.getSharedPreferences();
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false);
                    editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
                    editor.apply();
                }
                // The flag is cleared on both OK and cancel, so a later checkConnectivity may ask
                // again.
                bluetoothEnableRequested = false;
                break;
        }
    }

    /**
     * Checks if the device supports the communication type.
     *
     * @return boolean True if device support this communication type.
     */
    public static boolean isSupported() {
        return (EmusBmsApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
    }

    /**
     * Connect to last used (or preferred) device by default.
     */
    private void startAutoConnect() {
        // A known device always takes priority. Discovery runs only when auto-discover is set, and
        // it defaults to false.
        if (defaultDevice != null) {
            connect(defaultDevice);
        } else {
            boolean auto_discover = SharedPreferencesManager.getSharedPreferences().getBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false);
            if (auto_discover) {
                this.discoverAndConnect();
            }
        }
    }

    /**
     * Requests user to enable BT adapter.
     */
    public void requestEnable(Activity callingActivity) {
        // This blocks stacking enable requests while one is pending. The flag is cleared only when
        // REQUEST_ENABLE_BLUETOOTH comes back in onActivityResult.
        if (bluetoothEnableRequested) {
            return; // If the request is already sent, do nothing.
        }
        bluetoothEnableRequested = true;

        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        callingActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    public void checkConnectivity(Activity activity) {
        // Only one step is taken per call, in this order: enable the adapter, then get location
        // permission, then connect. The enable result calls this again, but the permission result
        // does nothing here, so a later call has to continue the flow.
        if (!isEnabled()) {
            requestEnable(activity);
        } else if (!hasPermissions(activity)){
            requestPermissions(activity);
        } else if (!isConnected()) { // Connect to preferred device or start auto-discover.
            startAutoConnect();
        }
    }

    /**
     * Disconnect any BT connection and stop service
     */
    @Override
    public void stop(Activity activity, boolean finishing) {
        // With the device cleared, a later auto-connect uses discovery unless loadDefaultDevice
        // runs again.
        defaultDevice = null;

        if (mBluetoothService != null) {
            // Stop the Bluetooth services
            mBluetoothService.stop();
        }
        // Cancel any scan
        stopScan();
        // Broadcast the event
        for (ClosingSequenceFinishedCallback listener : mClosingSequenceFinishedCallbacks) {
            listener.onClosingSequenceFinished();
        }
    }

    /**
     * Write to received adapter.
     *
     * @param out The bytes to write
     */
    @Override
    public void write(byte[] out) {
        // If there is no connection we can not send the message
        if (! isConnected()) return;

        // Check that there's actually something to send
        if (out.length > 0) {
            // Get the message bytes and tell the BluetoothService to write
            mBluetoothService.write(out);
        }
    }


    /**
     * Stop device scan
     */
    public void stopScan() {
        // STATE_NONE is posted only if a running discovery was actually cancelled.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            // Stop discovery
            mBluetoothAdapter.cancelDiscovery();

            // Notify connection change listeners.
            mHandler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, BluetoothService.STATE_NONE, -1).sendToTarget();
        }

        // Unregister broadcast listeners, also when discovery has already finished
        if (mReceiver_registered) {
            try {
                EmusBmsApplication.getContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ignored) {
                // Ignore. The receiver may already be unregistered.
            }

            mReceiver_registered = false;
        }
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * restarts discovery when it finishes, if auto-discover is enabled
     */
    boolean mReceiver_registered = false;    // true while mReceiver is registered
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dev == null) {
                    return;
                }
                // getType exists only from API 18. On older releases the name alone decides.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (dev.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {  // check device type first
                        return;
                    }
                }

                // The name must be exactly "Emus BMS". Scanning is stopped and the receiver
                // removed before connecting.
                if ("Emus BMS".equals(dev.getName())) {  // check device name (we scan for Bluetooth Classic device, not the low-energy one)
                    // Great, we found what we want. Now stop, connect and save it.
                    stopScan();
                    defaultDevice = dev;
                    connect(dev);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // If the discovery finished but we did not find correct device, let's continue with scanning again. As long as allowed.
                SharedPreferences sp = SharedPreferencesManager.getSharedPreferences();
                boolean auto_discover = sp.getBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false);
                if (auto_discover) {
                    // While auto-discover stays on, every finished scan starts another. This ends
                    // only through stopScan or a match.
                    mBluetoothAdapter.startDiscovery();
                }
            }
        }
    };

    /**
     * Check permissions. In Android 6.0 (API 23) it is mandatory to ask user for permissions on runtime for some features.
     *
     * @param activity Activity.
     */
    private boolean hasPermissions(final Activity activity) {
        // Either location permission, coarse or fine, is enough.
        return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request permissions.
     *
     * @param activity Activity.
     */
    private void requestPermissions(final Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Permission required")
                    .setMessage("Since Android 6.0 Marshmallow the system requires access to device's location in order to scan for Bluetooth devices.\n\nThis application is not using this informaction in any way.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    COARSE_LOCATION_REQUEST);
                        }
                    });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, COARSE_LOCATION_REQUEST);
        }
    }

    /**
     * Handle request permission result.
     *
     * @param requestCode  Request code.
     * @param permissions  Permissions.
     * @param grantResults Grand results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Check if provider is connected.
     *
     * @return True if the communication is connected. False otherwise.
     */
    @Override
    public boolean isConnected() {
        // Only STATE_CONNECTED counts; an attempt in progress does not.
        return (mBluetoothService != null && mBluetoothService.getConnectionState() == BluetoothService.STATE_CONNECTED);
    }
}
