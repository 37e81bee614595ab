/*
 * Base screen that reports its lifecycle to CurrentActivityManager, so the manager always knows
 * the foreground screen and can run waiting tasks. Activity results and permission answers also go
 * through the manager to the communication provider. The pause, resume and activity-result
 * overrides call the superclass before the manager.
 */
package eu.quamedex.emusevgui.core.app.currentActivities;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

public class CurrentActivity extends Activity   implements ActivityCompat.OnRequestPermissionsResultCallback {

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
        // No superclass call here; the permission answer goes straight to the manager.
        CurrentActivityManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CurrentActivityManager.onResume(this);
    }
}
