package eu.quamedex.emusevgui.core.communication.usbandroid;

/**
 * What codes for the provider's Handler; arg1 of STATE_CHANGE carries a CommunicationProviderState
 * code.
 */
public class UsbHandlerConstants {

	public static final int HANDLER_MESSAGE_STATE_CHANGE = 1;
	/**
	 * Values are consecutive from 1 and must stay distinct within one Handler.
	 */
	public static final int HANDLER_MESSAGE_READ = HANDLER_MESSAGE_STATE_CHANGE+1;
	public static final int HANDLER_MESSAGE_WRITE = HANDLER_MESSAGE_READ+1;
	public static final int HANDLER_MESSAGE_DEVICE_DETAILS = HANDLER_MESSAGE_WRITE+1;

	public static final String DEVICE_NAME = "DEVICE_NAME";
	public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String TOAST_MESSAGE = "TOAST_MESSAGE";

}
