/*
 * Lets the user pick a Classic Bluetooth device and returns its address to the calling activity as
 * a result extra under EXTRA_DEVICE_ADDRESS. onCreate fills one list with bonded devices and
 * registers a receiver. Once location permission is held, the scan button starts discovery, and
 * the receiver adds each unbonded device it finds to a second list. Both lists share one click
 * listener, which stops discovery, takes the address from the tapped row and finishes. onDestroy
 * cancels any discovery and unregisters the receiver that onCreate registered.
 */
package eu.quamedex.emusevgui.core.communication.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivity;
import eu.quamedex.emusevgui.core.utils.ActivityOrientation;

import java.util.Set;

public class DeviceListActivity extends CurrentActivity {


    /**
     * Key of the result extra that holds the chosen 17-character device address; callers read the
     * address back under this key.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    /**
     * Request code passed with each location permission request made by this activity.
     */
    private final static int COARSE_LOCATION_REQUEST = 756;

    /**
     * One listener serves both the paired list and the new-devices list, so a tap on either list
     * ends the activity in the same way.
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Discovery is stopped first, so the scan does not keep running after a device has
            // been chosen.
            mBluetoothAdapter.cancelDiscovery();

            // Rows are built as name + "\n" + address, both here and in onCreate, so the address
            // is always the end of the text.
            String info = ((TextView) v).getText().toString();

            // the MAC address is the last 17 characters of the list entry
            if (info.length() > 17) {
                // A row longer than 17 characters yields its last 17 characters as the address. A
                // row of 17 characters or fewer gives a cancelled result instead.
                String address = info.substring(info.length() - 17);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }

            finish();
        }
    };

    /**
     * Handles two broadcasts while discovery runs: each found device, and the end of discovery.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // On API 18 and later, found devices whose type is not Classic are ignored. The
                // same filter is applied to the paired list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        return;
                    }
                }



                // Bonded devices are left to the paired list that onCreate fills, so a found
                // device is not added to the new-devices list as well.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends, the progress indicator and title are restored. If no device
                // was added, a single "none found" row is shown instead.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityOrientation.add(this);
        // requestWindowFeature must run before setContentView, or Android rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        // Cancelled is the default result, so leaving without tapping a row reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without permission, this click only asks for it. Discovery starts only on a
                // click made while the permission is held.
                if (!hasPermission(DeviceListActivity.this)) {
                    requestPermission(DeviceListActivity.this);
                } else {
                    doDiscovery();
                    // The scan button is hidden once discovery has started from it.
                    v.setVisibility(View.GONE);
                }
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        // The new-devices adapter is kept in a field because the receiver adds to it. The paired
        // adapter is needed only inside onCreate.
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The receiver is registered before the adapter is fetched; onDestroy unregisters it.
        this.registerReceiver(mReceiver, filter);

        // On API 18 and later the adapter comes from BluetoothManager, and from the static default
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        continue;
                    }
                }
                // Among bonded Classic devices, only those whose major class is UNCATEGORIZED are
                // listed.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
                    pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        } else {
            // This placeholder appears only when the adapter reports no bonded devices at all.
            String noDevices = getResources().getText(R.string.none_paired).toString();
            pairedDevicesArrayAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityOrientation.remove(this);
        super.onDestroy();

        // mBluetoothAdapter is assigned in onCreate, so this check only guards against an unset
        // field.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        this.unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // A discovery already in progress is cancelled first, so each call restarts the scan.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }


            mBluetoothAdapter.startDiscovery();

    }

    /**
     * Returns true exactly when ACCESS_COARSE_LOCATION has been granted.
     */
    private boolean hasPermission(final Activity context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the system asks for a rationale, a dialog explains it and its OK button sends the
     * request. Otherwise the request is sent at once.
     */
    private void requestPermission(final Activity context) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Permission required")
                    .setMessage("Since Android 6.0 Marshmallow the system requires access to device's location in order to scan for Bluetooth devices.\n\nThis application is not using this informaction in any way.")

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(context,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    COARSE_LOCATION_REQUEST);
                        }
                    });
            builder.show();

        } else {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    COARSE_LOCATION_REQUEST);
        }
    }
}
