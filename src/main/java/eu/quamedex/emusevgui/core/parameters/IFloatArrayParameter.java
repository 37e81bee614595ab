/*
 * Exposes a parameter's current value as a float array.
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IFloatArrayParameter {

    float[] getFloatArrayValue();
}
