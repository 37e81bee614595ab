/*
 * Exposes a parameter's current value as a Java boolean.
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IBooleanParameter {

	boolean getBooleanValue();
}
