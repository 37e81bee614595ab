/*
 * Shows the app's settings screen and acts on each stored setting change. A change of connection
 * type rebuilds the communication provider, the button-style keys open a device list or the
 * Bluetooth Smart configuration screen, and other keys refresh enabled states and summaries.
 * onCreate fills the connection-type list with supported transports, looks up the preference
 * objects and subscribes to connection-state callbacks, which onDestroy removes. The
 * shared-preference listener is active only between onResume and onPause. A touch listener also
 * treats a still press held past 500 ms as a back press, sharing state between onTouch and a
 * delayed runnable.
 */
package eu.quamedex.emusevgui.core.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentPreferenceActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BluetoothSmartConfigActivity;
import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.communication.bluetooth.BluetoothCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.BluetoothLECommunicationProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;
import eu.quamedex.emusevgui.core.communication.demo.DemoCommunicationProvider;
import eu.quamedex.emusevgui.core.communication.usbandroid.UsbAndroidCommunicationProvider;
import eu.quamedex.emusevgui.core.utils.ActivityOrientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * This activity is for setting the preferences. All preferences changes are handled within this activity.
 */
public class Preferences extends CurrentPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		ConnectionChangeCallback, View.OnTouchListener {

	/* Preference keys */
	public static String PREFERENCE_CONNECTION_TYPE = "connection_type";
	public static String PREFERENCE_BT_DEVICES = "connect_bluetooth_devices";
	public static String PREFERENCE_CONFIG_SMART = "configure_bluetooth_smart";
	public static String PREFERENCE_BT_AUTO_DISCOVER = "bluetooth_auto_discover";
	public static String PREFERENCE_DISTANCE_UNITS = "distance_units";
	public static String PREFERENCE_DASHBOARD_DISTANCE = "dashboard_distance_type";
	public static String PREFERENCE_DETAILS_DISTANCE = "details_distance_type";
	public static String PREFERENCE_TEMPERATURE_UNITS = "temperature_units";
	public static String PREFERENCE_ORIENTATION = "orientation_type";
	public static String PREFERENCE_DEFAULT_DEVICE_NAME = "default_device_name";
	public static String PREFERENCE_DEFAULT_DEVICE_ADDRESS = "default_device_address";
	public static String PREFERENCE_LOGGING = "checkbox_logging";
	public static String PREFERENCE_LOGGING_DIRECTORY = "edittext_logging_directory";
	public static String PREFERENCE_POLLING = "checkbox_polling";
	public static String PREFERENCE_POLLING_TIMEOUT = "polling_timeout";
	public static String PREFERENCE_DIMMING = "checkbox_dimming";
	public static String PREFERENCE_DIM_DURING_ERROR = "checkbox_dim_during_error";
	public static String PREFERENCE_DIMMING_TIMEOUT = "dimming_timeout";
	public static String PREFERENCE_MAX_POWER = "edittext_max_power";
	
	/**
	 * Indexes into the distance_types array, used when nothing is stored or when the stored text
	 * matches no entry.
	 */
	private static final int DEFAULT_DASHBOARD_DISTANCE = 1;
	private static final int DEFAULT_DETAILS_DISTANCE = 0;
	
	/* Preference headers */
	private PushButtonPreference mViewDevicesPreference;
	private PushButtonPreference mViewConfigSmart;
	private Preference mDeviceAddressPreference;
	private ListPreference mDistanceUnitsPreference;
	private ListPreference mDashboardDistancePreference;
	private ListPreference mDetailsDistancePreference;
	private ListPreference mTemperatureUnitsPreference;
	private ListPreference mOrientationPreference;
	private EditTextPreference mLogDirectoryPreference;
	private CheckBoxPreference mLogPreference;
	private CheckBoxPreference mAutoDiscoverPreference;

	/**
	 * Touch-tracking state written by onTouch and read by longPressRunnable. The lowest and
	 * highest values hold the bounding box of the pointer since the last ACTION_DOWN.
	 */
	private boolean touchDetected=false, motionDetected = false;
	private long downTimestamp;
	private float lowestX, lowestY, highestX, highestY;
	
	/**
	 * Returns the index in distance_types whose text equals the stored dashboard setting, so
	 * stored text equal to entry 2 gives 2. With nothing stored the lookup finds entry 1 and
	 * returns 1, and text that matches no entry also returns 1. The array needs at least two
	 * entries for the default lookup.
	 */
	public static int getDashboardDistanceSettingID(final SharedPreferences preferences, final Resources resources){
		final String[] distance_types = resources.getStringArray(R.array.distance_types);
		final String storedDistanceType = preferences.getString(Preferences.PREFERENCE_DASHBOARD_DISTANCE, distance_types[DEFAULT_DASHBOARD_DISTANCE]);
		for(int i=0; i<distance_types.length; ++i){
			if(distance_types[i].equals(storedDistanceType)){
				return i;
			}
		}
		return DEFAULT_DASHBOARD_DISTANCE;
	}
	
