/*
 * Draws a gauge with a swept charge arc, numeric charge, speed and remaining-distance readouts,
 * and a distance unit label. Subclasses supply a nominal layout size and, through initialize(),
 * geometry and paints in nominal coordinates. onSizeChanged builds a nominal-to-pixel matrix, maps
 * that geometry and renders the layer and unit bitmaps at the new size. onDraw stacks the layers,
 * and the setters format text in the current unit and invalidate only the changed regions.
 */
package eu.quamedex.emusevgui.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.drawable.FloatingText;
import eu.quamedex.emusevgui.core.utils.Units;
import eu.quamedex.emusevgui.core.utils.graphics.CommonUtils;
import eu.quamedex.emusevgui.core.utils.graphics.VectorGraphicsProvider;

public abstract class BlueDashboardView extends View {

	/**
	 * Placeholder text that the reset methods show until a real value is set.
	 */
	private static final String RESET_VALUE = "-";

	protected Context mContext;

	/**
	 * Speed and distance are stored in kilometre-based units, exactly as passed in; only the
	 * displayed text is converted, which lets reevaluateUnits redisplay them after a unit change.
	 */
	protected float mSpeed;
	protected float mDistanceLeft;

	/**
	 * Integer copy of the mapped charge rectangle, used for partial invalidation; each edge is
	 * truncated by a cast.
	 */
	private Rect getChargeRect() {
		return new Rect((int)mChargeRect.left, (int)mChargeRect.top, (int)mChargeRect.right, (int)mChargeRect.bottom);
	}

	protected Matrix mDrawMatrix;

	protected Shader mGradient;

	/**
	 * Nominal top-left positions for the unit bitmap; the mCurrent arrays hold the same points
	 * mapped into view pixels.
	 */
	protected float[] mSpeedPoint;
	protected float[] mDistancePoint;

	protected float[] mCurrentSpeedPoint;
	protected float[] mCurrentDistancePoint;

	protected RectF mNominalChargeRect;

	protected Bitmap mTopBitmap;
	protected Bitmap mDialBottomBitmap;
	protected Bitmap mKilometersBitmap;
	protected Bitmap mMilesBitmap;
	protected Bitmap mNauticalMilesBitmap;

	protected Paint mChargePaint;
	protected Paint mDistancePaint;

	protected RectF mChargeRect;
	protected float mCharge;
	/**
	 * The upper bound accepted by setCharge, and the charge at which the arc spans its full 288
	 * degrees.
	 */
	public final static float MAX_CHARGE = 100;

	protected Typeface mAllerRegularTypeFace;
	protected Typeface mDinProMediumTypeFace;

	protected FloatingText mDistanceLeftFloatingText;
	protected FloatingText mChargeFloatingText;
	protected FloatingText mSpeedFloatingText;

	protected abstract int getNominalViewWidth();
	protected abstract int getNominalViewHeight();
	protected abstract void initialize();

	public BlueDashboardView(Context context) {
		super(context);

		mContext = context;

		initializeInternal();
	}

