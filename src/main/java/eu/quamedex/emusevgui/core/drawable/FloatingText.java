/*
 * Draws a single line of text sized to fill a box given as fractions of its container.
 * setContainerSize turns the fractions into a pixel rectangle and setMatrix transforms its two
 * corners; both refresh mPoints and the drawable bounds through updatePoints. draw takes the text
 * size from the transformed height minus a bottom margin and places the text within the
 * transformed width according to the paint's alignment. mPoints is null until one of those setters
 * has run, and draw reads it without a check.
 */
package eu.quamedex.emusevgui.core.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class FloatingText extends Drawable {

    private final float mLeft;
    private final float mTop;
    private final float mHeight;
    private final float mWidth;
    private final Paint mPaint;
    private final Matrix mMatrix;
    private final float mMarginFactor;

    private int mDstLeft;
    private int mDstTop;
    private int mDstRight;
    private int mDstBottom;

    private String mText;
    private float[] mPoints;

    public FloatingText(final float left, final float top, final float width, final float height, final Typeface typeFace,
    		final int color, final Paint.Align align, final float marginFactor) {
        super();
        mLeft = left;
        mTop = top;
        mHeight = height;
        mWidth = width;
        mPaint = new Paint();
        mPaint.setTypeface(typeFace);
        mPaint.setTextAlign(align);
        mPaint.setAntiAlias(true);
        mMatrix = new Matrix();
        mMarginFactor = marginFactor;
        mPaint.setColor(color);
    }

    /**
     * Maps only the top-left and bottom-right corners, so the result stays an axis-aligned box;
     * with the initial identity matrix the points equal the pixel rectangle.
     */
    private void updatePoints() {
    	mPoints = new float[]{mDstLeft, mDstTop, mDstRight, mDstBottom};
    	mMatrix.mapPoints(mPoints);
    	setBounds((int)mPoints[0], (int)mPoints[1], (int)mPoints[2], (int)mPoints[3]);
    }
    
    @Override
    public void draw(final Canvas canvas) {
    	final float width = mPoints[2] - mPoints[0];
    	final float height = mPoints[3] - mPoints[1];
        // For a height of 100 and a margin factor of 0.2 the text size is 80 and the baseline sits
        // 20 pixels above the bottom edge.
        final float bottomMargin = height * mMarginFactor;
        mPaint.setTextSize(height - bottomMargin);
        int offsetX = 0;
        if(mText != null)
        {
            final Rect textBounds = new Rect();
            mPaint.getTextBounds(mText, 0, mText.length(), textBounds);
            // drawText treats x as the left end, centre or right end of the text depending on the
            // alignment, so x is moved to the matching point of the box; offsetX is an int, so
            // half widths are truncated.
            switch(mPaint.getTextAlign())
            {
            	case CENTER:
            		offsetX += width / 2f;
            		break;
            	case RIGHT:
            		offsetX += width;
            		break;
            	default:
            		break;
            }
            canvas.drawText(mText, mPoints[0] + offsetX, mPoints[3] - bottomMargin, mPaint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(final int alpha) {
        // Unsupported
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // Unsupported
    }

    public void setContainerSize(final float containerWidth, final float containerHeight) {
        mDstLeft = (int)(mLeft * containerWidth);
        mDstTop = (int)(mTop * containerHeight);
        mDstRight = (int)(mDstLeft + mWidth * containerWidth);
        mDstBottom = (int)(mDstTop + mHeight * containerHeight);
        updatePoints();
    }
    
    /**
     * Copies the matrix values, so later changes to the caller's matrix have no effect until
     * setMatrix is called again.
     */
    public void setMatrix(final Matrix matrix) {
    	mMatrix.set(matrix);
    	updatePoints();
    }

    /**
     * Nothing is invalidated here; the new text appears on the next draw.
     */
    public void setText(final String text) {
        mText = text;
    }
}
