/*
 * Runs the app on the host through one scripted session and prints what the user would see. Each
 * activity goes through Robolectric lifecycle calls in the order the system uses. The dashboard is
 * stopped before Settings opens, and Settings is destroyed before the dashboard restarts. Demo
 * data comes from a separate thread, so the main looper has to be idled by hand for those values
 * to reach the views. The method has no assertions; its result is the console output and the PNG.
 */
package eu.quamedex.emusevgui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.app.widget.BlueDashboardView;
import eu.quamedex.emusevgui.core.preference.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start, run by the README's start command: Robolectric creates the
 * application from the manifest, the launcher starts the dashboard, the user picks the Demo
 * connection in Settings and comes back; after a few seconds of demo data this prints what the
 * dashboard shows and saves target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, and the ACTION_MAIN intent
        // makes this a launcher start.
        ActivityController<BlueDashboardActivity> dashboard = Robolectric.buildActivity(
                BlueDashboardActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        // Menu > Settings > Connection type: Demo, then back to the dashboard.
        dashboard.pause().stop();
        // Settings runs as its own activity, with the dashboard already stopped behind it.
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        ListPreference type = (ListPreference) settings.get().findPreference(Preferences.PREFERENCE_CONNECTION_TYPE);
        // Setting the value through the preference stands in for the user's pick; the app's
        // preference handling reacts to it and switches the connection.
        type.setValue("Demo");
        settings.pause().stop().destroy();
        // The order restart, start, resume matches how the system returns to a stopped activity.
        dashboard.restart().start().resume();

        // 40 rounds of 100 ms give about four seconds of real time for the demo thread to send
        // sentences. Each idle runs the UI updates that were posted in the meantime.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        BlueDashboardActivity activity = dashboard.get();
        BlueDashboardView view = activity.findViewById(R.id.dashboard_view);
        // %% prints a literal percent sign and %n a line break; the three getters return the
        // values the view holds.
        System.out.printf("Charge: %.1f %%%nDistance left: %.1f%nSpeed: %.1f%n",
                view.getCharge(), view.getDistanceLeft(), view.getSpeed());
        ListView details = activity.findViewById(R.id.listview);
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so the detail list needs
            // no layout pass.
            View row = details.getAdapter().getView(i, null, details);
            System.out.println("Detail " + (i + 1) + ": "
                    + ((TextView) row.findViewById(R.id.status_value)).getText() + " "
                    + ((TextView) row.findViewById(R.id.status_symbol)).getText());
        }
        TextView error = activity.findViewById(R.id.error_text);
        // The error line's text is printed only while the line is visible.
        System.out.println("Error line: " + (error.getVisibility() == View.VISIBLE ? error.getText() : "(hidden)"));

        View root = activity.getWindow().getDecorView();
        // The decor view already has its measured size from setup. ARGB_8888 together with the
        // NATIVE graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory. If the target directory does not
        // exist, FileOutputStream throws FileNotFoundException.
        File png = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
