/*
 * Listener called with a byte array of requested data.
 */
package eu.quamedex.emusevgui.core.communication;

public interface DataRequestCallback
{
	void onDataRequest(final byte[] data);
}
