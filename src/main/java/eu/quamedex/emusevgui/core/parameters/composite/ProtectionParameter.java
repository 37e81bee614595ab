/*
 * Composite string parameter that reduces the protection bit field to an Ok or Error label with
 * green or red colour. Each source change recomputes label and colour and then announces again
 * under this parameter's own id. The source must be an IIntParameter registered before
 * construction, and this object needs its own id before hasValue can be true.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import android.graphics.Color;

import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

public class ProtectionParameter implements IStringParameter, IParameter,
		IParamDataRecipient {

	private String mParamName;
	private int mParamId;
	private IParameter protectionParam;
	private int protectionParamId;
	/**
	 * Holds the label from the last notification; before the first one, getStringValue returns
	 * this initial text once the source has a value.
	 */
	private String stringValue;
    private int stringColor;

	public ProtectionParameter() {
		mParamName = "prm2_str_protection_description";
		mParamId = UNDEFINED_PARAMETER_ID;
		protectionParamId = UNDEFINED_PARAMETER_ID;
		stringValue = "OK";
		stringColor = Color.TRANSPARENT;
		try {
            protectionParamId = ParametersList
					.getInstance().registerParamDataRecipient(
							"prm_hbb_protection_bits", this);
			protectionParam = ParametersList.getInstance().getParameter(
					protectionParamId);
			// A missing or non-int source clears the reference, so hasValue stays false.
			if (IIntParameter.class.isInstance(protectionParam)) {
				// ok
			} else {
				protectionParam = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getColor() {
		return stringColor;
	}

	public String getParamName() {
		return mParamName;
	}

	public String getStringValue() {
		if (!hasValue())
			return "";
		return stringValue;
	}

	public boolean hasValue() {
		if (protectionParam == null)
			return false;
		if (protectionParamId < 0 || mParamId < 0)
			return false;
		if (!protectionParam.hasValue())
			return false;
		return true;
	}

	@Override
	public void onParamDataChanged(int parameterId, IParameter param) {
		int intValue = ((IIntParameter) param).getIntValue();
		// bits 7-10, 14 and 15 are not treated as errors
		intValue &= ~0xc780;
		// Example: 0x0080 masks to 0 and gives Ok, while 0x0081 keeps bit 0 and gives Error.
		stringValue = (intValue == 0) ? "Ok" : "Error";
        stringColor = (intValue == 0) ? Color.GREEN : Color.RED;
		ParametersList.getInstance().onParamDataChanged(mParamId);
	}

	public void setParameterId(int parameterId) {
		mParamId = parameterId;
	}
}
