/*
 * Composite string parameter that formats a duration in seconds from an int source as days and
 * hh:mm:ss. It subscribes to the source on construction and announces each source change again
 * under its own id, so listeners re-read the formatted text. The source must be registered first,
 * and this object needs its own id before hasValue can be true.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.util.Locale;

public class StageDurationParameter implements IStringParameter, IParameter, IParamDataRecipient {

	private String mParamName;
	private int mParamId;
	private int durationParamId;
	private IParameter durationParam;

	public StageDurationParameter() {
		mParamName = "prm2_str_stage_duration";
		mParamId = UNDEFINED_PARAMETER_ID;
		durationParamId = UNDEFINED_PARAMETER_ID;
		try {
			durationParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_stage_duration", this);
			durationParam = ParametersList.getInstance().getParameter(durationParamId);
			// A missing or non-int source clears the reference, so hasValue stays false.
			if (IIntParameter.class.isInstance(durationParam)) {
				// ok
			} else {
				durationParam = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getColor() {
		return 0;
	}

	public String getParamName() {
		return mParamName;
	}

	public String getStringValue() {
		if (!hasValue())
			return "";
		int durationSeconds = ((IIntParameter) durationParam).getIntValue();
		// Example: 90061 seconds gives 1d 01:01:01; days are not capped, and negative input shows
		// minus signs in each field because Java division and remainder keep the sign.
		String timeStr = String.format(Locale.ENGLISH, "%dd %02d:%02d:%02d", durationSeconds / 86400,
				durationSeconds % 86400 / 3600, durationSeconds % 3600 / 60, durationSeconds % 60);
		return timeStr;
	}

	public boolean hasValue() {
		if (durationParam == null)
			return false;
		if (durationParamId < 0 || mParamId < 0)
			return false;
		if (!durationParam.hasValue())
			return false;
		return true;
	}

	@Override
	public void onParamDataChanged(int parameterId, IParameter param) {
		ParametersList.getInstance().onParamDataChanged(mParamId);
	}

	public void setParameterId(int parameterId) {
		mParamId = parameterId;
	}
}
