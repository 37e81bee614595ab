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

/**
 * Renders CellsDetailsDialog items. Group rows become bold column headers and Cell rows show
 * values. The layout is chosen once from the external-temperature flag, so recycled views always
 * have a matching shape.
 */
public class CellsDialogAdapter extends ArrayAdapter<CellsDetailsDialog.Item>
{
	String temperatureUnits = "";
	boolean use_external_temperature = false;

	public CellsDialogAdapter(Context context, ArrayList<CellsDetailsDialog.Item> nodes, String tempUnits, Boolean use_external_temp_)
	{
		super(context, 0, nodes);
		temperatureUnits = tempUnits;
		use_external_temperature = use_external_temp_;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final CellsDetailsDialog.Item item = getItem(position);

		if (convertView == null)
		{
			int el;
			if (use_external_temperature)
			{
				el = R.layout.cell_details_list_item_ext;
			}
			else
			{
				el = R.layout.cell_details_list_item;
			}

			convertView = LayoutInflater.from(getContext()).inflate(el, parent, false);
		}

		TextView paramName			= (TextView)convertView.findViewById(R.id.paramName);
		TextView paramVoltage		= (TextView)convertView.findViewById(R.id.paramVoltage);
		TextView paramTemp			= (TextView)convertView.findViewById(R.id.paramTemperature);
		TextView paramTempExt		= null;
		if (use_external_temperature)
		{
			// paramTempExt stays null when no external temperature is used. Every use of it below
			// is guarded by the same flag.
			paramTempExt = (TextView) convertView.findViewById(R.id.paramTemperatureExt);
		}
		TextView paramBalance		= (TextView)convertView.findViewById(R.id.paramBalancing);

		if (item instanceof CellsDetailsDialog.Group)
		{
			// Ids are zero-based. They are shown one-based.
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
			CellsDetailsDialog.Cell c = (CellsDetailsDialog.Cell) item;

			paramName.setText("Cell " + (c.id+1));
			paramName.setTypeface(null, Typeface.NORMAL);
			paramVoltage.setText(String.format("%.2f", c.voltage));			// format 2 decimals
			paramTemp.setText(String.format("%.0f", c.temperature));		// format no decimal
			if (use_external_temperature) {
				paramTempExt.setText(String.format("%.0f", c.ext_temperature));        // format no decimal
			}
			paramBalance.setText(String.format("%.0f", c.balancing));		// format no decimal

			// A recycled header row keeps its black background unless it is reset here.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			paramName.setText("< Bad format >");
		}

		return convertView;
	}
}
