/*
 * Drives a USB serial adapter through Android's USB host API. A self-reposting task calls
 * checkConnectivity every 1.5 s; that call opens the device, asking for permission by broadcast
 * when needed, configures it with vendor control transfers and starts a reader thread. The reader
 * strips per-block status bytes from each bulk read, splits the stream into lines at CR or LF, and
 * posts each line to mHandler, which passes it to ProtocolManager and the data callbacks. Writes
 * are echoed to the sent callbacks through the same handler, and any read failure closes the
 * device so the next check can reopen it.
 */
package eu.quamedex.emusevgui.core.communication.usbandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivityManager;
import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.communication.CountedHandler;
import eu.quamedex.emusevgui.core.communication.DataReceivedCallback;
import eu.quamedex.emusevgui.core.communication.DataSentCallback;
import eu.quamedex.emusevgui.core.communication.UnsupportedProviderException;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class UsbAndroidCommunicationProvider extends CommunicationProvider {
    /**
     * EmusSearchDevice picks a device only when its vendor and product IDs equal VID and PID.
     */
    private final int VID = 0x0403;
    private final int PID = 0x6001;
    /**
     * Action of the permission-result broadcast; the PendingIntent in EmusDrvOpen and the filter
     * for mUsbReceiver must both use this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager usbManager = null;
    /**
     * Set only at the end of a complete EmusDrvOpen and cleared by EmusDrvClose; the reader loop,
     * write and isConnected all test it through EmusDrvIsOpen.
     */
    protected boolean connection_established = false;
    /**
     * True while a permission request is outstanding; EmusDrvOpen then returns false at once, so
     * repeated checks don't register the receiver or ask again before the broadcast answers.
     */
    protected boolean permission_asked = false;
    private UsbDeviceConnection connection = null;
    private UsbCommunicationManager mUsbCommunicationManager = null;
    private UsbEndpoint epIN = null;
    private UsbEndpoint epOUT = null;
    private static final int CONNECTIVITY_CHECK_INTERVAL = 1500;
    /**
     * A no-argument Handler binds to the looper of the thread constructing the provider, so the
     * periodic checks run on that thread.
     */
    Handler connCheckHandler = new Handler();
    /**
     * Checks once and then reposts itself every CONNECTIVITY_CHECK_INTERVAL ms until stop removes
     * it; it uses whichever activity CurrentActivityManager reports, and checkConnectivity ignores
     * null.
     */
    Runnable connCheckTask = new Runnable() {
        @Override
        public void run() {
            checkConnectivity(CurrentActivityManager.getActivity());
            connCheckHandler.postDelayed(connCheckTask, CONNECTIVITY_CHECK_INTERVAL);
        }
    };

    /**
     * Throws unless checkFeatureAvailable has already set usb_host_support, because the flag
     * starts false; on success the first check runs immediately rather than after the interval.
     * The one-argument constructor does neither the support check nor the polling.
     */
    public UsbAndroidCommunicationProvider() throws UnsupportedProviderException {
        this("USB (OTG)");
        if (!UsbAndroidCommunicationProvider.isSupported()) {
            throw new UnsupportedProviderException("USB (OTG)");
        }
        connCheckTask.run();
    }

    public UsbAndroidCommunicationProvider(String name) {
        super(name);
    }

    /**
     * Reader thread for one open session; cancel only sets the flag, so the loop stops at its next
     * check, after any blocking read has returned.
     */
    private class UsbCommunicationManager extends Thread {
        volatile boolean mIsCancelled = false;

        public UsbCommunicationManager() {
        }

        private boolean isCancelled() {
            return mIsCancelled;
        }

        public void cancel() {
            try {
                mIsCancelled = true;
            } catch (Exception e2) {
            }
        }

        public void run() {
            // Lets this thread post CONNECTED once, on the first pass that finds the device open.
            boolean isCurrentlyConnected = false;
            // Carries a partial line across reads; if a line grows past 1024 bytes without CR or
            // LF, put throws, and the generic catch below turns that into a close.
            ByteBuffer receivedLine = ByteBuffer.allocateDirect(1024);
            // 512 bytes is the most one bulk read fills; EmusDrvRead compacts the payload in place
            // and returns its length.
            byte[] buffer = new byte[512];
            int packetlength;
            ((Buffer) receivedLine).clear();
            while (!isCancelled()) {
                try {
                    if (EmusDrvIsOpen()) {
                        if (!isCurrentlyConnected) {
                            mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTED, -1).sendToTarget();
                        }
                        isCurrentlyConnected = true;
                    }
                    packetlength = EmusDrvRead(buffer);
                    if (packetlength > 0) {
                        int recvBufferPos = 0;
                        // Each pass handles one line end. For "AB\r\nC" (length 5), the first pass
                        // finds endLineStart 2 and endLineEnd 4, posts "AB" and moves to 4. The
                        // second pass finds no terminator, keeps "C" in receivedLine and moves to
                        // 5, so that line continues with the next read.
                        while (recvBufferPos < packetlength) {
                            int endLineStart = -1;
                            for (int i = recvBufferPos; endLineStart < 0 && i < packetlength; i++) {
                                if (buffer[i] == 0x0A || buffer[i] == 0x0D) {
                                    endLineStart = i;
                                }
                            }
                            int endLineEnd = -1;
                            if (endLineStart >= 0) {
                                // endLineEnd is the first byte after the terminator that is
                                // neither CR nor LF, so a run such as CR LF closes only one line.
                                // It stays -1 when the run reaches the end of the packet, and
                                // recvBufferPos then jumps to packetlength.
                                for (int i = endLineStart; endLineEnd < 0 && i < packetlength; i++) {
                                    if (buffer[i] != 0x0A && buffer[i] != 0x0D) {
                                        endLineEnd = i;
                                    }
                                }
                            }
                            if (endLineStart >= 0) {
                                // Appends the bytes before the terminator to any carried partial
                                // line. The buffer is then limited to what was written and
                                // rewound, so get copies exactly the line. A terminator at
                                // recvBufferPos with nothing carried yields an empty line.
                                receivedLine.put(buffer, recvBufferPos, endLineStart - recvBufferPos);
                                ((Buffer) receivedLine).limit(receivedLine.position());
                                ((Buffer) receivedLine).position(0);
                                int lineLength = receivedLine.remaining();
                                byte[] data = new byte[lineLength];
                                receivedLine.get(data);
                                // obtainMessageLimited is given 20 as its limit; a null result
                                // means this line was dropped by that limit.
                                Message newMsg = mHandler.obtainMessageLimited(UsbHandlerConstants.HANDLER_MESSAGE_READ, lineLength, -1, data, 20);
                                if (newMsg != null) {
                                    // only if new message wasn't thrown away by limit
                                    newMsg.sendToTarget();
                                } else if (!mHandler.hasMessages(UsbHandlerConstants.HANDLER_MESSAGE_READ)) {
                                    mHandler.resetCounter();    // no read messages pending, so the counter is reset
                                }
                                ((Buffer) receivedLine).clear();
                            } else {
                                // No terminator in the rest of the packet, so the remainder is
                                // kept for the next read.
                                receivedLine.put(buffer, recvBufferPos, (packetlength) - recvBufferPos);
                            }

                            if (endLineEnd > 0) {
                                recvBufferPos = endLineEnd;
                            } else {
                                recvBufferPos = packetlength;
                            }
                        }
                    }
                    // An interrupt during this pause or the read ends the thread through the catch
                    // below without closing the device.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e1) {
                    // Any failure closes the device (reporting state 4) and stops the thread; a
                    // later connectivity check opens it again and starts a new one.
                    EmusDrvClose();
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread, not the reader thread; nothing is sent while the device is
         * closed, and any exception is swallowed.
         */
        public void write(byte[] buffer) {
            try {
                if (EmusDrvIsOpen()) {
                    // A failed or partial write is not echoed as sent.
                    if (EmusDrvWrite(buffer, buffer.length) != buffer.length) {
                        return;
                    }
                    String writtenMsg = new String(buffer);
                    // The echo goes through mHandler so the DataSent callbacks run on the
                    // handler's thread; it carries a copy re-encoded from the String.
                    mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_WRITE, -1, -1, writtenMsg.getBytes()).sendToTarget();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Must run before the no-argument constructor; it stores its result in the static
     * usb_host_support that isSupported returns.
     */
    public static void checkFeatureAvailable(Context context) {
        // device must have usb host support
        usb_host_support = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean isSupported() {
        return usb_host_support;
    }

    /**
     * Receives the messages from the reader thread, write and EmusDrvClose, and runs the callbacks
     * on its own thread, one message at a time, in the order they were posted.
     */
    private final CountedHandler mHandler = new CountedHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE:
                    // arg1 carries a CommunicationProviderState code; every registered callback
                    // sees each change, and only CONNECTED is also logged.
                    for (ConnectionChangeCallback callback : mConnectionChangeCallbacks) {
                        callback.onConnectionStateChanged(msg.arg1);
                    }
                    if (msg.arg1 == CommunicationProviderState.CONNECTED) {
                        CommunicationLogger logger = CommunicationLogger.getInstance();
                        try {
                            logger.log("USB connected.");
                        } catch (IOException ex) { }
                    }
                    break;
                case UsbHandlerConstants.HANDLER_MESSAGE_READ:
                    // Pairs with the counted obtainMessageLimited call in the reader, so each
                    // handled line frees room under its limit.
                    decrementCounter();
                    byte[] unpackedBuffer = (byte[]) msg.obj;
                    // Empty lines skip the protocol parser but still reach the data callbacks.
                    if(unpackedBuffer.length > 0) {
                        ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(unpackedBuffer));
                    }
                    for (DataReceivedCallback callback : mDataReceivedCallbacks) {
                        callback.onDataReceived(unpackedBuffer);
                    }
                    break;
                case UsbHandlerConstants.HANDLER_MESSAGE_WRITE:
                    byte[] buffer = (byte[]) msg.obj;
                    for (DataSentCallback callback : mDataSentCallbacks) {
                        callback.onDataSent(buffer);
                    }
                    break;
            }
        }
    };

    /**
     * Clears the open flag first so the reader and write stop using the connection, then closes it
     * and reports CONNECTION_LOST. It also cancels the reader and clears permission_asked, so the
     * next check can search and ask again.
     */
    protected void EmusDrvClose() {
        connection_established = false;
        connection.close();
        mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTION_LOST, -1).sendToTarget();
        if (mUsbCommunicationManager != null) {
            mUsbCommunicationManager.cancel();
            mUsbCommunicationManager = null;
        }
        permission_asked = false;
    }

    protected boolean EmusDrvIsOpen() {
        return connection_established;
    }

    /**
     * Returns true only when the device is found, permitted, claimed and configured; every false
     * return leaves connection_established false, so the next periodic check retries.
     */
    protected boolean EmusDrvOpen(Activity ctx) {
        if (permission_asked)
            return false; // wait for its result from broadcast
        UsbInterface intf;
        // A device delivered in the activity's launch intent is tried first; if it is absent or
        // lacks permission, the attached devices are searched.
        UsbDevice device = ctx.getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE); // get device from INTENT
        if (usbManager == null) {
            usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        }
        if (device == null || !usbManager.hasPermission(device)) { // try getting it ourselves
            device = EmusSearchDevice(ctx, usbManager);
            if ((device != null) && !usbManager.hasPermission(device)) {
                // The answer arrives in mUsbReceiver, which is registered here only while this
                // request is pending.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
                ctx.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                permission_asked = true;
                usbManager.requestPermission(device, mPermissionIntent);
                return false;
            }
        }
        if (device == null)
            return false; // no device present

        try {
            // Only interface 0 is used; a device without interfaces makes getInterface throw, and
            // the open fails.
            intf = device.getInterface(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        // Among bulk endpoints, an IN one becomes epIN and any other becomes epOUT; when there are
        // several of a kind, the last one wins.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    epIN = intf.getEndpoint(i);
                } else {
                    epOUT = intf.getEndpoint(i);
                }
            }
        }

        connection = usbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        // Force true lets the claim detach a kernel driver; on failure the connection is closed
        // before returning so it isn't left open.
        if (!connection.claimInterface(intf, true)) {
            connection.close();
            return false;
        }
        // A host-to-device vendor request; request 0 is reset, value 0/1/2 selects all, RX purge
        // or TX purge.
        final int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        int request = 0;
        int value = 0; // USB FT232 RESET COMMAND
        connection.controlTransfer(requestType, request, value, 1, null, 0, 0);
        request = 0;
        value = 1; // USB FT232 RESET RX
        connection.controlTransfer(requestType, request, value, 1, null, 0, 0);
        request = 0;
        value = 2; // USB FT232 RESET TX
        connection.controlTransfer(requestType, request, value, 1, null, 0, 0);
        request = 2;
        value = 0;
        connection.controlTransfer(requestType, request, value, 1, null, 0, 0);
        // send baud rate here
        int baudRate = 57600;
        // For 57600 baud and a base of 48000000 the divisor is 52, so value becomes 52 and index
        // becomes 52 >> 16 = 0, then 1 after the OR below.
        int divisor = calcFT232bmBaudBaseToDiv(baudRate, 48000000);
        request = 3;
        value = divisor;
        // Divisor bits above the 16-bit value go into index, and bit 0 is set, matching the 1
        // passed as index in the other requests.
        int index = divisor >> 16;
        index |= 1;
        connection.controlTransfer(requestType, request, value, index, null, 0, 0);
        // now set char format
        request = 4;
        value = 8; // 8N1
        connection.controlTransfer(requestType, request, value, 1, null, 0, 0);

        connection_established = true;
        return true;
    }

    /**
     * Reads one bulk transfer with timeout 0, which blocks until data or an error arrives. The
     * result is the payload length after removing the 2 leading status bytes from each 64-byte
     * block.
     */
    protected int EmusDrvRead(byte[] buffer) {
        int returnBufferIndex = 0;
        int incomingBytesNo;
        int packetNo;
        int usb_data_len;
        // The zero-fill matters: the copy below always moves 62 bytes per block, so the tail
        // beyond the received data holds zeros rather than stale bytes.
        Arrays.fill(buffer, (byte) 0x00);
        incomingBytesNo = connection.bulkTransfer(epIN, buffer, buffer.length, 0);
        if (incomingBytesNo < 0) {
            EmusDrvClose();
        }
        // Blocks are counted rounding up: 130 bytes give 3 blocks and 130 - 6 = 124 payload bytes,
        // the third block holding only its 2 status bytes. A negative count closes the device
        // above and comes back unchanged (-1 gives 0 blocks and returns -1), which the read loop
        // ignores.
        packetNo = incomingBytesNo / 64;
        if ((incomingBytesNo % 64) > 0) {
            packetNo++;
        }
        usb_data_len = incomingBytesNo - packetNo * 2; // usb_data_len - number of received bytes excluding FTDI's 2
        // bytes for each 64 bytes block.
        for (int i = 0; i < packetNo; i++) { // move usb data
            // Block i's payload starts at i*64+2 and lands at i*62, so compacting forward in place
            // never overwrites a block before it is copied.
            System.arraycopy(buffer, i * 64 + 2, buffer, returnBufferIndex, 64 - 2);
            returnBufferIndex += 62;
        }
        return usb_data_len;
    }

    /**
     * Synchronized so that writes from different threads go out one whole buffer at a time.
     */
    protected synchronized int EmusDrvWrite(byte[] buf, int size) {
        // Returns the bytes sent, or a negative value on failure; 3 s timeout per write.
        return connection.bulkTransfer(epOUT, buf, size, 3000);
    }

    /**
     * Returns the first attached device matching both IDs, or null; when several match, HashMap
     * iteration order decides which one.
     */
    protected UsbDevice EmusSearchDevice(Activity ctx, UsbManager manager) {
        UsbDevice device = null;
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice candidate : deviceList.values()) {
                if (candidate.getProductId() == PID && candidate.getVendorId() == VID) {
                    device = candidate;
                    break;
                }
            }
        }
        return device;
    }

    /**
     * Returns the integer divisor at 1/16 of the base, with a fractional code in bits 14 and 15
     * taken from the finer divisor base/2/baud. That code is 1 if bit 2 is set, else 2 for bit 1,
     * else 3 for bit 0, else 0. For 57600 and 48000000 the divisor is 52 and divisor16 is 416,
     * whose low three bits are 0, so the result is 52.
     */
    protected int calcFT232bmBaudBaseToDiv(int baudRate, int baudBase) {
        int divisor = baudBase / 16 / baudRate;
        int divisor16 = baudBase / 2 / baudRate;

        int frac16 = 0;
        if ((divisor16 & 4) != 0) {
            frac16 = 1;
        } else if ((divisor16 & 2) != 0) {
            frac16 = 2;
        } else if ((divisor16 & 1) != 0) {
            frac16 = 3;
        }

        return divisor | (frac16 << 14); // move frac to FTDI
    }

    /**
     * Does nothing when no activity is current or the device is already open; after a successful
     * open it starts a reader thread unless one is still set.
     */
    @Override
    public void checkConnectivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!EmusDrvIsOpen()) {
            boolean connectionEstablished = EmusDrvOpen(activity);
            if (connectionEstablished) {
                if (mUsbCommunicationManager == null) {
                    mUsbCommunicationManager = new UsbCommunicationManager();
                    mUsbCommunicationManager.setName("UsbCommManager");
                    mUsbCommunicationManager.setPriority(Thread.MAX_PRIORITY);
                    mUsbCommunicationManager.start();
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        return EmusDrvIsOpen();
    }

    @Override
    public Intent getDeviceListIntent(Context context) {
        return null;
    }

    @Override
    public int getDeviceListActivityRequestCode() {
        return 0;
    }

    // we are interested when permission is granted
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        // Runs when the permission dialog is answered. On grant it repeats the whole open, which
        // now finds the permitted device, and starts the reader the same way checkConnectivity
        // does. The cast relies on the receiver having been registered through an Activity in
        // EmusDrvOpen.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Answered either way: a denied request is asked again by a later check,
                    // which registers this receiver again.
                    permission_asked = false;
                    context.unregisterReceiver(this);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            if (EmusDrvOpen((Activity) context)) {
                                if (mUsbCommunicationManager == null) {
                                    mUsbCommunicationManager = new UsbCommunicationManager();
                                    mUsbCommunicationManager.setName("UsbCommManager");
                                    mUsbCommunicationManager.setPriority(Thread.MAX_PRIORITY);
                                    mUsbCommunicationManager.start();
                                }
                            }
                        }
                    }
                }
            }
        }

    };

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return;
    }

    @Override
    public int[] getListeningActivityRequestCodes() {
        return null;
    }

    @Override
    public void onActivityResume(Activity activity) {

    }

    /**
     * Cancels the reader thread and stops the periodic check; connection_established is left as it
     * is.
     */
    @Override
    public void stop(Activity activity, boolean acceptClose) {
        if (mUsbCommunicationManager != null) {
            mUsbCommunicationManager.cancel();
            mUsbCommunicationManager = null;
        }
        connCheckHandler.removeCallbacks(connCheckTask);
    }

    /**
     * Null and empty buffers are ignored. The field is read once into a local because EmusDrvClose
     * or stop may set it to null on another thread between the check and the call.
     */
    @Override
    public void write(byte[] out) {
        if (out == null) {
            return;
        }
        if (out.length == 0) {
            return;
        }
        UsbCommunicationManager tempCommunicationManager = mUsbCommunicationManager;
        if (tempCommunicationManager == null)
            return;
        tempCommunicationManager.write(out);
    }

    /**
     * Static, so one feature check serves every instance; it stays false until
     * checkFeatureAvailable runs.
     */
    private static boolean usb_host_support = false;
}
