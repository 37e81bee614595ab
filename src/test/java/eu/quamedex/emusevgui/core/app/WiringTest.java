/*
 * Tests the start-up wiring between the protocol layer, error handling, the current-activity
 * tracker, the dimming timer, preferences and the data widgets. Sentences go straight to
 * ProtocolManager with a computed CRC8 checksum, and the main looper is idled so posted UI work
 * runs. Tests that need a connected provider use quietDemo, which selects Demo in Settings and
 * waits for its feed thread to end. The core app package is instrumented, so time read there
 * follows the looper's clock and idleFor can move the dimming timer forward. TestSupport.reset
 * runs after each test to drop the singletons.
 */
package eu.quamedex.emusevgui.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.TestSupport;
import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivityManager;
import eu.quamedex.emusevgui.core.app.maintenance.BatteryStatusActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.demo.DemoCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.usbandroid.UsbAndroidCommunicationProvider;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;
import eu.quamedex.emusevgui.core.utils.EncryptionUtils;
import eu.quamedex.emusevgui.core.widget.DataTextView;
import eu.quamedex.emusevgui.core.widget.DataTextView2;
import eu.quamedex.emusevgui.core.widget.EntryList;
import eu.quamedex.emusevgui.core.widget.EntryView;
import eu.quamedex.emusevgui.core.widget.ExpressionTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The start-up wiring of issue 5: sentences are fed as a provider feeds them, with the None
 * connection, or with a quiet Demo connection where the error handler needs a connected one.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented, CoreDashboardActivity's System.currentTimeMillis() follows the looper's clock.
@Config(instrumentedPackages = "eu.quamedex.emusevgui.core.app")
public class WiringTest {

    /**
     * Runs after every test so the next application start creates fresh singletons and leaves no
     * protocol loop running.
     */
    @After
    public void tearDown() throws Exception {
        // Also stops whatever provider quietDemo or a connection change left running.
        TestSupport.reset();
    }

    /** Feeds a line as a provider does, completed with its checksum, and lets the UI take it. */
    static void feed(String line) {
        // Two uppercase hex digits of the CRC8 over the line's bytes are appended; a CRC of 0x05
        // becomes "05".
        String sentence = line + String.format("%02X", EncryptionUtils.computeCRC8(ByteBuffer.wrap(line.getBytes())));
        ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(sentence.getBytes()));
        // Runs the posted main-thread work, so views and dialogs are updated when feed returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The action is a parameter so a test can start the dashboard the way a USB attach does.
     */
    static ActivityController<BlueDashboardActivity> dashboard(String action) {
        return Robolectric.buildActivity(BlueDashboardActivity.class, new Intent(action)).setup();
    }

    static SharedPreferences prefs() {
        // These are the preferences the app reads, so values committed here are the ones it sees.
        return SharedPreferencesManager.getSharedPreferences();
    }

