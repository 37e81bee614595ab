/*
 * Renders the flat item list of CellsDetailsDialog, one row per item. A Group becomes a bold
 * header that names the columns, and a Cell shows its values. use_external_temperature picks the
 * layout and decides whether the external-temperature column is looked up and filled.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;

import java.util.ArrayList;

public class CellsDialogAdapter extends ArrayAdapter<CellsDetailsDialog.Item>
{
	String temperatureUnits = "";
	boolean use_external_temperature = false;

	public CellsDialogAdapter(Context context, ArrayList<CellsDetailsDialog.Item> nodes, String tempUnits, Boolean use_external_temp_)
	{
		// Resource 0 is passed because getView inflates its own layouts.
		super(context, 0, nodes);
		temperatureUnits = tempUnits;
		use_external_temperature = use_external_temp_;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final CellsDetailsDialog.Item item = getItem(position);

		// Recycled rows are reused as they are, since all rows in one adapter use the same layout.
		if (convertView == null)
		{
			int layoutId;
			if (use_external_temperature)
			{
				layoutId = R.layout.cell_details_list_item_ext;
			}
			else
			{
				layoutId = R.layout.cell_details_list_item;
			}

			convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}

		TextView paramName			= convertView.findViewById(R.id.paramName);
		TextView paramVoltage		= convertView.findViewById(R.id.paramVoltage);
		TextView paramTemp			= convertView.findViewById(R.id.paramTemperature);
		TextView paramTempExt		= null;
		if (use_external_temperature)
		{
			paramTempExt = convertView.findViewById(R.id.paramTemperatureExt);
		}
		TextView paramBalance		= convertView.findViewById(R.id.paramBalancing);

		if (item instanceof CellsDetailsDialog.Group)
		{
			// Ids are zero-based and shown from 1, so group 0 reads "Group 1".
			paramName.setText("Group " + (((CellsDetailsDialog.Group) item).id+1));
			paramName.setTypeface(null, Typeface.BOLD);
			paramVoltage.setText("U(V)");
			paramTemp.setText(temperatureUnits);
			paramBalance.setText("B(%)");
			if (use_external_temperature) {
				paramTempExt.setText("ex" + temperatureUnits);
			}

			convertView.setBackgroundColor(Color.BLACK);
		}
		else if (item instanceof CellsDetailsDialog.Cell)
		{
			CellsDetailsDialog.Cell cell = (CellsDetailsDialog.Cell) item;

			paramName.setText("Cell " + (cell.id+1));
			// Typeface and background are set again on every cell row because a recycled view may
			// have been a bold black header.
			paramName.setTypeface(null, Typeface.NORMAL);
			// String.format uses the default locale, so the decimal separator follows the device
			// setting.
			paramVoltage.setText(String.format("%.2f", cell.voltage));			// format 2 decimals
			paramTemp.setText(String.format("%.0f", cell.temperature));		// format no decimal
			if (use_external_temperature) {
				paramTempExt.setText(String.format("%.0f", cell.ext_temperature));        // format no decimal
			}
			paramBalance.setText(String.format("%.0f", cell.balancing));		// format no decimal

			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			paramName.setText("< Bad format >");
		}

		return convertView;
	}
}
