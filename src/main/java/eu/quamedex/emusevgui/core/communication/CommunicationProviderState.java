/*
 * Integer codes for a provider's connection state: -1 for not supported and 0 to 5 for the other
 * states.
 */
package eu.quamedex.emusevgui.core.communication;

/**
 * Possible {@link CommunicationProvider} connection states
 */
public class CommunicationProviderState {
    public static final int NOT_SUPPORTED = -1;
    public static final int NONE = 0;
    public static final int PASSIVE = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int CONNECTION_LOST = 4;

    public static final int DISCOVERING = 5;
}
