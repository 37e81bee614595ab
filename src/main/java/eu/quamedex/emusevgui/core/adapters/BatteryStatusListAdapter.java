/*
 * Shows six fixed battery readings (temperature, voltage, current, power, energy per distance,
 * distance) as list rows, each with a value, a unit and an icon. The model array is built once in
 * the constructor, and callers push new numbers by index through updateValue or updateValues,
 * which trigger a redraw. getView keeps one row view per position in its own cache instead of
 * using convertView, so each row is inflated once and afterwards only its value text changes.
 */
package eu.quamedex.emusevgui.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.models.BatteryStatusModel;

public class BatteryStatusListAdapter extends ArrayAdapter<BatteryStatusModel> {
    private static final int VIEWS_COUNT = 6;
    /**
     * Sentinel meaning "no reading yet"; getView compares each reading against it as a float and
     * shows "-" while they match.
     */
    private static final int DEFAULT_STATUS_VALUE = Integer.MAX_VALUE - 2;

    private BatteryStatusModel[] batteryStatusModels;
    /**
     * One cached holder per position, filled lazily by getView; its length matches the six models.
     */
    private ViewHolder[] viewsCached;
    private Context context;

    public BatteryStatusListAdapter(Context context, int textViewResourceId) {
        super(context,textViewResourceId);
        this.context = context;
        viewsCached = new ViewHolder[VIEWS_COUNT];
        prepArrayStatuses();
    }

    private void prepArrayStatuses() {
        // Array order fixes the indexes callers use: 0 temperature, 1 voltage, 2 current, 3 power,
        // 4 energy per distance, 5 distance.
        batteryStatusModels = new BatteryStatusModel[] {
                new BatteryStatusModel(DEFAULT_STATUS_VALUE, "°C", R.drawable.detail_view_battery_temperature_blue),
                new BatteryStatusModel(DEFAULT_STATUS_VALUE, "V", R.drawable.detail_view_battery_voltage_blue),
                new BatteryStatusModel(DEFAULT_STATUS_VALUE, "A", R.drawable.detail_view_battery_current_blue),
                new BatteryStatusModel(DEFAULT_STATUS_VALUE, "W", R.drawable.detail_view_battery_power_blue),
                new BatteryStatusModel(DEFAULT_STATUS_VALUE, "Wh\nKm", R.drawable.detail_view_energy_use_blue),
                new BatteryStatusModel(DEFAULT_STATUS_VALUE, "Km", R.drawable.detail_view_distance_blue)
        };
    }

    @Override
    public int getCount() {
        return batteryStatusModels.length;
    }
    public float getStatusAtPos(int position){
        return batteryStatusModels[position].getStatusValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(null!=viewsCached[position])
            holder = viewsCached[position];
        else {
            // The cast means the context given to the constructor must be an Activity.
            holder = new ViewHolder(((Activity)context).getLayoutInflater().inflate(R.layout.battery_status_listitem, parent, false));
            // Unit and icon never change for a position, so they are set only when the row is
            // first built.
            holder.valueSymbol.setText(batteryStatusModels[position].getStatusValueSymbol());
            holder.valueDrawable.setImageResource(batteryStatusModels[position].getImageResourceId());
            viewsCached[position] = holder;
        }
        float statusNumericValue = batteryStatusModels[position].getStatusValue();
        // A real reading is formatted with one decimal in the default locale, e.g. 12.345 becomes
        // "12.3" (or "12,3" where a comma is the separator); for the sentinel, the dash is only
        // rewritten when the text differs.
        if(Float.valueOf(DEFAULT_STATUS_VALUE) != statusNumericValue)
            holder.value.setText(String.format("%.1f", statusNumericValue));
        else if(!holder.value.getText().toString().equals("-"))
            holder.value.setText("-");
        return holder.itemView;
    }

    private class ViewHolder {
        TextView value;
        TextView valueSymbol;
        ImageView valueDrawable;
        View itemView;

        ViewHolder(View v) {
            value = v.findViewById(R.id.status_value);
            valueSymbol = v.findViewById(R.id.status_symbol);
            valueDrawable = v.findViewById(R.id.status_drawable);
            value.setText("-");
            itemView = v;
        }
    }

    public void updateValue(int idx, float statusValue){
        batteryStatusModels[idx].setStatusValue(statusValue);
        notifyDataSetChanged();
    }

    /**
     * Copies values by index from 0, so a shorter array updates only the first entries and one
     * longer than six throws ArrayIndexOutOfBoundsException; a single redraw follows the loop.
     */
    public void updateValues(float[] statusValues){
        for(int stI = 0; stI < statusValues.length;stI++) {
            batteryStatusModels[stI].setStatusValue(statusValues[stI]);
        }
        notifyDataSetChanged();
    }
}
