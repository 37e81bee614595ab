/*
 * Alert dialog fragment showing an error title and message from its arguments, with a Cancel
 * button and, when the "link" flag is set, a View button that opens BmsStatusActivity. Back
 * presses and outside touches do not dismiss it, and every dismissal calls
 * ErrorHandler.resetDialog.
 */
package eu.quamedex.emusevgui.core.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;

public class ErrorDialog extends DialogFragment  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must contain "title" and "msg"; a missing "link" key reads as false.
        Bundle params = getArguments();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(params.getString("msg"))
                .setTitle(params.getString("title"));
        builder.setNegativeButton("Cancel", null);
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        if (params.getBoolean("link")) {
            builder.setNeutralButton("View", (dialog, which) ->{
                getActivity().startActivity(new Intent(getActivity(), BmsStatusActivity.class));
            });
        }
        // Keeps the host activity's screen on; the flag stays after the dialog closes.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override 
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	ErrorHandler.resetDialog();
    }
    	
}
