package eu.quamedex.emusevgui.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates an arithmetic expression over parameters named in braces, for example
 * {prm_flt_battery_voltage} * {prm_flt_battery_current} / 1000, and reports the result text to its
 * callbacks whenever one of the parameters changes.
 */
public class StringExpressionManager implements IParamDataRecipient {

    public interface StringExpressionChangedCallback {
        void onStringExpressionChanged(String text);
    }

    /**
     * Takes everything up to the first closing brace; the name is trimmed afterwards.
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("\\{([^}]+)\\}");

    private final String mDefaultValue;
    private final int mRefreshInterval;
    private final int mPrecision;
    /**
     * Parameter names in order of first appearance; the one at index i is the variable "v" + i.
     */
    private final List<String> mParamNames = new ArrayList<String>();
    private Expression mExpression;
    private final List<StringExpressionChangedCallback> mCallbacks = new ArrayList<StringExpressionChangedCallback>();
    /**
     * Delayed evaluations run on the main thread; an immediate one runs on the thread that
     * reported the change.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mLastEvaluationTime;
    private boolean mEvaluationPending = false;

    private final Runnable mEvaluateRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before evaluating, so a change reported from a callback can schedule the
            // next evaluation.
            mEvaluationPending = false;
            evaluate();
        }
    };

    /**
     * A null expression always gives the default value.
     */
    public StringExpressionManager(String expression, String defaultValue, int refreshInterval, int precision) {
        mDefaultValue = defaultValue;
        mRefreshInterval = refreshInterval;
        mPrecision = precision;
        // mParamNames stays empty, so registerListeners registers nothing and only reports the
        // default value.
        if (expression == null)
            return;
        Matcher matcher = PARAMETER_PATTERN.matcher(expression);
        StringBuffer variablesExpression = new StringBuffer();
        while (matcher.find()) {
            String paramName = matcher.group(1).trim();
            if (!mParamNames.contains(paramName))
                mParamNames.add(paramName);
            // Example: "{a} + {b} * {a}" becomes "v0 + v1 * v0"; a repeated name reuses its
            // variable.
            matcher.appendReplacement(variablesExpression, "v" + mParamNames.indexOf(paramName));
        }
        matcher.appendTail(variablesExpression);
        ExpressionBuilder builder = new ExpressionBuilder(variablesExpression.toString());
        for (int i = 0; i < mParamNames.size(); i++) {
            builder.variable("v" + i);
        }
        mExpression = builder.build();
    }

    public void addStringExpressionChangedCallback(StringExpressionChangedCallback callback) {
        if (!mCallbacks.contains(callback))
            mCallbacks.add(callback);
    }

    public void removeStringExpressionChangedCallback(StringExpressionChangedCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Registers for every named parameter and reports the current result at once.
     */
    public void registerListeners() {
        for (String paramName : mParamNames) {
            ParametersList.getInstance().registerParamDataRecipient(paramName, this);
        }
        evaluate();
    }

    public void unregisterListeners() {
        for (String paramName : mParamNames) {
            ParametersList.getInstance().unregisterParamDataRecipient(paramName, this);
        }
        // Drops a queued evaluation so no callback fires after unregistering, and lets the next
        // registration schedule again.
        mHandler.removeCallbacks(mEvaluateRunnable);
        mEvaluationPending = false;
    }

    /**
     * A change within the refresh interval of the last evaluation is evaluated once the interval
     * has passed, together with any others arriving meanwhile.
     */
    @Override
    public void onParamDataChanged(int parameterId, IParameter param) {
        if (mEvaluationPending)
            return;
        // Example: refresh 500 ms, last evaluation at 1000, change at 1200: delay 300, evaluated
        // at 1500.
        long delay = mLastEvaluationTime + mRefreshInterval - SystemClock.uptimeMillis();
        if (delay <= 0) {
            evaluate();
        } else {
            mEvaluationPending = true;
            mHandler.postDelayed(mEvaluateRunnable, delay);
        }
    }

    private void evaluate() {
        // Stamped before the callbacks run, so the interval counts from the start of this
        // evaluation.
        mLastEvaluationTime = SystemClock.uptimeMillis();
        String text = getText();
        // Iterates a copy so callbacks may add or remove themselves meanwhile.
        for (StringExpressionChangedCallback callback : new ArrayList<StringExpressionChangedCallback>(mCallbacks)) {
            callback.onStringExpressionChanged(text);
        }
    }

    /**
     * The result with mPrecision decimals, or the default value while a parameter is unknown, has
     * no value or is not numeric, or the expression cannot be evaluated (e.g. division by zero).
     */
    private String getText() {
        if (mExpression == null)
            return mDefaultValue;
        for (int i = 0; i < mParamNames.size(); i++) {
            IParameter parameter = ParametersList.getInstance().getParamByName(mParamNames.get(i));
            if (parameter == null || !parameter.hasValue())
                return mDefaultValue;
            // Checked before the int case, so a HexDec gives its scaled float rather than the
            // truncated int.
            if (parameter instanceof IFloatParameter) {
                mExpression.setVariable("v" + i, ((IFloatParameter) parameter).getFloatValue());
            } else if (parameter instanceof IIntParameter) {
                mExpression.setVariable("v" + i, ((IIntParameter) parameter).getIntValue());
            } else {
                return mDefaultValue;
            }
        }
        try {
            // Formats with the default locale, so the decimal separator can be a comma; precision
            // 2 turns 3.14159 into "3.14".
            return String.format("%." + mPrecision + "f", mExpression.evaluate());
        } catch (ArithmeticException e) {
            return mDefaultValue;
        }
    }
}
