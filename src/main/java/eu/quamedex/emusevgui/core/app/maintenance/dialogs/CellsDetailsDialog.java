/*
 * Builds a live table of per-cell voltage, temperature, optional external temperature and
 * balancing, grouped by cell string. onCreate registers this fragment for up to four float-array
 * parameters, each paired with three integer parameters giving the string number, first cell index
 * and packet size. Each time an array arrives, onParamDataChanged reads that trio and writes the
 * values into Cell objects found or created through getGroupIndex and getCell. itemsList is one
 * flat list shared with CellsDialogAdapter: each Group is followed by its cells in ascending id
 * order, with group ids running upwards from 0. onDismiss stops updates and empties that list.
 */
package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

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
import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;
import eu.quamedex.emusevgui.core.parameters.IFloatArrayParameter;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.utils.Units;

import java.util.ArrayList;

public class CellsDetailsDialog extends DialogFragment implements IParamDataRecipient 
{
    /**
     * Marker type so Group and Cell rows can share one list and one adapter.
     */
    public interface Item {}

    static class Group implements Item
    {
        public final int id;
        /**
         * Number of Cell items directly after this group in itemsList; their ids run from
         * firstCellId to firstCellId + size - 1.
         */
        public int size 						= 0;
        /**
         * -1 together with size 0 means the group holds no cells yet.
         */
        public int firstCellId 					= -1;

        public Group(int _id)
        {
            id = _id;
        }
    }

    class Cell implements Item
    {
        float voltage 							= 0.0f;
        float temperature 						= 0.0f;
        float ext_temperature 					= 0.0f;
        float balancing							= 0.0f;
        public final int id;

        public Cell(int _id)
        {
            id = _id;
        }
    }

    IParameter param_voltage_group;
    IParameter param_voltage_first_cell_number;
    IParameter param_voltage_group_size;

    IParameter param_temp_group;
    IParameter param_temp_first_cell_number;
    IParameter param_temp_group_size;

    IParameter ext_param_temp_group;
    IParameter ext_param_temp_first_cell_number;
    IParameter ext_param_temp_group_size;

    IParameter param_balancing_group;
    IParameter param_balancing_first_cell_number;
    IParameter param_balancing_group_size;

    boolean use_external_temperature			= false;

    /**
     * Ids returned by registerParamDataRecipient; onParamDataChanged compares against them to tell
     * which array arrived.
     */
    int paramId_voltage_cells					= -1;

    int paramId_temp_cells 						= -1;
    /**
     * Stays -1 when external temperatures are not used.
     */
    int ext_paramId_temp_cells 					= -1;

    int paramId_balancing_cells					= -1;

    public ArrayList<Item> itemsList;
    public CellsDialogAdapter adapter;

    enum CellParamType {
        CELL_VOLTAGE, CELL_TEMPERATURE, CELL_EXT_TEMPERATURE, CELL_BALANCING
    }

    private Group getGroup(int item_index)
    {
        return (Group)itemsList.get(item_index);
    }
    private int getGroupIndex(int groupNumber)
    {
        // An empty list gets Group 0 first, so index 0 always holds a Group.
        if (itemsList.size() == 0)
        {
            itemsList.add(new Group(0));
        }

        int item_index 	= 0;
        Group group     = (Group)itemsList.get(item_index);

        // Zero or negative group numbers map to index 0.
        if (groupNumber > 0)
        {
            // each group item is followed by its cell items
            while (group.id < groupNumber)
            {
                // Skips the group header and its cells to reach the next header. Example: with [G0
                // of 2 cells, C, C, G1 of 1 cell, C], group 1 is found at index 3, and asking for
                // group 2 lands on index 5, past the end.
                item_index 	+= 1 + group.size;
                try
                {
                    group = getGroup(item_index);
                }
                catch (IndexOutOfBoundsException e)
                {
                    // Walking by sizes only runs off at the end of the list, so appending there
                    // keeps the group ids consecutive.
                    group = new Group(group.id + 1);
                    itemsList.add(group);
                }
            }
        }

        return item_index;
    }

