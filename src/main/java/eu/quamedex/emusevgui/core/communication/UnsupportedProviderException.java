package eu.quamedex.emusevgui.core.communication;

/**
 * A {@link CommunicationProvider} was specified that is not supported here
 */
public class UnsupportedProviderException extends Exception {

    /**
     * Constructs an UnsupportedProviderException with the specified detail message.
     *
     * @param message the detail message.
     */
    public UnsupportedProviderException(String message) {
        super(message);
    }
}
