/*
 * Measures the default display of an activity's window and reports its size in density-independent
 * pixels, along with the density factor used for the conversion. getDisplayObject fills a
 * DisplayMetrics, divides both pixel dimensions by the resource density and wraps the three values
 * in a DisplayObject.
 */
package eu.quamedex.emusevgui.core.utils.graphics;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class MetricsScreen {

    public DisplayObject getDisplayObject(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = activity.getResources().getDisplayMetrics().density;
        // Pixels divided by density give dp; for example, 1920 pixels at density 3.0 give 640 dp.
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;
        return new DisplayObject(dpHeight, dpWidth, density);
    }

    public class DisplayObject {
        private float dpHeight;
        private float dpWidth;
        private float density;

        public DisplayObject(float dpHeight, float dpWidth, float density) {
            this.dpHeight = dpHeight;
            this.dpWidth = dpWidth;
            this.density = density;
        }

        public float getDensity() {
            return density;
        }

        public float getDpHeight() {
            return dpHeight;
        }

        public float getDpWidth() {
            return dpWidth;
        }
    }
}
