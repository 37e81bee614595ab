/*
 * Turns a press-and-hold anywhere on the screen into a back navigation, and keeps the screen on
 * while the activity exists. A subclass sets mView and calls init, which installs this class as
 * touch and long-click listener on every touchable view. onTouch records the press start, tracks
 * the bounding box of the finger path and schedules backRunnable 500 ms ahead. If the path stays
 * within 10 pixels on both axes, either that runnable or a release after more than 500 ms calls
 * onBackPressed. The two paths share touchDetected.
 */
package eu.quamedex.emusevgui.core.app.maintenance;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import eu.quamedex.emusevgui.core.app.currentActivities.CurrentActivity;
import eu.quamedex.emusevgui.core.utils.ActivityOrientation;

public class GenericStatusActivity extends CurrentActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
    protected View mView;

    private boolean touchDetected	= false;
    private boolean motionDetected	= false;
    /**
     * Event time of the last DOWN, on the uptimeMillis clock, so backRunnable can compare it with
     * SystemClock.uptimeMillis().
     */
    private long downTimestamp;

    /**
     * Bounding box of all pointer positions since the last DOWN, in the touched view's
     * coordinates.
     */
    private float lowestX;
    private float lowestY;
    private float highestX;
    private float highestY;

    Handler handler = new Handler();
    Runnable backRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The elapsed time is checked again because the runnable may run at exactly 500 ms:
            // with DOWN at 1000 and the run at 1500 the test fails, and the release then does the
            // going back.
            if ((SystemClock.uptimeMillis() - downTimestamp > 500) && !motionDetected && touchDetected)
            {
                onBackPressed();
                // Done once: the release that follows must not go back again.
                touchDetected = false;
            }
        }
    };

    protected void init()
    {
        // Nothing is wired until a subclass has assigned mView before calling init.
        if (mView == null)
        {
            return;
        }

        mView.setOnClickListener(this);
        for (View v : mView.getTouchables())
        {
            v.setOnTouchListener(this);
            v.setOnLongClickListener(this);
        }
    }

    @Override
    public void onContentChanged()
    {
    }

    /**
     * Clicks need no action, but registering this listener makes mView clickable.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public boolean onLongClick(View v)
    {
        onBackPressed();
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchDetected = true;
            motionDetected = false;
            downTimestamp = event.getEventTime();

            // Any earlier pending copy is not removed here; MOVE removes it on real motion and UP
            // removes it on release.
            handler.postDelayed(backRunnable, 500);

            // The bounds are reset so the first MOVE sample sets both min and max; -1 assumes
            // coordinates are never negative.
            lowestX		= Float.MAX_VALUE;		// init
            highestX 	= -1;
            lowestY		= Float.MAX_VALUE;
            highestY 	= -1;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            float x;
            float y;
            // Batched historical samples are included so a quick movement between two reported
            // events still widens the box.
            int size = event.getHistorySize();
            for (int i=0; i<size; i++)
            {
                x	= event.getHistoricalX(i);
                y	= event.getHistoricalY(i);
                if (lowestX > x) lowestX	= x;
                if (highestX < x) highestX	= x;
                if (lowestY > y) lowestY	= y;
                if (highestY < y) highestY	= y;
            }

            x	= event.getX();
            y	= event.getY();
            if (lowestX > x) lowestX	= x;
            if (highestX < x) highestX	= x;
            if (lowestY > y) lowestY	= y;
            if (highestY < y) highestY	= y;

            // Example: X seen from 100 to 112 spans 12 > 10, so the hold counts as a movement and
            // the pending back is cancelled.
            if (highestX-lowestX > 10 || highestY-lowestY > 10)
            {
                motionDetected = true;
                handler.removeCallbacks(backRunnable);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            long duration = event.getEventTime() - event.getDownTime();
            handler.removeCallbacks(backRunnable);
            // Covers the case where the runnable ran too early to act: DOWN at 0 and UP at 650,
            // with no motion, goes back here.
            if ( (duration > 500) && !motionDetected && touchDetected)
            {
                onBackPressed();
            }
            touchDetected = false;
        }

        // Passing the event on to the view keeps its own pressed state, click and long-click
        // handling.
        return v.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ActivityOrientation.add(this);
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected void onDestroy()
    {
        ActivityOrientation.remove(this);

        // Drops a pending back so it cannot run after the activity is destroyed.
        handler.removeCallbacks(backRunnable);
        super.onDestroy();
    }
}
