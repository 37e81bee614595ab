/*
 * Full-screen black activity that drops the window brightness to near zero while keeping the
 * screen on, and closes on any click, touch or back press. On creation it registers itself with
 * the running dashboard so the dashboard can close it, and it clears that link when closing.
 * Closing always goes through onBackPressed, which sets USER_CANCELLED as the result the dashboard
 * reads in onActivityResult.
 */
package eu.quamedex.emusevgui.core.app;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivity;
import eu.quamedex.emusevgui.core.utils.ActivityOrientation;

public class BlackScreenActivity extends CurrentActivity implements View.OnClickListener, View.OnTouchListener {
	View blackScreenView;
	/**
	 * Result code the dashboard treats as user activity, restarting its dimming timeout.
	 */
	final static int USER_CANCELLED = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityOrientation.add(this);
		setContentView(R.layout.black_screen);
		blackScreenView = findViewById(R.id.black_screen);
		blackScreenView.setOnClickListener(this);
		blackScreenView.setOnTouchListener(this);	
		CoreDashboardActivity dashboard = CoreDashboardActivity.getInstance();
		if (dashboard != null) {
			dashboard.setBlackScreenActivity(this);
		}
		
		Window window = getWindow();
	    WindowManager.LayoutParams layoutParams = window.getAttributes();
	    // Brightness is a fraction from 0 to 1; .01f overrides the system brightness for this
	    // window only.
	    layoutParams.screenBrightness = .01f;
	    window.setAttributes(layoutParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

    @Override
    protected void onDestroy() {
        ActivityOrientation.remove(this);
        super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
		this.onBackPressed();
		
	}
	
	@Override
	public void onBackPressed() {
		setResult(USER_CANCELLED);
		CoreDashboardActivity dashboard = CoreDashboardActivity.getInstance();
		if (dashboard != null) {
			dashboard.setBlackScreenActivity(null);
		}

		super.onBackPressed();
	}
	
	public void close() {
		onBackPressed();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onBackPressed();
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		onBackPressed();
		return false;
	}

}
