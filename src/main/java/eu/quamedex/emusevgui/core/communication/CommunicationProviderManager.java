/*
 * Singleton that picks the active communication provider from the connection type preference and
 * installs it in ProtocolManager. initCommunicationProviderFromPrefs builds a provider only when
 * the stored type differs from the current one, or when no name is set. An unknown type falls back
 * to None, and the resolved name is written back to the preferences. setCommunicationProvider
 * detaches ProtocolManager, hands the existing callback lists to the new provider, stops the old
 * one and attaches the new one. The logging callbacks are added only to the first provider; later
 * providers reach them through the shared lists.
 */
package eu.quamedex.emusevgui.core.communication;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivityManager;
import eu.quamedex.emusevgui.core.communication.bluetooth.BluetoothCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.BluetoothLECommunicationProvider;
import eu.quamedex.emusevgui.core.communication.demo.DemoCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.none.NoneCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.usbandroid.UsbAndroidCommunicationProvider;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.io.IOException;

/**
 * Keeping track of communication provider settings and setting provider in the {@link ProtocolManager}
 */
public class CommunicationProviderManager {
    @Nullable
    private static CommunicationProviderManager sInstance = null;
    private CommunicationProvider mCommunicationProvider;
    /**
     * Empty until the first provider is built, and reset by refreshCurrentProviderName to force a
     * rebuild.
     */
    private String mCurrentProviderName;
    public static final String CONN_TYPE_NONE = "None";
    public static final String CONN_TYPE_DEMO = "Demo";
    public static final String CONN_TYPE_USB_ANDROID = "USB (OTG)";
    public static final String CONN_TYPE_BLUETOOTH = "Bluetooth Classic";
    public static final String CONN_TYPE_BLUETOOTHLE = "Bluetooth Smart";
    private final DataReceivedCallback mDataReceivedCallback;
    private final DataSentCallback mDataSentCallback;

    private CommunicationProviderManager() {

        final CommunicationLogger logger = CommunicationLogger.getInstance();
        mCurrentProviderName = "";

        // Received bytes are logged as text in the platform default charset, only while logging is
        // enabled. A write failure is printed and does not stop the communication.
        mDataReceivedCallback = new DataReceivedCallback() {
            @Override
            public void onDataReceived(byte[] data) {
                if (logger.isEnabled()) {
                    try {
                        logger.log(new String(data));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        mDataSentCallback = new DataSentCallback() {
            @Override
            public void onDataSent(byte[] data) {
                if (logger.isEnabled()) {
                    try {
                        // Sent data is marked with "<-", so it can be told apart from received
                        // data in the same log.
                        logger.log("<-" + new String(data));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @NonNull
    public static CommunicationProviderManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommunicationProviderManager();
        }
        return sInstance;
    }

    public CommunicationProvider getCommunicationProvider() {
        return mCommunicationProvider;
    }

    /**
     * Determines {@link CommunicationProvider} from app settings and sets it in the {@link ProtocolManager}
     */
    public void initCommunicationProviderFromPrefs() {
        CommunicationProvider communicationProvider;
        // Polling is re-enabled on every call, even when the provider stays the same.
        ProtocolManager.getInstance().setPollingDisable(false);
        SharedPreferences sharedPreferences = SharedPreferencesManager.getSharedPreferences();

        String connectionType = sharedPreferences.getString(Preferences.PREFERENCE_CONNECTION_TYPE, "");
        String newProvider = connectionType;
        // For example, if the stored type and the current name are both "Demo", nothing happens.
        // An empty stored type goes to the default branch and ends as "None".
        if (!connectionType.equals(mCurrentProviderName) || mCurrentProviderName.equals("")) {
            try {
                switch (newProvider) {
                    case CONN_TYPE_USB_ANDROID:
                        communicationProvider = new UsbAndroidCommunicationProvider();
                        break;
                    case CONN_TYPE_BLUETOOTH:
                        communicationProvider = new BluetoothCommunicationProvider(CONN_TYPE_BLUETOOTH);
                        break;
                    case CONN_TYPE_BLUETOOTHLE:
                        communicationProvider = new BluetoothLECommunicationProvider(CONN_TYPE_BLUETOOTHLE);
                        break;
                    case CONN_TYPE_DEMO:
                        communicationProvider = new DemoCommunicationProvider();
                        break;
                    case CONN_TYPE_NONE:
                        communicationProvider = new NoneCommunicationProvider();
                        break;
                    default:
                        throw new UnsupportedProviderException("Unknown");
                }
                setCommunicationProvider(communicationProvider);

            } catch (UnsupportedProviderException e) {
                // Any unrecognised type, including an empty one, becomes the None provider, so a
                // provider is always set.
                newProvider = CONN_TYPE_NONE;
                communicationProvider = new NoneCommunicationProvider();
                setCommunicationProvider(communicationProvider);
            }

            // Saving the resolved name keeps the preference holding a supported type, so a bad
            // value is replaced by "None".
            mCurrentProviderName = newProvider;
            SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferences().edit();
            editor.putString(Preferences.PREFERENCE_CONNECTION_TYPE, mCurrentProviderName);
            editor.apply();

            // The new provider checks its connectivity on the current activity, or on the next one.
            CurrentActivityManager.doTask(CurrentActivityManager.CURRENT_ACTIVITY_TASK_CHECK_CONNECTIVITY);
        }
    }

    public void refreshCurrentProviderName() {
        // Clearing the name makes the next initCommunicationProviderFromPrefs rebuild the provider
        // even if the type has not changed.
        mCurrentProviderName = "";
    }

    public void setCommunicationProvider(CommunicationProvider communicationProvider) {
        if (mCommunicationProvider != null) {
            // ProtocolManager gets null while the old provider stops, and receives the new one
            // only at the end of this method.
            ProtocolManager.getInstance().setCommunicationProvider(null);
            // The new provider takes over lists that already hold the logging callbacks, so they
            // are not added a second time.
            communicationProvider.copyCallbacks(mCommunicationProvider);
            mCommunicationProvider.stop(null, false);
            mCommunicationProvider = communicationProvider;
        } else {
            mCommunicationProvider = communicationProvider;
            mCommunicationProvider.addDataReceivedCallback(mDataReceivedCallback);
            mCommunicationProvider.addDataSentCallback(mDataSentCallback);
        }

        try {
            CommunicationLogger.getInstance().log("Setting communication provider: " + communicationProvider.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        ProtocolManager.getInstance().setCommunicationProvider(communicationProvider);
    }
}
