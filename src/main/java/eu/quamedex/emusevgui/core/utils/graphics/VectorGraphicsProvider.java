package eu.quamedex.emusevgui.core.utils.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

/**
 * Loads resource image as Bitmap
 */
public class VectorGraphicsProvider {

    private static VectorGraphicsProvider mInstance;

    /**
     * Code is implemented as singleton
     */
    private VectorGraphicsProvider() {
    }

    /**
     * Draw rectangle to use on draw bitmap
     *
     * @param bitmapWidth bitmap original width
     * @param bitmapHeight bitmap original height
     * @param targetWidth scaled width
     * @param targetHeight scaled height
     * @param isAnamorphicZoom if true, anamorphic scale
     * @return bitmap dimension fit to parameters
     */
    private Rect getDrawRect(int bitmapWidth, int bitmapHeight, int targetWidth, int targetHeight, boolean isAnamorphicZoom) {
        // The anamorphic case stretches to fill the whole target, so the aspect ratio may change.
        if (isAnamorphicZoom) {
            return new Rect(0, 0, targetWidth, targetHeight);
        } else {
            float scaleFactorWidth = (float) targetWidth / (float) bitmapWidth;
            float scaleFactorHeight = (float) targetHeight / (float) bitmapHeight;
            // The picture keeps its aspect ratio and is centered; a 100x50 picture in a 200x200
            // target gives the rect (0, 50, 200, 150).
            float scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
            int width = (int) (bitmapWidth * scaleFactor);
            int height = (int) (bitmapHeight * scaleFactor);
            int translateX = (targetWidth - width) / 2;
            int translateY = (targetHeight - height) / 2;
            return new Rect(translateX, translateY, translateX + width, translateY + height);
        }
    }

    public static VectorGraphicsProvider getInstance() {
        if (mInstance == null) {
            mInstance = new VectorGraphicsProvider();
        }
        return mInstance;
    }

    /**
     * SVG image drawn to bitmap image
     *
     * @param context   bitmap storage
     * @param resources origin of vector graphics
     * @param resId     identification code of resource
     * @param scale     magnification coefficient
     * @return bitmap from resource stored in APK
     * @throws SVGParseException  io parsing exception
     * @throws IOException io exception
     */
    public Bitmap getBitmapFromResources(Context context, Resources resources, int resId, float scale) throws SVGParseException, IOException {
        SVG svg = SVG.getFromResource(resources, resId);
        String resourceEntryName = resources.getResourceEntryName(resId);
        return getBitmapFromSvg(context, svg, resourceEntryName, scale);
    }

    /**
     * @param context   as storage for bitmap cache
     * @param resources as source of resource
     * @param resId     identification code of resource
     * @param width     scaled bitmap target width
     * @param height    scaled bitmap target height
     * @param isAnamorphicZoom if true, anamorphic scale allowed
     * @return bitmap from cache or scaled from vector graphics
     * @throws SVGParseException  io parsing exception
     * @throws IOException io exception
     */
    public Bitmap getBitmapFromResources(Context context, Resources resources, int resId, int width, int height, boolean isAnamorphicZoom) throws SVGParseException, IOException {
        SVG svg = SVG.getFromResource(resources, resId);
        String resourceEntryName = resources.getResourceEntryName(resId);
        return getBitmapFromSvg(context, svg, resourceEntryName, width, height, isAnamorphicZoom);
    }

    public Bitmap getBitmapFromSvg(Context context, SVG svg, String imageIdName, float scale) throws IOException {
        Picture picture = svg.renderToPicture();
        // The result is truncated toward zero, so a scale small enough to give 0 would make
        // createBitmap fail.
        int scaledWidth = (int) (picture.getWidth() * scale);
        int scaledHeight = (int) (picture.getHeight() * scale);

        return getBitmapFromSvg(context, svg, imageIdName, scaledWidth, scaledHeight, false);
    }

    /**
     * Funkcja rysuje do bitmapy wektorowy svg, pobiera i zapisuje obrazy zcache'owane w systemie.
     *
     * @param scaledWidth     skalowanie obrazu
     * @param scaledHeight    skalowanie obrazu
     * @param isAnamorphicZoom jeśli prawda, wtedy w skali uwzględniane są zarówno szerokość jak i wysokość obrazu, tzn. obraz może być zdeformowany
     */
    public Bitmap getBitmapFromSvg(Context context, SVG svg, String imageIdName, int scaledWidth, int scaledHeight, boolean isAnamorphicZoom) throws IOException {
        BitmapCacheManager bitmapCacheManager = BitmapCacheManager.getInstance();
        // The size and the anamorphic flag are part of the key, so each target size and mode is
        // cached separately.
        String cacheFilename = bitmapCacheManager.getCachedBitmapFilename(new Object[]{scaledWidth, scaledHeight, isAnamorphicZoom}, imageIdName, "svg-");
        Bitmap cachedBitmap = bitmapCacheManager.isInternalMemoryBitmapCacheEnabled()
                ? BitmapCacheManager.getInstance().getCachedBitmap(context, cacheFilename)
                : null;
        if (cachedBitmap != null)
            return cachedBitmap;

        // ARGB_8888 keeps transparency, so the areas outside the draw rect stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Picture picture = svg.renderToPicture();
        // The picture is drawn scaled into the rect from getDrawRect, not at its own size.
        canvas.drawPicture(picture, getDrawRect(picture.getWidth(), picture.getHeight(), scaledWidth, scaledHeight, isAnamorphicZoom));

        if (bitmapCacheManager.isInternalMemoryBitmapCacheEnabled())
            bitmapCacheManager.saveCachedBitmap(context, bitmap, cacheFilename);
        return bitmap;
    }

    public Bitmap getScaledBitmapFromSvg(Context context, Resources resources, int resId, float scale) throws SVGParseException, IOException {
        SVG svg = SVG.getFromResource(resources, resId);
        String resourceEntryName = resources.getResourceEntryName(resId);
        return getScaledBitmapFromSvg(context, svg, resourceEntryName, scale);
    }

    /**
     * @param context catalog based bitmap storage for serialisation and incoming facilities
     * @return scaled bitmap copy, from cache if exists or create newly otherwise
     */
    public Bitmap getScaledBitmapFromSvg(Context context, SVG svg, String imageIdName, float scale) throws IOException {
        BitmapCacheManager bitmapCacheManager = BitmapCacheManager.getInstance();
        // The key holds only the scale, so its string form, such as "1.5", appears in the
        // filename.
        String cacheFilename = bitmapCacheManager.getCachedBitmapFilename(new Object[]{scale}, imageIdName, "svg-");
        Bitmap cachedBitmap = bitmapCacheManager.isInternalMemoryBitmapCacheEnabled()
                ? BitmapCacheManager.getInstance().getCachedBitmap(context, cacheFilename)
                : null;

        if (cachedBitmap != null)
            return cachedBitmap;

        Picture picture = svg.renderToPicture();
        RectF outRect = new RectF(0, 0, picture.getWidth() * scale, picture.getHeight() * scale);
        // The float size is truncated, so a fractional edge pixel of the picture is cut off.
        Bitmap poster = Bitmap.createBitmap((int) outRect.width(), (int) outRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(poster);
        canvas.drawPicture(picture, outRect);

        if (bitmapCacheManager.isInternalMemoryBitmapCacheEnabled()) {
            bitmapCacheManager.saveCachedBitmap(context, poster, cacheFilename);
        }
        return poster;
    }
}
