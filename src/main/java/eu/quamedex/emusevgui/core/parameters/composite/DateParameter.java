/*
 * Composite string parameter that renders a yyyy-MM-dd date from three int source parameters,
 * year, month and day, found by name in ParametersList. The constructor subscribes to each source,
 * and any change to one of them is announced again under this parameter's own id, so listeners of
 * the date re-read getStringValue. The sources must be registered before this object is built, and
 * this object must itself be registered to get the id that hasValue requires.
 */
package eu.quamedex.emusevgui.core.parameters.composite;

import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class DateParameter implements IStringParameter, IParameter, IParamDataRecipient {

	private String mParamName;
	private int mParamId;
	private IParameter yearParam;
	private IParameter monthParam;
	private IParameter dayParam;
	private int yearParamId;
	private int monthParamId;
	private int dayParamId;

	public DateParameter() {
		mParamName = "prm2_str_date";
		mParamId = UNDEFINED_PARAMETER_ID;
		yearParamId = UNDEFINED_PARAMETER_ID;
		monthParamId = UNDEFINED_PARAMETER_ID;
		dayParamId = UNDEFINED_PARAMETER_ID;
		// An unknown name yields id -1 and getParameter(-1) throws; the empty catch swallows it,
		// leaving that source and any later ones unresolved.
		try {
			yearParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_year", this);
			yearParam = ParametersList.getInstance().getParameter(yearParamId);
			monthParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_month", this);
			monthParam = ParametersList.getInstance().getParameter(monthParamId);
			dayParamId = ParametersList.getInstance().registerParamDataRecipient("prm_int_day", this);
			dayParam = ParametersList.getInstance().getParameter(dayParamId);
			// If any source is missing or not an IIntParameter, all three references are cleared,
			// so hasValue stays false for this object's lifetime.
			if (IIntParameter.class.isInstance(yearParam) && IIntParameter.class.isInstance(monthParam)
					&& IIntParameter.class.isInstance(dayParam)) {
				// ok
			} else {
				yearParam = null;
				monthParam = null;
				dayParam = null;
			}
		} catch (Exception e) {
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
		// The BMS month is 1-based and GregorianCalendar counts from 0, so month 5 is passed as 4 (May).
		GregorianCalendar calendar = new GregorianCalendar(((IIntParameter) yearParam).getIntValue(),
				((IIntParameter) monthParam).getIntValue() - 1, ((IIntParameter) dayParam).getIntValue());
		// GregorianCalendar is lenient by default, so out-of-range parts roll over: day 32 of
		// month 1 formats as the following February 1.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(calendar.getTime());
	}

	public boolean hasValue() {
		if (yearParam == null || monthParam == null || dayParam == null)
			return false;
		if (yearParamId < 0 || monthParamId < 0 || dayParamId < 0 || mParamId < 0)
			return false;
		if (!yearParam.hasValue() || !monthParam.hasValue() || !dayParam.hasValue())
			return false;
		return true;
	}

	@Override
	public void onParamDataChanged(int parameterId, IParameter param) {
		// The changed source is ignored; only this date's own id is forwarded.
		ParametersList.getInstance().onParamDataChanged(mParamId);
	}

	public void setParameterId(int parameterId) {
		mParamId = parameterId;
	}
}
