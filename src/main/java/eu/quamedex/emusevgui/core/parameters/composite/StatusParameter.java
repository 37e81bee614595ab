/*
 * Composite string parameter that reduces the status bit field to an Error, Ok or Warning label
 * with red, green or yellow colour. Each source change recomputes label and colour and then
 * announces again under this parameter's own id. The source must be an IIntParameter registered
 * before construction, and this object needs its own id before hasValue can be true.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import android.graphics.Color;

import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

public class StatusParameter implements IStringParameter, IParameter,
		IParamDataRecipient {

	private String mParamName;
	private int mParamId;
	private IParameter statusParam;
	private int statusParamId;
	private String stringValue;
	private int colorValue;

	public StatusParameter() {
		mParamName = "prm2_str_status_description";
		mParamId = UNDEFINED_PARAMETER_ID;
		statusParamId = UNDEFINED_PARAMETER_ID;
		stringValue = "none";
		colorValue = Color.TRANSPARENT;
		try {
            statusParamId = ParametersList
					.getInstance().registerParamDataRecipient(
							"prm_hbb_status_bits", this);
			statusParam = ParametersList.getInstance().getParameter(
					statusParamId);
			// A missing or non-int source clears the reference, so hasValue stays false.
			if (IIntParameter.class.isInstance(statusParam)) {
				// ok
			} else {
				statusParam = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getColor() {
		return colorValue;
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
		if (statusParam == null)
			return false;
		if (statusParamId < 0 || mParamId < 0)
			return false;
		if (!statusParam.hasValue())
			return false;
		return true;
	}

	@Override
	public void onParamDataChanged(int parameterId, IParameter param) {
		int intValue = ((IIntParameter) param).getIntValue();
		// bits 4, 6 and 7 are ignored
		intValue &= ~0xd0;
		// Only the three lowest bits and bit 3 decide the result once bits 4, 6 and 7 are masked.
		int lowerBits = intValue & 0x7;
		// Examples: 0x10 masks to 0 and gives Error; 0x07 gives Ok; 0x0F has bit 3 set and 0x03
		// lacks bit 2, so both give Warning.
		if (lowerBits == 0) {
			stringValue = "Error";
            colorValue = Color.RED;
        } else if (lowerBits == 0x7 && (intValue & 0x8) != 0x8) {
			stringValue = "Ok";
            colorValue = Color.GREEN;
        } else {
			stringValue = "Warning";
            colorValue = Color.YELLOW;
        }
		ParametersList.getInstance().onParamDataChanged(mParamId);
	}

	public void setParameterId(int parameterId) {
		mParamId = parameterId;
	}
}
