/*
 * Exposes a parameter's current value as a single float.
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IFloatParameter {

	float getFloatValue();
}
