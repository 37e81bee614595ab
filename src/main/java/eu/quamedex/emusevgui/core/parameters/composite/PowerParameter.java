/*
 * Composite float parameter whose value is the voltage source times the current source. It
 * subscribes to both on construction and announces any change again under its own id. Both sources
 * must be IFloatParameter and already registered, and this object must be registered too, before
 * hasValue can be true.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

public class PowerParameter implements IFloatParameter, IParameter, IParamDataRecipient {

	private String mParamName;
	private int mParamId;
	private IParameter voltageParam;
	private IParameter currentParam;
	private int voltageParamId;
	private int currentParamId;

	public PowerParameter() {
		mParamName = "prm_flt_battery_power";
		mParamId = UNDEFINED_PARAMETER_ID;
		voltageParamId = UNDEFINED_PARAMETER_ID;
		currentParamId = UNDEFINED_PARAMETER_ID;
		try {
			voltageParamId = ParametersList.getInstance().registerParamDataRecipient("prm_flt_battery_voltage", this);
			voltageParam = ParametersList.getInstance().getParameter(voltageParamId);
			currentParamId = ParametersList.getInstance().registerParamDataRecipient("prm_flt_battery_current", this);
			currentParam = ParametersList.getInstance().getParameter(currentParamId);
			// A missing or non-float source clears both references, which keeps hasValue false.
			if (IFloatParameter.class.isInstance(voltageParam) && IFloatParameter.class.isInstance(currentParam)) {
				// ok
			} else {
				voltageParam = null;
				currentParam = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public float getFloatValue() {
		// Returns 0 when there is no value, so callers need hasValue to tell this apart from a
		// real zero reading.
		if (!hasValue())
			return 0;
		// The sign follows the current: 400 times -10 gives -4000.
		float power = ((IFloatParameter) voltageParam).getFloatValue() * ((IFloatParameter) currentParam).getFloatValue();
		return power;
	}

	public String getParamName() {
		return mParamName;
	}

	public boolean hasValue() {
		if (voltageParam == null || currentParam == null)
			return false;
		if (voltageParamId < 0 || currentParamId < 0 || mParamId < 0)
			return false;
		if (!voltageParam.hasValue() || !currentParam.hasValue())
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