    /**
     * Widens the group's cell range until it covers cell_id, then returns that cell. Inserting
     * cells shifts every later group, so indexes from getGroupIndex are valid only until the next
     * insert into an earlier group.
     */
    private Cell getCell(int item_group_index, int cell_id)
    {
        Group group	= getGroup(item_group_index);
        // First cell of an empty group goes straight after the header; the two loops below then
        // add nothing.
        if (group.firstCellId == -1 && group.size == 0)
        {
            itemsList.add(item_group_index+1, new Cell(cell_id));
            group.firstCellId	= cell_id;
            group.size	+= 1;
        }
        // Extends the range downwards one cell at a time. Example: cells 4 and 5 with a request
        // for 2 insert 3, then 2, at the front, giving firstCellId 2 and size 4.
        while (group.firstCellId > cell_id)
        {
            itemsList.add(item_group_index+1, new Cell(--group.firstCellId));
            group.size	+= 1;
        }
        // Extends upwards by appending after the last cell: from cells 2 to 5, a request for 7
        // adds 6 and 7.
        while ((group.firstCellId + group.size-1) < cell_id)
        {
            itemsList.add(item_group_index + group.size+1, new Cell(group.firstCellId + group.size));
            group.size	+= 1;
        }

        return (Cell)itemsList.get(item_group_index + 1 + (cell_id - group.firstCellId));
    }

    /**
     * Fahrenheit is C × 1.8 + 32, so 25 °C becomes 77; both values are fixed when the fragment is
     * constructed.
     */
    float temperatureFactor = (Units.useFahrenheit() ? 1.8f : 1.0f);								// is Fahrenheit?
    float temperatureOffset = (Units.useFahrenheit() ? 32f : 0.0f);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Bundle.getBoolean returns false when the key is absent.
        use_external_temperature = args.getBoolean("USE_EXTERNAL_TEMP");

        // The trio of integer parameters is only read, not registered; it is read when the
        // matching array arrives.
        param_voltage_group				= ParametersList.getInstance().getParamByName("int_voltage_detail_cell_string_number");
        param_voltage_first_cell_number	= ParametersList.getInstance().getParamByName("int_voltage_detail_first_cell_index_in_packet");
        param_voltage_group_size		= ParametersList.getInstance().getParamByName("int_voltage_detail_packet_size");
        paramId_voltage_cells			= ParametersList.getInstance().registerParamDataRecipient("fltarr_voltage_detail_cell_voltages", this);

        param_temp_group				= ParametersList.getInstance().getParamByName("int_temperature_detail_cell_string_number");
        param_temp_first_cell_number	= ParametersList.getInstance().getParamByName("int_temperature_detail_first_cell_index_in_packet");
        param_temp_group_size			= ParametersList.getInstance().getParamByName("int_temperature_detail_packet_size");
        paramId_temp_cells				= ParametersList.getInstance().registerParamDataRecipient("fltarr_temperature_detail_cell_temperatures", this);


        if (use_external_temperature)
        {
            ext_param_temp_group 				= ParametersList.getInstance().getParamByName("ext_int_temperature_detail_cell_string_number");
            ext_param_temp_first_cell_number	= ParametersList.getInstance().getParamByName("ext_int_temperature_detail_first_cell_index_in_packet");
            ext_param_temp_group_size			= ParametersList.getInstance().getParamByName("ext_int_temperature_detail_packet_size");
            ext_paramId_temp_cells				= ParametersList.getInstance().registerParamDataRecipient("ext_fltarr_temperature_detail_cell_temperatures", this);
        }

        param_balancing_group				= ParametersList.getInstance().getParamByName("int_balancing_detail_cell_string_number");
        param_balancing_first_cell_number	= ParametersList.getInstance().getParamByName("int_balancing_detail_first_cell_index_in_packet");
        param_balancing_group_size			= ParametersList.getInstance().getParamByName("int_balancing_detail_packet_size");
        paramId_balancing_cells				= ParametersList.getInstance().registerParamDataRecipient("fltarr_balancing_detail_cell_balancing_current", this);

        // Created before any data is delivered, and handed to the adapter in onCreateDialog so
        // both share it.
        itemsList	= new ArrayList<>();

