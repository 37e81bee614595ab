/*
 * Shows a numeric parameter from the ParametersList singleton, formatted with prefix, suffix,
 * decimal places and a linear unit conversion. Attribute reading, registration on attach and
 * unregistering on detach follow the same scheme as GenericParamTextView, except that a missing
 * default value becomes "-". onParamDataChanged formats from the stored mParameter rather than
 * from its arguments. setUnitFactorAndOffset re-runs it whenever the conversion changes.
 */
package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

public final class NumericParamView extends TextView implements IParamDataRecipient{

    private final int DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION = 0;

    private IParameter mParameter;
    private int mParamId;
    private int mFloatDecimalPlaces = DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION;
    private String mDefaultValue = "";
    private String mPrefix = "";
    private String mSuffix = "";
    /**
     * Linear conversion applied before display as offset + raw * factor; the defaults 0 and 1
     * leave the value unchanged.
     */
    private float mUnitOffset = 0f;
    private float mUnitFactor = 1f;

    private String mParamName = "";

    /**
     * Constructor for views defined programmatically
     */
    public NumericParamView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor for views defined using XML layout.
     */
    public NumericParamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumericParamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        mParamName = a.getString(R.styleable.EntryViewAttrs_paramName);
        if (mParamName == null) {
            mParamName = "";
        }
        mFloatDecimalPlaces = a.getInteger(R.styleable.EntryViewAttrs_floatPrecision, DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION);
        mPrefix = a.getString(R.styleable.EntryViewAttrs_valuePrefix);
        if (mPrefix == null) {
            mPrefix = "";
        }
        mSuffix = a.getString(R.styleable.EntryViewAttrs_valueSuffix);
        if (mSuffix == null) {
            mSuffix = "";
        }
        mDefaultValue = a.getString(R.styleable.EntryViewAttrs_defaultValue);
        if (mDefaultValue == null) {
            mDefaultValue = "-";
        }
        a.recycle();
    }

    public int getFloatPrecision() {
        return mFloatDecimalPlaces;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            mParamId = ParametersList.getInstance().registerParamDataRecipient(mParamName, this);
            mParameter = ParametersList.getInstance().getParameter(mParamId);
            onParamDataChanged(mParamId, mParameter);
        } catch (Exception ex) {
            mParamId = -1;
            mParameter = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            ParametersList.getInstance().unregisterParamDataRecipient(mParamId, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mParameter = null;
        mParamId = -1;
    }

    @Override
    public void onParamDataChanged(int paramId, IParameter parameter) {
        String s;
        // With no parameter the default text is shown; a parameter that has no value leaves the
        // previous text in place.
        if (mParameter == null) {
            s = mDefaultValue;
            this.setText(s);
        }else {
            if (mParameter.hasValue()) {
                if (mParameter instanceof IFloatParameter) {
                    // Example: raw 20, factor 1.8, offset 32 and 1 decimal place give "68.0"
                    // between prefix and suffix. Prefix and suffix are concatenated outside the
                    // format, so a % in them needs no escaping.
                    float fValue = mUnitOffset + ((IFloatParameter) mParameter).getFloatValue() * mUnitFactor;
                    s = mPrefix + String.format("%." + mFloatDecimalPlaces + "f", fValue) + mSuffix;
                } else if (mParameter instanceof IIntParameter) {
                    // The conversion is done in float and the cast truncates toward zero: raw 7
                    // with factor 0.5 gives 3.5, shown as 3.
                    int dValue = (int) (mUnitOffset + ((IIntParameter) mParameter).getIntValue() * mUnitFactor);
                    s = String.format("%s%d%s", mPrefix, dValue, mSuffix);
                } else {
                    // Parameters that are neither float nor int show a fixed marker text instead
                    // of a value.
                    s = "<Bad param type>";
                }
                this.setText(s);
            }
        }
    }

    public void resetToDefaultValue() {
    }

    public void setUnitFactorAndOffset(float factor, float offset) {
        // Only a real change recomputes the text, so the shown value follows the new units at once.
        if (mUnitFactor != factor || mUnitOffset != offset) {
            mUnitFactor = factor;
            mUnitOffset = offset;
            onParamDataChanged(mParamId, mParameter);
        }
    }
}
