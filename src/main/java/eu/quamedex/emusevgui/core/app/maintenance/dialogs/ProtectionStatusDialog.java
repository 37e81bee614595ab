/*
 * Shows which protection flags a device reports, as Yes or No rows. onCreate builds the list of
 * flags, each tied to a bit position, and subscribes to the prm_hbb_protection_bits parameter.
 * Each time the parameter's integer value arrives, setListItem tests the row's bit in that value.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.graphics.Color;
import android.os.Bundle;

import java.util.ArrayList;

public class ProtectionStatusDialog extends StatusDialogFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The list must be filled before register is called, because the registered recipient
        // walks itemsList on every update.
        itemsList = new ArrayList<>();

        itemsList.add(new ListItem("Cell Under-voltage", 0));
        itemsList.add(new ListItem("Cell Over-voltage", 1));
        itemsList.add(new ListItem("Discharge Over-current", 2));
        itemsList.add(new ListItem("Charge Over-current", 3));
        itemsList.add(new ListItem("Cell Module Overheat", 4));
        itemsList.add(new ListItem("Leakage", 5));
        itemsList.add(new ListItem("No Cell Communication", 6));
        itemsList.add(new ListItem("Charger Connected", 10));
        itemsList.add(new ListItem("Cell Overheat", 11));
        itemsList.add(new ListItem("No Current Sensor", 12));
        itemsList.add(new ListItem("Pack Under-Voltage", 13));

        register("prm_hbb_protection_bits");
        dialogTitle = "Protection status";
    }

	@Override
	protected void setListItem(int paramValue, ListItem item)
	{
		int bit = item.bit;
		int labelColor;

		// Bits 15, 14, 9, 8 and 7 are masked off first, and then the row's own bit is tested. None
		// of the bits listed above falls in that mask. For example, value 0x0014 with row bit 2
		// gives 0x0004, which is "Yes" in red, while row bit 3 gives 0, which is "No" in green.
		if ((paramValue & ~(1<<15 | 1<<14 | 1<<9 | 1<<8 | 1<<7)& (1<<bit)) > 0)
		{
			item.label = "Yes";
			labelColor = Color.RED;
		}
		else
		{
			item.label = "No";
			labelColor = Color.GREEN;
		}

		item.labelColor = labelColor;

		// Charger Connected (bit 10) keeps its Yes/No text but is always drawn in gray instead of
		// red or green.
		if (bit == 10)
		{
			item.labelColor = Color.GRAY;
		}
	}
}
