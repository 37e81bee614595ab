/*
 * Tests each screen by building the dashboard and reaching the other screens through its menu,
 * buttons and list rows. Protocol sentences are handed directly to ProtocolManager, each with its
 * CRC8 appended, and the main looper is idled so the UI picks them up. Results are read from
 * views, dialogs and list adapters, and for the drawn dashboard readouts, from private fields via
 * reflection. Helpers build the dashboard (dashboard), start whatever activity was last requested
 * (next, open) and flatten lists into name=value strings (rows). TestSupport.reset runs after
 * every test because singletons created by one test's application would otherwise carry into the
 * next.
 */
package eu.quamedex.emusevgui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.TestSupport;
import eu.quamedex.emusevgui.app.widget.BlueDashboardLandscapeView;
import eu.quamedex.emusevgui.app.widget.BlueDashboardView;
import eu.quamedex.emusevgui.core.app.maintenance.BatteryStatusActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BluetoothSmartConfigActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.CellsDetailsDialog;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.bluetooth.BluetoothCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetooth.DeviceListActivity;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.BluetoothLECommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.LEDeviceListActivity;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.PushButtonPreference;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;
import eu.quamedex.emusevgui.core.utils.EncryptionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The screens of issue 4, each reached from the dashboard as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** State of charge 75.54 %, current and voltage as the demo sends them; 80 km/h, 200 km left. */
    private static final String[] DATA = {"BC1,00006A3B,00008CA0,1D82,", "CV1,0678,FE4E,0128,01E6,",
            "DT1,0320,00000064,000007D0,0000009C,00000000,00000000,"};

    /**
     * Runs after every test. Without it, the previous test's provider and protocol loops would
     * keep running into the next one.
     */
    @After
    public void tearDown() throws Exception {
        // Clears the singletons so the next test's application start creates them afresh.
        TestSupport.reset();
    }

    /** Feeds lines as a provider does, each completed with its checksum. */
    private static void feed(String... lines) {
        // Sentences are fed in order, and each goes through the same entry point a provider uses
        // for raw data.
        for (String line : lines) {
            // The checksum is the CRC8 of the line's bytes, written as two uppercase hex digits
            // after the last comma. A CRC of 0x0A, for example, appends "0A"; %02X keeps the
            // leading zero.
            String sentence = line + String.format("%02X", EncryptionUtils.computeCRC8(ByteBuffer.wrap(line.getBytes())));
            ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(sentence.getBytes()));
        }
        // Parsed values reach the views through posted main-thread work. Idling here lets
        // assertions see them right after feed returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<BlueDashboardActivity> dashboard() {
        // Each call creates a new dashboard and takes it through setup to the resumed state.
        return Robolectric.buildActivity(BlueDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** The text the dashboard draws for one of its readouts. */
    private static String shown(BlueDashboardActivity activity, String readout) throws Exception {
        // The readout's private field is looked up by name. Renaming it in BlueDashboardView makes
        // this throw NoSuchFieldException.
        Field f = BlueDashboardView.class.getDeclaredField(readout);
        f.setAccessible(true);
        Object text = f.get(activity.findViewById(R.id.dashboard_view));
        // The readout object keeps the drawn string in its own private mText, and that string is
        // what the assertions compare.
        Field t = text.getClass().getDeclaredField("mText");
        t.setAccessible(true);
        return (String) t.get(text);
    }

    private static String[] readouts(BlueDashboardActivity activity) throws Exception {
        // The order is charge, distance left, speed, and every expected array in this class
        // follows it.
        return new String[]{shown(activity, "mChargeFloatingText"), shown(activity, "mDistanceLeftFloatingText"),
                shown(activity, "mSpeedFloatingText")};
    }

    /** Starts the screen that an activity has asked for, as the system does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue. If nothing was started it
        // returns null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The requested class is loaded by name and built with the original intent, so any extras
        // reach the new screen.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Opens a screen from the dashboard's menu. */
    private static <T extends Activity> T open(int item) throws Exception {
        // Every call opens the screen from a newly built dashboard.
        BlueDashboardActivity dashboard = dashboard().get();
        // The menu item is faked with only its id, which is all onOptionsItemSelected needs to
        // choose the screen.
        dashboard.onOptionsItemSelected(new RoboMenuItem(item));
        return next(dashboard);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row of a list as name=value, the value's colour in hex when it has one. */
    private static String rows(ListView list, int name, int value) {
        // Each row is separated by a semicolon, including the last one, so expected strings end
        // with ';'.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates every row on its own, without needing the
            // ListView to lay out.
            View row = list.getAdapter().getView(i, null, list);
            TextView v = row.findViewById(value);
            // Only the paramValue column gets the colour appended. %X prints the negative int as
            // two's complement, so opaque green becomes "#FF00FF00".
            rows.append(((TextView) row.findViewById(name)).getText()).append('=').append(v.getText())
                    .append(value == R.id.paramValue ? String.format("#%X", v.getCurrentTextColor()) : "").append(';');
        }
        return rows.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardOpensInPortraitAndLandscape() throws Exception {
        // The dashboard is built in portrait, since no qualifier has been set yet.
        ActivityController<BlueDashboardActivity> controller = dashboard();
        feed(DATA);
        // The 75.54 % charge is shown rounded to 76.
        assertEquals("[76, 200, 80]", Arrays.toString(readouts(controller.get())));

        // "+land" adds the landscape qualifier to the current ones instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land");
        // Passing the updated configuration rebuilds the screen. The landscape view class asserted
        // next shows that the layout was inflated again.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(BlueDashboardLandscapeView.class, controller.get().findViewById(R.id.dashboard_view).getClass());
        feed(DATA);
        // The same data is fed to the landscape view and must give the same readouts.
        assertEquals("[76, 200, 80]", Arrays.toString(readouts(controller.get())));
        // Paused, the dashboard takes no values: 40 % stays unshown.
        controller.pause();
        feed("BC1,00006A3B,00008CA0,0FA0,");
        // The BC1 change to 40 % does not appear while paused, so the readouts keep their earlier
        // values.
        assertEquals("[76, 200, 80]", Arrays.toString(readouts(controller.get())));
        // Drawing the whole window under native graphics checks that the landscape dashboard
        // renders without throwing; no pixels are compared.
        View root = controller.get().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void distanceAndSpeedFollowTheDistanceUnit() throws Exception {
        ActivityController<BlueDashboardActivity> controller = dashboard();
        feed(DATA);
        // commit() writes synchronously, so the new unit is stored before the dashboard resumes.
        SharedPreferencesManager.getSharedPreferences().edit().putString(Preferences.PREFERENCE_DISTANCE_UNITS, "Miles").commit();
        // Pausing and resuming makes the dashboard pick up the changed unit.
        controller.pause().resume();
        // 200 km / 1.609 ≈ 124 and 80 km/h / 1.609 ≈ 49.7, shown as 50. The charge does not
        // change.
        assertEquals("[76, 124, 50]", Arrays.toString(readouts(controller.get())));
        SharedPreferencesManager.getSharedPreferences().edit().putString(Preferences.PREFERENCE_DISTANCE_UNITS, "Nautical miles").commit();
        // The dashboard is not paused here. The nautical mile values are checked after the data is
        // fed again.
        feed(DATA);
        // 200 / 1.852 ≈ 108 and 80 / 1.852 ≈ 43.2, shown as 43.
        assertEquals("[76, 108, 43]", Arrays.toString(readouts(controller.get())));
    }

    @Test
    public void readoutsShowADashWhenTheirValueIsGone() throws Exception {
        BlueDashboardActivity activity = dashboard().get();
        // Valid data first, so each readout has a number before it is cleared.
        feed(DATA);
        // These sentences leave empty the fields that DATA had filled, and each affected readout
        // falls back to a dash.
        feed("BC1,00006A3B,00008CA0,,", "DT1,,00000064,,0000009C,00000000,00000000,");
        assertEquals("[-, -, -]", Arrays.toString(readouts(activity)));
    }

    @Test
    public void tapTogglesTheDetailsAndBackClosesThem() {
        BlueDashboardActivity activity = dashboard().get();
        ViewSwitcher switcher = activity.findViewById(R.id.view_switcher);
        // A tap on the dashboard view switches to the details list, which is child 1 of the
        // ViewSwitcher.
        activity.findViewById(R.id.dashboard_view).performClick();
        assertEquals(1, switcher.getDisplayedChild());
        feed(DATA);
        // The BT1 sentence adds the temperature row to the details that DATA already supplied.
        feed("BT1,000A,72,87,7C,,");
        // 16.56 V × -43.4 A ≈ -718.7 W. One symbol carries a newline, so "Wh\nKm" is a single row.
        assertEquals("35.0=\u00b0C;16.6=V;-43.4=A;-718.7=W;15.6=Wh\nKm;10.0=Km;",
                rows(activity.findViewById(R.id.listview), R.id.status_value, R.id.status_symbol));

        // Back while the details are showing returns to the dashboard view instead of leaving the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, switcher.getDisplayedChild());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuOpensTheScreensAndExitStopsTheApp() {
        // Without a permanent menu key, the on-screen menu button is how the user reaches the
        // menu, and it opens a PopupMenu.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        BlueDashboardActivity activity = dashboard().get();
        activity.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Class<?>[] screens = {BatteryStatusActivity.class, BmsStatusActivity.class, Preferences.class};
        // The first three popup items must start these screens, in this order.
        for (int i = 0; i < screens.length; i++) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            // Reading the next started intent also removes it, so each pass checks only the item
            // it just clicked.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Exit ends the process: the exit is refused here so that the test JVM survives.
        MenuItem exit = popup.getMenu().getItem(3);
        // The fourth item must be Exit.
        assertEquals("Exit", exit.getTitle());
        // A one-element array lets the anonymous SecurityManager record the exit code; -1 means
        // exit was never called.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // The empty checkPermission allows everything else, including restoring the old manager in
        // the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            // Records the status passed to System.exit and throws, so the call ends with an
            // exception instead of stopping the JVM.
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        // The click is expected to reach System.exit, which here throws the SecurityException
        // caught below.
        try {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(exit);
        } catch (SecurityException expected) {
        } finally {
            // The earlier manager is restored whether or not the click threw.
            System.setSecurityManager(previous);
        }
        // Exit must end the process with status 0.
        assertEquals(0, status[0]);
    }

    @Test
    public void batteryStatusShowsUnitsFromSettingsAndCellsByString() throws Exception {
        // Both units are stored before the screen opens, so it starts with miles and Fahrenheit.
        SharedPreferencesManager.getSharedPreferences().edit().putString(Preferences.PREFERENCE_DISTANCE_UNITS, "Miles")
                .putString(Preferences.PREFERENCE_TEMPERATURE_UNITS, "Fahrenheit").commit();
        // Battery status is reached from a dashboard menu item.
        BatteryStatusActivity battery = open(R.id.menu_battery_status);
        feed(DATA);
        feed("BT1,000A,72,87,7C,,");
        // The three temperatures and their shared unit are joined into one string, so a change to
        // any of them fails the check.
        assertEquals("57 75 95 \u00b0F", text(battery, R.id.maintenance_battery_min_temp) + " " + text(battery, R.id.maintenance_battery_avg_temp)
                + " " + text(battery, R.id.maintenance_battery_max_temp) + " " + text(battery, R.id.maintenance_battery_aggregate_temp_units));
        // 200 km / 1.609 ≈ 124.3 mi, shown with one decimal.
        assertEquals("124.3 mi", text(battery, R.id.maintenance_battery_distance_left) + " " + text(battery, R.id.maintenance_battery_distance_left_units));
        // The consumption unit also follows the distance setting.
        assertEquals("Wh/mi", text(battery, R.id.maintenance_battery_consumption_units));

        // The button shows the cells dialog as a fragment.
        battery.findViewById(R.id.cells_view_button).performClick();
        // Idling lets the fragment transaction commit so the dialog can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        CellsDetailsDialog cells = (CellsDetailsDialog) battery.getFragmentManager().findFragmentByTag("cellsDetailsDialog");
        // Sentences fed while the dialog is open update its list directly.
        feed("BV2,00,0000,08,8486858885827C81,", "BV2,00,0008,02,8782,", "BT2,00,0000,08,7E877D7B7E877D7C,",
                "BB2,00,0008,02,0000,", "BV2,01,0000,02,8485,");
        // The expected rows show ten cells under Group 1, assembled from the first two voltage
        // sentences, and a second group of two cells.
        assertEquals("Group 1=U(V);Cell 1=3.32;Cell 2=3.34;Cell 3=3.33;Cell 4=3.36;Cell 5=3.33;Cell 6=3.30;Cell 7=3.24;"
                + "Cell 8=3.29;Cell 9=3.35;Cell 10=3.30;Group 2=U(V);Cell 1=3.32;Cell 2=3.33;",
                rows((ListView) cells.getDialog().findViewById(R.id.listView), R.id.paramName, R.id.paramVoltage));
    }

    @Test
    public void bmsStatusShowsItsRowsAndTheirBitDialogs() throws Exception {
        // The BMS status screen is opened from the dashboard menu, with no data yet.
        BmsStatusActivity bms = open(R.id.menu_bms_status);
        String st1 = "ST1,03,00,0000,00000E10,05,0009,01,10,";
        // Status, time, version and charger sentences together fill every row of the table below.
        feed(st1, "TD1,2001,01,01,05,25,54,90,000000D0,", "VR1,HW,FW,Test_ZVU,",
                "CS1,01,0200,0050,01F0,0048,,,");
        StringBuilder screen = new StringBuilder();
        // The table is the first child of the status container. Each row holds a label in cell 0
        // and a value in cell 1.
        TableLayout table = (TableLayout) ((ViewGroup) bms.findViewById(R.id.maintentance_bms_status)).getChildAt(0);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            screen.append(((TextView) row.getChildAt(0)).getText()).append('=').append(((TextView) row.getChildAt(1)).getText()).append(';');
        }
        // The whole table is compared as one string, so a row added, removed or reordered fails
        // the test.
        assertEquals("Battery status=Warning;Protection=Error;Power reduction=Warning;Pin status=Show;Charging stage=Main charging;"
                + "Stage duration=0d 01:00:00;Charger set voltage=51.2 V;Charger set current=8.0 A;Charger voltage=49.6 V;"
                + "Charger current=7.2 A;Date=2001-01-01;Time=05:25:54;Uptime=0d 00:03:28;Version=Test_ZVU;", screen.toString());

        // rows, tags and items are matched by index: clicking a row must open the dialog with the
        // tag at the same index, showing those entries.
        int[] rows = {R.id.row_battery_status, R.id.row_protection_status, R.id.row_power_reduction, R.id.row_inputs_status};
        String[] tags = {"batteryStatusDialog", "protectionStatusDialog", "reductionStatusDialog", "pinStatusDialog"};
        String[] items = {"Cell voltages=Valid#FF00FF00;Cell module temp.=Invalid#FFFFFF00;Cell balancing rates=Valid#FF00FF00;",
                "Cell Over-voltage=No#FF00FF00;Discharge Over-current=No#FF00FF00;Charge Over-current=Yes#FFFF0000;",
                "Low voltage=Yes#FFFFFF00;High current=No#FF00FF00;", "Ignition Key=On#FF00FF00;Leakage Sensor=Off#FFFFFF00;"};
        for (int i = 0; i < rows.length; i++) {
            // The status sentence is fed again before each row is clicked.
            feed(st1);
            bms.findViewById(rows[i]).performClick();
            // Idling commits the dialog fragment so it can be found by tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) bms.getFragmentManager().findFragmentByTag(tags[i]);
            String shown = rows((ListView) dialog.getDialog().findViewById(R.id.listView), R.id.paramName, R.id.paramValue);
            // contains checks only the listed entries and colours. The full rows are passed as the
            // message, so a failure prints them.
            assertTrue(shown, shown.contains(items[i]));
            // Dismissing the dialog keeps it from still being found under its tag on the next
            // pass.
            dialog.dismiss();
        }
    }

    @Test
    public void bmsStatusRowLetsGoOfItsParameterWhenRemoved() throws Exception {
        BmsStatusActivity bms = open(R.id.menu_bms_status);
        // The version sentence fills a view that is then found by its text.
        feed("VR1,HW,FW,Test_ZVU,");
        ArrayList<View> found = new ArrayList<>();
        bms.getWindow().getDecorView().findViewsWithText(found, "Test_ZVU", View.FIND_VIEWS_WITH_TEXT);
        // The first match is used, and get(0) throws if no view shows the text.
        TextView version = (TextView) found.get(0);
        ((ViewGroup) version.getParent()).removeView(version);
        // A removed view is no longer called: it keeps its text instead of being blanked.
        feed("VR1,HW,FW,Other,");
        // The detached view still shows the old version after the new sentence.
        assertEquals("Test_ZVU", version.getText().toString());
    }

    @Test
    public void settingsRebuildTheProviderAndOpenTheBluetoothScreens() throws Exception {
        // Bluetooth features, location permissions and an enabled adapter are set before Settings
        // opens, which the Bluetooth screens below rely on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Preferences settings = open(R.id.menu_settings);
        // The header line reads the app name and version.
        assertEquals("EMUS BMS Blue version 1.6.8 by EMUS, UAB", text(settings, R.id.app_name_version));
        // The summary repeats the selected entry and its description.
        assertEquals("Selected: Distance left\nDistance left estimated by the BMS", settings.findPreference("dashboard_distance_type").getSummary());

        ((ListPreference) settings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("Bluetooth Classic");
        // Changing the connection type replaces the provider at once, with no restart.
        assertEquals(BluetoothCommunicationProvider.class, CommunicationProviderManager.getInstance().getCommunicationProvider().getClass());
        ((PushButtonPreference) settings.findPreference(Preferences.PREFERENCE_BT_DEVICES)).onClick(null);
        // The device button in Settings starts the classic device list.
        DeviceListActivity classic = next(settings);
        // With no bonded devices, the list's first item is a placeholder message, not a device.
        assertEquals("No devices have been paired", ((ListView) classic.findViewById(R.id.paired_devices)).getAdapter().getItem(0));
        assertEquals("Scan for devices", text(classic, R.id.button_scan));

        // A paired Bluetooth Smart module is picked from the list, and the provider connects to it.
        BluetoothDevice module = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(module).setName("EMUS BMS");
        shadowOf(module).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(module));
        ((ListPreference) settings.findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("Bluetooth Smart");
        // Switching to Bluetooth Smart replaces the classic provider with the LE one.
        assertEquals(BluetoothLECommunicationProvider.class, CommunicationProviderManager.getInstance().getCommunicationProvider().getClass());
        ((PushButtonPreference) settings.findPreference(Preferences.PREFERENCE_BT_DEVICES)).onClick(null);
        // peek leaves the intent queued for next(), and keeps it so the result can be returned for
        // the same request.
        Intent request = shadowOf(settings).peekNextStartedActivity();
        LEDeviceListActivity smart = next(settings);
        ListView paired = smart.findViewById(R.id.paired_devices);
        // Clicking the first bonded row sets the list screen's result.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        // The list screen's result is delivered back to Settings as the system would after it
        // finishes.
        shadowOf(settings).receiveResult(request, shadowOf(smart).getResultCode(), shadowOf(smart).getResultIntent());

        ((PushButtonPreference) settings.findPreference(Preferences.PREFERENCE_CONFIG_SMART)).onClick(null);
        // The smart config button opens the configuration screen for the selected module.
        BluetoothSmartConfigActivity config = next(settings);
        // The module's name and lock state are shown as soon as the screen opens.
        assertEquals("EMUS BMS Unlocked", text(config, R.id.moduleNameField) + " " + text(config, R.id.moduleLockStatus));
        assertEquals("Set Reset Set Reset Reset module Lock module", text(config, R.id.nameSetButton) + " " + text(config, R.id.nameResetButton)
                + " " + text(config, R.id.passkeySetButton) + " " + text(config, R.id.passkeyResetButton)
                + " " + text(config, R.id.moduleResetButton) + " " + text(config, R.id.moduleLockButton));
    }
}
