/*
 * Draws a horizontal bar whose length follows a percentage value, cropping the bitmap from the
 * left instead of scaling the whole image. Position and size are fractions of the container;
 * setContainerSize turns them into pixel bounds using the current value, so setValue must come
 * before setContainerSize for a new length to show.
 */
package eu.quamedex.emusevgui.core.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class FloatingBar extends Drawable {

    private final float mLeft;
    private final float mTop;
    private final float mWidth;
    private final float mHeight;

    private float mValue;
    private Bitmap mBitmap;

    public FloatingBar(final float left, final float top, final float width, final float height) {
        super();
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void draw(final Canvas canvas) {
        if(mBitmap != null)
        {
            // Crops the bitmap by the same fraction used for the bounds width: for value 40, a
            // 200-pixel-wide bitmap gives an 80-pixel source drawn into bounds 40 percent of the
            // full bar width.
            final Rect src = new Rect(0, 0, (int)(mBitmap.getWidth() * mValue), mBitmap.getHeight());
            canvas.drawBitmap(mBitmap, src, getBounds(), null);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(final int alpha) {
        // Unsupported
    }
    
    /**
     * The previous bitmap is recycled, so a bitmap passed here or returned by getBitmap must not
     * be used once it has been replaced.
     */
    public void setBitmap(final Bitmap bitmap) {
        Bitmap old = mBitmap;
        mBitmap = bitmap;
        if(old != null)
        {
            old.recycle();
        }
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // Unsupported
    }

    public void setContainerSize(final float containerWidth, final float containerHeight) {
        // For mLeft 0.1, mWidth 0.5, a container width of 1000 and value 40, left is 100 and right
        // is 100 + 500 * 0.4 = 300.
        final int left = (int)(mLeft * containerWidth);
        final int top = (int)(mTop * containerHeight);
        final int right = (int)(left + mWidth * containerWidth * mValue);
        final int bottom = (int)(top + mHeight * containerHeight);
        setBounds(left, top, right, bottom);
    }    
    
    public void setValue(final float value) {
        // Converts a percentage to a fraction, for example 50 to 0.5, without clamping.
        mValue = value / 100f;
    }
}
