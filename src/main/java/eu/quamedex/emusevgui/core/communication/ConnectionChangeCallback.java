/*
 * Listener told about a provider's new connection state and about the device that was selected.
 */
package eu.quamedex.emusevgui.core.communication;

public interface ConnectionChangeCallback {
    void onConnectionStateChanged(int newState);

    void onDeviceSelected(String deviceInformation);
}
