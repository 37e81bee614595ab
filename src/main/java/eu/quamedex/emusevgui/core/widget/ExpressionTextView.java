/*
 * Displays the text produced by a StringExpressionManager that evaluates an expression taken from
 * XML attributes. The manager is built once in init and delivers new strings through
 * onStringExpressionChanged, which replaces the view's text. Listening is tied to window
 * attachment. Attaching adds this view as a callback and registers the manager's listeners;
 * detaching unregisters them and removes the callback. As a result, the view is hooked to the
 * manager only while it is attached.
 */
package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.utils.StringExpressionManager;

/**
 * Text View for expressions evaluated using mathematical expression calculator
 */
public final class ExpressionTextView extends TextView
        implements StringExpressionManager.StringExpressionChangedCallback {

    private StringExpressionManager mStringExpressionManager;

    public ExpressionTextView(Context context) {
        this(context, null, 0);
    }

    public ExpressionTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpressionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        // Defaults when attributes are absent: refresh interval 1000, precision 0, and an empty
        // default text passed to the manager.
        int refreshInterval = a.getInteger(R.styleable.EntryViewAttrs_dataFieldTimeout, 1000);
        int precision = a.getInteger(R.styleable.EntryViewAttrs_floatPrecision, 0);
        CharSequence defaultValue = a.getString(R.styleable.EntryViewAttrs_defaultValue);
        String expression = a.getString(R.styleable.EntryViewAttrs_valueExpression);
        a.recycle();

        mStringExpressionManager = new StringExpressionManager(expression, defaultValue != null ? defaultValue.toString() : "",
                refreshInterval, precision);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Failures are printed and swallowed, so attaching the view does not throw because of the
        // manager.
        try {
            mStringExpressionManager.addStringExpressionChangedCallback(this);
            mStringExpressionManager.registerListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Teardown runs in the reverse order of registration.
            mStringExpressionManager.unregisterListeners();
            mStringExpressionManager.removeStringExpressionChangedCallback(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStringExpressionChanged(String text) {
        setText(text);
    }
}
