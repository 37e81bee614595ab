package eu.quamedex.emusevgui.core.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.TestSupport;
import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.app.widget.BlueDashboardView;
import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.app.maintenance.BatteryStatusActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BluetoothSmartConfigActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.BluetoothLECommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.LEDeviceListActivity;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.PushButtonPreference;
import eu.quamedex.emusevgui.stubs.StandInBms;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Bluetooth Smart and its module screen, with the stand-in BMS behind the module's GATT service,
 * and Demo and None. Methods run in name order: the demo's feed thread finishes its pass only
 * after its test, so that test comes last in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BluetoothSmartTest.Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothSmartTest {

    private static final String ADDRESS = "D0:5F:B8:12:34:56";

    /** A phone with Bluetooth Smart: the features are there before the application starts. */
    public static class Phone extends EmusBmsApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.onCreate();
        }
    }

    private final StandInBms mBms = new StandInBms();
    /** Configuration frames the module received on its cfg characteristic. */
    private final List<String> mCfg = new ArrayList<>();
    private ActivityController<BlueDashboardActivity> mDashboard;
    private Preferences mSettings;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mRx;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static UUID uuid(int n) {
        return UUID.fromString(String.format("BB46000%d-4A8B-AA9D-E511-9A19C681CA6B", n));
    }

    /** The module's service: rx notifies the BMS's lines, tx and cfg take writes, params reads. */
    private BluetoothGattService moduleService() {
        BluetoothGattService service = new BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mRx = new BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mRx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mRx);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                mBms.receive(value);
                return super.setValue(value);
            }
        });
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(4), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                StringBuilder frame = new StringBuilder();
                for (byte b : value) {
                    frame.append(String.format("%02X", b));
                }
                mCfg.add(frame.toString());
                return super.setValue(value);
            }
        });
        BluetoothGattCharacteristic params = new BluetoothGattCharacteristic(uuid(5), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // serial 12345, passkey 1234, interval 500, version 3, unlocked
        params.setValue(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12345).putInt(1234).putShort((short) 500).putShort((short) 3).put((byte) 0).array());
        service.addCharacteristic(params);
        return service;
    }

    /** Sends the BMS's queued lines as rx notifications of at most 20 bytes. */
    private void notifyLines() {
        for (byte[] chunk = mBms.take(20); chunk.length > 0; chunk = mBms.take(20)) {
            mRx.setValue(chunk);
            shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mRx, chunk);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Settings, Bluetooth Smart, device list: the scan finds the module, the user picks it, it
     * pairs and its services are discovered.
     */
    private LEDeviceListActivity connectModule() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        BluetoothDevice module = adapter.getRemoteDevice(ADDRESS);
        shadowOf(module).setName("EMUS BMS");
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(module).setCreatedBond(true);
        shadowOf(module).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(moduleService()));
        byte[] advertising = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 0x01, 0x06, 17, 0x07})
                .putLong(uuid(1).getLeastSignificantBits()).putLong(uuid(1).getMostSignificantBits())
                .put(new byte[]{7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 0, 0, 0})
                .put(new byte[]{5, 0x16, 0x0F, 0x18, 0x64, 0}).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(module, ScanRecord.parseFromBytes(advertising), -60, 0));

        mDashboard = Robolectric.buildActivity(BlueDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        mSettings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) mSettings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("Bluetooth Smart");
        ((PushButtonPreference) mSettings.findPreference(Preferences.PREFERENCE_BT_DEVICES)).onClick(null);
        ShadowActivity.IntentForResult list = shadowOf(mSettings).getNextStartedActivityForResult();
        LEDeviceListActivity devices = Robolectric.buildActivity(LEDeviceListActivity.class, list.intent).setup().get();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        ListView found = devices.findViewById(R.id.new_devices);
        shadowOf(found).performItemClick(0);
        shadowOf(mSettings).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

        mGatt = shadowOf(module).getBluetoothGatts().get(0);
        shadowOf(mGatt).notifyConnection(ADDRESS);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, module).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        ShadowLooper.idleMainLooper();
        return devices;
    }

    @Test
    public void bluetoothSmartConnectsThroughTheModule() {
        ListView found = connectModule().findViewById(R.id.new_devices);
        assertEquals("EMUS BMS\n" + ADDRESS, found.getAdapter().getItem(0));

        // Polling's settings: the dashboard's sentences polled, the others off, then the period.
        assertTrue(mCfg.toString(), mCfg.containsAll(Arrays.asList("FF05424331FF7F", "FF054256310000", "FF03E803")));
        BluetoothLECommunicationProvider module = (BluetoothLECommunicationProvider)
                CommunicationProviderManager.getInstance().getCommunicationProvider();
        assertEquals(12345, module.module_serialNumber);
        assertEquals(1234, module.module_passkey);
        assertEquals(500, module.module_interval);
        assertEquals(3, module.module_version);
        assertFalse(module.module_lockStatus);

        mBms.set("BC1", "00006A3B", "00008CA0", "2134").send("BC1");
        notifyLines();
        assertTrue(mBms.getReceived().contains("VR1,?,D7\r\n"));
        assertEquals(85.0f, ((BlueDashboardView) mDashboard.get().findViewById(R.id.dashboard_view)).getCharge(), 0.01f);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id, String expectedToast) {
        activity.findViewById(id).performClick();
        if (expectedToast != null) {
            assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
        }
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bluetoothSmartModuleScreenWritesConfigFrames() {
        connectModule();
        PushButtonPreference configure = (PushButtonPreference) mSettings.findPreference(Preferences.PREFERENCE_CONFIG_SMART);
        assertTrue(configure.isEnabled());
        configure.onClick(null);
        BluetoothSmartConfigActivity screen = Robolectric.buildActivity(BluetoothSmartConfigActivity.class,
                shadowOf(mSettings).getNextStartedActivity()).setup().get();
        assertEquals("012345 001234 Unlocked", text(screen, R.id.serialNumberField) + " "
                + text(screen, R.id.modulePasskeyField) + " " + text(screen, R.id.moduleLockStatus));
        mCfg.clear();

        EditText name = screen.findViewById(R.id.moduleNameField);
        name.setText("");
        click(screen, R.id.nameSetButton, screen.getString(R.string.name_cant_be_empty));
        name.setText("EMUS BMS of the white van");
        click(screen, R.id.nameSetButton, screen.getString(R.string.name_is_longer_than_20_bytes));
        name.setText("Van");
        click(screen, R.id.nameSetButton, null);
        click(screen, R.id.nameResetButton, null);
        EditText passkey = screen.findViewById(R.id.modulePasskeyField);
        passkey.setText("12a456");
        click(screen, R.id.passkeySetButton, screen.getString(R.string.passkey_format_must_be_6_digits));
        passkey.setText("654321");
        click(screen, R.id.passkeySetButton, null);
        click(screen, R.id.passkeyResetButton, null);
        click(screen, R.id.moduleResetButton, null);
        confirm();
        click(screen, R.id.moduleLockButton, null);
        confirm();

        assertEquals(Arrays.asList("56616E", "FF51", "FF52363534333231", "FF53", "FF55", "FF54"), mCfg);
        assertEquals("Locked", text(screen, R.id.moduleLockStatus));
        assertFalse(name.isEnabled());
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The texts of the battery status and BMS status screens. */
    private static List<String> screens(Activity battery, Activity bms) {
        List<String> out = new ArrayList<>();
        texts(battery.getWindow().getDecorView(), out);
        texts(bms.getWindow().getDecorView(), out);
        return out;
    }

    private static void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void demoAndNone() throws Exception {
        mDashboard = Robolectric.buildActivity(BlueDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ListPreference type = (ListPreference) settings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE);
        type.setValue("None");
        Activity battery = Robolectric.buildActivity(BatteryStatusActivity.class).setup().get();
        Activity bms = Robolectric.buildActivity(BmsStatusActivity.class).setup().get();
        BlueDashboardView dashboard = mDashboard.get().findViewById(R.id.dashboard_view);
        List<String> defaults = screens(battery, bms);
        float charge = dashboard.getCharge();
        waitFor(1500);
        assertFalse(CommunicationProviderManager.getInstance().getCommunicationProvider().isConnected());
        assertEquals(defaults, screens(battery, bms));
        assertEquals(charge, dashboard.getCharge(), 0f);

        type.setValue("Demo");
        waitFor(1500);
        assertEquals(75.54f, dashboard.getCharge(), 0.01f);
        List<String> shown = screens(battery, bms);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("75.5", "3.24", "3.31", "3.36", "2001-01-01")));
    }
}
