package eu.quamedex.emusevgui.core.app;

import static eu.quamedex.emusevgui.core.app.WiringTest.dashboard;
import static eu.quamedex.emusevgui.core.app.WiringTest.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.TestSupport;
import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.preference.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The wiring jobs that need the Demo connection, whose feed thread outlives a test: a class of
 * their own, so their JVM is not shared with WiringTest.
 */
@RunWith(RobolectricTestRunner.class)
public class WiringDemoTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Starts the dashboard and selects Demo in Settings, as a user does, then returns to it. */
    private static BlueDashboardActivity startDemo() {
        ActivityController<BlueDashboardActivity> dashboard = dashboard(Intent.ACTION_MAIN).pause();
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        ((ListPreference) settings.get().findPreference(Preferences.PREFERENCE_CONNECTION_TYPE)).setValue("Demo");
        settings.pause().stop();
        return dashboard.resume().get();
    }

    /**
     * Feeds an ST1 line until the condition holds: the demo sends its own ST1 (no bits set) every
     * 0.85 s, which may land between the feed and its delivery.
     */
    private static void feedStatus(String line, BooleanSupplier done) {
        for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            feed(line);
        }
        assertTrue(line, done.getAsBoolean());
    }

    @Test
    public void warningAndErrorShowOnTheErrorLine() {
        BlueDashboardActivity dashboard = startDemo();
        TextView error = dashboard.findViewById(R.id.error_text);

        // Reduction bit 0: a warning, in yellow.
        feedStatus("ST1,00,00,0000,000000CF,07,00,01,00,", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(Color.YELLOW, error.getCurrentTextColor());
        assertEquals(dashboard.getString(R.string.power_reduction_limits_reached), error.getText().toString());

        // Protection bit 0: an error, in red, with the dialog whose View opens BMS status.
        feedStatus("ST1,00,00,0000,000000CF,07,01,00,00,", () -> error.getCurrentTextColor() == Color.RED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(BmsStatusActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        feedStatus("ST1,00,00,0000,000000CF,07,00,00,00,", () -> error.getVisibility() == View.GONE);
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void bmsStatusShowsTheDemoDate() throws Exception {
        startDemo();
        IParameter date = ParametersList.getInstance().getParamByName("prm2_str_date");
        for (int i = 0; i < 50 && !date.hasValue(); i++)
            Thread.sleep(100);
        BmsStatusActivity status = Robolectric.buildActivity(BmsStatusActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        texts(status.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("2001-01-01"));
    }
}
