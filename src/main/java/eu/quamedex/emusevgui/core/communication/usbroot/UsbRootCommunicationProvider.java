/*
 * Talks to the device through a native driver library on a rooted device, polling it from a
 * background thread. The reader thread checks whether the driver is open, reads raw bytes, splits
 * them into lines at CR or LF, and posts each line and each connection state change to mHandler.
 * The handler passes non-empty lines to ProtocolManager and hands every line, state change and
 * written buffer to the registered callbacks. onActivityResume opens the driver and starts the
 * thread, stop cancels it, and write sends bytes to the driver on the caller's thread.
 */
package eu.quamedex.emusevgui.core.communication.usbroot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.communication.CountedHandler;
import eu.quamedex.emusevgui.core.communication.DataReceivedCallback;
import eu.quamedex.emusevgui.core.communication.DataSentCallback;
import eu.quamedex.emusevgui.core.communication.UnsupportedProviderException;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.nio.ByteBuffer;

public class UsbRootCommunicationProvider extends CommunicationProvider
{
    @SuppressWarnings("unused")
    private static final String TAG = "UsbRootCommunicationProvider";
    /**
     * Root detection runs once per process and is cached in these statics, while jniDriverFound is
     * set by the static initializer when the class loads.
     */
    private static boolean usbRootChecked = false;
    private static boolean usbRootSupported = false;
    private static boolean jniDriverFound = false;

    private UsbCommunicationManager mUsbCommunicationManager = null;

	/**
	 * Messages are handled on the handler's own thread, so callbacks run there rather than on the
	 * reader thread.
	 */
	private final CountedHandler mHandler = new CountedHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE:
                    for (ConnectionChangeCallback connectionChangeCallback : mConnectionChangeCallbacks)
                    {
                        connectionChangeCallback.onConnectionStateChanged(msg.arg1);
                    }
					break;
                case UsbHandlerConstants.HANDLER_MESSAGE_READ:
					// Pairs with obtainMessageLimited in the reader thread, which is given a limit
					// of 20 for READ messages.
					decrementCounter();
                    byte[] readBuf = (byte[]) msg.obj;

