/*
 * Listener given the raw bytes a provider received.
 */
package eu.quamedex.emusevgui.core.communication;

public interface DataReceivedCallback {
    void onDataReceived(byte[] data);
}
