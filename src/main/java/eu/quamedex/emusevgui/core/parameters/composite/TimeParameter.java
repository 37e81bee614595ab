/*
 * Builds a composite string parameter that shows a time as HH:MM:SS from three separate integer
 * parameters for hours, minutes and seconds. The constructor registers the object as data
 * recipient for each source and keeps the returned ids and parameter objects. Whenever any source
 * changes, onParamDataChanged re-announces a change under this composite's own id, which
 * setParameterId must have stored beforehand.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.util.Locale;

public class TimeParameter  implements IStringParameter, IParameter, IParamDataRecipient
{
    private String mParamName = "prm2_str_time";
    private int mParamId = UNDEFINED_PARAMETER_ID;

    private IParameter hoursParam = null;
    private int hoursParamId = UNDEFINED_PARAMETER_ID;

    private IParameter minutesParam = null;
    private int minutesParamId = UNDEFINED_PARAMETER_ID;

    private IParameter secondsParam = null;
    private int secondsParamId = UNDEFINED_PARAMETER_ID;


    public TimeParameter()
    {
        try
        {
            hoursParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_hours", this);
            hoursParam = ParametersList.getInstance().getParameter(hoursParamId);

            minutesParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_minutes", this);
            minutesParam = ParametersList.getInstance().getParameter(minutesParamId);

            secondsParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_seconds", this);
            secondsParam = ParametersList.getInstance().getParameter(secondsParamId);

            // The casts in getStringValue rely on this check: if any one source is not an
            // IIntParameter, all three references are dropped, so hasValue stays false.
            if (!IIntParameter.class.isInstance(hoursParam) || !IIntParameter.class.isInstance(minutesParam) || !IIntParameter.class.isInstance(secondsParam))
            {
                hoursParam = null;
                minutesParam = null;
                secondsParam = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getColor()
    {
        return 0;
    }

    @Override
    public String getParamName()
    {
        return mParamName;
    }

    @Override
    public String getStringValue()
    {
        // Each field is zero-padded to two digits, so 7, 5 and 3 give "07:05:03". Without a value
        // the result is an empty string.
        if (!hasValue()) return "";

        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", ((IIntParameter)hoursParam).getIntValue(), ((IIntParameter)minutesParam).getIntValue(), ((IIntParameter)secondsParam).getIntValue());
    }

    @Override
    public boolean hasValue()
    {
        return (hoursParam != null) && (minutesParam != null) && (secondsParam != null) &&
                (hoursParamId >= 0) && (minutesParamId >= 0) && (secondsParamId >= 0) && (mParamId >= 0) &&
                hoursParam.hasValue() && minutesParam.hasValue() && secondsParam.hasValue();
    }

    @Override
    public void onParamDataChanged(int paramId, IParameter param)
    {
        ParametersList.getInstance().onParamDataChanged(mParamId);
    }

    @Override
    public void setParameterId(int paramId)
    {
        mParamId = paramId;
    }
}
