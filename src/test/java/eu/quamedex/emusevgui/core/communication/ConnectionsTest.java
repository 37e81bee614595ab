package eu.quamedex.emusevgui.core.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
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
import eu.quamedex.emusevgui.core.communication.bluetooth.CircularBuffer;
import eu.quamedex.emusevgui.core.communication.bluetooth.DeviceListActivity;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.BluetoothLECommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.LEDeviceListActivity;
import eu.quamedex.emusevgui.core.communication.usbroot.UsbRootCommunicationProvider;
import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.PushButtonPreference;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.stubs.FtdiAdapterShadow;
import eu.quamedex.emusevgui.stubs.StandInBms;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The connection types chosen in Settings as a user does, with the stand-in BMS on the other side
 * of Robolectric's Bluetooth and USB shadows. Methods run in name order: the demo's feed thread
 * ends its pass only after its test, so demoAndNone comes last in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConnectionsTest.Phone.class, shadows = {ConnectionsTest.RfcommDevice.class, FtdiAdapterShadow.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionsTest {

    // Address given to the simulated module; connectModule reuses it for the GATT connection
    // notice and the expected list row, so all three stay in step.
    private static final String MODULE = "D0:5F:B8:12:34:56";
    /** The BMS at the other end of the link, new for each test. */
    private static StandInBms sBms;
    /** While set, the radio refuses to make an RFCOMM socket. */
    private static boolean sNoSocket;
    /** Configuration frames the Bluetooth Smart module received on its cfg characteristic. */
    private final List<String> mCfg = new ArrayList<>();
    // Kept from settings() so charge() can read the dashboard view of the running activity.
    private ActivityController<BlueDashboardActivity> mDashboard;
    // The settings screen of the current test; tests switch the connection type through it again,
    // for example to None, after the helpers return.
    private Preferences mSettings;
    // First GATT client the app opened to the module, taken in connectModule; tests call its
    // shadowed callback to deliver notifications and link drops.
    private BluetoothGatt mGatt;
    // Notify characteristic rebuilt by each moduleService call; its value is set before each
    // change callback, so code reading the characteristic sees the same chunk the callback
    // carries.
    private BluetoothGattCharacteristic mRx;
    /** The service the Bluetooth Smart module's GATT offers. */
    private UUID mService = uuid(1);

    /** A phone with Bluetooth, Bluetooth Smart and USB host, present before the application starts. */
    public static class Phone extends EmusBmsApplication {
        @Override
        public void onCreate() {
            // Features are set before super.onCreate, so anything the application reads during
            // startup already finds Bluetooth, Bluetooth Smart and USB host present.
            for (String feature : new String[]{PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_USB_HOST}) {
                shadowOf(getPackageManager()).setSystemFeature(feature, true);
            }
            super.onCreate();
        }
    }

    /**
     * Robolectric 4.18.1 shadows only the secure RFCOMM socket call; the app opens the insecure
     * one. The socket's streams go to the stand-in, as the radio link carries them.
     */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Checked on each socket request, so a test that sets the flag before connecting sees
            // every attempt fail with an IOException.
            if (sNoSocket) {
                throw new IOException("Bluetooth is off");
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket link = Shadow.extract(socket);
            sBms.link(link.getOutputStreamSink(), link.getInputStreamFeeder());
            return socket;
        }
    }

    @Before
    public void setUp() {
        sBms = new StandInBms();
        sNoSocket = false;
        FtdiAdapterShadow.sBms = sBms;
        FtdiAdapterShadow.sControlTransfers.clear();
    }

    /** A Bluetooth link still up is left so: ending it would make the stopped app report a drop in the next test. */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Starts the app as the launcher does, then chooses the connection type in Settings. */
    private Preferences settings(String type) {
        // ACTION_MAIN starts the dashboard the way the launcher would; setup drives it through
        // create, start and resume before the settings screen opens.
        mDashboard = Robolectric.buildActivity(BlueDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        mSettings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) mSettings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue(type);
        return mSettings;
    }

    // Charge as the dashboard widget holds it, so assertions check what reaches the screen rather
    // than only the parsed value.
    private float charge() {
        return ((BlueDashboardView) mDashboard.get().findViewById(R.id.dashboard_view)).getCharge();
    }

    // Looks a parameter up by name in the shared list; the cast means the name must belong to a
    // float parameter.
    private static float param(String name) {
        return ((IFloatParameter) ParametersList.getInstance().getParamByName(name)).getFloatValue();
    }

    /** Runs the main looper while the app's threads and the stand-in work, until done (10 s at most). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 200 passes of 50 ms give the 10 s bound; the loop stops early once done holds and
        // returns without failing if it never does, leaving the verdict to the caller's assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling the main looper lets results posted by background threads reach the views
            // before the next check.
            ShadowLooper.idleMainLooper();
        }
    }

    private static void assertSoon(float expected, Supplier<Float> actual) throws InterruptedException {
        // The wait and the assertion share the 0.005 tolerance, so for 85.0 any value from 84.995
        // to 85.005 ends the wait and passes.
        waitUntil(() -> Math.abs(actual.get() - expected) < 0.005f);
        assertEquals(expected, actual.get(), 0.005f);
    }

    /** Attaches the FTDI adapter, with its bulk IN and OUT endpoints, permitted or not. */
    private static UsbDevice attachFtdi(boolean permitted) {
        // One vendor-class interface with 0x81, an IN endpoint since bit 7 is set, and 0x02, an
        // OUT endpoint, both bulk with 64-byte packets.
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{serial});
        // The serial given to the builder and the one the reader stub returns are the same string,
        // so both ways of asking for it agree.
        UsbDevice ftdi = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART",
                "6.00", new UsbConfiguration[]{configuration}, "A10K", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A10K";
                    }
                });
        // The permitted flag becomes the USB manager shadow's answer for this device; calling it
        // again later with true grants the permission in place.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(ftdi, permitted);
        return ftdi;
    }

    @Test
    public void attachedUsbOtgAdapterOpensOncePermitted() throws Exception {
        // Attached without permission, so the app has to ask before it may open the adapter.
        UsbDevice ftdi = attachFtdi(false);
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");

        Preferences settings = settings("USB (OTG)");
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result proves the app asked with this action.
        PendingIntent asked = PendingIntent.getBroadcast(settings, 0,
                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(asked);
        // No control transfer yet shows the adapter was not opened before the answer arrived.
        assertTrue(FtdiAdapterShadow.sControlTransfers.isEmpty());

        // The user grants it: the system sends the app's PendingIntent with the answer.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(ftdi, true);
        // The manager is updated before the answer is sent, so the permission the intent reports
        // matches what the manager reports.
        asked.send(settings, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, ftdi).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the delivered broadcast on the main thread, after which the control transfers are
        // checked with no further waiting.
        ShadowLooper.idleMainLooper();
        // Reset, purge RX, purge TX, no flow control, 57600 baud, 8N1.
        assertEquals(Arrays.asList("40 0 0 1", "40 0 1 1", "40 0 2 1", "40 2 0 1", "40 3 52 1", "40 4 8 1"),
                FtdiAdapterShadow.sControlTransfers);
        assertSoon(85.0f, this::charge);
    }

    /** The user denies the request, then permits the adapter (plugging it in again): the next check opens it. */
    @Test
    public void attachedUsbOtgAdapterOpensAfterADeniedRequest() throws Exception {
        UsbDevice ftdi = attachFtdi(false);
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");

        Preferences settings = settings("USB (OTG)");
        PendingIntent asked = PendingIntent.getBroadcast(settings, 0,
                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        // Denied: the app receives a refusal, and the device then becomes permitted without any
        // new answer being sent.
        asked.send(settings, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, ftdi).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(ftdi, true);
        // Advancing the main looper's clock by 1.5 s lets delayed work on the main thread run and
        // find the permission now granted.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertSoon(85.0f, this::charge);
    }

    /** A line too long for the reader's buffer closes the adapter; the next check opens it and reads again. */
    @Test
    public void attachedUsbOtgAdapterReadsAgainAfterAnOverlongLine() throws Exception {
        attachFtdi(true);
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");
        settings("USB (OTG)");
        assertSoon(85.0f, this::charge);

        // 1100 NUL characters turned into '0' make one BC1 field long enough to overflow the
        // reader's buffer; send queues that line at once.
        sBms.set("BC1", new String(new char[1100]).replace('\0', '0')).send("BC1");
        // The values are replaced straight away, so the reply read after reopening carries a
        // different charge, 75.54 instead of 85.0, proving a fresh read.
        sBms.set("BC1", "00006A3B", "00008CA0", "1D82");
        CommunicationProvider usb = CommunicationProviderManager.getInstance().getCommunicationProvider();
        // Waiting for the drop first keeps the later clock advance from running before the adapter
        // has closed.
        waitUntil(() -> !usb.isConnected());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertSoon(75.54f, this::charge);
    }

    /** USB Root's native driver is not on this device: the provider reports itself unsupported. */
    @Test
    public void attachedUsbRootIsUnsupportedWithoutItsDriver() {
        assertFalse(UsbRootCommunicationProvider.isSupported());
    }

    /** Settings, Bluetooth Classic, device list: the user picks the paired BMS and the app connects to it. */
    private void connectClassic() {
        // Permission, radio state and the bonded device are all set before settings() starts the
        // app, so the app sees them from its start.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bms = adapter.getRemoteDevice("00:06:66:12:34:56");
        shadowOf(bms).setName("Emus BMS");
        shadowOf(bms).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(bms).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.UNCATEGORIZED));
        // The paired list is expected to hold this one bonded device, read back below as its first
        // row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(bms));

        Preferences settings = settings("Bluetooth Classic");
        ((PushButtonPreference) settings.findPreference(Preferences.PREFERENCE_BT_DEVICES)).onClick(null);
        // The button starts the device list for a result; Robolectric does not launch it, so its
        // recorded intent is used to build the list activity here.
        ShadowActivity.IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        assertEquals("Emus BMS\n00:06:66:12:34:56", paired.getAdapter().getItem(0));
        // Clicking the row sets the list activity's result code and intent.
        shadowOf(paired).performItemClick(0);
        // Passing that result back to settings completes the choice as onActivityResult would
        // receive it.
        shadowOf(settings).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
    }

    @Test
    public void bluetoothClassicConnectsToThePairedBms() throws Exception {
        // Values are set before connecting, so the first poll already finds them.
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");
        connectClassic();
        // BC1 is polled: the stand-in answers the app's request.
        assertSoon(85.0f, this::charge);

        sBms.unlink();
        waitUntil(() -> ShadowToast.showedToast("Lost connection. Waiting for device..."));
        assertTrue(ShadowToast.showedToast("Lost connection. Waiting for device..."));
    }

    /** Switching away from Bluetooth Classic after a connection tells the closing listeners it has finished. */
    @Test
    public void bluetoothClassicReportsItsClosingFinished() throws Exception {
        // Connects without setting any values; only the closing matters here.
        connectClassic();
        List<String> closed = new ArrayList<>();
        // The callback is registered on the live Classic provider before the switch.
        CommunicationProviderManager.getInstance().getCommunicationProvider().addClosingSequenceFinishedCallback(() -> closed.add("closed"));
        ((ListPreference) mSettings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("None");
        // No looper idle comes between the switch and this check, so the callback must have run
        // synchronously within setValue.
        assertEquals(Collections.singletonList("closed"), closed);
    }

    /** With polling off, a burst of lines written at once shows all its values with no further bytes. */
    @Test
    public void bluetoothClassicShowsEveryLineOfABurst() throws Exception {
        // Committed before the app starts, so polling is already off when the connection opens.
        SharedPreferencesManager.getSharedPreferences().edit().putBoolean(Preferences.PREFERENCE_POLLING, false).commit();
        sBms.set("BC1", "00006A3B", "00008CA0", "2134").set("CV1", "0678", "FE4E", "0128", "01E6")
                .set("DT1", "0320", "00000064", "000007D0", "0000009C", "00000000", "00000000");
        // All three lines are queued before the socket exists, so they arrive together as soon as
        // the app connects.
        for (String name : new String[]{"BC1", "CV1", "DT1"}) {
            sBms.send(name);
        }
        connectClassic();
        // DT1 is queued last, so once its speed appears the BC1 and CV1 lines ahead of it have
        // been handled, and the two plain assertions need no waiting.
        assertSoon(80.0f, () -> param("prm_flt_speed"));
        assertEquals(-43.4f, param("prm_flt_battery_current"), 0.005f);
        assertEquals(85.0f, charge(), 0.005f);
    }

    /** After the radio refuses the socket, the user can still switch Bluetooth Classic off. */
    @Test
    public void bluetoothClassicStopsAfterARefusedSocket() throws Exception {
        // Every socket request now throws, so the connection never opens and the app only reports
        // the loss.
        sNoSocket = true;
        connectClassic();
        waitUntil(() -> ShadowToast.showedToast("Lost connection. Waiting for device..."));
        ((ListPreference) mSettings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("None");
        // The switch must still replace the Classic provider, which the provider's name confirms.
        assertEquals("None", CommunicationProviderManager.getInstance().getCommunicationProvider().getName());
    }

    /** Lines that pile up faster than they are read fill the Bluetooth Classic buffer: none is lost or repeated. */
    @Test
    public void bluetoothClassicKeepsEveryLineOfAFullBuffer() throws Exception {
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");
        // Forty copies of the same BC1 line, each ended by CR LF, stand for lines piled up unread.
        StringBuilder burst = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            burst.append(sBms.line("BC1")).append("\r\n");
        }
        // The buffer reads straight from the bytes, with no socket or app in between.
        CircularBuffer lines = new CircularBuffer(new ByteArrayInputStream(burst.toString().getBytes()));
        for (int i = 0; i < 40; i++) {
            assertEquals(sBms.line("BC1"), new String(lines.readLine()));
        }
        // Null after the fortieth line shows none was repeated and the end of the stream was
        // reached.
        assertNull(lines.readLine());
    }

    private static UUID uuid(int n) {
        // Only single digits are passed, so the first group stays eight hex digits, e.g. uuid(2)
        // gives BB460002-4A8B-AA9D-E511-9A19C681CA6B; uuid(1) is the default service.
        return UUID.fromString("BB46000" + n + "-4A8B-AA9D-E511-9A19C681CA6B");
    }

    /** The module's service: rx notifies the BMS's lines, tx and cfg take writes, params is read. */
    private BluetoothGattService moduleService() {
        // mService is read here, so a test that changes it before connecting gets a module
        // offering that other service.
        BluetoothGattService service = new BluetoothGattService(mService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mRx = new BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications on rx are switched on.
        mRx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mRx);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                sBms.receive(value);
                return super.setValue(value);
            }
        });
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(4), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Each byte becomes two uppercase hex digits, so bytes 0x0A and 0xFF are recorded
                // as 0AFF.
                StringBuilder frame = new StringBuilder();
                for (byte b : value) {
                    frame.append(String.format("%02X", b));
                }
                mCfg.add(frame.toString());
                return super.setValue(value);
            }
        });
        // The buffer below is sized 13 = 4 + 4 + 2 + 2 + 1 for two ints, two shorts and one byte,
        // written little-endian.
        BluetoothGattCharacteristic params = new BluetoothGattCharacteristic(uuid(5), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Serial 12345, passkey 1234, interval 500, version 3, unlocked.
        params.setValue(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12345).putInt(1234).putShort((short) 500).putShort((short) 3).put((byte) 0).array());
        service.addCharacteristic(params);
        return service;
    }

    /** Flags; the service UUID; manufacturer data under the company id (0xFFFF: BMS present); service data. */
    private static ScanRecord advertising(int company) {
        // Each structure is a length byte counting its type byte and payload: 17 covers type 0x07
        // and the 16 UUID bytes, written low half first as little-endian, 7 covers type 0xFF, the
        // two-byte company id and four data bytes, and 5 covers type 0x16 and four bytes. Together
        // they fill 35 of the 36 bytes.
        return ScanRecord.parseFromBytes(ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 0x01, 0x06, 17, 0x07})
                .putLong(uuid(1).getLeastSignificantBits()).putLong(uuid(1).getMostSignificantBits()).put(new byte[]{7, (byte) 0xFF})
                .putShort((short) company).put(new byte[]{1, 0, 0, 0, 5, 0x16, 0x0F, 0x18, 0x64, 0}).array());
    }

    /**
     * Settings, Bluetooth Smart, device list: the scan finds the module, the user picks it, it
     * connects, pairs and its services are discovered.
     */
    private ListView connectModule() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The bonded set is emptied, so the app knows the module only through the scan result
        // added below.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        BluetoothDevice module = adapter.getRemoteDevice(MODULE);
        shadowOf(module).setName("EMUS BMS");
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // createBond on the module will now report success.
        shadowOf(module).setCreatedBond(true);
        // Each GATT the app opens to the module gets a fresh service from moduleService, which
        // also renews mRx.
        shadowOf(module).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(moduleService()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(module, advertising(0xFFFF), -60, 0));

        Preferences settings = settings("Bluetooth Smart");
        ((PushButtonPreference) settings.findPreference(Preferences.PREFERENCE_BT_DEVICES)).onClick(null);
        ShadowActivity.IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
        LEDeviceListActivity devices = Robolectric.buildActivity(LEDeviceListActivity.class, list.intent).setup().get();
        // 600 ms of looper time lets the scan deliver its results to the list before the row is
        // clicked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ListView found = devices.findViewById(R.id.new_devices);
        shadowOf(found).performItemClick(0);
        shadowOf(settings).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

        // get(0) is the first GATT the app opened; the connection notice and the bond broadcast
        // stand in for the radio reporting the link up and the pairing done.
        mGatt = shadowOf(module).getBluetoothGatts().get(0);
        shadowOf(mGatt).notifyConnection(MODULE);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, module)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        ShadowLooper.idleMainLooper();
        return found;
    }

    @Test
    public void bluetoothSmartConnectsThroughTheModule() {
        // The first row of the scanned list must be the module, shown as name and address.
        assertEquals("EMUS BMS\n" + MODULE, connectModule().getAdapter().getItem(0));
        // Polling's settings: the dashboard's BC1 polled, BV1 off, custom ST1 1000 ms, period 1000 ms.
        assertTrue(mCfg.toString(), mCfg.containsAll(Arrays.asList("FF05424331FF7F", "FF054256310000", "FF05535431E803", "FF03E803")));
        BluetoothLECommunicationProvider module = (BluetoothLECommunicationProvider)
                CommunicationProviderManager.getInstance().getCommunicationProvider();
        // The figures come from the parameters characteristic that moduleService filled.
        assertEquals("12345 1234 500 3 false", module.module_serialNumber + " " + module.module_passkey + " "
                + module.module_interval + " " + module.module_version + " " + module.module_lockStatus);

        sBms.set("BC1", "00006A3B", "00008CA0", "2134").send("BC1");
        // As in a notification at the default ATT MTU of 23, at most 20 bytes go per chunk, and
        // the loop ends when take returns an empty array.
        for (byte[] chunk = sBms.take(20); chunk.length > 0; chunk = sBms.take(20)) {
            mRx.setValue(chunk);
            shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mRx, chunk);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(85.0f, charge(), 0.005f);
        assertTrue(sBms.getReceived().contains("VR1,?,D7\r\n"));
    }

    /** A device advertising the service with manufacturer data under another company id is left off the list. */
    @Test
    public void bluetoothSmartListSkipsADeviceWithoutTheBmsFlag() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // A second device advertising the same service, but under company id 0x0059, is scanned
        // together with the module.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("D0:5F:B8:65:43:21"),
                advertising(0x0059), -70, 0));
        // One row only: the module, advertised with 0xFFFF.
        assertEquals(1, connectModule().getAdapter().getCount());
    }

    /** A link dropped with the generic GATT error 133 is reported lost and no longer counts as connected. */
    @Test
    public void bluetoothSmartReportsALinkDroppedWithError133() {
        connectModule();
        shadowOf(mGatt).getGattCallback().onConnectionStateChange(mGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertFalse(CommunicationProviderManager.getInstance().getCommunicationProvider().isConnected());
        assertTrue(ShadowToast.showedToast("Lost connection. Waiting for device..."));
    }

    /** A picked module whose GATT lacks the EMUS service is not taken as connected, and nothing crashes. */
    @Test
    public void bluetoothSmartLeavesAModuleWithoutTheService() {
        // Set before connectModule, because moduleService reads mService only when the GATT is
        // opened.
        mService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
        connectModule();
        assertFalse(CommunicationProviderManager.getInstance().getCommunicationProvider().isConnected());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button and checks the refusal's toast, if one is expected. */
    private static void click(Activity activity, int id, Integer refusal) {
        activity.findViewById(id).performClick();
        // Null means the click is expected to be accepted, so no toast is compared and a stale
        // toast from an earlier click cannot fail the test.
        if (refusal != null) {
            assertEquals(activity.getString(refusal), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog; idling afterwards runs whatever the
        // click posted before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bluetoothSmartModuleScreenWritesConfigFrames() {
        connectModule();
        // Expected enabled now that the module is connected.
        PushButtonPreference configure = (PushButtonPreference) mSettings.findPreference(Preferences.PREFERENCE_CONFIG_SMART);
        assertTrue(configure.isEnabled());
        configure.onClick(null);
        // Built from the intent the preference started, which the settings shadow recorded.
        BluetoothSmartConfigActivity screen = Robolectric.buildActivity(BluetoothSmartConfigActivity.class,
                shadowOf(mSettings).getNextStartedActivity()).setup().get();
        // Serial 12345 and passkey 1234 from the parameters characteristic are shown zero-padded
        // to six digits, as 012345 and 001234.
        assertEquals("012345 001234 Unlocked", text(screen, R.id.serialNumberField) + " "
                + text(screen, R.id.modulePasskeyField) + " " + text(screen, R.id.moduleLockStatus));
        // Cleared so frames written while connecting do not mix with the frames this screen
        // writes.
        mCfg.clear();

        EditText name = screen.findViewById(R.id.moduleNameField);
        EditText passkey = screen.findViewById(R.id.modulePasskeyField);
        // Three refused inputs come first: an empty name, a 25-character name over the 20-byte
        // limit, and a passkey with a letter; none of them adds a frame.
        name.setText("");
        click(screen, R.id.nameSetButton, R.string.name_cant_be_empty);
        name.setText("EMUS BMS of the white van");
        click(screen, R.id.nameSetButton, R.string.name_is_longer_than_20_bytes);
        passkey.setText("12a456");
        click(screen, R.id.passkeySetButton, R.string.passkey_format_must_be_6_digits);
        // Six accepted actions follow, each expected to write exactly one frame, in the order
        // asserted below; reset and lock take effect only after their dialog is confirmed.
        name.setText("Van");
        click(screen, R.id.nameSetButton, null);
        click(screen, R.id.nameResetButton, null);
        passkey.setText("654321");
        click(screen, R.id.passkeySetButton, null);
        click(screen, R.id.passkeyResetButton, null);
        click(screen, R.id.moduleResetButton, null);
        confirm();
        click(screen, R.id.moduleLockButton, null);
        confirm();

        assertEquals(Arrays.asList("56616E", "FF51", "FF52363534333231", "FF53", "FF55", "FF54"), mCfg);
        assertEquals("Locked", text(screen, R.id.moduleLockStatus));
        // Locking the module also disables the name field.
        assertFalse(name.isEnabled());
    }

    @Test
    public void cellVoltageOffsetFollowsFirmwareVersion() throws Exception {
        attachFtdi(true);
        // The BV1 values stay the same in both rounds; only the VR1 reply changes later.
        sBms.set("BV1", "000A", "7C", "88", "83", "00000CF4", "").set("VR1", "0105", "2.4.6", "SCiB");

        settings("USB (OTG)");
        assertSoon(2.24f, () -> param("prm_flt_min_cell_voltage"));
        assertTrue(sBms.getReceived().contains("VR1,?,D7\r\n"));

        // Only the last VR1 field changes, yet the minimum cell voltage moves by exactly 1.00,
        // from 2.24 to 3.24, on the same BV1 data.
        sBms.set("VR1", "0105", "2.4.6", "LFP");
        assertSoon(3.24f, () -> param("prm_flt_min_cell_voltage"));
    }

    @Test
    public void communicationLogNeedsStoragePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is reported mounted, so the log has somewhere to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        attachFtdi(true);
        sBms.set("BC1", "00006A3B", "00008CA0", "2134");

        Preferences settings = settings("USB (OTG)");
        ((EditTextPreference) settings.findPreference(Preferences.PREFERENCE_LOGGING_DIRECTORY)).setText("bmslog");
        CheckBoxPreference logging = (CheckBoxPreference) settings.findPreference(Preferences.PREFERENCE_LOGGING);
        // This first check is undone because the storage permission is missing, and a request for
        // it is recorded instead.
        logging.setChecked(true);
        assertFalse(logging.isChecked());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logging.setChecked(true);
        assertTrue(logging.isChecked());
        assertSoon(85.0f, this::charge);

        // The file name carries the day as eight digits, year, month and day; Locale.US keeps the
        // digits independent of the default locale.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory(), "bmslog/BMS_APP_" + day + ".log");
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log, log.contains(",App version: 1.6.8\r\n"));
        assertTrue(log, log.contains(",<-VR1,?,D7\r\n"));
        assertTrue(log, log.contains("," + sBms.line("BC1") + "\r\n"));
    }

    // Collects texts depth first: the view's own text, then each child's in child order; a plain
    // View adds nothing and has no children to visit.
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The texts of the given screens. */
    private static List<String> texts(Activity... screens) {
        List<String> out = new ArrayList<>();
        for (Activity screen : screens) {
            // Starting at the decor view covers every view in the screen's window.
            texts(screen.getWindow().getDecorView(), out);
        }
        return out;
    }

    @Test
    public void demoAndNone() throws Exception {
        // None is chosen first, so the two status screens open with the app's defaults.
        settings("None");
        Activity battery = Robolectric.buildActivity(BatteryStatusActivity.class).setup().get();
        Activity bms = Robolectric.buildActivity(BmsStatusActivity.class).setup().get();
        List<String> defaults = texts(battery, bms);
        float charge = charge();
        // 1.5 s of real time plus an idle give any update the chance to show; under None nothing
        // may change.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertFalse(CommunicationProviderManager.getInstance().getCommunicationProvider().isConnected());
        assertEquals(defaults, texts(battery, bms));
        assertEquals(charge, charge(), 0f);

        // The demo's charge goes down from 75.54 % by a few hundredths a second.
        ((ListPreference) mSettings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("Demo");
        // Texts the demo must put on the two screens; waiting on them and on the charge together
        // ensures the feed has run.
        List<String> demo = Arrays.asList("-43.4", "3.24", "3.31", "3.36", "2001-01-01");
        waitUntil(() -> charge() > 75f && texts(battery, bms).containsAll(demo));
        // The 0.1 tolerance covers the small fall in charge since the demo started.
        assertEquals(75.5f, charge(), 0.1f);
        assertTrue(texts(battery, bms).toString(), texts(battery, bms).containsAll(demo));
    }
}
