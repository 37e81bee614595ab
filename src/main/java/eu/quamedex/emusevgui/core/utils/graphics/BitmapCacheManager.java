package eu.quamedex.emusevgui.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File format based cache for bitmap images
 */
public class BitmapCacheManager {

    private static final String BITMAP_CACHE_DIR = "bitmap_cache";// internal memory space where file is stored in applications directory structure, not user accessible
    private static final String CACHE_IMAGE_EXTENSION = ".png";  // extension of cached image files
    private static BitmapCacheManager instance;
    private boolean mInternalMemoryBitmapCacheEnabled = true;// should the images be cached to local device file structure?

    /**
     * Code is implemented as singleton
     */
    private BitmapCacheManager() {
    }

    public static BitmapCacheManager getInstance() {
        // Lazily created on first call; there is no synchronization, so this relies on being
        // reached from a single thread.
        if (instance == null) {
            instance = new BitmapCacheManager();
        }
        return instance;
    }

    /**
     * Clear bitmap cache
     *
     * @param context for searching files
     */
    public void clearCache(Context context) {
        File filesDirectory = new File(context.getFilesDir(), BITMAP_CACHE_DIR);
        if (filesDirectory.exists() && filesDirectory.isDirectory()) {
            // Only the direct entries are deleted; a subdirectory that still holds files stays,
            // because delete fails on a non-empty directory.
            for (String file : filesDirectory.list()) {
                new File(filesDirectory, file).delete();
            }
        }
    }

    /**
     * Try to retrieve bitmap from cache by filename knowledge
     *
     * @param context  for searching files
     * @param filename files and directory structure of cache
     * @return bitmap when it's in cache, null if not
     */
    public Bitmap getCachedBitmap(Context context, String filename) {
        File cachedBitmapFile = getCachedBitmapFile(context, filename);
        // A file that exists but cannot be decoded makes decodeFile return null, so the caller
        // treats it the same as a cache miss.
        if (cachedBitmapFile.exists()) {
            return BitmapFactory.decodeFile(cachedBitmapFile.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * File of cache to be stored/serialized in directory 'bitmap_cache' in application's directory.
     *
     * @param context  for searching files
     * @param filename used by code, file of cached image
     * @return file in application's file structure
     */
    public File getCachedBitmapFile(Context context, String filename) {
        File applicationFilesDir = context.getFilesDir();
        File bitmapCacheDirectory = new File(applicationFilesDir, BITMAP_CACHE_DIR);
        // The filename is used as given, so the caller must keep it free of path separators;
        // getCachedBitmapFilename does this for the image name.
        return new File(bitmapCacheDirectory, filename);
    }

    /**
     * Convenience method
     *
     * @param width       of image cached
     * @param height      of image cached
     * @param imageIdName of request
     * @return saved filename
     */
    public String getCachedBitmapFilename(int width, int height, String imageIdName) {
        // Gives "" as the prefix, so 120 by 80 for "icon" becomes "120-80-icon.png".
        return getCachedBitmapFilename(new Object[]{width, height}, imageIdName, "");
    }

    /**
     * File name used in cache file structure
     *
     * @param params            of filename variable part, i. e. name of resource and its parameters
     * @param imageIdName       of request
     * @param filenamePrefix    constant part of filename
     * @return filename of cache for corresponding request
     */
    public String getCachedBitmapFilename(Object[] params, String imageIdName, String filenamePrefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(filenamePrefix);
        // Each parameter is followed by "-", so the prefix "svg-" with {64, 32, false} and "a/b"
        // gives "svg-64-32-false-b.png".
        for (Object p : params) {
            sb.append(p).append("-");
        }
        // getName drops any directory part of the image name, so "a/b" and "c/b" with equal
        // parameters share one cache file.
        sb.append(new File(imageIdName + CACHE_IMAGE_EXTENSION).getName());
        return sb.toString();
    }

    public boolean isInternalMemoryBitmapCacheEnabled() {
        return mInternalMemoryBitmapCacheEnabled;
    }

    /**
     * Writes bitmap image in cache structure
     *
     * @param context  for creating file structure of cache in application's directory
     * @param bitmap   content of cache
     * @param filename filename of cache file
     * @throws IOException cache write exception
     */
    public void saveCachedBitmap(Context context, Bitmap bitmap, String filename) throws IOException {
        File cacheFile = getCachedBitmapFile(context, filename);
        // The old file is removed first so that a shorter new image does not leave stale bytes
        // behind.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        // The cache directory is created on demand, because clearCache and a fresh install leave
        // it absent.
        cacheFile.getParentFile().mkdirs();
        // The stream is closed also when compress throws.
        try (FileOutputStream fileOutputStream = new FileOutputStream(cacheFile)) {
            // PNG is lossless and ignores the quality value, so every save keeps the exact pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        }
    }

    public void setInternalMemoryBitmapCacheEnabled(boolean internalMemoryBitmapCacheEnabled) {
        mInternalMemoryBitmapCacheEnabled = internalMemoryBitmapCacheEnabled;
    }
}
