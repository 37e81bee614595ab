package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;

import java.nio.ByteBuffer;
import java.util.Map;

public final class EntryView extends LinearLayout {

    private final int DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION = 0;
    private final int NO_REFRESH_TIMEOUT = 1000;

    private int mDataFieldNumber;

    protected TextView mMeaningTextView;
    protected TextView mValueTextView;
    private int mDataFieldTimeout;
    private String mUnit = "";
    private String mSentenceName;
    private int mFloatPrecision;
    private String mDefaultValue = "";

    /**
     * Constructor for views defined programmatically
     */
    public EntryView(Context context) {
        this(context, null);
    }

    /**
     * Constructor for views defined using XML layout.
     */
    public EntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View separator;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMeaningTextView = (TextView) inflater.inflate(R.layout.entry_name_view, null);
        mValueTextView = (TextView) inflater.inflate(R.layout.entry_name_view, null);
        separator = inflater.inflate(R.layout.table_separator, null);
        // Only the value view and separator are added; the meaning view is inflated but never
        // attached.
        addView(mValueTextView);
        addView(separator);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        // All attributes below are read only when sentenceName is set; otherwise the fields keep
        // their defaults and mDefaultValue stays empty.
        CharSequence sentenceName = a.getString(R.styleable.EntryViewAttrs_sentenceName);
        if (sentenceName != null) {
            setSentenceName(sentenceName.toString());
            setDataFieldNumber(a.getInt(R.styleable.EntryViewAttrs_dataFieldNumber, 0));
            mDataFieldTimeout = a.getInteger(R.styleable.EntryViewAttrs_dataFieldTimeout, NO_REFRESH_TIMEOUT);
            mFloatPrecision = a.getInteger(R.styleable.EntryViewAttrs_floatPrecision, DEFAULT_DATAFIELD_FLOAT_VALUE_PRECISION);
            // Stores the same dataFieldTimeout attribute again into mDataFieldTimeout, replacing
            // the value read two lines above through the setter; both use a default of 1000.
            setDataFieldUpdateInterval(a.getInt(R.styleable.EntryViewAttrs_dataFieldTimeout, NO_REFRESH_TIMEOUT));
            String unit = a.getString(R.styleable.EntryViewAttrs_unit);
            mUnit = unit != null ? unit : "";
            String defaultValue = a.getString(R.styleable.EntryViewAttrs_defaultValue);
            mDefaultValue = defaultValue != null ? defaultValue : "";
        }
        a.recycle();
    }

    /**
     * Callback function called at the time this view was placed in visible area
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Callback function called at the time this view was removed from visible area
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    public int getDataFieldNumber() {
        return mDataFieldNumber;
    }

    public int getDataFieldUpdateInterval() {
        return mDataFieldTimeout;
    }

    public int getFloatPrecision() {
        return mFloatPrecision;
    }

    public String getSentenceName() {
        return mSentenceName;
    }

    public void resetToDefaultValue() {
        mValueTextView.setText(mDefaultValue);
    }

    public void setDataFieldNumber(int dataFieldNumber) {
        mDataFieldNumber = dataFieldNumber;
    }

    public void setDataFieldUpdateInterval(int dataFieldInterval) {
        mDataFieldTimeout = dataFieldInterval;
    }

    public void setSentenceName(String sentenceName) {
        mSentenceName = sentenceName;
    }

    /**
     * Empty callback function called when floating value of data field were changed.
     */
    public void floatValueChanged(float fieldData) {
    }

    /**
     * Callback function called when some of the data of value of data field were changed
     */
    public void dataChanged(ByteBuffer fieldData) {
    }

    /**
     * Empty callback function called when boolean type value of data field were changed.
     */
    public void booleanValuesChanged(Map<Integer, Boolean> mapData) {
    }

    /**
     * Empty callback function called when float or int type value of data field were changed.
     */
    public void floatValuesChanged(Map<Integer, Float> mapData) {
    }

    /**
     * Callback function called when some integer type data of value of data field were changed
     */
    public void intValueChanged(int fieldData) {
    }

    /**
     * Callback function called when some text data of value of data field were changed
     */
    public void textChanged(String fieldData) {
        String newText;
        if (fieldData != null) {
            // Non-null text is followed by the unit, which is empty when none was set.
            newText = String.format("%s%s", fieldData, mUnit);
        } else {
            // A null field shows the default value, which is empty when none was set.
            newText = String.format("%s", mDefaultValue);
        }
        mValueTextView.setText(newText);
        this.invalidate();
    }
}