                    // An empty line, for example from a CR ending one read and an LF starting the
                    // next, skips protocol parsing but still reaches the data callbacks.
                    if (readBuf.length > 0)
                    {
                        ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(readBuf));
                    }

                    for(DataReceivedCallback dataReceivedCallback: mDataReceivedCallbacks)
                    {
                        dataReceivedCallback.onDataReceived(readBuf);
                    }
					break;
				case UsbHandlerConstants.HANDLER_MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    for(DataSentCallback dataSentCallback: mDataSentCallbacks)
                    {
                        dataSentCallback.onDataSent(writeBuf);
                    }
					break;
			}
		}
    };

    /**
     * A missing library (UnsatisfiedLinkError) or any Exception while loading leaves
     * jniDriverFound false, so isSupported reports false.
     */
    static
    {
        try
        {
            System.loadLibrary("emusdrv-jni");
            jniDriverFound = true;
        } catch (Exception | UnsatisfiedLinkError e)
        {
            jniDriverFound = false;
        }
    }

    /**
     * Instances exist only when isSupported was true, so the native methods have a loaded library
     * behind them.
     */
    public UsbRootCommunicationProvider() throws UnsupportedProviderException
    {
        super("USB Root");
        if(!isSupported())
        {
            throw new UnsupportedProviderException("USB Root");
        }
    }

    /**
     * Native driver entry points; the code treats a nonzero IsOpen result as open and a positive
     * Read result as the number of bytes placed in the buffer.
     */
    public native int EmusDrvIsOpen();
    public native int EmusDrvOpen();
    public native void EmusDrvClose();
    public native int EmusDrvRead(ByteBuffer buffer);
    public native int EmusDrvWrite(byte[] buffer, int length);

    public static boolean isSupported()
    {
        if(!usbRootChecked)
        {
            // Only the root check is deferred to the first call and then cached; later calls reuse
            // usbRootSupported.
            usbRootSupported = new Root().isDeviceRooted();
            usbRootChecked = true;
        }
        return usbRootSupported && jniDriverFound;
    }

	@Override
	public void checkConnectivity(Activity act)
    {
        // Opens the driver only if it is not already open; the reader thread is started by
        // onActivityResume, not here.
        if(EmusDrvIsOpen() == 0)
        {
            EmusDrvOpen();
        }
	}

	@Override
	public void onActivityResume(Activity activity)
    {
        // Opens the driver on every resume but starts the reader thread only once until stop()
        // or a reader failure clears it.
        EmusDrvOpen();
        if(mUsbCommunicationManager == null)
        {
            mUsbCommunicationManager = new UsbCommunicationManager();
            mUsbCommunicationManager.setName("UsbCommManager");
            mUsbCommunicationManager.setPriority(Thread.MAX_PRIORITY);
            mUsbCommunicationManager.start();
        }
	}

	@Override
	public int[] getListeningActivityRequestCodes()
    {
		// This provider uses no activity results, device list or permissions, so these hooks
		// return empty values or do nothing.
		return new int[0];
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
	}

	@Override
	public int getDeviceListActivityRequestCode()
    {
		return 0;
	}

	@Override
	public Intent getDeviceListIntent(Context context)
    {
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		
	}

	@Override
	public boolean isConnected()
    {
		// Reports the driver's own open state, not whether the reader thread is running.
		return EmusDrvIsOpen() != 0;
	}

	@Override
	public void stop(Activity activity, boolean acceptClose)
    {
        if(mUsbCommunicationManager != null)
        {
            // Only sets the cancel flag; the thread exits at its next loop check, after any read
            // and sleep in progress, and the driver stays open.
            mUsbCommunicationManager.cancel();
            mUsbCommunicationManager = null;
        }
	}

	@Override
	public void write(byte[] command)
    {
		// Dropped silently when there is nothing to send or no reader thread, for example before
		// the first resume or after stop.
		if (command == null || command.length == 0 || mUsbCommunicationManager == null)
        {
			return;
		}

		// Runs on the caller's thread, since this is a plain method call on the thread object, not
		// work handed to the reader loop.
		mUsbCommunicationManager.write(command);
	}

    /**
     * Polling thread that owns lineBuffer and readBuffer; one instance runs per start and is
     * replaced after stop or a failure.
     */
    private class UsbCommunicationManager extends Thread
    {
        /**
         * Written by another thread; volatile so the loop sees cancel().
         */
        volatile boolean mIsCancelled = false;

        private boolean isCancelled()
        {
            return mIsCancelled;
        }

        public void cancel()
        {
            try
            {
                mIsCancelled = true;
            } catch (Exception e)
            {
            }
        }

        @Override
        public void run()
        {
            // lineBuffer carries a line that spans several reads; a line longer than 1024 bytes
            // makes put throw BufferOverflowException, which the generic catch treats as a lost
            // connection.
            ByteBuffer lineBuffer = ByteBuffer.allocateDirect(1024);
            ByteBuffer readBuffer = ByteBuffer.allocateDirect(512);
            lineBuffer.clear();

            // lastState starts false, so the first pass that finds the driver open posts
            // CONNECTED; after that only changes between open and closed post a message.
            boolean lastState = false;
            while (!isCancelled())
            {
                try
                {
                    boolean driverOpen = (EmusDrvIsOpen() != 0);
                    if(driverOpen)
                    {
                        if(!lastState)
                        {
                            mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTED, -1).sendToTarget();
                        }
                        lastState = true;
                    }
                    else
                    {
                        if(lastState)
                        {
                            mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTION_LOST, -1).sendToTarget();
                        }
                        lastState = false;
                    }

                    // Read from the driver
                    int bytesRead = EmusDrvRead(readBuffer);
                    if(bytesRead > 0)
                    {
                        // Splits the bytes into lines. For A B CR LF C D (bytesRead 6) the first
                        // pass finds newLinePos 2 and continuePos 4, posts AB and moves msgOffset
                        // to 4; the second finds no break, keeps CD in lineBuffer for the next
                        // read and sets msgOffset to 6, ending the loop.
                        int msgOffset = 0;
                        do
                        {
                            int newLinePos = -1;
                            int continuePos = -1;

                            byte[] tmpArray = readBuffer.array();
                            for(int i = msgOffset; ( (newLinePos < 0) && (i < bytesRead)); i++)
                            {
                                if((tmpArray[i] == 0x0A) || (tmpArray[i] == 0x0D))
                                {
                                    newLinePos = i;
                                }
                            }

                            if(newLinePos >= 0)
                            {
                                // Skips the whole run of CR and LF bytes, so consecutive breaks
                                // end only one line; continuePos stays -1 when the run reaches the
                                // end of the read.
                                for(int i = newLinePos; ((continuePos < 0) && (i < bytesRead)); i++)
                                {
                                    if((tmpArray[i] != 0x0A) && (tmpArray[i] != 0x0D))
                                    {
                                        continuePos = i;
                                    }
                                }
                            }

                            if(newLinePos >= 0)
                            {
                                // Appends this read's part of the line to any bytes carried over
                                // from earlier reads.
                                lineBuffer.put(readBuffer.array(), msgOffset, newLinePos - msgOffset);
                                // Same effect as flip: limit marks the end of the line and
                                // position returns to 0, so get copies all of it.
                                lineBuffer.limit(lineBuffer.position());
                                lineBuffer.position(0);
                                byte[] lineArray = new byte[lineBuffer.remaining()];
                                lineBuffer.get(lineArray);

                                // When obtainMessageLimited returns null the line is not sent; the
                                // counter is reset only once no READ messages remain queued.
                                Message tmpMessage = mHandler.obtainMessageLimited(UsbHandlerConstants.HANDLER_MESSAGE_READ, lineArray.length, -1, lineArray, 20);
                                if(tmpMessage != null)
                                {
                                    tmpMessage.sendToTarget();
                                }
                                else if(!mHandler.hasMessages(UsbHandlerConstants.HANDLER_MESSAGE_READ))
                                {
                                    mHandler.resetCounter();
                                }

                                // clear also restores the limit to full capacity after the flip
                                // above.
                                lineBuffer.clear();
                            }
                            else
                            {
                                lineBuffer.put(readBuffer.array(), msgOffset, bytesRead - msgOffset);
                            }

                            // A found continuePos always lies after a break at or past msgOffset,
                            // so it is never 0; without one the rest of the read is used up and
                            // the loop ends.
                            if(continuePos > 0)
                            {
                                msgOffset = continuePos;
                            }
                            else
                            {
                                msgOffset = bytesRead;
                            }
                        } while(msgOffset < bytesRead);
                    }
                    // Waits 40 ms between polls, which also bounds how quickly cancel takes
                    // effect.
                    Thread.sleep(40L);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // Interruption ends the thread without a state message and leaves
                    // mUsbCommunicationManager as it is.
                    break;
                }
                catch (Exception e)
                {
                    // Any driver or parsing failure is reported as state 4 (disconnected) and ends
                    // the thread; clearing the field lets the next resume start a new one.
                    mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_STATE_CHANGE, CommunicationProviderState.CONNECTION_LOST, -1).sendToTarget();
                    // Compared with this so that a newer thread started after stop is not cleared
                    // by an old one failing.
                    if (mUsbCommunicationManager == this)
                    {
                        mUsbCommunicationManager = null;
                    }
                    break;
                }
            }
        }

        /**
         * Write to the driver.
         *
         * @param buffer
         *            The bytes to write
         */
        public void write(byte[] buffer)
        {
            try
            {
                if(EmusDrvIsOpen() != 0)
                {
                    // Sends only while the driver is open; otherwise, or if the call throws, the
                    // write is dropped without notice.
                    EmusDrvWrite(buffer, buffer.length);
                    // WRITE callbacks receive the bytes after a round trip through a String in the
                    // default charset, not the original array.
                    String debugData = new String(buffer);
                    mHandler.obtainMessage(UsbHandlerConstants.HANDLER_MESSAGE_WRITE, -1, -1, debugData.getBytes()).sendToTarget();
                }
            } catch (Exception e)
            {
            }
        }

    }
}
