package eu.quamedex.emusevgui.core.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import eu.quamedex.emusevgui.core.app.EmusBmsApplication;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivityManager;
import eu.quamedex.emusevgui.core.communication.CountedHandler;
import eu.quamedex.emusevgui.core.communication.HandlerConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with
 * a device, and a thread for performing data transmissions when connected.
 */
public class BluetoothService {
    // Constants that indicate the current connection state
    static final int STATE_NONE = 0;       // we're doing nothing
    /**
     * STATE_NONE follows a deliberate stop, and STATE_DISCONNECTED follows a failed or lost link.
     * The provider reacts differently to each.
     */
    static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    static final int STATE_CONNECTED = 3;  // now connected to a remote device
    static final int STATE_DISCONNECTED = 4; // disconnected from remote device
    /**
     * This is set only when there is no adapter, and nothing here clears it.
     */
    private static final int STATE_ERROR = -1; // problem with the adapter => no service possible
    // Message types sent from the BluetoothService Handler
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_DATA_READ = 2;
    static final int MESSAGE_DATA_WRITE = 3;
    static final int MESSAGE_DEVICE_INFO = 4;
    // Serial Port Profile UUID
    private static final UUID SDP_RECORD_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Classic Bluetooth
    private final BluetoothAdapter mBluetoothAdapter;
    private int mConnectionState;
    private DeviceConnector mDeviceConnectionManager;
    private CommunicationManager mCommunicationManager;
    private final CountedHandler mHandler;

    /**
     * Variable, that holds the status if a connection socket error occurs.
     */
    public boolean blnSocketErrorRegistered = false;

    /**
     * Constructor. Prepares a new BT service.
     *
     * @param handler A Handler to get Message from server thread and send messages to application.
     */
    public BluetoothService(CountedHandler handler) {
        mHandler = handler;
        mBluetoothAdapter = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ((BluetoothManager) EmusBmsApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() :
                BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mConnectionState = STATE_NONE;
        } else {
            mConnectionState = STATE_ERROR;
        }
    }

