package eu.quamedex.emusevgui.core.utils.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

/**
 * Graphics utility class allows to convert pixels and DP's, rescales image canvas if needed...
 */
public class CommonUtils {

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where 1 dp equals 1 px, so 10 dp on a 480 dpi screen gives 30
        // px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static Matrix getDrawMatrix(int contentWidth, int contentHeight, float scaleFactor, int maxAreaWidth, int maxAreaHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        // Centers the scaled content; with an area width of 300, a content width of 100 and scale
        // 2, trX = (300 - 200) / 2 = 50. The value is negative when the content is larger than the
        // area.
        int trX = (maxAreaWidth - (int) (contentWidth * scaleFactor)) / 2;
        int trY = (maxAreaHeight - (int) (contentHeight * scaleFactor)) / 2;
        matrix.postTranslate(trX, trY);
        return matrix;
    }

    /**
     * Scale factor to fit bitmap to the given area
     *
     * @param bitmapWidth   bitmap dimension
     * @param bitmapHeight  bitmap dimension
     * @param maxAreaWidth  view dimension
     * @param maxAreaHeight view dimension
     * @return center-fit scale factor
     */
    public static float getDrawScale(int bitmapWidth, int bitmapHeight, int maxAreaWidth, int maxAreaHeight) {
        float scaleFactorWidth = (float) maxAreaWidth / (float) bitmapWidth;
        float scaleFactorHeight = (float) maxAreaHeight / (float) bitmapHeight;
        // The smaller factor keeps the whole bitmap inside the area. A 200x100 bitmap in a 100x100
        // area gives 0.5. A zero bitmap dimension yields Infinity.
        return Math.min(scaleFactorWidth, scaleFactorHeight);
    }

    /**
     * Accepts null, so callers can pass bitmaps that were never loaded.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
