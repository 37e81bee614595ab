/*
 * Shows a device picker that lists bonded Bluetooth LE devices and newly advertising ones, then
 * returns the chosen device's address to the caller. The new devices come from a scan filtered on
 * one service UUID. onResume starts the scan, and the scan button restarts it. The scan callback
 * adds batched results every half second to mNewDevicesArrayList and mNewDevicesArrayAdapter,
 * which are kept in step so each device appears once. Both list views share one click listener,
 * which stops the scan and reads the address from the end of the row text. It finishes with
 * RESULT_OK and EXTRA_DEVICE_ADDRESS, or with RESULT_CANCELED when the row holds no address.
 */
package eu.quamedex.emusevgui.core.communication.bluetoothLE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivity;
import eu.quamedex.emusevgui.core.utils.ActivityOrientation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LEDeviceListActivity extends CurrentActivity {

    /**
     * Extra key for the chosen address in the result Intent; it is public static but not final, so
     * assigning it elsewhere changes the key used here.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    //Member fields
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    /**
     * Devices already shown in mNewDevicesArrayAdapter, used only to skip repeated results; the
     * click listener reads the address from the row text, not from this list.
     */
    private List<BluetoothDevice> mNewDevicesArrayList;

    /**
     * Only advertisements carrying this service UUID pass the scan filter built in doDiscovery.
     */
    private ParcelUuid baseUUID = new ParcelUuid(UUID.fromString("BB460001-4A8B-AA9D-E511-9A19C681CA6B"));
    /**
     * Receives results from the scanner started in doDiscovery; because a report delay is set,
     * results normally arrive through onBatchScanResults, and single results go through
     * onScanResult.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        // Drops results whose scan record, service data map or manufacturer data map is missing,
        // so rows are only added for devices that advertise all three.
        private void addScanResultToArray(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if(result.getScanRecord() == null){
                return;
            }
            if(result.getScanRecord().getServiceData() == null){
                return;
            }
            if(result.getScanRecord().getManufacturerSpecificData() == null){
                return;
            }
            // Reads the first four bytes of the manufacturer data under id 0xFFFF as a
            // little-endian int; a zero value labels the device "No BMS". A result without a
            // 0xFFFF entry of at least four bytes is dropped as well.
            byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData().get(0xFFFF);
            if (manufacturerData == null || manufacturerData.length < 4) {
                return;
            }
            int bmsFlag = ByteBuffer.wrap(manufacturerData)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();
            // BluetoothDevice equality compares addresses, so a device seen in many batches yields
            // one row, and its label is fixed by the first accepted advertisement.
            if (mNewDevicesArrayList.indexOf(device) == -1){
                mNewDevicesArrayList.add(device);
                if( bmsFlag == 0) {
                    mNewDevicesArrayAdapter.add(device.getName() + " (No BMS)\n" + device.getAddress());
                }else{
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }

            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for(ScanResult result: results){
                addScanResultToArray(result);
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Reports the failure as a short toast; the list stays as it was and no retry is
            // started here.
            Toast.makeText(LEDeviceListActivity.this, "Scan failed error:" + errorCode, Toast.LENGTH_SHORT).show();
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResultToArray(result);
        }
    };

    /**
     * Starts or restarts the filtered LE scan, shows the progress indicator and the new-devices
     * header; called from onResume and from the scan button, so it may run while a scan is already
     * active.
     */
    private void doDiscovery() {
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);



        //Stop previous if was running
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Legacy advertisements only, one advertisement per match, software filtering and
        // batching, with results delivered in batches every 500 ms.
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(true)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                // Refresh the devices list every half second
                .setReportDelay(500)
                .setUseHardwareFilteringIfSupported(false)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(baseUUID).build());


        // Stopping with the same callback first means a repeated call, such as on each onResume,
        // does not start a second scan on that callback.
        scanner.stopScan(scanCallback);
        scanner.startScan(filters, settings, scanCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nastavi hlavni otoceni obrazovky
        ActivityOrientation.add(this);

        // Must come before setContentView, because window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Jakej content je v danem okne
        setContentView(R.layout.device_list);

        // Leaving by Back reports no selection.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button is hidden after the first manual scan; later scans only restart from
                // onResume.
                v.setVisibility(View.GONE);
            }
        });

        // Local adapter: bonded devices are listed once at creation and not refreshed while the
        // activity lives.
        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        mNewDevicesArrayList = new ArrayList<>();

        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Bonded devices of every type are returned; the loop below keeps only those reported as
        // DEVICE_TYPE_LE, so dual-mode devices are not listed.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each LE one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {

                if(device.getType() != BluetoothDevice.DEVICE_TYPE_LE){
                    continue;
                }

                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
        }

    }

    /**
     * Odstrani otaceni displeje z paměti a zastavi skenovani
     */
    @Override
    protected void onDestroy() {
        ActivityOrientation.remove(this);

        super.onDestroy();

        mNewDevicesArrayList.clear();
        // Stops the scan on destroy so the callback no longer adds rows for a finished activity.
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);

    }

    @Override
    protected void onResume() {

        // Runs each time the activity comes to the foreground, including right after onCreate.
        doDiscovery();

        super.onResume();
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener
            = (av, v, arg2, arg3) -> {

        // Scanning stops before finishing so no further results are added while the activity
        // closes.
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);

        // Get the device MAC address, which is the last 17 chars in the View

        String info = ((TextView) v).getText().toString();
        // A row of 17 characters or fewer cannot hold a full address after other text, so the
        // selection is reported as cancelled.
        if(info.length() <= 17){
            setResult(Activity.RESULT_CANCELED);
        }else {

            // An address in the form AA:BB:CC:DD:EE:FF is 17 characters, so for the row "Name (No
            // BMS)\nAA:BB:CC:DD:EE:FF" the substring starting 17 characters from the end yields
            // just the address; rows from both lists end with it.
            String address = info.substring(info.length() - 17);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
        }

        // Finishes in both branches, returning whichever result was set above.
        finish();
    };

}