	/**
	 * Same lookup as the dashboard one for the details key, with entry 0 as both the default text
	 * and the fallback index.
	 */
	public static int getDetailsDistanceSettingID(final SharedPreferences preferences, final Resources resources){
		final String[] distance_types = resources.getStringArray(R.array.distance_types);
		final String storedDistanceType = preferences.getString(Preferences.PREFERENCE_DETAILS_DISTANCE, distance_types[DEFAULT_DETAILS_DISTANCE]);
		for(int i=0; i<distance_types.length; ++i){
			if(distance_types[i].equals(storedDistanceType)){
				return i;
			}
		}
		return DEFAULT_DETAILS_DISTANCE;
	}

	/**
	 * Updates the buttons, depending on the connection type setting.
	 */
	private void updateButtons(final SharedPreferences preferences) {
		// The device-list button is enabled only when the active provider's class matches the
		// selected connection type.
		final CommunicationProvider communicationProvider = CommunicationProviderManager.getInstance().getCommunicationProvider();
		
		// Compared against the same labels that onCreate puts in the list, since entries and
		// values are identical. Any other value, including the empty default, "None", "USB (OTG)"
		// or "Demo", disables all four controls.
		final String connType = preferences.getString(PREFERENCE_CONNECTION_TYPE, "");
		
		if(connType.equals("Bluetooth Classic")){
			mDeviceAddressPreference.setEnabled(true);
			mAutoDiscoverPreference.setEnabled(true);
			mViewConfigSmart.setEnabled(false);
			if(BluetoothCommunicationProvider.class.isInstance(communicationProvider)){
				mViewDevicesPreference.setEnabled(true);
			}else{
				mViewDevicesPreference.setEnabled(false);
			}
		}else if(connType.equals("Bluetooth Smart")){
			mDeviceAddressPreference.setEnabled(true);
			mAutoDiscoverPreference.setEnabled(true);
			// The configuration button needs both a live connection and a Bluetooth Smart
			// provider.
			mViewConfigSmart.setEnabled(CommunicationProviderManager.getInstance().getCommunicationProvider().isConnected() && BluetoothLECommunicationProvider.class.isInstance(CommunicationProviderManager.getInstance().getCommunicationProvider()));
			if(BluetoothLECommunicationProvider.class.isInstance(communicationProvider)){
				mViewDevicesPreference.setEnabled(true);
			}else{
				mViewDevicesPreference.setEnabled(false);
			}
		}else {
			mDeviceAddressPreference.setEnabled(false);
			mViewDevicesPreference.setEnabled(false);
			mAutoDiscoverPreference.setEnabled(false);
			mViewConfigSmart.setEnabled(false);
		}
		
	}

	/**
	 * Updates the summary strings between buttons and things like the default device name.
	 */
	private void updateSummaryStrings() {
		// Reads straight from shared preferences, so each summary shows the stored text, or an
		// empty string when unset.
		String distanceUnit = getPreferenceScreen().getSharedPreferences().getString(PREFERENCE_DISTANCE_UNITS, "");
		mDistanceUnitsPreference.setSummary(distanceUnit);
		
		String temperatureUnit = getPreferenceScreen().getSharedPreferences().getString(PREFERENCE_TEMPERATURE_UNITS, "");
		mTemperatureUnitsPreference.setSummary(temperatureUnit);
		
		String orientation = getPreferenceScreen().getSharedPreferences().getString(PREFERENCE_ORIENTATION, "");
		mOrientationPreference.setSummary(orientation);
		
		// distance_types_desc is indexed by the same id, so it must have at least as many entries
		// as distance_types.
		final String[] distance_types = getResources().getStringArray(R.array.distance_types);
		final String[] distance_types_desc = getResources().getStringArray(R.array.distance_types_desc);
		final int dashboardID = getDashboardDistanceSettingID(getPreferenceScreen().getSharedPreferences(), getResources());
		final int detailsID = getDetailsDistanceSettingID(getPreferenceScreen().getSharedPreferences(), getResources());
		mDashboardDistancePreference.setSummary("Selected: " + distance_types[dashboardID] + "\n" + distance_types_desc[dashboardID]);
		mDetailsDistancePreference.setSummary("Selected: " + distance_types[detailsID] + "\n" + distance_types_desc[detailsID]);

		String deviceName = getPreferenceScreen().getSharedPreferences().getString(PREFERENCE_DEFAULT_DEVICE_NAME, "");
		// An unset name shows as "(empty)" instead of a blank after the label.
		if (deviceName.length() == 0) {
			deviceName = "(empty)";
		}
		mDeviceAddressPreference.setSummary(getString(R.string.msg_current_name_setting)
				+ " " + deviceName);

		String dir = getPreferenceScreen().getSharedPreferences().getString(PREFERENCE_LOGGING_DIRECTORY, "");
		mLogDirectoryPreference.setSummary(getString(R.string.msg_dir_on_sd_card) + " \"" + dir + "\"");

	}

