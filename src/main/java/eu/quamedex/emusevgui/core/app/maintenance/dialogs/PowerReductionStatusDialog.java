/*
 * Shows four power-reduction causes from bits 0, 1, 2 and 5 of the integer handed to setListItem.
 * A set bit reads Yes in yellow and a clear one No in green.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

import android.graphics.Color;
import android.os.Bundle;

import java.util.ArrayList;

public class PowerReductionStatusDialog extends StatusDialogFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        itemsList = new ArrayList<>();
        itemsList.add(new ListItem("Low voltage", 0));
        itemsList.add(new ListItem("High current", 1));
        itemsList.add(new ListItem("High cell module temperature", 2));
        itemsList.add(new ListItem("High cell temperature", 5));

        register("prm_hbb_reduction_bits");

        dialogTitle = "Power reduction status";
    }

    @Override
    protected void setListItem(int v, ListItem item)
    {
        v = v & ~0xd8;		// clear bits 3, 4, 6 and 7

        int bit = item.bit;
        // Example: v = 0x22 sets bits 1 and 5, so High current and High cell temperature show Yes.
        if ((v & (1<<bit)) > 0)
        {
            item.label = "Yes";
            item.labelColor = Color.YELLOW;
        }
        else
        {
            item.label = "No";
            item.labelColor = Color.GREEN;
        }
    }
}
