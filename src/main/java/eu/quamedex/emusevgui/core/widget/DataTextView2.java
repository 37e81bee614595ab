/*
 * Displays one data field as prefix, value and suffix, configured from EntryViewAttrs layout
 * attributes. init reads the sentence name, refresh timeout, precision, prefix, suffix, field
 * number and default value, and turns a missing prefix or suffix into "". textChanged wraps
 * incoming data in the prefix and suffix. resetToDefaultValue passes null, so the stored default
 * value replaces the text as it is, without prefix or suffix.
 */
package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;

public final class DataTextView2 extends TextView {
    private final int DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION = 0;
    /**
     * Fallback for the dataFieldTimeout attribute when the layout leaves it unset.
     */
    private final int NO_REFRESH_TIMEOUT = 1000;
    private String mSentenceName;
    private String mDefaultValue; // value displayed when no value is available
    /**
     * The empty defaults mean a missing affix adds nothing to the text; init overwrites both from
     * the attributes.
     */
    private String mPrefix = "";
    private String mSuffix = "";
    private int mFloatPrecision;
    private int mDataFieldNumber;
    private int mDataFieldTimeout;

    // Constructors:
    public DataTextView2(Context context) {
        this(context, null);
    }

    public DataTextView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DataTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    // private methods:
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        CharSequence sentenceName = typedArray.getString(R.styleable.EntryViewAttrs_sentenceName);
        if (sentenceName != null) {
            setSentenceName(sentenceName.toString());
        }
        mDataFieldTimeout = typedArray.getInteger(R.styleable.EntryViewAttrs_dataFieldTimeout, NO_REFRESH_TIMEOUT);
        mFloatPrecision   = typedArray.getInteger(R.styleable.EntryViewAttrs_floatPrecision, DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION);
        String prefix = typedArray.getString(R.styleable.EntryViewAttrs_valuePrefix);
        // A missing attribute becomes "", so formatting never prints "null" in its place.
        mPrefix = prefix != null ? prefix : "";
        String suffix = typedArray.getString(R.styleable.EntryViewAttrs_valueSuffix);
        mSuffix = suffix != null ? suffix : "";
        setDataFieldNumber(typedArray.getInt(R.styleable.EntryViewAttrs_dataFieldNumber, 0));
        setDataFieldUpdateInterval(typedArray.getInt(R.styleable.EntryViewAttrs_dataFieldTimeout, NO_REFRESH_TIMEOUT));
        CharSequence defaultValue = typedArray.getString(R.styleable.EntryViewAttrs_defaultValue);
        // The default value is kept only when a sentence name is also set. Otherwise the text
        // shows this view's class name.
        if (sentenceName != null && defaultValue != null) {
            mDefaultValue = defaultValue.toString();
        } else {
            // mDefaultValue stays null on this branch, so a later textChanged(null) passes null to
            // setText.
            this.setText(DataTextView2.class.getSimpleName());
        }
        typedArray.recycle();
    }

    // Overridden methods:
    @Override
    protected void onAttachedToWindow() {
        // Both window callbacks only delegate to TextView.
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    // Methods:
    public void resetToDefaultValue() {
        // Routes through textChanged with null, which selects mDefaultValue.
        textChanged(null);
    }

    public void setDataFieldNumber(int dataFieldNumber) {
        mDataFieldNumber = dataFieldNumber;
    }

    public void setDataFieldUpdateInterval(int dataFieldUpdateInterval) {
        mDataFieldTimeout = dataFieldUpdateInterval;
    }

    public void setSentenceName(String sentenceName) {
        mSentenceName = sentenceName;
    }

    /**
     * Example: prefix "T=", suffix "°C" and data "21" give "T=21°C".
     */
    public void textChanged(String fieldData) {
        // Null input shows the default value.
        setText(fieldData != null
                ? String.format("%s%s%s", mPrefix, fieldData, mSuffix)
                : mDefaultValue);
    }
}
