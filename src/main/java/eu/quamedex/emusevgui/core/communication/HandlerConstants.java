/*
 * Handler message "what" codes 1 to 4, plus the key strings for the device name, the device
 * address and toast text.
 */
package eu.quamedex.emusevgui.core.communication;

/**
 * Message types used internally in the app
 */
public class HandlerConstants
{
    /**
     * Codes start at 1 and each is distinct, so a handler can tell the message kinds apart by the
     * what field.
     */
    public static final int HANDLER_MESSAGE_STATE_CHANGE = 1;
    public static final int HANDLER_MESSAGE_READ = 2;
    public static final int HANDLER_MESSAGE_WRITE = 3;
    public static final int HANDLER_MESSAGE_DEVICE_DETAILS = 4;

    /**
     * Key strings for extra values passed along with a message, such as device details.
     */
    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String TOAST_MESSAGE = "TOAST_MESSAGE";
}
