/*
 * Builds configuration commands for the BLE smart module and reads the module's state from the
 * active communication provider. Each command is a byte array that starts with 0xFF and a command
 * code, followed by any payload. A command is handed to the provider's writeCfg only when that
 * provider is a BluetoothLECommunicationProvider; otherwise nothing is sent, though the caller's
 * log line is still written. The getters read fields of the same provider and fall back to null,
 * false or "000000" when another provider is active.
 */
package eu.quamedex.emusevgui.core.communication.bluetoothLE;

import android.annotation.SuppressLint;

import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmusSmartModule {

	final static private int EMUS_CONFIG_POLLING = 3;
	final static private int EMUS_CONFIG_SENTENCE = 5;
	final static private int EMUS_CONFIG_SLEEP = 2;
	final static private int EMUS_CONFIG_CLEAR = 1;
	final static private int EMUS_CONFIG_LOCK = 84;
	final static private int EMUS_CONFIG_PASSKEY_SET = 82;
    final static private int EMUS_CONFIG_PASSKEY_RESET = 83;
	final static private int EMUS_CONFIG_NAME_RESET = 81;
	final static private int EMUS_CONFIG_VARIATION = 4;
	final static private int EMUS_CONFIG_RESET = 85;
	final static private int PASSKEY_NOT_SET = -1;

	public static void reset() {
		byte[] cfg = new byte[2];
		cfg[0] = (byte) 0xFF;
		cfg[1] = (byte) EMUS_CONFIG_RESET;
		writeConfig(cfg);
		log("BT Smart Module reset");
	}

	public static void setName(final byte[] name) {
		// An empty name is refused, a leading 0xFF would be taken as a config command, and names
		// over 20 bytes are refused.
		if (name.length == 0 || name[0] == (byte) 0xFF) {
			return;
		}
		if (name.length > 20) {
			return;
		}
		// Unlike every other command, the name is written raw, without the 0xFF header.
		writeConfig(name);
		log("Setting BT Smart Module name: '" + new String(name) + "'");
	}

	public static void setSleep(boolean sleep) {
		// The command is four bytes: header, code, then the flag as a little-endian short.
		// sleep=true gives FF 02 01 00. The byte order is set only after the two single header
		// bytes, which byte order does not affect.
		ByteBuffer config = ByteBuffer.allocate(4);
		config.put((byte) 0xFF);
		config.put((byte) EMUS_CONFIG_SLEEP);
		config.order(ByteOrder.LITTLE_ENDIAN);
		config.putShort((short) (sleep ? 1 : 0));
		writeConfig(config.array());
	}

	public static void lock() {
		byte[] cfg = new byte[2];
		cfg[0] = (byte) 0xFF;
		cfg[1] = (byte) EMUS_CONFIG_LOCK;
		writeConfig(cfg);
		// The provider's lock flag is set locally right after the write, without waiting for any
		// reply from the module.
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider()).module_lockStatus = true;
		}
		log("BT Smart Module lock");
	}

	public static void passkeyReset() {
		byte[] cfg = new byte[2];
		cfg[0] = (byte) 0xFF;
		cfg[1] = (byte) EMUS_CONFIG_PASSKEY_RESET;
		writeConfig(cfg);
		log("BT Smart Module passkey reset");
	}

	public static void nameReset() {
		byte[] cfg = new byte[2];
		cfg[0] = (byte) 0xFF;
		cfg[1] = (byte) EMUS_CONFIG_NAME_RESET;
		writeConfig(cfg);
		log("BT Smart Module name reset");
	}

	public static void setPolling(int time) {
		ByteBuffer config = ByteBuffer.allocate(4);
		config.put((byte) 0xFF);
		config.put((byte) EMUS_CONFIG_POLLING);
		config.order(ByteOrder.LITTLE_ENDIAN);
		// time is cut to 16 bits. For example, 500 (0x01F4) is sent as FF 03 F4 01.
		config.putShort((short) time);
		writeConfig(config.array());
		log("Setting polling: " + time);
	}

	public static void setSentencePollingTime(byte[] sentence, int time,
			boolean instant) {
		// lower 15 bits hold the time, the top bit flags an instant sentence
		int data = time & 0x7FFF;
		if (instant) {
			// Example: time 1000 with instant set. 1000 is 0x03E8, the flag makes it 0x83E8, and
			// it is sent as E8 83. A time of 40000 is masked down to 7232.
			data |= 0x8000;
		}

		// Seven bytes leave room for exactly three sentence bytes. A longer sentence makes put
		// throw BufferOverflowException. A shorter one moves the time bytes forward and leaves
		// zero bytes at the end.
		ByteBuffer config = ByteBuffer.allocate(7);
		config.put((byte) 0xFF);
		config.put((byte) EMUS_CONFIG_SENTENCE);
		config.put(sentence);
		config.order(ByteOrder.LITTLE_ENDIAN);
		config.putShort((short) data);
		writeConfig(config.array());
		log("Setting sentence: " + new String(sentence) + " Time: " + time
				+ " Instant: " + instant);
	}

    public static void sendToBMS(byte[] data){
    }

	/**
	 * Sends a command only through a BLE provider; with any other provider the command is silently
	 * not sent.
	 */
	private static void writeConfig(byte[] config) {
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider())
					.writeCfg(config);
		}
	}

	private static void log(String s) {
		CommunicationLogger l = CommunicationLogger.getInstance();
		// A logging IOException is dropped, so a config command never fails because of the log.
		try {
			l.log(s);
		} catch (IOException e) {
		}
	}

	/**
	 * The passkey counts as set when the provider's value differs from -1. With no BLE provider
	 * the result is false.
	 */
	public static boolean isPasskeySet() {
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			return ((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider()).module_passkey != PASSKEY_NOT_SET;
		}
		return false;
	}

	public static boolean isLocked() {
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			return ((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider()).module_lockStatus;
		}
		return false;
	}

	@SuppressLint("DefaultLocale")
	public static String getPasskey() {
		// -1 also serves as the value when no BLE provider is active, so both cases return null.
		// Otherwise the passkey is zero-padded to six digits, so 1234 becomes "001234".
		long passkey = PASSKEY_NOT_SET;
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			passkey = ((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider()).module_passkey;
		}
		if (passkey == PASSKEY_NOT_SET) {
			return null;
		}
		return String.format("%06d", passkey);
	}

	public static void setPasskey(byte[] bytes) {
		// Only exactly six bytes are accepted. They are copied after the two header bytes into an
		// 8-byte command.
		if (bytes.length != 6) {
			return;
		}
		byte[] cfg = new byte[8];
		cfg[0] = (byte) 0xFF;
		cfg[1] = (byte) EMUS_CONFIG_PASSKEY_SET;
		System.arraycopy(bytes, 0, cfg, 2, 6);
		writeConfig(cfg);
		log("Setting BT Smart Module passkey");
	}

	/**
	 * Returns the device name reported by the BLE provider, or null when another provider is
	 * active.
	 */
	public static String getName() {
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			return ((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider()).getDeviceName();
		}
		return null;
	}

	@SuppressLint("DefaultLocale")
	public static String getSerial() {
		// With no BLE provider the serial stays 0, so "000000" is returned.
		long serialNumber = 0;
		if (CommunicationProviderManager.getInstance()
				.getCommunicationProvider() instanceof BluetoothLECommunicationProvider) {
			serialNumber = ((BluetoothLECommunicationProvider) CommunicationProviderManager
					.getInstance().getCommunicationProvider()).module_serialNumber;
		}
		return String.format("%06d", serialNumber);
	}

}
