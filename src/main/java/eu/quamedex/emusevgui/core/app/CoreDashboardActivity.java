/*
 * Dims the display by launching BlackScreenActivity when ignition and charging are off and the
 * user has not touched the screen for the configured timeout. It listens to the ignition and
 * charging-stage parameters and to shared preferences; each parameter change and a once-per-second
 * timer run updateScreenDimming, which opens or closes the black screen. The last created instance
 * sits in a static field so the black screen can reach it. blackScreenIsActive is set on launch
 * and cleared in onActivityResult for request code 187.
 */
package eu.quamedex.emusevgui.core.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivity;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.parameters.IBooleanParameter;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParameterDescriptor;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;

public class CoreDashboardActivity extends CurrentActivity implements IParamDataRecipient, SharedPreferences.OnSharedPreferenceChangeListener {

    public static CoreDashboardActivity mInstance;

    public static CoreDashboardActivity getInstance() {
        return mInstance;

    }
	private ParameterDescriptor ignitionParam;
	/**
	 * False between onPause and onResume; while false and no black screen is shown,
	 * updateScreenDimming counts as user activity, so dimming does not start over another
	 * activity.
	 */
	private boolean dashboardActive = true;
	private boolean ignitionActive = false;

	private ParameterDescriptor chargingStageParam;
	private boolean chargingActive = false;

	/**
	 * One-shot flags set when ignition or charging flips, letting the black screen start at once
	 * despite recent touches; cleared at the end of each updateScreenDimming that passes the
	 * dimmingEnabled check.
	 */
	private boolean ignitionChanged = false;
	private boolean chargingChanged = false;
	private boolean blackScreenIsActive = false;
	private BlackScreenActivity blackScreenActivity = null;
	private boolean dimDuringError = false;
	private boolean dimmingEnabled = false;
    /**
     * Milliseconds; the initial 10 stands until updatePreferences replaces it with the stored
     * seconds times 1000, e.g. 10 becomes 10000 ms.
     */
    private int dimmingTimeout = 10;
    private long lastUserTouch;
    private boolean userActivityDetected = false;

    public CoreDashboardActivity() {
        super();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (mInstance != null) {
            // Calls the old instance's onDestroy directly so its listeners, timer and parameter
            // registrations are removed before this one takes over.
            mInstance.onDestroy();
        }
        mInstance = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        onUserTouched();
		dimmingHandler.postDelayed(dimmingCheck, 1000);
		ignitionParam = ParametersList.getInstance().registerParamDataRecipientWithDescriptor(getString(R.string.prm_bln_ignition_in_state), this);
		chargingStageParam = ParametersList.getInstance().registerParamDataRecipientWithDescriptor(getString(R.string.prm_int_charging_stage), this);
		// Pushes the current values through the normal handler; dimmingEnabled is still false
		// here, so any change flags set now stay pending until dimming is enabled.
		onParamDataChanged(ignitionParam.id, ignitionParam.param);
		onParamDataChanged(chargingStageParam.id, chargingStageParam.param);

        updatePreferences(SharedPreferencesManager.getSharedPreferences());
        SharedPreferencesManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferencesManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        dimmingHandler.removeCallbacks(dimmingCheck);
        ParametersList.getInstance().unregisterParamDataRecipient(getString(R.string.prm_bln_ignition_in_state), this);
        ParametersList.getInstance().unregisterParamDataRecipient(getString(R.string.prm_int_charging_stage), this);
    }

	@Override
	public void onParamDataChanged(int paramId, IParameter param) {
		try {
			if (paramId == ignitionParam.id) {
				// A parameter of the wrong type returns from the whole method, skipping
				// updateScreenDimming.
				if (!(param instanceof IBooleanParameter)) {
					return ;
				}
				if (!param.hasValue()) {
					ignitionActive  = false;
				} else {
					boolean newIgnition = ((IBooleanParameter) param).getBooleanValue();
                    if (ignitionActive != newIgnition)
				    	ignitionChanged = true;
					ignitionActive = newIgnition;
				}

			} 
			if (paramId == chargingStageParam.id) {
				if (!(param instanceof IIntParameter)) {
					return ;
				}
				if (!param.hasValue()) {
						chargingActive = false;
				} else {
					// Any non-zero stage counts as charging, e.g. stage 3 sets chargingActive true
					// and stage 0 false.
					boolean newCharging = ((IIntParameter) param).getIntValue() != 0;
                    if (chargingActive != newCharging)
					chargingChanged = true;
					chargingActive = newCharging;
				}

			}

			updateScreenDimming();

		} catch (Exception e) {
			ignitionActive = chargingActive = false;
		}
		
		
		
	}

	private void updateScreenDimming() {
		if (!dimmingEnabled) 
			return;
		if (!dashboardActive && blackScreenIsActive == false) 
			onUserTouched();
		
		// Ignition, charging, or an error while dimDuringError is off keeps the screen lit and
		// closes an open black screen.
		if (ignitionActive || chargingActive || (ErrorHandler.getError() != ErrorHandler.STATUS_NO_ERROR && !dimDuringError)) {
			if (blackScreenIsActive) {
				try {
					if (blackScreenActivity != null) {
						blackScreenActivity.close();	 
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} else if (!blackScreenIsActive) {
			// Launches once the touch timeout has expired, or right after ignition or charging
			// changed; blackScreenIsActive is set at once so later checks do not launch a second
			// one.
			if (!userActivityDetected || ignitionChanged || chargingChanged) {
				Intent intent = new Intent();
				intent.setClass(this, BlackScreenActivity.class);				
				startActivityForResult(intent, 187);
				blackScreenIsActive = true;
			} 
		}
		
		ignitionChanged = false;
		chargingChanged = false;
	}

    Handler dimmingHandler = new Handler();
	Runnable dimmingCheck = new Runnable() {
		@Override
		public void run() {
			if (dimmingEnabled) {
                // With a 10000 ms timeout, a touch at time t is forgotten at the first check after
                // t + 10000 ms.
                if (userActivityDetected && System.currentTimeMillis() - lastUserTouch > dimmingTimeout) {
                    userActivityDetected = false;
                }
				updateScreenDimming();
			}
			// Reposts itself every second until onDestroy, whether or not dimming is enabled.
			dimmingHandler.postDelayed(this, 1000);
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
		try {
			dashboardActive  = false;
		
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			dashboardActive = true;
            onUserTouched();

		} catch (Exception e) {
			
		}		
	}
	
	public void setBlackScreenActivity(BlackScreenActivity activity) {
		blackScreenActivity = activity;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 187) {
            blackScreenIsActive = false;
            // A user-closed black screen counts as a touch, so the timeout restarts before the
            // screen dims again.
            if (resultCode == BlackScreenActivity.USER_CANCELLED)
                onUserTouched();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
	public void stop() {
		// Stops communication before System.exit ends the whole process.
		CommunicationProviderManager.getInstance().getCommunicationProvider().stop(this, true);
		System.exit(0);
	}

    public void onUserTouched() {
        userActivityDetected = true;
        lastUserTouch = System.currentTimeMillis();
    }

	public void updatePreferences(SharedPreferences prefs) {
		dimmingEnabled = prefs.getBoolean(Preferences.PREFERENCE_DIMMING, false);
		dimDuringError = prefs.getBoolean(Preferences.PREFERENCE_DIM_DURING_ERROR, false);
        dimmingTimeout = prefs.getInt(Preferences.PREFERENCE_DIMMING_TIMEOUT, 10)*1000;
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        updatePreferences(prefs);
    }

	

	

}
