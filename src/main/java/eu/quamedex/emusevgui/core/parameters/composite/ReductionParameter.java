/*
 * Composite string parameter that reduces the reduction bit field to an Ok or Warning label with
 * green or yellow colour. Each source change recomputes label and colour and then announces again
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

public class ReductionParameter implements IStringParameter, IParameter,
		IParamDataRecipient {

	private String mParamName;
	private int mParamId;
	private IParameter reductionParam;
	private int reductionParamId;
	/**
	 * Holds the label from the last notification; until one arrives, getStringValue returns this
	 * initial text once the source has a value.
	 */
	private String stringValue;
    private int stringColor;

	public ReductionParameter() {
		mParamName = "prm2_str_reduction_description";
		mParamId = UNDEFINED_PARAMETER_ID;
		reductionParamId = UNDEFINED_PARAMETER_ID;
		stringValue = "none";
		stringColor = Color.TRANSPARENT;
		try {
            reductionParamId = ParametersList
					.getInstance().registerParamDataRecipient(
							"prm_hbb_reduction_bits", this);
			reductionParam = ParametersList.getInstance().getParameter(
					reductionParamId);
			// A missing or non-int source clears the reference, so hasValue stays false.
			if (IIntParameter.class.isInstance(reductionParam)) {
				// ok
			} else {
				reductionParam = null;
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
		if (reductionParam == null)
			return false;
		if (reductionParamId < 0 || mParamId < 0)
			return false;
		if (!reductionParam.hasValue())
			return false;
		return true;
	}

	@Override
	public void onParamDataChanged(int parameterId, IParameter param) {
		int intValue = ((IIntParameter) param).getIntValue();
		// bits 3, 4, 6 and 7 are not treated as warnings
		intValue &= ~0xd8;
		// Example: 0x18 masks to 0 and gives Ok, while 0x19 keeps bit 0 and gives Warning.
		stringValue = (intValue == 0) ? "Ok" : "Warning";
        stringColor = (intValue == 0) ? Color.GREEN : Color.YELLOW;
		ParametersList.getInstance().onParamDataChanged(mParamId);
	}

	public void setParameterId(int parameterId) {
		mParamId = parameterId;
	}
}