    /**
     * Send the connected device's name and address to the handler.
     */
    private void sendHandlerDeviceInfo(String deviceName, String deviceAddress){
        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_INFO);
        Bundle deviceInfo = new Bundle();
        deviceInfo.putString(HandlerConstants.DEVICE_NAME, deviceName);
        deviceInfo.putString(HandlerConstants.DEVICE_ADDRESS, deviceAddress);
        msg.setData(deviceInfo);
        mHandler.sendMessage(msg);
    }

    /**
     * Set the current state of the connection.
     *
     * @param state An integer defining the current connection state.
     */
    private synchronized void setConnectionState(int state) {
        // This is called from the connector and reader threads. Listeners still run on the
        // handler's thread.
        mConnectionState = state;

        // Inform the handler.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Start the connection to the BT device.
     *
     * @param device The BluetoothDevice to connect.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (mConnectionState == STATE_CONNECTING) {
            return; // a connection attempt is already in progress
        }

        // Reconnecting while connected first tears down the link, which posts STATE_NONE. It then
        // pauses one second while holding the service lock, so getConnectionState and write block
        // for that second.
        if (mConnectionState == STATE_CONNECTED) {
            stop();

            try { // ... wait a sec...
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The state is set before the thread starts, so a second connect call during the attempt
        // returns at the STATE_CONNECTING check.
        setConnectionState(STATE_CONNECTING);

        // Cancel any thread currently running a communication setup
        if (mCommunicationManager != null) {
            mCommunicationManager.cancel();
            mCommunicationManager = null;
        }

        // Start the thread that connects to the device
        mDeviceConnectionManager = new DeviceConnector(device);
        mDeviceConnectionManager.start();
    }

    /**
     * Connect to the device using MAC address.
     *
     * @param address MAC address of the device to connect to.
     */
    public synchronized void connect(String address) {
        // Verify input.
        if (address.length() != 17) { // MAC address should have 17 characters.
            return;
        }

        // Check if the given address is valid. Exception thrown if address is not valid.
        boolean isValid = BluetoothAdapter.checkBluetoothAddress(address);
        if (!isValid) {
            throw new IllegalArgumentException("Bluetooth MAC address");
        }

        // Get the MAC address in remote device.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        connect(device);
    }


    /**
     * Return the current connection state.
     *
     * @return {@code int} value of the current connection state.
     */
    public synchronized int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Start the CommunicationManager to manage a BT device connection
     */
    public synchronized void startCommunication(BluetoothSocket socket, BluetoothDevice device) {
        // Cancel the thread that managed device connection
        if (mDeviceConnectionManager != null) {
            // The connector normally cleared this field already, so this cancel runs only if
            // startCommunication is called from elsewhere.
            mDeviceConnectionManager.cancel();
            mDeviceConnectionManager = null;
        }

        // Cancel any thread currently running a communication setup
        if (mCommunicationManager != null) {
            mCommunicationManager.cancel();
            mCommunicationManager = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mCommunicationManager = new CommunicationManager(socket);
        mCommunicationManager.start();

        // Update device info
        sendHandlerDeviceInfo(device.getName(), device.getAddress());

        setConnectionState(STATE_CONNECTED);

        // Update dashboard activity status.
        CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_VIEW_TOAST, "Connected to Emus Bluetooth Classic");
    }

    /**
     * Stop CommunicationManager
     */
    public synchronized void stop() {
        if (mDeviceConnectionManager != null) {
            mDeviceConnectionManager.cancel();
            mDeviceConnectionManager = null;
        }

        if (mCommunicationManager != null) {
            mCommunicationManager.cancel();
            mCommunicationManager = null;
        }

        // STATE_NONE is always posted, even when nothing was running.
        setConnectionState(STATE_NONE);
    }

    /**
     * Write to the CommunicationManager in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see CommunicationManager#write(byte[])
     */
    public void write(byte[] out) {
        // Create temporary object
        CommunicationManager r;
        // Synchronize a copy of the CommunicationManager
        synchronized (this) {
            // Only the state check and the reference copy happen under the lock. The blocking
            // socket write runs outside it, so other synchronized calls are not held up by a slow
            // write.
            if (mConnectionState != STATE_CONNECTED) return;
            r = mCommunicationManager;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Listening for any incoming data.
     */
    private class CommunicationManager extends Thread {
        private final BluetoothSocket mBluetoothSocket;
        private final InputStream mInputStream;
        private final OutputStream mOutputStream;
        /**
         * Set only by cancel, so the read loop ends without reporting a lost connection.
         */
        private boolean connection_closing = false;

        /**
         * Create a communication manager for the received socket.
         *
         * @param socket The BluetoothSocket on which the connection was made.
         */
        public CommunicationManager(BluetoothSocket socket) {
            // Create IO streams for connection.
            mBluetoothSocket = socket;

            // Get the BluetoothSocket input and output streams.
            InputStream rawInStream = null;
            OutputStream outStream = null;
            try {
                rawInStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (IOException e) {
                // Communication data streams creation causes IOException! There is no way to handle...
            }
            mInputStream = rawInStream;
            mOutputStream = outStream;
        }

        /**
         * Call this from the main activity to shutdown the connection.
         */
        public void cancel() {
            connection_closing = true;
            try {
                mBluetoothSocket.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * Keep listening for incoming data.
         */
        @Override
        public void run() {
            // Caps how many read messages may wait in the handler at once. With 20 still
            // unhandled, the next line is dropped, not queued. Each delivered MESSAGE_DATA_READ
            // frees one slot through decrementCounter.
            final int MAX_PENDING_READ_MESSAGES = 20; // Further lines are dropped until the handler catches up.

            // Wrap BT input stream in a CircularBuffer.
            CircularBuffer inputBuffer = new CircularBuffer(mInputStream);

            // Keep listening for the data while the connection is open.
            while (! connection_closing) {
                try {
                    byte[] rawBuffer = inputBuffer.readLine();

                    if (rawBuffer != null) {
                        //Send the obtained bytes to the observers...
                        Message msg = mHandler.obtainMessageLimited(MESSAGE_DATA_READ, rawBuffer.length, -1, rawBuffer, MAX_PENDING_READ_MESSAGES);
                        if (msg != null) {
                            msg.sendToTarget();
                        } else {
                            // The counter is reset only when no read message is actually queued.
                            // The count is then out of step with the queue, and without a reset
                            // every later line would be dropped.
                            if (! mHandler.hasMessages(MESSAGE_DATA_READ)) { // if there are no other buffered messages, let's reset the message counter, it may be wrong
                                mHandler.resetCounter();
                            }
                        }
                    }
                } catch (Exception e) {
                    // probably lost connection, unless cancel closed the socket
                    if (! connection_closing) {
                        setConnectionState(STATE_DISCONNECTED);
                    }
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write.
         */
        public void write(byte[] buffer) {
            try {
                mOutputStream.write(buffer);
                mOutputStream.flush();

                // Dispatch the event
                mHandler.obtainMessage(MESSAGE_DATA_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                // A failed write is only logged. The connection state is left to the read loop,
                // which sees the loss.
                Log.e("BT Write", "Failed to write text.", e);
            }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the connection either succeeds or fails.
     */
    private class DeviceConnector extends Thread {
        private final BluetoothDevice mBluetoothDevice;
        private final BluetoothSocket mBluetoothSocket;

        /**
         * Constructor. If the RFCOMM socket can not be created, the socket stays null.
         */
        public DeviceConnector(BluetoothDevice device) {
            BluetoothSocket tmp = null;

            mBluetoothDevice = device;

            // Get a BluetoothSocket for the connection with the
            // given BluetoothDevice
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                // Due to Android device varieties,the method below may not work fo different devices.
                Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                tmp = (BluetoothSocket) m.invoke(device, SDP_RECORD_UUID);
            } catch (Exception e) {
                // Failed to get a BluetoothSocket
            }
            mBluetoothSocket = tmp;
        }

        public void cancel() {
            try {
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                }
            } catch (IOException e) {

            }
        }

        @Override
        public void run() {
            // Always cancel discovery because it will slow down a connection
            mBluetoothAdapter.cancelDiscovery();

            // Socket creation failed
            if (mBluetoothSocket == null) {
                // The provider answers STATE_DISCONNECTED by checking connectivity again, which
                // may start another attempt.
                setConnectionState(STATE_DISCONNECTED);
                return;
            }

            // Make a connection to the BluetoothSocket
            try { // This is a blocking call and will only return on a successful connection or an exception
                mBluetoothSocket.connect();
            } catch (IOException e) {
                try {
                    // The socket is closed after a failed connect, so the next attempt makes a
                    // fresh one.
                    mBluetoothSocket.close();
                } catch (IOException ignored) {
                }
                setConnectionState(STATE_DISCONNECTED);
                return;
            } catch (Exception e) {
                // Other exceptions are ignored and communication is started anyway
            }

            // Reset the DeviceConnector because we're done
            synchronized (BluetoothService.this) {
                // This field is cleared under the service lock before startCommunication runs.
                // Otherwise that call would cancel this connector, and cancel closes the very
                // socket being handed over.
                mDeviceConnectionManager = null;
            }

            // Start the CommunicationManager thread
            startCommunication(mBluetoothSocket, mBluetoothDevice);
        }
    }

    /**
     * The BroadcastReceiver that stops the service when a disconnect is requested
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                stop();
            }
        }
    };
}