	/**
	 * Request codes that the active provider listens for are handed to it, and anything else goes
	 * to the superclass. Arrays.binarySearch is only dependable when
	 * getListeningActivityRequestCodes returns the codes sorted ascending. A non-negative result
	 * means the code is present.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A refused Bluetooth enable request unticks auto-discover so the box matches the outcome.
		if (requestCode == BluetoothCommunicationProvider.REQUEST_ENABLE_BLUETOOTH
				&& resultCode == RESULT_CANCELED) {
			mAutoDiscoverPreference.setChecked(false);
		}
		if(requestCode == BluetoothCommunicationProvider.REQUEST_CONNECT_DEVICE && resultCode == RESULT_OK){
			Toast.makeText(Preferences.this, "Connecting...", Toast.LENGTH_SHORT).show();
		}
		final CommunicationProvider communicationProvider = CommunicationProviderManager.getInstance().getCommunicationProvider();
		if (Arrays.binarySearch(communicationProvider.getListeningActivityRequestCodes(),requestCode) >= 0) {
			try {
				communicationProvider.onActivityResult(this, requestCode, resultCode, data);
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called by the provider on connection changes once onCreate has registered this activity.
	 */
	@Override
	public void onConnectionStateChanged(int connectionStatus) {
		updateSummaryStrings();
		// Uses the delivered status instead of asking the provider, so the button follows the
		// state just reported.
		mViewConfigSmart.setEnabled(connectionStatus == CommunicationProviderState.CONNECTED && BluetoothLECommunicationProvider.class.isInstance(CommunicationProviderManager.getInstance().getCommunicationProvider()));
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActivityOrientation.add(this);
		
		// Must be done before calls to findPreference(CharSequence key)
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.pref_main);

		// Entries and entry values are the same labels, so the stored connection type is the
		// display text that updateButtons compares against.
		ListPreference listPref = (ListPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_CONNECTION_TYPE);
		final List<CharSequence> connListItems = new ArrayList<CharSequence>();
		// "None" is always offered, and each other transport is listed only when its provider
		// reports support. For example, a device supporting only Bluetooth Classic gets the list
		// None, Bluetooth Classic.
		connListItems.add("None");
		if (UsbAndroidCommunicationProvider.isSupported())
			connListItems.add("USB (OTG)");
		if (BluetoothCommunicationProvider.isSupported())
			connListItems.add("Bluetooth Classic");
		if (BluetoothLECommunicationProvider.isSupported())
			connListItems.add("Bluetooth Smart");
		if (DemoCommunicationProvider.isSupported())
			connListItems.add("Demo");
		
		final CharSequence[] finalConnListItemsArray = new CharSequence[connListItems.size()];
		connListItems.toArray(finalConnListItemsArray);
		listPref.setEntries(finalConnListItemsArray);
		listPref.setEntryValues(finalConnListItemsArray);

