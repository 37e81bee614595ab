/*
 * Callback that receives a parameter's registry id and the parameter object after its data
 * changes.
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IParamDataRecipient {

	public void onParamDataChanged(int parameterId, IParameter param);
}
