package eu.quamedex.emusevgui.core.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.TestSupport;
import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.app.widget.BlueDashboardView;
import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.communication.bluetooth.DeviceListActivity;
import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.PushButtonPreference;
import eu.quamedex.emusevgui.stubs.FtdiAdapterShadow;
import eu.quamedex.emusevgui.stubs.StandInBms;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Bluetooth Classic and USB (OTG), chosen in Settings, with the stand-in BMS on the other side of
 * Robolectric's shadows; the firmware version check and the communication log on such a link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConnectionsTest.Phone.class, shadows = {ConnectionsTest.RfcommDevice.class, FtdiAdapterShadow.class})
public class ConnectionsTest {

    /** The BMS at the other end of the link, new for each test. */
    private static StandInBms sBms;

    /** A phone with Bluetooth and USB host: the features are there before the application starts. */
    public static class Phone extends EmusBmsApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
            super.onCreate();
        }
    }

    /**
     * Robolectric 4.18.1 shadows only the secure RFCOMM socket call; the app opens the insecure
     * one. The socket's streams go to the stand-in, as the radio link would carry them.
     */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket link = Shadow.extract(socket);
            sBms.link(link.getOutputStreamSink(), link.getInputStreamFeeder());
            return socket;
        }
    }

    private ActivityController<BlueDashboardActivity> mDashboard;

    @Before
    public void setUp() {
        sBms = new StandInBms();
        FtdiAdapterShadow.sBms = sBms;
        FtdiAdapterShadow.sControlTransfers.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        sBms.unlink();
    }

    /** Starts the app as the launcher does, then chooses the connection type in Settings. */
    private Preferences settings(String type) {
        mDashboard = Robolectric.buildActivity(BlueDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) settings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue(type);
        return settings;
    }

    private float charge() {
        return ((BlueDashboardView) mDashboard.get().findViewById(R.id.dashboard_view)).getCharge();
    }

    /** Runs the main looper while the app's threads and the stand-in work, until done (10 s at most). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void assertSoon(float expected, Supplier<Float> actual) throws InterruptedException {
        waitUntil(() -> Math.abs(actual.get() - expected) < 0.005f);
        assertEquals(expected, actual.get(), 0.005f);
    }

    /** Attaches the FTDI adapter with its bulk endpoints, permitted or not. */
    private static UsbDevice attachFtdi(UsbManager usb, boolean permitted) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{serial});
        UsbDevice ftdi = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI",
                "FT232R USB UART", "6.00", new UsbConfiguration[]{configuration}, "A10K", false, false,
                false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A10K";
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(ftdi, permitted);
        return ftdi;
    }

    private static float param(String name) {
        return ((IFloatParameter) ParametersList.getInstance().getParamByName(name)).getFloatValue();
    }

    @Test
    public void bluetoothClassic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:06:66:12:34:56");
        shadowOf(device).setName("Emus BMS");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.UNCATEGORIZED));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");

        Preferences settings = settings("Bluetooth Classic");
        ((PushButtonPreference) settings.findPreference(Preferences.PREFERENCE_BT_DEVICES)).onClick(null);
        ShadowActivity.IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        assertEquals("Emus BMS\n00:06:66:12:34:56", paired.getAdapter().getItem(0));
        shadowOf(paired).performItemClick(0);
        shadowOf(settings).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

        assertSoon(85.0f, this::charge);

        sBms.unlink();
        waitUntil(() -> ShadowToast.showedToast("Lost connection. Waiting for device..."));
        assertTrue(ShadowToast.showedToast("Lost connection. Waiting for device..."));
    }

    @Test
    public void usbOtgAsksForPermissionThenOpens() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice ftdi = attachFtdi(usb, false);
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");

        Preferences settings = settings("USB (OTG)");
        PendingIntent asked = PendingIntent.getBroadcast(settings, 0,
                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(asked);
        assertTrue(FtdiAdapterShadow.sControlTransfers.isEmpty());

        shadowOf(usb).addOrUpdateUsbDevice(ftdi, true);
        asked.send(settings, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, ftdi)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("40 0 0 1", "40 0 1 1", "40 0 2 1", "40 2 0 1", "40 3 52 1", "40 4 8 1"),
                FtdiAdapterShadow.sControlTransfers);
        assertSoon(85.0f, this::charge);
    }

    @Test
    public void firmwareVersionCheckSwitchesCellVoltageOffset() throws Exception {
        attachFtdi(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class), true);
        sBms.set("BV1", "000A", "7C", "88", "83", "00000CF4", "").set("VR1", "0105", "2.4.6", "SCiB");

        settings("USB (OTG)");
        assertSoon(2.24f, () -> param("prm_flt_min_cell_voltage"));
        assertTrue(sBms.getReceived().contains("VR1,?,D7\r\n"));

        sBms.set("VR1", "0105", "2.4.6", "LFP");
        assertSoon(3.24f, () -> param("prm_flt_min_cell_voltage"));
    }

    @Test
    public void communicationLogNeedsStoragePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        attachFtdi(app.getSystemService(UsbManager.class), true);
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");

        Preferences settings = settings("USB (OTG)");
        ((EditTextPreference) settings.findPreference(Preferences.PREFERENCE_LOGGING_DIRECTORY)).setText("bmslog");
        CheckBoxPreference logging = (CheckBoxPreference) settings.findPreference(Preferences.PREFERENCE_LOGGING);
        logging.setChecked(true);
        assertFalse(logging.isChecked());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logging.setChecked(true);
        assertTrue(logging.isChecked());
        assertSoon(85.0f, this::charge);

        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory(), "bmslog/BMS_APP_" + day + ".log");
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log, log.contains(",App version: 1.6.8\r\n"));
        assertTrue(log, log.contains(",<-VR1,?,D7\r\n"));
        assertTrue(log, log.contains("," + sBms.line("BC1") + "\r\n"));
    }
}
