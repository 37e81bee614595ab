/*
 * Turns each ListItem into a row showing its name and its label, with the label drawn in the
 * item's own colour.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;

import java.util.ArrayList;

public class StatusDialogAdapter extends ArrayAdapter<ListItem>
{

    public StatusDialogAdapter(Context context, ArrayList<ListItem> itemsList)
    {
        // The resource id is 0 because getView inflates status_dialog_list_item itself instead of
        // letting ArrayAdapter build the rows.
        super(context, 0, itemsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListItem listItem = getItem(position);

        // A recycled row is reused as it is. A new row is inflated only when the list has none to
        // give, and the texts are then overwritten either way.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.status_dialog_list_item, parent, false);
        }

        TextView paramName = convertView.findViewById(R.id.paramName);
        paramName.setText(listItem.name);

        TextView paramValue = convertView.findViewById(R.id.paramValue);
        paramValue.setText(listItem.label);
        paramValue.setTextColor(listItem.labelColor);

        return convertView;
    }

}
