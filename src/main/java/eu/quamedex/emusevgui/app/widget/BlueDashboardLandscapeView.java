/*
 * Supplies the 800 by 480 landscape layout for the blue dashboard. The nominal sizes feed the base
 * class's scale and matrix calculation. initialize fills in the paints, the charge dial rectangle,
 * the unit label positions and the three readouts, all in nominal coordinates that onSizeChanged
 * later maps onto the real view.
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

public class BlueDashboardLandscapeView extends BlueDashboardView {

	private final static int NOMINAL_VIEW_WIDTH = 800;
	private final static int NOMINAL_VIEW_HEIGHT = 480;

	public BlueDashboardLandscapeView(Context context) {
		super(context);
	}

	public BlueDashboardLandscapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlueDashboardLandscapeView(Context context, AttributeSet attrs, int defStyle) {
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

		// This runs from the base constructor before the view is measured, so getMeasuredHeight()
		// is 0 here; onSizeChanged replaces this gradient with a radial one and attaches it to
		// mChargePaint.
		mGradient = new SweepGradient(0, getMeasuredHeight()/2, Color.RED, Color.WHITE);

		mChargePaint = new Paint();
		mChargePaint.setAntiAlias(true);

		// A 360 by 360 square centred on (396, 242); onSizeChanged maps it into mChargeRect, the
		// bounds of the charge arc, which must already exist for that mapping.
		mNominalChargeRect = new RectF(216, 62, 576, 422);
		// Nominal top-left corners at which onDraw places the unit bitmap for the speed readout
		// and for the distance readout.
		mSpeedPoint = new float[] { 653.638f, 293.511f};
		mDistancePoint = new float[] { 69.489f, 293.511f };
		mChargeRect = new RectF();

		mAllerRegularTypeFace = FontManager.getTypefaceFromResource(R.raw.aller_rg, mContext);
		mDinProMediumTypeFace = FontManager.getTypefaceFromResource(R.raw.din_pro_medium, mContext);

		int textColor = Color.rgb(231, 241, 253);

		// Each readout gets the nominal container size here and the draw matrix later, in
		// onSizeChanged.
		mDistanceLeftFloatingText = new FloatingText(0.0025f, 0.34375f, 0.2375f, 0.25f, mDinProMediumTypeFace, textColor, Align.CENTER, 0);
		mDistanceLeftFloatingText.setContainerSize(NOMINAL_VIEW_WIDTH, NOMINAL_VIEW_HEIGHT);

		mChargeFloatingText = new FloatingText(0.36875f, 0.34375f, 0.25f, 0.25f, mDinProMediumTypeFace, textColor, Align.CENTER, 0);
		mChargeFloatingText.setContainerSize(NOMINAL_VIEW_WIDTH, NOMINAL_VIEW_HEIGHT);

		mSpeedFloatingText = new FloatingText(0.70625f, 0.34375f, 0.3125f, 0.25f, mDinProMediumTypeFace, textColor, Align.CENTER, 0);
		mSpeedFloatingText.setContainerSize(NOMINAL_VIEW_WIDTH, NOMINAL_VIEW_HEIGHT);

		// Shows the reset value in every readout until the first values arrive.
		resetDistanceLeft();
		resetCharge();
		resetSpeed();
	}

}
