/*
 * Callback that receives an int error value when it changes.
 */
package eu.quamedex.emusevgui.core.app;

public interface ErrorChangeCallback {
	public void onErrorChange(int error);
}
