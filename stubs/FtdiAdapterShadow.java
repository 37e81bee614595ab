/*
 * Stand-in for the FTDI FT232 USB-serial adapter (0403:6001) between the phone's USB port and the
 * BMS (not part of the app), as a Robolectric shadow of UsbDeviceConnection. Robolectric's own
 * shadow sends every bulk transfer, IN or OUT, to one outgoing pipe and keeps no control transfer;
 * this one keeps the control transfers, hands bulk OUT bytes to the stand-in BMS and answers bulk IN
 * with the BMS's bytes as the chip frames them: two modem status bytes at the start of every
 * 64-byte packet, and the two status bytes alone when nothing is waiting.
 */
package eu.quamedex.emusevgui.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class FtdiAdapterShadow extends ShadowUsbDeviceConnection {

    /** The BMS on the adapter's serial side. */
    public static StandInBms sBms;
    /** Control transfers received, as "requestType request value index" (request type in hex). */
    public static final List<String> sControlTransfers = new ArrayList<>();

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        sControlTransfers.add(String.format("%02X %d %d %d", requestType, request, value, index));
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            sBms.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] data = sBms.take(length / 64 * 62);
        int n = 0;
        for (int i = 0; n == 0 || i < data.length; i += 62) {
            buffer[n++] = 0x01;
            buffer[n++] = 0x60;
            int k = Math.min(62, data.length - i);
            System.arraycopy(data, i, buffer, n, k);
            n += k;
        }
        return n;
    }
}
