/*
 * Common contract for registry entries: a lookup name, whether a value is present, and the id set
 * on registration (-1 when unset).
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IParameter {
	public final int UNDEFINED_PARAMETER_ID = -1;
	public String getParamName();

	public boolean hasValue();

	public void setParameterId(int parameterId);
}
