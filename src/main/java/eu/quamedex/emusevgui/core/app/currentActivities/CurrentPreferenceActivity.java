/*
 * Does the same forwarding as CurrentActivity for screens built on PreferenceActivity. Settings
 * screens therefore also count as the current screen for CurrentActivityManager, and they pass
 * activity results and permission answers to the communication provider. Pause, resume and result
 * call the superclass before the manager.
 */
package eu.quamedex.emusevgui.core.app.currentActivities;

import android.content.Intent;
import android.preference.PreferenceActivity;

import androidx.core.app.ActivityCompat;

public class CurrentPreferenceActivity extends PreferenceActivity   implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        CurrentActivityManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onPause(){
        super.onPause();
        CurrentActivityManager.onPause(this);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        CurrentActivityManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CurrentActivityManager.onResume(this);
    }
}