    /** The next start of the class by the activity, past others such as the permission request. */
    static Intent nextStarted(Activity activity, Class<?> cls) {
        // Every call removes one intent from the queue, so intents skipped while searching are
        // gone for later calls.
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component, or for other classes, are skipped.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(cls.getName()))
                return started;
        }
        // null means no matching start is left in the queue.
        return null;
    }

    /**
     * Selects Demo in Settings as a user does, then stops its feed, which still ends its pass of
     * sentences, and waits for it: the connection stays connected and quiet.
     */
    private static ActivityController<BlueDashboardActivity> quietDemo() throws Exception {
        // The dashboard is paused while Settings is open, as it would be behind it.
        ActivityController<BlueDashboardActivity> dashboard = dashboard(Intent.ACTION_MAIN).pause();
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        ((ListPreference) settings.get().findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("Demo");
        // Settings is only paused and stopped, never destroyed.
        settings.pause().stop();
        // This is the provider that choosing Demo has just created.
        CommunicationProvider demo = CommunicationProviderManager.getInstance().getCommunicationProvider();
        // The feed thread is read by reflection before stop, so there is a reference to wait on.
        Field thread = DemoCommunicationProvider.class.getDeclaredField("mTestDataProviderThread");
        thread.setAccessible(true);
        Thread feed = (Thread) thread.get(demo);
        // Stopping keeps the provider connected but ends its feeding.
        demo.stop(null, false);
        // join waits for the thread to finish its current pass, so no demo sentence can arrive
        // during the test.
        feed.join();
        // Resuming the dashboard registers it as the current screen again.
        return dashboard.resume();
    }

    @Test
    public void warningAndErrorShowOnTheErrorLine() throws Exception {
        BlueDashboardActivity dashboard = quietDemo().get();
        // The error line starts hidden and is shown only when a status bit is set.
        TextView line = dashboard.findViewById(R.id.error_text);

        // Reduction bit 0: a warning, in yellow.
        feed("ST1,00,00,0000,000000CF,07,00,01,00,");
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(Color.YELLOW, line.getCurrentTextColor());
        // The text comes from the string resource, so translations keep the test valid.
        assertEquals(dashboard.getString(R.string.power_reduction_limits_reached), line.getText().toString());

        // Protection bit 0: an error, in red, and the dialog whose View opens BMS status.
        feed("ST1,00,00,0000,000000CF,07,01,00,00,");
        // Red on the same line shows that an error wins over the warning from the earlier
        // sentence.
        assertEquals(Color.RED, line.getCurrentTextColor());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral View button of the error dialog asks for the BMS status screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling runs the click's posted work before the started intents are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // nextStarted skips other starts, such as a permission request, to find BMS status.
        assertNotNull(nextStarted(dashboard, BmsStatusActivity.class));

        feed("ST1,00,00,0000,000000CF,07,00,00,00,");
        // With every status bit clear, the line is hidden.
        assertEquals(View.GONE, line.getVisibility());
        // The error dialog is dismissed too once the status is clear.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cellDataErrorBetweenScreensShowsOnTheNextOne() throws Exception {
        // Pausing unregisters the dashboard as the current screen before the faulty status
        // arrives.
        ActivityController<BlueDashboardActivity> dashboard = quietDemo().pause();
        // Status bits 0, no valid cell data: an error while no screen is registered.
        feed("ST1,00,00,0000,000000CF,00,00,00,00,");
        // Resuming registers the dashboard again, and the stored error is then shown to it.
        dashboard.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // getErrorMessage is static, so the error survives the gap between screens. startsWith
        // allows for extra text after the resource string.
        assertTrue(ErrorHandler.getErrorMessage().startsWith(dashboard.get().getString(R.string.unable_get_valid_cells_data)));
    }

    @Test
    public void toastAskedBetweenScreensWaitsForTheNextOne() {
        // The paused dashboard is the only screen and is not registered, so nothing can show the
        // toast yet.
        ActivityController<BlueDashboardActivity> dashboard = dashboard(Intent.ACTION_MAIN).pause();
        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Lost connection. Waiting for device...");
        shadowOf(Looper.getMainLooper()).idle();
        // No toast appears while no screen is registered.
        assertEquals(0, ShadowToast.shownToastCount());
        dashboard.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued toast appears once the dashboard resumes, with the text unchanged.
        assertEquals("Lost connection. Waiting for device...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyedDashboardStopsItsTimer() {
        // The dashboard goes through its full lifecycle down to destroy without ever being shown
        // for long.
        dashboard(Intent.ACTION_MAIN).pause().stop().destroy();
        // Two seconds of looper time give a repeating timer the chance to post again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A next task time of zero means nothing is left scheduled on the main looper after the
        // destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void dimmingOpensBlackScreenWhichTouchOrIgnitionCloses() {
        // Dimming is switched on before the dashboard starts, so its timer is armed from start.
        prefs().edit().putBoolean(Preferences.PREFERENCE_DIMMING, true).commit();
        BlueDashboardActivity dashboard = dashboard(Intent.ACTION_MAIN).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 seconds, no black screen has been requested.
        assertNull(nextStarted(dashboard, BlackScreenActivity.class));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // After 12 seconds in total, the black screen has been requested; the delay lies between
        // these two points.
        Intent black = nextStarted(dashboard, BlackScreenActivity.class);
        BlackScreenActivity screen = Robolectric.buildActivity(BlackScreenActivity.class, black).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) is enough to close the black screen.
        screen.findViewById(R.id.black_screen).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(screen.isFinishing());

        // Reporting USER_CANCELLED back to the dashboard restarts the dimming, which opens a new
        // black screen within 12 seconds.
        shadowOf(dashboard).receiveResult(black, BlackScreenActivity.USER_CANCELLED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        black = nextStarted(dashboard, BlackScreenActivity.class);
        screen = Robolectric.buildActivity(BlackScreenActivity.class, black).setup().get();
        // ST1 with pin bit 4, the ignition input, set.
        feed("ST1,00,00,0000,000000CF,07,00,00,10,");
        // The sentence reaches the open black screen and makes it finish.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void orientationSettingAppliesToOpenScreens() {
        BlueDashboardActivity dashboard = dashboard(Intent.ACTION_MAIN).get();
        // Both screens are open at once, so the test shows the setting reaching a screen that is
        // not in front.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ((ListPreference) settings.findPreference(Preferences.PREFERENCE_ORIENTATION)).setValue("Landscape");
        // The change reaches the dashboard without a restart.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dashboard.getRequestedOrientation());
        // Settings applies the new orientation to itself as well.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
    }

    @Test
    public void longPressAnywhereInSettingsGoesBack() {
        // The dashboard is built first, so Settings has a screen to return to.
        dashboard(Intent.ACTION_MAIN);
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        long down = SystemClock.uptimeMillis();
        // A still finger 1200 px from the left edge, lifted after 600 ms.
        settings.onTouch(settings.getListView(), MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1200, 300, 0));
        settings.onTouch(settings.getListView(), MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 1200, 300, 0));
        settings.onTouch(settings.getListView(), MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 1200, 300, 0));
        // Holding still for 600 ms counts as a long press, and Settings finishes.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backgroundPutsPollingToSleepAndBackWakesIt() throws Exception {
        ActivityController<BlueDashboardActivity> controller = dashboard(Intent.ACTION_MAIN);
        // The private pollingSleep flag shows whether background polling is paused.
        Field sleep = ProtocolManager.class.getDeclaredField("pollingSleep");
        sleep.setAccessible(true);
        controller.pause().stop();
        // Stopping the dashboard, which sends the app to the background, puts polling to sleep.
        assertTrue(sleep.getBoolean(ProtocolManager.getInstance()));
        controller.restart().resume();
        // Coming back through restart and resume wakes polling again.
        assertFalse(sleep.getBoolean(ProtocolManager.getInstance()));
    }

    /** A device with USB host: the feature is there before the application starts. */
    public static class UsbHostApplication extends EmusBmsApplication {
        @Override
        public void onCreate() {
            // The feature is set before super.onCreate, so the start-up code sees a USB host
            // device.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
            super.onCreate();
        }
    }

    @Test
    @Config(application = UsbHostApplication.class)
    public void usbAttachLaunchSelectsUsbOtg() {
        // Starting from a USB attach intent makes the dashboard choose the USB OTG connection.
        dashboard(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(CommunicationProviderManager.CONN_TYPE_USB_ANDROID,
                prefs().getString(Preferences.PREFERENCE_CONNECTION_TYPE, ""));
        // The provider is replaced to match the saved choice.
        assertTrue(CommunicationProviderManager.getInstance().getCommunicationProvider() instanceof UsbAndroidCommunicationProvider);
    }

    @Test
    public void expressionTextViewShowsItsValueOrDefault() {
        BlueDashboardActivity dashboard = dashboard(Intent.ACTION_MAIN).get();
        // The expression refers to parameters by name in braces; with precision 2, results are
        // rounded to two decimals.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.valueExpression, "{prm_flt_battery_voltage} * {prm_flt_battery_current} / 1000")
                .addAttribute(R.attr.defaultValue, "n/a")
                .addAttribute(R.attr.floatPrecision, "2")
                .build();
        ExpressionTextView view = new ExpressionTextView(dashboard, attrs);
        // Adding the view to the dashboard's window attaches it, so its values are updated from
        // then on.
        dashboard.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        // With no parameter values yet, the view shows its default.
        assertEquals("n/a", view.getText().toString());

        // 16.56 V and -43.4 A: -0.72 kW, shown once the refresh interval has passed.
        feed("CV1,0678,FE4E,0128,01E6,");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 16.56 × -43.4 / 1000 ≈ -0.719, shown as "-0.72".
        assertEquals("-0.72", view.getText().toString());

        // An empty current field leaves the expression without a value.
        feed("CV1,0678,,0128,01E6,");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once a value is missing, the view returns to its default.
        assertEquals("n/a", view.getText().toString());
    }

    /** The rows of an EntryList as name=value. */
    private static String entryRows(EntryList list) {
        StringBuilder rows = new StringBuilder();
        // The rows live in the list's first child. The null check makes a list with no child give
        // an empty string.
        ViewGroup inner = (ViewGroup) list.getChildAt(0);
        for (int i = 0; inner != null && i < inner.getChildCount(); i++) {
            rows.append(((TextView) inner.getChildAt(i).findViewById(R.id.column_name)).getText()).append('=')
                    .append(((TextView) inner.getChildAt(i).findViewById(R.id.column_value)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void entryListShowsTheBitsOfItsField() {
        EntryList list = new EntryList(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sentenceName, "ST1").addAttribute(R.attr.dataFieldNumber, "8").build());
        // Only bit 4 is set, so only the ignition row is listed.
        list.booleanValuesChanged(Collections.singletonMap(4, true));
        assertEquals("Ignition key=Yes;", entryRows(list));
    }

    @Test
    public void entryListShowsCellValuesWithTheirUnit() {
        EntryList list = new EntryList(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sentenceName, "BV2").addAttribute(R.attr.dataFieldNumber, "4")
                .addAttribute(R.attr.dataFieldOffset, "1").addAttribute(R.attr.floatPrecision, "2")
                .addAttribute(R.attr.unit, "V").build());
        // The values are keyed by cell index, with no space before the unit.
        list.floatValuesChanged(Map.of(0, 3.32f, 1, 3.34f));
        assertEquals("1=3.32V;2=3.34V;", entryRows(list));
    }

    @Test
    public void entryViewShowsItsTextOrItsDefault() {
        EntryView view = new EntryView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sentenceName, "VR1").addAttribute(R.attr.unit, "V").build());
        TextView value = (TextView) view.getChildAt(0);
        // The unit is appended directly to the text.
        view.textChanged("1.6");
        assertEquals("1.6V", value.getText().toString());
        // With null text and no default, the value is cleared to an empty string.
        view.textChanged(null);
        assertEquals("", value.getText().toString());
    }

    @Test
    public void dataTextViewShowsMeaningValueAndUnit() {
        DataTextView view = new DataTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sentenceName, "CV1").addAttribute(R.attr.defaultValue, "n/a")
                .addAttribute(R.attr.valueMeaning, "Voltage").addAttribute(R.attr.unit, " V").build());
        view.textChanged("16.5");
        assertEquals("Voltage: 16.5 V", view.getText().toString());
    }

    @Test
    public void dataTextView2ResetShowsTheDefault() {
        DataTextView2 view = new DataTextView2(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sentenceName, "CV1").addAttribute(R.attr.defaultValue, "n/a").build());
        view.textChanged("16.5");
        view.resetToDefaultValue();
        // Reset drops the received text and shows the default again.
        assertEquals("n/a", view.getText().toString());
    }

    @Test
    public void consumptionInMilesScalesBy1609() {
        // The distance unit is stored before the dashboard starts.
        prefs().edit().putString(Preferences.PREFERENCE_DISTANCE_UNITS, "Miles").commit();
        dashboard(Intent.ACTION_MAIN);
        // Consumption 10.0 Wh/km is 16.1 Wh/mi.
        feed("DT1,0000,00000000,00000000,00000064,");
        // Battery status is built directly, after the data has arrived, and shows the stored
        // value.
        BatteryStatusActivity status = Robolectric.buildActivity(BatteryStatusActivity.class).setup().get();
        assertEquals("16.1", ((TextView) status.findViewById(R.id.maintenance_battery_consumption)).getText().toString());
        // The unit comes from the per-mile string resource.
        assertEquals(status.getString(R.string.wh_per_mi),
                ((TextView) status.findViewById(R.id.maintenance_battery_consumption_units)).getText().toString());
    }

    @Test
    public void bmsStatusShowsTheDateOfTheDemoTd1() {
        dashboard(Intent.ACTION_MAIN);
        // The date comes from the same TD1 sentence the demo sends.
        feed("TD1,2001,01,01,05,25,54,90,000000D0,");
        BmsStatusActivity status = Robolectric.buildActivity(BmsStatusActivity.class).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        status.getWindow().getDecorView().findViewsWithText(shown, "2001-01-01", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may show the date, so a second copy fails the test as well.
        assertEquals(1, shown.size());
    }
}
