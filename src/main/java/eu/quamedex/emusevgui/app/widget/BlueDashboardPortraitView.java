/*
 * Supplies the 480 by 800 portrait layout for the blue dashboard. It sets the same fields as the
 * landscape variant, but the distance readout, charge dial and speed readout are stacked top to
 * bottom in nominal coordinates.
 */
package eu.quamedex.emusevgui.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.drawable.FloatingText;
import eu.quamedex.emusevgui.core.utils.FontManager;

public class BlueDashboardPortraitView extends BlueDashboardView {

	private final static int NOMINAL_VIEW_WIDTH = 480;
	private final static int NOMINAL_VIEW_HEIGHT = 800;

	public BlueDashboardPortraitView(Context context) {
		super(context);
	}
	
	public BlueDashboardPortraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BlueDashboardPortraitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getNominalViewHeight() {
		return NOMINAL_VIEW_HEIGHT;
	}

	@Override
	protected int getNominalViewWidth() {
		return NOMINAL_VIEW_WIDTH;
	}

	@Override
	protected void initialize() {

		mDistancePaint = new Paint();
		mDistancePaint.setColor(Color.rgb(102, 147, 24));
		mDistancePaint.setAntiAlias(true);

		// The view is not measured yet while the base constructor runs, so getMeasuredHeight() is
		// 0; onSizeChanged replaces this with a radial gradient on mChargePaint.
		mGradient = new SweepGradient(0, getMeasuredHeight()/2, Color.RED, Color.WHITE);

		mChargePaint = new Paint();
		mChargePaint.setAntiAlias(true);

		// A 360 by 360 square centred on (240, 399), between the distance readout above it and the
		// speed readout below it.
		mNominalChargeRect = new RectF(60, 219, 420, 579);
		mSpeedPoint = new float[] { 200.372f, 731.468f};
		mDistancePoint = new float[] { 236.867f, 102.521f };
		mChargeRect = new RectF();

		mDinProMediumTypeFace = FontManager.getTypefaceFromResource(R.raw.din_pro_medium, mContext);

		int textColor = Color.rgb(231, 241, 253);

		// The distance readout is right aligned, unlike the centred charge and speed readouts;
		// each readout gets the nominal container size here and the draw matrix in onSizeChanged.
		mDistanceLeftFloatingText = new FloatingText(0.072916664f, 0.0125f, 0.41666666f, 0.15f, mDinProMediumTypeFace, textColor, Align.RIGHT, 0);
		mDistanceLeftFloatingText.setContainerSize(NOMINAL_VIEW_WIDTH, NOMINAL_VIEW_HEIGHT);

		mChargeFloatingText = new FloatingText(0.28125f, 0.3975f, 0.41666666f, 0.15f, mDinProMediumTypeFace, textColor, Align.CENTER, 0);
		mChargeFloatingText.setContainerSize(NOMINAL_VIEW_WIDTH, NOMINAL_VIEW_HEIGHT);

		mSpeedFloatingText = new FloatingText(0.29166666f, 0.7475f, 0.41666666f, 0.15f, mDinProMediumTypeFace, textColor, Align.CENTER, 0);
		mSpeedFloatingText.setContainerSize(NOMINAL_VIEW_WIDTH, NOMINAL_VIEW_HEIGHT);

		// The resets write into the readouts, so they must come after the FloatingText objects are
		// constructed above.
		resetDistanceLeft();
		resetCharge();
		resetSpeed();
	}
}
