/*
 * Adjusts how cell-voltage parameters are decoded, according to the version string the connected
 * device reports. When the connection becomes CONNECTED, it writes a version request. The reply
 * arrives through the prm_str_version listener and reaches configureForToshiba. If the version
 * contains "SCiB", the current offsets of the min, max and average cell-voltage decoders and of
 * the per-cell detail array are saved and all four are set to OFFSET. When a later version lacks
 * the marker, the saved offsets are restored. usingToshiba carries the state between replies.
 */
package eu.quamedex.emusevgui.core.app;

import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParamDataRecipientStub;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.protocol.HexDec;
import eu.quamedex.emusevgui.core.protocol.HexDecByteArray;

public class ToshibaParametersCheck implements ConnectionChangeCallback {

    /**
     * A compile-time constant, so it already has its value when the static initializers below call
     * prepCellString.
     */
    private static final String prmString = "prm_flt_%s_cell_voltage";
    private static final String detail_cell_voltage_string = "fltarr_voltage_detail_cell_voltages";
    /**
     * For example, "min" becomes "prm_flt_min_cell_voltage".
     */
    private static final String min_cell_voltage_string = prepCellString("min");
    private static final String max_cell_voltage_string = prepCellString("max");
    private static final String avg_cell_voltage_string = prepCellString("avg");
    /**
     * Zero until the first switch saves the decoders' real offsets.
     */
    private int defaultOffsetMinCellVoltage = 0;
    private int defaultOffsetMaxCellVoltage = 0;
    private int defaultOffsetAvgCellVoltage = 0;
    private int defaultOffsetDetailCellVoltage = 0;
    private final int OFFSET = 100;
    /**
     * Lets configureForToshiba act only on transitions.
     */
    private boolean usingToshiba = false;

    public ToshibaParametersCheck() {
        // Every instance adds itself as a connection callback and a version recipient, so each
        // instance built receives the events.
        CommunicationProviderManager.getInstance().getCommunicationProvider().addConnectionChangeCallback(this);
        final ParamDataRecipientStub paramDataRecipientStub = new ParamDataRecipientStub() {
            @Override
            public void onParamDataChanged(int paramId, IParameter param) {
                // Updates without a value, or parameters that are not strings, are ignored.
                if (param.hasValue() && param instanceof IStringParameter) {
                    configureForToshiba(((IStringParameter) param).getStringValue());
                }
            }
        };
        ParametersList.getInstance().registerParamDataRecipient("prm_str_version", paramDataRecipientStub);
    }

    private void configureForToshiba(String version) {
        boolean isToshiba = version.contains("SCiB");
        ParametersList parametersList = ParametersList.getInstance();
        // Defaults are saved before being overwritten, and only on the switch. A repeated matching
        // reply therefore cannot save OFFSET as the default.
        if (isToshiba && !usingToshiba) {
            defaultOffsetMinCellVoltage = getHexDecOffset(parametersList, min_cell_voltage_string);
            defaultOffsetMaxCellVoltage = getHexDecOffset(parametersList, max_cell_voltage_string);
            defaultOffsetAvgCellVoltage = getHexDecOffset(parametersList, avg_cell_voltage_string);
            defaultOffsetDetailCellVoltage = getHexDecByteArrayOffset(parametersList);
            setHexDecOffset(parametersList, min_cell_voltage_string, OFFSET);
            setHexDecOffset(parametersList, max_cell_voltage_string, OFFSET);
            setHexDecOffset(parametersList, avg_cell_voltage_string, OFFSET);
            setHexDecByteArrayOffset(parametersList, OFFSET);
        } else if (!isToshiba && usingToshiba) {
            setHexDecOffset(parametersList, min_cell_voltage_string, defaultOffsetMinCellVoltage);
            setHexDecOffset(parametersList, max_cell_voltage_string, defaultOffsetMaxCellVoltage);
            setHexDecOffset(parametersList, avg_cell_voltage_string, defaultOffsetAvgCellVoltage);
            setHexDecByteArrayOffset(parametersList, defaultOffsetDetailCellVoltage);
        }
        // Set on every call, including when neither branch ran.
        usingToshiba = isToshiba;
    }

    @Override
    public void onConnectionStateChanged(int newState) {
        // Once connected this asks for the version, and the reply drives configureForToshiba
        // through the prm_str_version listener.
        if (newState == CommunicationProviderState.CONNECTED) {
            // Nothing is configured here; the switch happens only when the version reply updates
            // prm_str_version.
            CommunicationProviderManager.getInstance().getCommunicationProvider().write("VR1,?,D7\r\n".getBytes());
        }
    }

    @Override
    public void onDeviceSelected(String deviceName) {

    }

    private static String prepCellString(String type) {
        return String.format(prmString, type);
    }

    private void setHexDecByteArrayOffset(ParametersList parameters, int newOffset) {
        // The cast assumes the detail parameter is a HexDecByteArray; any other type throws
        // ClassCastException.
        HexDecByteArray hexDecByteArray = (HexDecByteArray) parameters.getParamByName(detail_cell_voltage_string);
        hexDecByteArray.setOffset(newOffset);
    }

    private int getHexDecByteArrayOffset(ParametersList parameters) {
        HexDecByteArray hexDecByteArray = (HexDecByteArray) parameters.getParamByName(detail_cell_voltage_string);
        return hexDecByteArray.getOffset();
    }

    private void setHexDecOffset(ParametersList parameters, String param, int newOffset) {
        // Same assumption for the three scalar cell-voltage parameters, which must be HexDec
        // instances.
        HexDec hexDec = (HexDec) parameters.getParamByName(param);
        hexDec.setOffset(newOffset);
    }

    private int getHexDecOffset(ParametersList parameters, String param) {
        HexDec hexDec = (HexDec) parameters.getParamByName(param);
        return hexDec.getOffset();
    }
}
