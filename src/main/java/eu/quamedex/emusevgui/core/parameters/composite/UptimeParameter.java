/*
 * Formats a single integer uptime parameter, counted in seconds, as days plus HH:MM:SS. The
 * constructor registers the object as data recipient for that source and keeps it only if it is an
 * IIntParameter. Source changes are re-announced under this composite's own id, which is set
 * through setParameterId.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.util.Locale;

public class UptimeParameter implements IStringParameter, IParameter, IParamDataRecipient
{
    private String mParamName = "prm2_str_uptime";
    private int mParamId = UNDEFINED_PARAMETER_ID;

    private IParameter uptimeParam = null;
    private int uptimeParamId = UNDEFINED_PARAMETER_ID;

    public UptimeParameter()
    {
        try
        {
            uptimeParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_uptime", this);
            uptimeParam = ParametersList.getInstance().getParameter(uptimeParamId);

            if (!IIntParameter.class.isInstance(uptimeParam))
                uptimeParam = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public int getColor() { return 0; }

    @Override
    public String getParamName()
    {
        return mParamName;
    }

    @Override
    public String getStringValue()
    {
        if (!hasValue()) return "";

        // For example, 90061 seconds splits as 90061 / 86400 = 1 day, then the remainder 3661 /
        // 3600 = 1 hour, then 61 / 60 = 1 minute and 1 second, giving "1d 01:01:01".
        int uptimeSecs = ((IIntParameter)uptimeParam).getIntValue();

        return String.format(Locale.ENGLISH, "%dd %02d:%02d:%02d", uptimeSecs / 86400, uptimeSecs % 86400 / 3600, uptimeSecs % 3600 / 60, uptimeSecs % 60);
    }

    @Override
    public boolean hasValue()
    {
        if (uptimeParam == null) return false;

        // Both the source id and this composite's own id must be non-negative before the source's
        // value counts.
        if ((uptimeParamId >= 0) && (mParamId >= 0))
            return uptimeParam.hasValue();
        else
            return false;
    }

    @Override
    public void onParamDataChanged(int paramId, IParameter param) {
        ParametersList.getInstance().onParamDataChanged(mParamId);
    }

    @Override
    public void setParameterId(int paramId) {
        mParamId = paramId;
    }
}
