/*
 * Lists pins, each tied to one bit of the integer handed to setListItem, and shows On in green
 * when that bit is set and Off in yellow otherwise. A fixed set of rows is always present. More
 * rows are added when the version string parameter ends in one of several suffixes, and each
 * suffix is tested separately.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.graphics.Color;
import android.os.Bundle;

import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.util.ArrayList;

public class PinStatusDialog extends StatusDialogFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String version = ((IStringParameter)ParametersList.getInstance().getParamByName("prm_str_version")).getStringValue();
		// With no version string, every suffix test below fails and only the fixed rows remain.
		if (version == null)
		{
			version = ""; 			// avoid NULL's
		}
		
		itemsList = new ArrayList<>();
		itemsList.add(new ListItem("Speed Sensor", 1));
		itemsList.add(new ListItem("Fast Charge Switch", 2));
		itemsList.add(new ListItem("Charger Mains AC Sense", 3));
		itemsList.add(new ListItem("Ignition Key", 4));
		itemsList.add(new ListItem("Leakage Sensor", 15));
		itemsList.add(new ListItem("Heater Enable", 5));

		itemsList.add(new ListItem("Sound Buzzer", 7));
		itemsList.add(new ListItem("Battery Low Indication", 8));
		itemsList.add(new ListItem("Charging Indication", 9));
		itemsList.add(new ListItem("Charging Enable", 10));
		itemsList.add(new ListItem("State Of Charge", 11));
		itemsList.add(new ListItem("Battery Contactor", 12));
		itemsList.add(new ListItem("Battery Fan", 13));
		itemsList.add(new ListItem("Power Reduction", 16));
		itemsList.add(new ListItem("Charging Interlock", 17));
		itemsList.add(new ListItem("DCDC Control", 24));
		itemsList.add(new ListItem("Contactor Pre-charge", 26));

		if (version.endsWith("Eltek_SmartPack_Charger"))
		{
			itemsList.add(new ListItem("ESM Recitfier Current Limit", 25));
		}

		if (version.endsWith("Analog_signal_controlled_Elcon"))
		{
			itemsList.add(new ListItem("Analog Charger Control", 18));
		}

		if (version.endsWith("Margen"))
		{
			itemsList.add(new ListItem("BMS Failure", 22));
			itemsList.add(new ListItem("Equalization Enable", 23));
		}

		if (version.endsWith("ZVU"))
		{
			itemsList.add(new ListItem("ZVU Boost Charge", 19));
			itemsList.add(new ListItem("ZVU Slow Charge", 20));
			itemsList.add(new ListItem("ZVU Buffer Mode", 21));
		}
		
		register("prm_hbb_pin_bits");

		dialogTitle = "Pin status";
	}

	@Override
	protected void setListItem(int v, ListItem item)
	{
		// The highest bit any row reads is 26, so 1 << bit stays a positive int and the masked
		// comparison with 0 works.
		v &= 0x07ffffff;		// clear bits 27 and up
		
		int bit = item.bit;
		// Example: v with bit 26 set shows the Contactor Pre-charge row as On.
		if ((v & (1<<bit)) > 0)
		{
			item.label = "On";
			item.labelColor = Color.GREEN;
		}
		else
		{
			item.label = "Off";
			item.labelColor = Color.YELLOW;
		}
	}
}
