/*
 * Listener given the bytes a provider has sent.
 */
package eu.quamedex.emusevgui.core.communication;

public interface DataSentCallback
{
	void onDataSent(final byte[] data);
}
