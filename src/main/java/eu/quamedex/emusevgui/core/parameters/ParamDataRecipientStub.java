/*
 * No-op recipient: every change notification it receives is discarded.
 */
package eu.quamedex.emusevgui.core.parameters;

public class ParamDataRecipientStub implements IParamDataRecipient {

    public void onParamDataChanged(int parameterId, IParameter param) {

    }
}
