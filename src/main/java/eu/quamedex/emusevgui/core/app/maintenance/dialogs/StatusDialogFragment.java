/*
 * Base for dialogs that show one integer device parameter as a list of labelled rows. A subclass
 * fills itemsList, sets dialogTitle and calls register in its onCreate. onCreateDialog then binds
 * the list to an adapter, and onStart pushes the parameter's current value once. Later value
 * changes reach the same recipient, which rewrites every row through setListItem and refreshes the
 * adapter. Dismissing the dialog unregisters the recipient and empties the list.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParamDataRecipientStub;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.util.ArrayList;

abstract public class StatusDialogFragment extends DialogFragment
{

    /**
     * Owned by the subclass and shared with the adapter, so changes to its items show up after
     * notifyDataSetChanged.
     */
    protected ArrayList<ListItem> itemsList;
    private StatusDialogAdapter adapter;
    private ParamDataRecipientStub mParamRecipient;
    /**
     * Stays -1 until register returns the id from ParametersList.
     */
    private int mParamId = -1;
    /**
     * Must be set before onCreateDialog runs, because the title is read only there.
     */
    protected String dialogTitle = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // A null root is passed because the AlertDialog supplies the parent once the view is set
        // on the builder.
        @SuppressLint("InflateParams") View positionsView = inflater.inflate(R.layout.battery_status_dialog, null);

        builder.setView(positionsView);
        builder.setCancelable(true)
                .setNegativeButton("Close", null)
                .setTitle(dialogTitle);

        ListView listView = positionsView.findViewById(R.id.listView);

        adapter = new StatusDialogAdapter(activity, itemsList);

        listView.setAdapter(adapter);

        //Keep the screen on
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Dialog dialog = builder.create();
        // Taps outside the dialog do not close it; the Close button and back navigation still do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Unregisters with the id and recipient stored by register, so this pairing must match
        // what register created.
        ParametersList.getInstance().unregisterParamDataRecipient(mParamId, mParamRecipient);
        itemsList.clear();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Feeds the value ParametersList already holds, so rows are filled when the dialog appears
        // instead of after the next update.
        mParamRecipient.onParamDataChanged(mParamId,
                ParametersList.getInstance().getParameter(mParamId));
    }

    protected void register(String paramName)
    {
        mParamRecipient = new ParamDataRecipientStub()
        {
            @Override
            public void onParamDataChanged(int paramId, IParameter param)
            {
                // Updates without a value, or with a non-integer parameter, are ignored, so the
                // rows keep their last labels.
                if (param.hasValue() && param instanceof IIntParameter)
                {
                    int paramValue = ((IIntParameter) param).getIntValue();

                    for (ListItem listItem : itemsList)
                    {
                        setListItem(paramValue, listItem);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        };

        // The returned id is kept both to fetch the value in onStart and to unregister in
        // onDismiss.
        mParamId = ParametersList.getInstance().registerParamDataRecipient(paramName, mParamRecipient);
    }

    abstract protected void setListItem(int paramValue, ListItem item);

}
