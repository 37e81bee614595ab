/*
 * Shows five battery checks, each tied to one bit of the integer handed to setListItem, with a
 * label and colour per row. The items list, register and dialogTitle belong to
 * StatusDialogFragment.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.graphics.Color;
import android.os.Bundle;

import java.util.ArrayList;

public class BatteryStatusDialog extends StatusDialogFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		itemsList = new ArrayList<>();
		itemsList.add(new ListItem("Cell voltages", 0));
		itemsList.add(new ListItem("Cell module temp.", 1));
		itemsList.add(new ListItem("Cell balancing rates", 2));
		itemsList.add(new ListItem("Number of live cells", 3));
		itemsList.add(new ListItem("External cell temp.", 5));

		register("prm_hbb_status_bits");

		dialogTitle = "Battery status";
	}


	@Override
	protected void setListItem(int v, ListItem item)
	{
		v = v & ~0xd0;		// clear bits 4, 6 and 7

		int bit = item.bit;
		if (bit == 3)
		{
			// live cell count
			v ^= (1<<bit);			// reverse
		}

		// Example: v = 0x0A clears nothing, flips bit 3 to give 0x02, so only the bit-1 row reads
		// Valid.
		if ((v & (1<<bit)) > 0)
		{
			item.label = "Valid";
			item.labelColor = Color.GREEN;
		}
		else
		{
			if (bit < 3)
			{
				item.label = "Invalid";
				// The colour depends on bits 0 to 2 together: red when none of them is set, yellow
				// when at least one is.
				if ((v & 0x07) == 0)
				{
					item.labelColor = Color.RED;
				}
				else
				{
					item.labelColor = Color.YELLOW;
				}
			}
			else if (bit == 5)
			{
				item.label = "Unavailable";
				item.labelColor = Color.GRAY;
			}
			else
			{
				item.label = "Invalid";
				item.labelColor = Color.YELLOW;
			}
		}

	}
}
