/*
 * Exposes a parameter as display text plus an int colour to show it in.
 */
package eu.quamedex.emusevgui.core.parameters;

public interface IStringParameter {

	int getColor();

	String getStringValue();
}
