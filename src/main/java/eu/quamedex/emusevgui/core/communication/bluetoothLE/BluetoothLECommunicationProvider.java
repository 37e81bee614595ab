/*
 * Manages a Bluetooth Low Energy link to one module by opening a GATT client, bonding, finding the
 * module's service, turning on notifications for the rx characteristic and sending data through
 * the tx and cfg characteristics. A device is chosen from the saved default, from a scan that
 * matches the module's service UUID, or from the device list activity's result. checkConnectivity
 * runs the steps in order: adapter on, then location permission, then auto-connect. The enable and
 * permission results restart that chain. GATT callbacks update the shared connected flag, the
 * characteristic fields and bluetoothGatt, and post state changes and received lines to mHandler,
 * which forwards them to the protocol manager and the registered callbacks. Reads and writes are
 * passed to queuedCommands, and each GATT completion callback reports its status back to it.
 */
package eu.quamedex.emusevgui.core.communication.bluetoothLE;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.CoreDashboardActivity;
import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivityManager;
import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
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
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * @brief Bluetooth support 
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BluetoothLECommunicationProvider extends CommunicationProvider {

    /**
     * Set when the params characteristic is read after connecting, from its first four bytes taken
     * as a little-endian signed int.
     */
    public long module_serialNumber;

    /**
     * Set from bytes 4 to 7 of the params characteristic, little-endian.
     */
    public int module_passkey;

    /**
     * Set from bytes 8 and 9 of the params characteristic, read as a little-endian signed short.
     */
    public int module_interval;

    /**
     * Set from bytes 10 and 11 of the params characteristic; the connect log prints it with ".0"
     * appended, so 3 is shown as "3.0".
     */
    public int module_version;

    /**
     * Set from byte 12 of the params characteristic, which is read as a signed byte; only values 1
     * to 127 give true.
     */
    public boolean module_lockStatus;

    /**
     * Assigned once in the constructor, which throws if the adapter is null, so later methods use
     * it without checks.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Keeps a second enable dialog from being launched while one is open; onActivityResult clears
     * it for REQUEST_ENABLE_BLUETOOTH whatever the result.
     */
    private boolean bluetoothEnableRequested = false;
    /**
     * True only from service discovery until a disconnect or stop(), not from the moment the link
     * comes up; isConnected reports it.
     */
    private boolean connected = false;
    /**
     * Set by onStatusError before it forces a disconnect; the disconnect branch of the GATT
     * callback reads it to choose between a silent reconnect and CONNECTION_LOST.
     */
    private boolean reconnecting = false;
    /**
     * Guards startScan against a second scan with the same callback; stopScanning clears it.
     */
    private boolean scanning = false;

    /**
     * Set in onServicesDiscovered and cleared to null on disconnect and in stop(); write, writeCfg
     * and the read callback depend on null meaning not connected.
     */
    private BluetoothGattCharacteristic characteristic_rx;
    private BluetoothGattCharacteristic characteristic_tx;
    private BluetoothGattCharacteristic characteristic_cfg;
    private BluetoothGattCharacteristic characteristic_params;

    /**
     * The single open GATT client; connect() closes the previous one before replacing it, and
     * stop() closes and nulls it.
     */
    private BluetoothGatt bluetoothGatt;

    // Request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Both codes are returned by getListeningActivityRequestCodes so that their results reach
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 2;
    /**
     * Matched in onRequestPermissionsResult to pick out the location permission answer.
     */
    private static final int COARSE_LOCATION_REQUEST = 541;

    /**
     * Restored from preferences at construction and replaced on every connect. It is cleared when
     * the user refuses to enable Bluetooth or denies the permission, which stops startAutoConnect
     * from reconnecting to it.
     */
    private BluetoothDevice defaultDevice = null;

    /**
     * Fails with UnsupportedProviderException when the device lacks BLE or runs below KitKat, and
     * with a RuntimeException when there is no adapter. The saved device is only looked up when
     * the adapter is already on.
     */
    public BluetoothLECommunicationProvider(String providerId) throws UnsupportedProviderException {
        super(providerId);
        if (!isSupported())
            throw new UnsupportedProviderException("Bluetooth");
        BluetoothManager bluetoothManager = (BluetoothManager) EmusBmsApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
            throw new RuntimeException(CoreDashboardActivity.mInstance.getString(R.string.msg_bluetooth_in_not_available));
        if (isEnabled())
            loadDefaultDevice();
        
        // Polling in the protocol manager is turned off as soon as this provider is created.
        ProtocolManager.getInstance().setPollingDisable(true);
    }
    
    /**
     * Looks for the saved address among the bonded devices. On a match it becomes defaultDevice.
     * If there is no match, or nothing is bonded, both the saved address and the saved name are
     * erased so later starts stop looking for that device. An empty saved address does nothing.
     */
    private void loadDefaultDevice() {
        String address = SharedPreferencesManager.getSharedPreferences().getString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
        if (!address.isEmpty()) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(address)) {
                        defaultDevice = device;
                        return;
                    }
                }
            }
            SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferences().edit();
            editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
            editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_NAME, "");
            editor.apply();
        }
    }
    
    /**
     * Receives state changes from connect, startAutoConnect and the GATT callback, and received
     * lines from onCharacteristicChanged, and hands each of them to the listener lists.
     */
    private final CountedHandler mHandler = new CountedHandler() {
        @Override
        public void handleMessage(Message msg) {
            DataReceivedCallback dataReceivedCallback;
            Iterator<DataSentCallback> itDataSentCallbacks;
            DataSentCallback dataSentCallback;
            byte[] readBuf;
            switch (msg.what) {
                // arg1 holds a CommunicationProviderState value, and every connection listener
                // gets it before the lost-connection handling below.
                case HandlerConstants.HANDLER_MESSAGE_STATE_CHANGE:
                    // Store connection change
                    for (ConnectionChangeCallback connectionChangeCallback : mConnectionChangeCallbacks) {
                        connectionChangeCallback.onConnectionStateChanged(msg.arg1);
                    }
                    // CONNECTION_LOST is the state the GATT callback sends on a disconnect that is
                    // not followed by a reconnect.
                    if (msg.arg1 == CommunicationProviderState.CONNECTION_LOST) {
                        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Lost connection. Waiting for device...");
                        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_CHECK_CONNECTIVITY);
                    }
                    break;
                case HandlerConstants.HANDLER_MESSAGE_READ:
                    // Invoke callbacks
                    decrementCounter();
                    readBuf = (byte[]) msg.obj;
                    // A line with nothing before its newline, for example a notification of just
                    // "\r\n", gives a zero-length array and reaches neither the protocol manager
                    // nor the callbacks.
                    if (readBuf.length > 0) {
                        // The protocol manager parses the line before the data callbacks see the
                        // same bytes.
                        ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(readBuf));
                        Iterator<DataReceivedCallback> it = mDataReceivedCallbacks.iterator();
                        while (it.hasNext()) {
                            dataReceivedCallback = it.next();
                            dataReceivedCallback.onDataReceived(readBuf);
                        }
                    }
                    break;
                case HandlerConstants.HANDLER_MESSAGE_WRITE:
                    //invoke callbacks on data sent

                    byte[] sentBuf = (byte[]) msg.obj;
                    itDataSentCallbacks = mDataSentCallbacks.iterator();

                    while (itDataSentCallbacks.hasNext()) {
                        dataSentCallback = itDataSentCallbacks.next();
                        dataSentCallback.onDataSent(sentBuf);
                    }
                    break;
            }
        }
    };

    /**
     * Runs each queued GATT operation on the current bluetoothGatt and returns the Android call's
     * boolean, which is false when the stack did not start the operation. The gattCallback
     * completion methods pass their status back to it.
     */
    BluetoothQueuedCommands queuedCommands = new BluetoothQueuedCommands() {
        @Override
        public boolean onCommandReadCharacteristic(BluetoothGattCharacteristic characteristic) {
            return bluetoothGatt.readCharacteristic(characteristic);
        }

        @Override
        public boolean onCommandWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
            // The value is stored on the characteristic object before the write, so it goes out
            // with the write request.
            characteristic.setValue(data);
            return bluetoothGatt.writeCharacteristic(characteristic);
        }

        @Override
        public boolean onCommandWriteDescriptor(BluetoothGattDescriptor descriptor, byte[] data) {
            descriptor.setValue(data);
            return bluetoothGatt.writeDescriptor(descriptor);
        }

        // Only an insufficient-authentication status is handled, and only while connected. It
        // marks the disconnect as a reconnect, so the GATT callback calls connect() on the same
        // client instead of reporting CONNECTION_LOST.
        @Override
        public void onStatusError(int status) {
            // PIN problem -> wrong pairing
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (BluetoothLECommunicationProvider.this.isConnected()) {
                    reconnecting = true;
                    bluetoothGatt.disconnect();
                    CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Pairing error. Reconnecting...");
                }
            }
        }
    };

    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            }
        }
    };

    /**
     * Makes sure pairingIntentReceiver is registered once however many times connect() runs, and
     * unregistered only by stop().
     */
    boolean intentReceiverRegistered = false;
    /**
     * Returns bluetooth power
     */
    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * A saved device is connected directly. Without one, a scan starts only if auto-discover is
     * on, which defaults to false. Otherwise nothing happens and the state is unchanged.
     */
    private void startAutoConnect() {
        if (defaultDevice != null) {
            connect(defaultDevice);
        } else if (SharedPreferencesManager.getSharedPreferences().getBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false)) {
            // Listeners get DISCOVERING before the scan starts; a match in onScanResult later
            // moves them to CONNECTING via connect().
            mHandler.obtainMessage(HandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.DISCOVERING, -1).sendToTarget();
            startScan();
            CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Searching for Emus Bluetooth Smart Module...");
        }
    }

    /**
     * Any earlier GATT client is closed first so only one stays open. The device is saved as the
     * default, and the receiver is registered (once) before connectGatt so bond events for this
     * connection are seen.
     */
    private void connect(BluetoothDevice device) {
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferences().edit();
        editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, device.getAddress());
        // The saved name and address let loadDefaultDevice find this device among bonded devices
        // on the next start.
        editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_NAME, device.getName());
        editor.apply();

        if (!intentReceiverRegistered)
            CoreDashboardActivity.mInstance.registerReceiver(pairingIntentReceiver, intentFilterPrep());
        intentReceiverRegistered = true;
        mHandler.obtainMessage(HandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTING, -1).sendToTarget();
        
        defaultDevice = device;
        // autoConnect false asks for a direct connection; the result arrives in
        // gattCallback.onConnectionStateChange.
        bluetoothGatt = device.connectGatt(CurrentActivityManager.getActivity(), false, gattCallback);
    }

    /**
     * The user's answer arrives in onActivityResult under REQUEST_ENABLE_BLUETOOTH.
     */
    public void requestEnable(Activity activity) {
        if (bluetoothEnableRequested)
            return;
        bluetoothEnableRequested = true;
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
    }
    
    /**
     * Covers the two broadcasts pairingIntentReceiver handles: adapter power changes and bond
     * state changes.
     */
    private IntentFilter intentFilterPrep() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }

    /**
     * Only coarse location is checked, since Android 6.0 and later require location access for BLE
     * scans.
     */
    private boolean hasPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * If Android says a rationale should be shown, the request is only made after the user presses
     * OK in the dialog; otherwise it is made at once. Either way the answer comes to
     * onRequestPermissionsResult.
     */
    private void requestPermission(final Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("Permission required")
                    .setMessage("Since Android 6.0 Marshmallow the system requires access to device's location in order to scan for Bluetooth low energy devices.\n\nThis application is not using this informaction in any way.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    COARSE_LOCATION_REQUEST);
                        }
                    });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, COARSE_LOCATION_REQUEST);
        }
    }
    
    /**
     * Both the BLE system feature and API level 19 or higher are needed.
     */
    public static boolean isSupported() {
        return EmusBmsApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    /**
     * When the adapter turns on, it refreshes the provider name and runs the connectivity chain
     * again on whichever provider is current, with the context cast to Activity. Reaching
     * BOND_BONDED resumes the connection that onConnectionStateChange paused with createBond by
     * starting service discovery.
     */
    public BroadcastReceiver pairingIntentReceiver = new BroadcastReceiver() {
        final String TAG = "BluetoothAdapter";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state)
                {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(context, "Bluetooth Got turned off", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        CommunicationProviderManager.getInstance().refreshCurrentProviderName();
                        CommunicationProviderManager.getInstance().getCommunicationProvider().checkConnectivity((Activity) context);
                        Log.i(TAG, "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Toast.makeText(context, "Connecting back to bluetooth module", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "STATE_TURNING_ON");
                        break;
                }
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The bond state is read from the device in the broadcast and is not compared with
                // the device of bluetoothGatt.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Please accept pairing request");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        bluetoothGatt.discoverServices();
                        break;
                }
            }
        }
    };

     /*
     * BLE rx, tx & cfg
     * BB460002-4A8B-AA9D-E511-9A19C681CA6B rx notify
     * BB460003-4A8B-AA9D-E511-9A19C681CA6B tx write
     * BB460004-4A8B-AA9D-E511-9A19C681CA6B cfg
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * The same UUID as the service looked up in onServicesDiscovered; scans connect to the first
     * device that advertises it.
     */
    private final ParcelUuid baseUUID = new ParcelUuid(UUID.fromString("BB460001-4A8B-AA9D-E511-9A19C681CA6B"));

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        // The scan runs without filters, so every advertisement comes here. Devices that advertise
        // no service UUIDs are skipped, and the first one that lists baseUUID stops the scan and
        // is connected.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (result.getScanRecord().getServiceUuids() == null)
                return;

            for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                if (uuid.getUuid().compareTo(baseUUID.getUuid()) == 0) {
                    stopScanning();
                    connect(device);
                    break;
                }
            }
        }
    };

    /**
     * Runs on Bluetooth stack threads, so it passes data and state to the app through mHandler
     * rather than calling listeners directly.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Kept across notifications so that a line split over several notifications is joined
        // again. For example "AB" then "C\r\nD" gives "ABC\nD"; "ABC" is sent and "D" waits for
        // the rest of its line.
        StringBuilder buffer = new StringBuilder();
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (characteristic == characteristic_rx) {
                buffer.append(characteristic.getStringValue(0).replace("\r", ""));
                int pos;
                while ((pos = buffer.indexOf("\n")) != -1) {
                    byte[] readBuf = buffer.substring(0, pos).getBytes();
                    // Each line, stripped of carriage returns and cut at the first newline, goes
                    // to the handler as one HANDLER_MESSAGE_READ message; obtainMessageLimited
                    // returns null once 20 such messages are pending, so later lines are dropped
                    // rather than queued.
                    Message msg = mHandler.obtainMessageLimited(HandlerConstants.HANDLER_MESSAGE_READ, readBuf.length, -1, readBuf, 20);
                    if (msg != null)
                        msg.sendToTarget();
                    // Deletes through the newline as well, so any bytes after it stay buffered as
                    // the start of the next line; every complete line of a notification is taken.
                    buffer.delete(0, ++pos);
                }
            }
        }

        // The params value is read as 13 bytes in little-endian order: serial 0 to 3, passkey 4 to
        // 7, interval 8 and 9, version 10 and 11, lock 12. A shorter value makes ByteBuffer throw
        // BufferUnderflowException. A failed write to the communication log is ignored.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (characteristic == characteristic_params) {
                ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                module_serialNumber = buffer.getInt();
                module_passkey = buffer.getInt();
                module_interval = buffer.getShort();
                module_version = buffer.getShort();
                byte lock = buffer.get();
                module_lockStatus = lock > 0;

                CommunicationLogger logger = CommunicationLogger.getInstance();
                
                try {
                    logger.log("BLE connected. Device: " + defaultDevice.getName() + "/" + defaultDevice.getAddress() + "/" + EmusSmartModule.getSerial() + " | Protected:" + EmusSmartModule.isPasskeySet() + " | Locked:" + EmusSmartModule.isLocked() + " | Version:" + module_version + ".0" + " | Interval:" + module_interval);
                } catch (IOException e) {}
            }

            // Every read completion, not only the params read, reports its status so the queue can
            // carry on.
            queuedCommands.onCharacteristicRead(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            queuedCommands.onCharacteristicWrite(status);
        }

        // The status argument is not checked; only newState decides the branch.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Requests the high connection priority on API 21 and later, where the
                        // call exists.
                        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    // The queue is reset on each new link before any command is issued for it.
                    queuedCommands.reset();
                    // An unbonded device is asked to bond first; discovery then waits for
                    // BOND_BONDED in pairingIntentReceiver. A bonded device goes straight to
                    // discovery.
                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED)
                        gatt.getDevice().createBond();
                    else
                        bluetoothGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    connected = false;
                    characteristic_rx = characteristic_tx = characteristic_cfg = characteristic_params = null;
                    // The reconnecting flag is set only by onStatusError after status 5. It is
                    // cleared before connect() is called, so one pairing error triggers one silent
                    // reconnect; any other disconnect reports CONNECTION_LOST to the listeners.
                    if (reconnecting && bluetoothGatt != null) {
                        reconnecting = false;
                        bluetoothGatt.connect();
                    } else {
                        mHandler.obtainMessage(HandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTION_LOST, -1).sendToTarget();
                    }
                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            queuedCommands.onDescriptorWrite(status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        // The discovery status is not checked; a missing service alone stops the setup.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // getService returns null if the module lacks this service or discovery failed; the
            // link is then left unconnected.
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("BB460001-4A8B-AA9D-E511-9A19C681CA6B"));
            if (service == null) {
                return;
            }
            characteristic_rx = service.getCharacteristic(UUID.fromString("BB460002-4A8B-AA9D-E511-9A19C681CA6B"));
            characteristic_tx = service.getCharacteristic(UUID.fromString("BB460003-4A8B-AA9D-E511-9A19C681CA6B"));
            characteristic_cfg = service.getCharacteristic(UUID.fromString("BB460004-4A8B-AA9D-E511-9A19C681CA6B"));
            characteristic_params = service.getCharacteristic(UUID.fromString("BB460005-4A8B-AA9D-E511-9A19C681CA6B"));

            try {
                // Pauses the callback thread for 500 ms before notifications are enabled; an
                // interruption is ignored.
                Thread.sleep(500);
            } catch (Exception e){
            }
            // Notifications are turned on locally and also through the standard client
            // configuration descriptor 0x2902, which is written through the queue.
            bluetoothGatt.setCharacteristicNotification(characteristic_rx, true);
            BluetoothGattDescriptor descriptor = characteristic_rx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            queuedCommands.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // Connected is set and CONNECTED is posted right after the descriptor write is queued,
            // before its completion.
            connected = true;
            Polling.initialize();
            mHandler.obtainMessage(HandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTED, -1).sendToTarget();
            CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Connected to " + defaultDevice.getName());

            // The params read is queued after the descriptor write; its result fills the module
            // fields in onCharacteristicRead.
            queuedCommands.readCharacteristic(characteristic_params);
        }
    };

    /**
     * The device list returns an address in its extras; getRemoteDevice throws
     * IllegalArgumentException for an invalid address. If enabling is refused, the saved device
     * and auto-discover are both cleared, so startAutoConnect does nothing until the user chooses
     * again.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String address = extras.getString(LEDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    if (device != null)
                        connect(device);
                }
                break;
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK) {
                    checkConnectivity(activity);
                } else {
                    defaultDevice = null;
                    SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferences().edit();
                    editor.putBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false);
                    editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
                    editor.apply();
                }
                bluetoothEnableRequested = false;
                break;
        }
    }

    /**
     * A grant continues the chain at startAutoConnect if not connected. A denial, or an empty
     * result when the request is cancelled, clears the saved device and auto-discover, as refusing
     * to enable does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == COARSE_LOCATION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isConnected())
                    startAutoConnect();
            } else {
                defaultDevice = null;
                SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferences().edit();
                editor.putBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false);
                editor.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
                editor.apply();
            }
        }
    }

    /**
     * Uses balanced scan mode with hardware batching off, so results arrive one by one in
     * onScanResult instead of in batches.
     */
    public void startScan() {
        if (scanning)
            return;
        scanning = true;
        BluetoothLeScannerCompat.getScanner().startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setUseHardwareBatchingIfSupported(false).build(), scanCallback);
    }

    /**
     * Also called from onScanResult after a match, which releases the scanning guard for the next
     * startScan.
     */
    public void stopScanning() {
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        scanning = false;
    }

    /**
     * Closes connection
     */
    @Override
    public void stop(Activity activity, boolean acceptClose) {
        characteristic_rx = characteristic_tx = characteristic_cfg = characteristic_params = null;
        connected = false;
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        if (scanning)
            stopScanning();
        if (intentReceiverRegistered) {
            try {
                CoreDashboardActivity.mInstance.unregisterReceiver(pairingIntentReceiver);
            } catch (IllegalArgumentException e) {}
            intentReceiverRegistered = false;
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    /**
     * Runs only the first step that is missing. Each step's result restarts the chain: enabling
     * leads back here, and granting the permission calls startAutoConnect.
     */
    @Override
    public void checkConnectivity(Activity activity) {
        if (!isEnabled())
            requestEnable(activity);
        else if (!hasPermission(activity))
            requestPermission(activity);
        else if (!isConnected())
            startAutoConnect();
    }

    /**
     * Writes data
     */
    @Override
    public void write(byte[] data) {
        // Data written while not connected is dropped silently. The field is read once, as a
        // disconnect on the binder thread may clear it.
        BluetoothGattCharacteristic tx = characteristic_tx;
        if (tx == null)
            return;
        queuedCommands.writeCharacteristic(tx, data);
    }

    /**
     * Same rules as write, but for the cfg characteristic; nothing is sent unless discovery has
     * found it.
     */
    public void writeCfg(byte[] data) {
        BluetoothGattCharacteristic cfg = characteristic_cfg;
        if (cfg == null)
            return;
        queuedCommands.writeCharacteristic(cfg, data);
    }

    /**
     * Returns null, and starts the enable or permission flow, when the adapter is off or location
     * is not granted; callers must handle null. The context must be an Activity.
     */
    @Override
    public Intent getDeviceListIntent(Context context) {
        if (isEnabled() && hasPermission((Activity) context))
            return new Intent(context, LEDeviceListActivity.class);
        else
            checkConnectivity((Activity) context);
        return null;
    }
    
    /**
     * Requires a GATT client, so it must be called after connect() and before stop(), which sets
     * bluetoothGatt to null.
     */
    public String getDeviceName() {
        return bluetoothGatt.getDevice().getName();
    }

    @Override
    public int getDeviceListActivityRequestCode() {
        // onActivityResult expects this code for the device list's result with the chosen address.
        return REQUEST_CONNECT_DEVICE;
    }

    @Override
    public int[] getListeningActivityRequestCodes() {
        return new int[]{REQUEST_CONNECT_DEVICE, REQUEST_ENABLE_BLUETOOTH};
    }

}
