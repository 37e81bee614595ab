/*
 * Displays a string parameter as prefix + value + suffix. It reuses GenericParamTextView's
 * attribute reading and registration and overrides only how a change is drawn.
 */
package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.util.AttributeSet;

import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;

public final class StringParamView extends GenericParamTextView {

    /**
     * Constructor for views defined programmatically
     */
    public StringParamView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor for views defined using XML layout.
     */
    public StringParamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringParamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context,attrs);
    }

    @Override
    public void onParamDataChanged(int paramId, IParameter parameter) {
        String s;
        int newColor;
        // With no parameter or a negative id the default text is shown; a parameter that has no
        // value leaves the text as it was.
        if (mParameter == null || mParamId < 0) {
            s = mDefaultValue;
            this.setText(s);
        } else {
            if (mParameter.hasValue()) {
                if (mParameter instanceof IStringParameter) {
                    s = String.format("%s%s%s", mPrefix, ((IStringParameter) mParameter).getStringValue(), mSuffix);
                    this.setText(s);
                    newColor = ((IStringParameter) mParameter).getColor();
                    // A color of 0 skips setTextColor, so the last color set stays.
                    if (newColor != 0) {
                        this.setTextColor(newColor);
                    }
                }else{
                    s="<Bad param type>";
                    this.setText(s);
                }
            }
        }
    }
}
