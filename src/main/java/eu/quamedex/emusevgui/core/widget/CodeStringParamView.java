/*
 * Shows an integer parameter as a text label chosen by its value. init reads up to 32 label
 * attributes into a map from code to text. onParamDataChanged looks up the current value in that
 * map and wraps the match in the inherited prefix and suffix.
 */
package eu.quamedex.emusevgui.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParameter;

/**
 * Textual display of an integer parameter code
 */
public final class CodeStringParamView extends GenericParamTextView {

    /**
     * Maps each code to its label; codes without a non-empty label have no entry.
     */
    SparseArray<String> mCodeMeanings;

    public CodeStringParamView(Context context) {
        this(context, null);
    }

    public CodeStringParamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CodeStringParamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (mCodeMeanings == null) {
            mCodeMeanings = new SparseArray<>();
        }
        init(context, attrs);
    }

    // Overridden Methods:
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // init creates the map itself when it is absent, so it works in whatever order it and the
        // constructor body run.
        if (mCodeMeanings == null) {
            mCodeMeanings = new SparseArray<>();
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        // reading labels ...
        int codeForLabel = 0;
        // Attributes label0 to label31 map to codes 0 to 31. Empty or absent labels leave their
        // code without a meaning.
        for (int i = R.styleable.EntryViewAttrs_label0; i <= R.styleable.EntryViewAttrs_label31; i++) {
            // The loop walks styleable indices in order, so label0 through label31 must be
            // consecutive entries in EntryViewAttrs for the index and the code to stay in step.
            String label = typedArray.getString(i);
            if (label != null && label.length() > 0) {
                mCodeMeanings.put(codeForLabel, label);
            }
            codeForLabel++;
        }
        typedArray.recycle();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onParamDataChanged(int paramId, IParameter param) {
        // The state is read from the inherited fields, not from the arguments. With label "Idle"
        // for code 5, prefix "[" and suffix "]", a value of 5 shows "[Idle]". A non-integer
        // parameter shows "<Bad param type>", and a parameter without a value leaves the text as
        // it is.
        if (mParameter == null || mParamId < 0) {
            setText(mDefaultValue);
        } else {
            if (mParameter.hasValue()) {
                String text = "<Bad param type>";
                if (IIntParameter.class.isInstance(mParameter)) {
                    int codeValue = ((IIntParameter) mParameter).getIntValue();
                    String codeMeaning = mCodeMeanings.get(codeValue);
                    text = codeMeaning != null ? String.format("%s%s%s", mPrefix, codeMeaning, mSuffix) : "<unknown code>";
                }
                setText(text);
            }
        }
    }
}