	public BlueDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		initializeInternal();
	}

	public BlueDashboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		initializeInternal();
	}

	/**
	 * The destination arrays must exist before onSizeChanged maps into them; initialize() runs
	 * inside the superclass constructor chain, before any subclass constructor body.
	 */
	private void initializeInternal() {

		mCurrentSpeedPoint = new float[] { 0, 0 };
		mCurrentDistancePoint = new float[] { 0, 0 };

		initialize();
	}

	public float getCharge() {
		return mCharge;
	}

	public float getDistanceLeft() {
		return mDistanceLeft;
	}

	public float getSpeed() {
		return mSpeed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The bitmaps are built only in onSizeChanged, so nothing is drawn before the first
		// layout, or if loading them threw.
		if (mDialBottomBitmap == null || mTopBitmap == null)
			return;

		canvas.drawBitmap(mDialBottomBitmap, 0, 0, null);

		// Draws a pie wedge that starts at -233.8 degrees, measured clockwise from the positive x
		// axis, and sweeps the charge's share of 288 degrees: a charge of 50 sweeps 144 degrees
		// and ends at -89.8.
		canvas.drawArc(mChargeRect, -233.8f, (mCharge / MAX_CHARGE) * 288, true, mChargePaint);

		canvas.drawBitmap(mTopBitmap, 0, 0, null);

		Bitmap unitBitmap = null;

		switch (Units.getDistUnit())
		{
		case DISTANCE_KILOMETERS:
			unitBitmap = mKilometersBitmap;
			break;
		case DISTANCE_MILES:
			unitBitmap = mMilesBitmap;
			break;
		case DISTANCE_NAUTICAL_MILES:
			unitBitmap = mNauticalMilesBitmap;
			break;
		}

		// The same unit bitmap labels both the distance readout and the speed readout.
		canvas.drawBitmap(unitBitmap, mCurrentDistancePoint[0], mCurrentDistancePoint[1], null );
		canvas.drawBitmap(unitBitmap, mCurrentSpeedPoint[0], mCurrentSpeedPoint[1], null);

		mDistanceLeftFloatingText.draw(canvas);
		mChargeFloatingText.draw(canvas);
		mSpeedFloatingText.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Resources resources = getContext().getResources();

		// The matrix maps nominal layout coordinates to view pixels; everything below is derived
		// from it, so it is rebuilt on every size change.
		float scale = CommonUtils.getDrawScale(getNominalViewWidth(), getNominalViewHeight(), w, h);
		mDrawMatrix = CommonUtils.getDrawMatrix(getNominalViewWidth(), getNominalViewHeight(), scale, w, h);

		mDrawMatrix.mapRect(mChargeRect, mNominalChargeRect);

		mDistanceLeftFloatingText.setMatrix(mDrawMatrix);
		mChargeFloatingText.setMatrix(mDrawMatrix);
		mSpeedFloatingText.setMatrix(mDrawMatrix);

		mDrawMatrix.mapPoints(mCurrentSpeedPoint, mSpeedPoint);
		mDrawMatrix.mapPoints(mCurrentDistancePoint, mDistancePoint);

		// Centred on the charge rectangle, with half its height as the radius; all three stops
		// share one colour, so the wedge gets a uniform fill.
		float radius = mChargeRect.height() / 2; 
		mGradient = new RadialGradient(mChargeRect.left + radius, mChargeRect.top + radius, radius,
				new int[] { Color.rgb(141, 204, 247), Color.rgb(141, 204, 247), Color.rgb(141, 204, 247) }, 
				new float[] {0.42f, 0.81f, 1f}, 
				Shader.TileMode.CLAMP);
		mChargePaint.setShader(mGradient);

		try
		{
			// Each new bitmap is loaded before the old one is recycled, so if loading throws, that
			// field keeps its previous bitmap and the catch leaves the later fields untouched.
			Bitmap newBitmap = 
					VectorGraphicsProvider.getInstance().getBitmapFromResources(mContext, resources, R.raw.blue_dashboard_view_top, w, h, false);
			CommonUtils.recycleBitmap(mTopBitmap);
			mTopBitmap = newBitmap;

			newBitmap = 
					VectorGraphicsProvider.getInstance().getBitmapFromResources(mContext, resources, R.raw.blue_dashboard_view_bottom, w, h, false);			
			CommonUtils.recycleBitmap(mDialBottomBitmap);
			mDialBottomBitmap = newBitmap;

			newBitmap = 
					VectorGraphicsProvider.getInstance().getBitmapFromResources(mContext, resources, R.raw.blue_km, (int)(45.1 * scale), (int)(27.6 * scale), false);
			CommonUtils.recycleBitmap(mKilometersBitmap);
			mKilometersBitmap = newBitmap;

			newBitmap =
					VectorGraphicsProvider.getInstance().getBitmapFromResources(mContext, resources, R.raw.blue_mi, (int)(45.1 * scale), (int)(27.6 * scale), false);
			CommonUtils.recycleBitmap(mMilesBitmap);
			mMilesBitmap = newBitmap;
			
			newBitmap =
					VectorGraphicsProvider.getInstance().getBitmapFromResources(mContext, resources, R.raw.blue_nm, (int)(45.1 * scale), (int)(27.6 * scale), false);
			CommonUtils.recycleBitmap(mNauticalMilesBitmap);
			mNauticalMilesBitmap = newBitmap;

			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Re-applies the stored kilometre values so both readouts are reformatted in the current
	 * distance unit.
	 */
	public void reevaluateUnits() {

		setDistanceLeft(getDistanceLeft());
		setSpeed(getSpeed());
	}

	public void resetCharge() {

		mCharge = 0;
		mChargeFloatingText.setText(RESET_VALUE);
		invalidate();
	}

	public void resetDistanceLeft() {

		mDistanceLeft = 0;
		mDistanceLeftFloatingText.setText(RESET_VALUE);
		invalidate();
	}

	public void resetSpeed() {

		mSpeed = 0;
		mSpeedFloatingText.setText(RESET_VALUE);
		invalidate();
	}

	public void setCharge(float value) {

		// Accepts 0 to MAX_CHARGE inclusive; any other value throws before the state changes.
		if (value < 0 || value > MAX_CHARGE)
			throw new RuntimeException("Argument out of range.");

		mCharge = value;

		mChargeFloatingText.setText(String.valueOf(Math.round(value)));

		Rect invalidationRect = mChargeFloatingText.getBounds();
		// A negative inset grows the text bounds by 5 pixels on each side, and they are
		// invalidated together with the arc area.
		invalidationRect.inset(-5, -5);

		invalidate(invalidationRect);
		invalidate(getChargeRect());
	}

	public void setDistanceLeft(float value) {

		mDistanceLeft = value;

		switch (Units.getDistUnit()) {
		case DISTANCE_KILOMETERS:
			break;
		case DISTANCE_MILES:
			value = Units.ConvertKilometersToMiles(value);
			break;
		case DISTANCE_NAUTICAL_MILES:
			value = Units.ConvertKilometersToNauticalMiles(value);
			break;
		default:
			// An unknown unit displays 0, while mDistanceLeft keeps the unconverted value.
			value = 0;
		}

		// Math.round rounds halves up to a whole number, so 12.5 displays as 13.
		mDistanceLeftFloatingText.setText(String.valueOf(Math.round(value)));

		invalidate(mDistanceLeftFloatingText.getBounds());
	}

	public void setSpeed(float value) {

		mSpeed = value;

		switch (Units.getDistUnit()) {
		case DISTANCE_KILOMETERS:
			break;
		case DISTANCE_MILES:
			value = Units.ConvertKmphToMph(value);
			break;
		case DISTANCE_NAUTICAL_MILES:
			value = Units.ConvertKmphToNMph(value);
			break;
		default:
			value = 0;
		}

		mSpeedFloatingText.setText(String.valueOf(Math.round(value)));

		invalidate(mSpeedFloatingText.getBounds());
	}
}
