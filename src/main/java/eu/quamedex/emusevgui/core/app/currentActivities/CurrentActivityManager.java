/*
 * Static, process-wide record of the screen now in the foreground, kept up to date by the base
 * activities' onResume and onPause, plus a one-slot store for a task that needs a screen. A task
 * asked for while no screen is current goes into waitingJobTask and is replayed by the next
 * onResume. Activity results and permission answers are passed unchanged to the current
 * communication provider.
 */
package eu.quamedex.emusevgui.core.app.currentActivities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import eu.quamedex.emusevgui.core.app.ErrorHandler;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;

public class CurrentActivityManager {
    public static final int CURRENT_ACTIVITY_TASK_CHECK_CONNECTIVITY = 0x109;
    public static final int CURRENT_ACTIVITY_TASK_VIEW_TOAST = 0x113;
    private static Activity currentActivity;
    private static int lastWaitingJobTask = -1;
    private static String message;
    /**
     * -1 means nothing is waiting. Only one task is held, so a second request made while no screen
     * is current replaces the first.
     */
    private static int waitingJobTask = -1;

    public static void doTask(int task) {
        // Any other task is ignored.
        if (task != CURRENT_ACTIVITY_TASK_CHECK_CONNECTIVITY) {
            if (task == CURRENT_ACTIVITY_TASK_VIEW_TOAST) {
                // The toast text is the one kept in message by the two-argument form when it could
                // not show the toast at once.
                CurrentActivityManager.doTask(task, message);
            }
        } else if (currentActivity != null) {
            CommunicationProviderManager.getInstance().getCommunicationProvider().checkConnectivity(currentActivity);
        } else {
            waitingJobTask = task;
        }
    }

    public static void doTask(int task, final String msg) {
        if (task == CURRENT_ACTIVITY_TASK_VIEW_TOAST) {
            if (currentActivity != null) {
                // Toast must be shown on the UI thread, so runOnUiThread lets this method be
                // called from any thread.
                currentActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(currentActivity, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                message = null;
            } else {
                waitingJobTask = task;
            }
            message = msg;
        }
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        CommunicationProviderManager.getInstance().getCommunicationProvider().onActivityResult(activity, requestCode, resultCode, intent);
    }

    public static void onPause(Activity activity) {
        // No screen is current until the next one resumes, so tasks asked for meanwhile wait.
        currentActivity = null;
        ErrorHandler.unregisterCurrentActivity();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CommunicationProviderManager.getInstance().getCommunicationProvider().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onResume(Activity activity) {
        // The screen is set first so the replayed task below finds a current activity and runs
        // instead of being stored again.
        currentActivity = activity;
        // Done before the waiting task is replayed, so a connectivity check runs through the
        // provider as set up here.
        CommunicationProviderManager.getInstance().initCommunicationProviderFromPrefs();
        if (waitingJobTask != -1) {
            lastWaitingJobTask = waitingJobTask;
            CurrentActivityManager.doTask(waitingJobTask);
            // Cleared only after the replay; doTask cannot store the task again because
            // currentActivity is already set.
            waitingJobTask = -1;
        }
        // ErrorHandler is told about the new screen last, matching onPause, which unregisters it.
        ErrorHandler.registerCurrentActivity(activity);
    }

}
