/*
 * Scales assets by one shared matrix and keeps the results in the file cache of
 * BitmapCacheManager. setNominalResolution must be called first, because it builds the matrix and
 * the size prefix used in every cache filename. getBitmapFromAsset then checks the cache, decodes
 * and scales the asset on a miss, and stores the result while caching is enabled.
 */
package eu.quamedex.emusevgui.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

/**
 * Scaling raster/bitmap images, single instance
 */
public class RasterGraphicsProvider {

    private static RasterGraphicsProvider instance;
    private Matrix mMatrix; // used to resize bitmap
    private String mNominalSize = "";

    public static RasterGraphicsProvider getInstance() {
        if (instance == null) {
            instance = new RasterGraphicsProvider();
        }
        return instance;
    }

    public Bitmap getBitmapFromAsset(Context context, int srcWidth, int srcHeight, String imageIdName, boolean isDeepCopy) throws Exception {
        // With nominal size 800x480, width 100, height 50 and "img/a", the name is
        // "n_800_480-100-50-a.png". These two sizes only key the cache; the scaling comes from the
        // matrix alone.
        String cacheFilename = BitmapCacheManager.getInstance().getCachedBitmapFilename(new Object[]{srcWidth, srcHeight}, imageIdName, mNominalSize);
        Bitmap cachedBitmap = BitmapCacheManager.getInstance().isInternalMemoryBitmapCacheEnabled()
                ? BitmapCacheManager.getInstance().getCachedBitmap(context, cacheFilename)
                : null;

        if (cachedBitmap != null)
            return cachedBitmap;

        // A cache hit is returned even before a nominal resolution is set, since only decoding
        // needs the matrix.
        if (mMatrix == null) {
            throw new Exception("Set nominal resolution first.");
        }

        InputStream sourceInputStream = context.getAssets().open(imageIdName);
        Bitmap loadedBitmap = BitmapFactory.decodeStream(sourceInputStream);
        sourceInputStream.close();

        Bitmap bitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), mMatrix, true);
        // The source is freed at once, since only the scaled copy is kept; with an identity matrix
        // createBitmap returns the source itself, which is kept.
        if (bitmap != loadedBitmap)
            loadedBitmap.recycle();
        if (BitmapCacheManager.getInstance().isInternalMemoryBitmapCacheEnabled()) {
            BitmapCacheManager.getInstance().saveCachedBitmap(context, bitmap, cacheFilename);
        }
        return bitmap;
    }

    public void setNominalResolution(int nWidth, int nHeight, int dpiWidth, int dpiHeight) {
        if (mMatrix == null) {
            mMatrix = new Matrix();
        }
        // The reset drops any earlier scale, so a repeated call replaces it instead of compounding
        // it.
        mMatrix.reset();
        // Example: a nominal 800x480 against 1600x960 scales both axes by 0.5.
        mMatrix.postScale((float) nWidth / (float) dpiWidth, (float) nHeight / (float) dpiHeight);
        this.mNominalSize = String.format("n_%d_%d-", nWidth, nHeight);
    }
}
