/*
 * Exposes a parameter's current value as a single int.
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IIntParameter {

	int getIntValue();

}
