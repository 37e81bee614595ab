/*
 * Base text view bound by name to a parameter in the ParametersList singleton. init reads the
 * name, prefix, suffix and default text from XML attributes, turning each missing one into an
 * empty string, and records the current default text color. On attach the view registers as a data
 * recipient and keeps the returned id and parameter. It then calls onParamDataChanged at once, so
 * a subclass override draws the first value. On detach it unregisters and clears both. This
 * class's own onParamDataChanged does nothing, leaving display to subclasses.
 */
package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

public class GenericParamTextView  extends TextView  implements IParamDataRecipient {

    /**
     * Set on attach and reset to null and -1 on detach or after a failed registration;
     * StringParamView checks both before drawing a value.
     */
    protected IParameter mParameter;
    protected int mParamId;
    protected String mDefaultValue = "";
    protected int mDefaultColor = 0;
    protected String mPrefix = "";
    protected String mSuffix = "";
    protected String mParamName = "";

    /**
     * Constructor for views defined programmatically
     */
    public GenericParamTextView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor for views defined using XML layout.
     */
    public GenericParamTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenericParamTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * Protected so subclasses can extend it; the three-argument constructor calls it, reaching an
     * override through virtual dispatch.
     */
    protected void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        mParamName = a.getString(R.styleable.EntryViewAttrs_paramName);
        if (mParamName == null) {
            mParamName = "";
        }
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
            mDefaultValue = "";
        }
        mDefaultColor = getTextColors().getDefaultColor();
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Any exception from registration or lookup, including one thrown by the first
            // onParamDataChanged, leaves the view with id -1 and no parameter.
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
        // The recipient is unregistered, as in NumericParamView, so the parameter list no longer
        // holds or calls this view after detach.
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
    }
}