		// These lookups depend on the keys matching the XML resource, and the casts throw if a
		// key's preference has another type.
		mDeviceAddressPreference = getPreferenceScreen().findPreference(
				PREFERENCE_DEFAULT_DEVICE_ADDRESS);
		mLogDirectoryPreference = (EditTextPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_LOGGING_DIRECTORY);
		mAutoDiscoverPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(PREFERENCE_BT_AUTO_DISCOVER);
		mLogPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_LOGGING);
		mViewDevicesPreference = (PushButtonPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_BT_DEVICES);
		mViewConfigSmart = (PushButtonPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_CONFIG_SMART);
		mDistanceUnitsPreference = (ListPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_DISTANCE_UNITS);
		mTemperatureUnitsPreference = (ListPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_TEMPERATURE_UNITS);
		mOrientationPreference = (ListPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_ORIENTATION);
		mDashboardDistancePreference = (ListPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_DASHBOARD_DISTANCE);
		mDetailsDistancePreference = (ListPreference) getPreferenceScreen()
				.findPreference(PREFERENCE_DETAILS_DISTANCE);

		final TextView appNameVersionText = findViewById(R.id.app_name_version);
		String versionName;
		// A missing package entry leaves the version blank instead of stopping the screen.
		try {
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}
		appNameVersionText.setText(getString(R.string.app_name) + " version " + versionName + " by EMUS, UAB");

		final SharedPreferences pref = SharedPreferencesManager.getSharedPreferences();
		// Buttons are set from stored values here, while summaries wait for onResume.
		updateButtons(pref);
		final CommunicationProvider communicationProvider = CommunicationProviderManager.getInstance().getCommunicationProvider();
		// Paired with removeConnectionChangeCallback in onDestroy.
		communicationProvider.addConnectionChangeCallback(this);
		getListView().setOnTouchListener(this);
		// Only views that are touchable when onCreate runs get the listener directly.
		for(View v : getListView().getTouchables()){
			v.setOnTouchListener(this);
		}
		// Keeps the display awake while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	

	@Override
	public void onDestroy(){
		ActivityOrientation.remove(this);
		final CommunicationProvider communicationProvider = CommunicationProviderManager.getInstance().getCommunicationProvider();
		communicationProvider.removeConnectionChangeCallback(this);
		super.onDestroy();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, and
	 * longPressRunnable runs there.
	 */
	Handler longPressHandler = new Handler();
	// Goes back after a long press without movement
	Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Measures from the ACTION_DOWN time on the uptime clock that MotionEvent times also
			// use.
			long eventDuration = SystemClock.uptimeMillis() - downTimestamp;
			
	        // Goes back only if the press is still held without movement. Clearing touchDetected
	        // stops the ACTION_UP branch from pressing back a second time.
	        if (eventDuration > 500 && !motionDetected && touchDetected) {
	        	onBackPressed();
	        	touchDetected=false;
	        }
	    }
	};
	
	
	/**
	 * Device selection needs no action on this screen.
	 */
	@Override
	public void onDeviceSelected(String address) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered while paused, so changes made from other screens do not reach this one.
		// onResume registers again and refreshes the summaries.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Summaries are rebuilt before registering because stored values may have changed while
		// the listener was off.
		updateSummaryStrings();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// This check is separate from the chain below, so the connection-type key also falls into
		// the final else and refreshes buttons and summaries.
		if (key.equals(Preferences.PREFERENCE_CONNECTION_TYPE)) {
			// The stored device belongs to the previous transport and is cleared. Because this
			// listener is registered, apply reports these two keys back here, where they reach the
			// final else branch.
			final SharedPreferences.Editor btDeviceNameEdit = mDeviceAddressPreference.getEditor();
			btDeviceNameEdit.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
			btDeviceNameEdit.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_NAME, "");
			btDeviceNameEdit.apply();

			// The provider is rebuilt from stored settings before checkConnectivity, so the check
			// runs on the provider for the new type.
			CommunicationProviderManager.getInstance().initCommunicationProviderFromPrefs();
			CommunicationProviderManager.getInstance().getCommunicationProvider().checkConnectivity(this);
		
		}
		// Polling defaults to on when the key is absent.
		if(key.equals(Preferences.PREFERENCE_POLLING)){
			Polling.setPolling(sharedPreferences.getBoolean(PREFERENCE_POLLING, true));
		}else if(key.equals(Preferences.PREFERENCE_CONFIG_SMART)){
			final Intent intent = new Intent(this, BluetoothSmartConfigActivity.class);
			startActivity(intent);
		}else if(key.equals(Preferences.PREFERENCE_BT_DEVICES)){
			// Choosing a device by hand turns auto-discover off and clears the stored device, then
			// stops the provider and opens its device list.
			final SharedPreferences.Editor autoDiscoverEdit = mAutoDiscoverPreference.getEditor();
			autoDiscoverEdit.putBoolean(Preferences.PREFERENCE_BT_AUTO_DISCOVER, false);
			autoDiscoverEdit.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_ADDRESS, "");
			autoDiscoverEdit.putString(Preferences.PREFERENCE_DEFAULT_DEVICE_NAME, "");
			autoDiscoverEdit.apply();
			
			mViewConfigSmart.setEnabled(false);
			// setChecked brings the visible box in line with the value written above.
			mAutoDiscoverPreference.setChecked(false);
			
			this.updateSummaryStrings();
			
			final CommunicationProvider communicationProvider = CommunicationProviderManager.getInstance().getCommunicationProvider();
			
			communicationProvider.stop(this, false);
			
			// Support is checked for the provider's own type, Bluetooth Smart or Classic.
			if(!(BluetoothLECommunicationProvider.class.isInstance(communicationProvider) ? BluetoothLECommunicationProvider.isSupported()
					: BluetoothCommunicationProvider.isSupported())){
				Toast.makeText(this, communicationProvider.getName()+" "+ getString(R.string.msg_not_supported), Toast.LENGTH_LONG).show();
			}else{
				Intent intent = communicationProvider.getDeviceListIntent(this);
				// A null intent starts nothing. The chosen device returns through onActivityResult
				// under the provider's device-list request code.
				if(intent!=null)startActivityForResult(intent, communicationProvider.getDeviceListActivityRequestCode());
			}
		}else if(key.equals(Preferences.PREFERENCE_ORIENTATION)){
			final String orientation = sharedPreferences.getString(PREFERENCE_ORIENTATION, "");
			mOrientationPreference.setSummary(orientation);
			// Passes the new orientation to ActivityOrientation, with which onCreate registered
			// this activity.
			ActivityOrientation.set(orientation);
		}else if(key.equals(PREFERENCE_BT_AUTO_DISCOVER)){
			final CommunicationProvider communicationProvider = CommunicationProviderManager.getInstance().getCommunicationProvider();
			// Turning auto-discover on starts a connectivity check. Turning it off stops the scan
			// of a Classic or Smart provider, and other provider types get no call.
			if(sharedPreferences.getBoolean(PREFERENCE_BT_AUTO_DISCOVER, false)){
				communicationProvider.checkConnectivity(this);
			}else{
				if(BluetoothCommunicationProvider.class.isInstance(communicationProvider)){
					((BluetoothCommunicationProvider)communicationProvider).stopScan();
				}else if(BluetoothLECommunicationProvider.class.isInstance(communicationProvider)){
					((BluetoothLECommunicationProvider)communicationProvider).stopScanning();
				}
			}
		}else if(key.equals(Preferences.PREFERENCE_LOGGING)){
			// Without logging permission, the tick is undone both in storage and on screen before
			// permission is requested, so logging stays off until the box is ticked again.
			if (!CommunicationLogger.getInstance().hasPermission(this)){
				sharedPreferences.edit().putBoolean(PREFERENCE_LOGGING, false).apply();
				mLogPreference.setChecked(false);
				CommunicationLogger.getInstance().requestPermission(this);
			}
		}else {
			updateButtons(sharedPreferences);
			updateSummaryStrings();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN starts a long-press candidate: the runnable is queued for 500 ms and the
		// bounding box is reset, so the first sample sets both ends.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDetected=true;
        	motionDetected=false;
            downTimestamp = event.getEventTime();
            longPressHandler.postDelayed(longPressRunnable, 500);
            lowestX=Float.MAX_VALUE;
            highestX=-1;
            lowestY=Float.MAX_VALUE;
            highestY=-1;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Move events carry earlier samples as history, so every batched point widens the box,
            // not only the latest one.
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                float x = event.getHistoricalX(i);
                if(lowestX>x)lowestX=x;
                if(highestX<x)highestX=x;
                float y = event.getHistoricalY(i);
                if(lowestY>y)lowestY=y;
                if(highestY<y)highestY=y;
            }
            float x = event.getX();
            if(lowestX>x)lowestX=x;
            if(highestX<x)highestX=x;
            float y = event.getY();
            if(lowestY>y)lowestY=y;
            if(highestY<y)highestY=y;
            
            // More than 10 pixels of travel on either axis counts as motion. For example, x going
            // from 100 to 112 spans 12, which cancels the pending back press.
            if(highestX-lowestX>10.f || highestY-lowestY>10.f){
            	motionDetected=true;
            	longPressHandler.removeCallbacks(longPressRunnable);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Duration comes from the event's own down time rather than the stored timestamp.
            long eventDuration = event.getEventTime() - event.getDownTime();
            longPressHandler.removeCallbacks(longPressRunnable);
            // Backup for a lift after 500 ms if the runnable has not fired; a runnable that fired
            // has cleared touchDetected, so back is not pressed twice.
            if (eventDuration > 500 && !motionDetected && touchDetected) {
            	onBackPressed();
            }
            // Reset on every lift, so the next press starts with no pending long press.
            touchDetected=false;
        }
        
        // The event is still passed to the view, and its result is returned, so normal clicks and
        // scrolling keep working.
        return v.onTouchEvent(event);
	}
	
}
