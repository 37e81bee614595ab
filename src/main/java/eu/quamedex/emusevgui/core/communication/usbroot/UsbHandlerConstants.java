/*
 * Handler message codes for connection state changes, received lines and written bytes.
 */
package eu.quamedex.emusevgui.core.communication.usbroot;

public class UsbHandlerConstants
{
    public static final int HANDLER_MESSAGE_STATE_CHANGE = 1;
    public static final int HANDLER_MESSAGE_READ = 2;
    public static final int HANDLER_MESSAGE_WRITE = 3;
}