        if (use_external_temperature)
        {
            // The external-temperature setup adds a fourth code to the polling set.
            Polling.set(new String[]{"BV2", "BB2", "BT2", "BT4"}, true);
        }
        else
        {
            Polling.set(new String[]{"BV2", "BB2", "BT2"}, true);
        }
    }

    private void unregister()
    {
        ParametersList.getInstance().unregisterParamDataRecipient(paramId_voltage_cells, this);
        ParametersList.getInstance().unregisterParamDataRecipient(paramId_temp_cells, this);
        // Mirrors onCreate: the external-temperature recipient was registered only in that mode.
        if (use_external_temperature)
        {
            ParametersList.getInstance().unregisterParamDataRecipient(ext_paramId_temp_cells, this);
        }
        ParametersList.getInstance().unregisterParamDataRecipient(paramId_balancing_cells, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.battery_status_dialog, null);

        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton("Close", null);
        builder.setTitle("Cell details");

        ListView lv = view.findViewById(R.id.listView);
        // The temperature header text is picked from the same Units setting that chose the
        // conversion factors.
        adapter = new CellsDialogAdapter(activity, itemsList, Units.useFahrenheit() ? activity.getResources().getString(R.string.t_f) : activity.getResources().getString(R.string.t_c), use_external_temperature);
        lv.setAdapter(adapter);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		// keep screen on

        Dialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);		// disable hiding dialog on touch outside (eg. by swipe)
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Unregisters before clearing so no update writes into the list after it has been emptied.
        unregister();
        itemsList.clear();
    }

    @Override
    public void onParamDataChanged(int paramId, IParameter param) 
    {
        int group, firstCellNumber, groupSize;
        CellParamType type;

        if (paramId == paramId_voltage_cells)
        {
            group			= ((IIntParameter)param_voltage_group).getIntValue();
            firstCellNumber = ((IIntParameter)param_voltage_first_cell_number).getIntValue();
            groupSize 		= ((IIntParameter)param_voltage_group_size).getIntValue();
            type			= CellParamType.CELL_VOLTAGE;
        }
        else if (paramId == paramId_temp_cells)
        {
            group			= ((IIntParameter)param_temp_group).getIntValue();
            firstCellNumber = ((IIntParameter)param_temp_first_cell_number).getIntValue();
            groupSize 		= ((IIntParameter)param_temp_group_size).getIntValue();
            type			= CellParamType.CELL_TEMPERATURE;
        }
        else if (paramId == ext_paramId_temp_cells)
        {
            group			= ((IIntParameter)ext_param_temp_group).getIntValue();
            firstCellNumber = ((IIntParameter)ext_param_temp_first_cell_number).getIntValue();
            groupSize 		= ((IIntParameter)ext_param_temp_group_size).getIntValue();
            type			= CellParamType.CELL_EXT_TEMPERATURE;
        }
        else if (paramId == paramId_balancing_cells)
        {
            group			= ((IIntParameter)param_balancing_group).getIntValue();
            firstCellNumber = ((IIntParameter)param_balancing_first_cell_number).getIntValue();
            groupSize 		= ((IIntParameter)param_balancing_group_size).getIntValue();
            type			= CellParamType.CELL_BALANCING;
        }
        else
        {
            return;
        }

        float[] values = ((IFloatArrayParameter)param).getFloatArrayValue();
        // A null array, or one whose length differs from the packet size just read, is ignored.
        // This keeps offset inside values in the loop below.
        if (values == null || groupSize != values.length)
        {
            return;
        }

        // The group index is taken once; getCell inserts only after this header, so the index
        // stays valid through the loop.
        int item_group_index 	= getGroupIndex(group);
        // Example: string 1, first cell 8, packet size 4 fill cells 8 to 11 of group 1 from
        // values[0] to values[3].
        for (int cellId=firstCellNumber, offset=0; offset < groupSize; cellId++, offset++)
        {
            Cell cell = getCell(item_group_index, cellId);

            switch (type)
            {
                case CELL_VOLTAGE:
                    cell.voltage = values[offset];
                    break;
                case CELL_TEMPERATURE:
                    // Temperatures are stored already converted to the display unit.
                    cell.temperature = values[offset] * temperatureFactor + temperatureOffset;
                    break;
                case CELL_EXT_TEMPERATURE:
                    cell.ext_temperature = values[offset] * temperatureFactor + temperatureOffset;
                    break;
                case CELL_BALANCING:
                    cell.balancing = values[offset];
                    break;
            }
        }

        // Redraws the list from the updated shared itemsList.
        adapter.notifyDataSetChanged();
    }
}
