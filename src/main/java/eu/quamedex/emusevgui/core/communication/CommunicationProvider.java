/*
 * Abstract base for device links. It holds a display name and four listener lists, for closing
 * finished, connection changes, data received and data sent, and leaves connecting, writing and
 * the activity and permission hooks to subclasses. copyCallbacks lets a new provider take over the
 * lists of the one it replaces.
 */
package eu.quamedex.emusevgui.core.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider used in {@link eu.quamedex.emusevgui.core.protocol.ProtocolManager} for communication with devices
 */
public abstract class CommunicationProvider {

    protected String mName;
    /**
     * ArrayLists that accept duplicates. The remove methods drop one matching entry, and data
     * callbacks have no remove method here.
     */
    protected List<ClosingSequenceFinishedCallback> mClosingSequenceFinishedCallbacks;
    protected List<ConnectionChangeCallback> mConnectionChangeCallbacks;
    protected List<DataReceivedCallback> mDataReceivedCallbacks;
    protected List<DataSentCallback> mDataSentCallbacks;

    public CommunicationProvider(String name) {

        mClosingSequenceFinishedCallbacks = new ArrayList<>();
        mConnectionChangeCallbacks = new ArrayList<>();
        mDataReceivedCallbacks = new ArrayList<>();
        mDataSentCallbacks = new ArrayList<>();

        mName = name;
    }

    public void addClosingSequenceFinishedCallback(ClosingSequenceFinishedCallback callback) {
        mClosingSequenceFinishedCallbacks.add(callback);
    }

    public void addConnectionChangeCallback(ConnectionChangeCallback callback) {
        mConnectionChangeCallbacks.add(callback);
    }

    public void addDataReceivedCallback(DataReceivedCallback callback) {
        mDataReceivedCallbacks.add(callback);
    }

    public void addDataSentCallback(DataSentCallback callback) {
        mDataSentCallbacks.add(callback);
    }

    public abstract void checkConnectivity(final Activity callingActivity);

    /**
     * Assigns the source's list objects instead of copying entries, so both providers share the
     * same lists. A callback added to either one afterwards is seen by both.
     */
    public void copyCallbacks(CommunicationProvider source) {
        mClosingSequenceFinishedCallbacks = source.mClosingSequenceFinishedCallbacks;
        mConnectionChangeCallbacks = source.mConnectionChangeCallbacks;
        mDataReceivedCallbacks = source.mDataReceivedCallbacks;
        mDataSentCallbacks = source.mDataSentCallbacks;
    }

    public abstract int getDeviceListActivityRequestCode();

    public abstract int[] getListeningActivityRequestCodes();

    public String getName() {
        return mName;
    }

    public abstract Intent getDeviceListIntent(Context context);

    public abstract boolean isConnected();

    public abstract void onActivityResult(Activity callingActivity, int requestCode, int resultCode, Intent data);

    public abstract void onActivityResume(Activity callingActivity);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public void removeClosingSequenceFinishedCallback(ClosingSequenceFinishedCallback callback) {
        mClosingSequenceFinishedCallbacks.remove(callback);
    }

    public void removeConnectionChangeCallback(ConnectionChangeCallback callback) {
        mConnectionChangeCallbacks.remove(callback);
    }

    /**
     * The provider manager calls this with a null activity and acceptClose false when it replaces
     * a provider.
     */
    public abstract void stop(Activity callingActivity, boolean acceptClose);

    public abstract void write(final byte[] data);
}
