/*
 * Battery status screen. onCreate inflates the layout, keeps references to the unit labels and
 * numeric value views, and wires the button that opens the cell details dialog, then calls init().
 * onStart chooses the value codes given to Polling. onResume reads the unit settings on each
 * return to the front, writes the unit labels and gives each numeric view a factor and offset for
 * its unit. ErrorHandler.isExternalValid() decides both the polled list and the flag passed to the
 * dialog.
 */
package eu.quamedex.emusevgui.core.app.maintenance;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.ErrorHandler;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.CellsDetailsDialog;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;
import eu.quamedex.emusevgui.core.utils.Units;
import eu.quamedex.emusevgui.core.widget.NumericParamView;

public class BatteryStatusActivity extends GenericStatusActivity {

    TextView mConsumptionUnits;
    TextView mDistanceLeftUnits;
    TextView mAggregateTemperatureUnits;
    TextView mAggregateTemperatureExtUnits;

    NumericParamView mMinTemperatureParam;
    NumericParamView mMaxTemperatureParam;
    NumericParamView mAvgTemperatureParam;

    NumericParamView mDistanceLeftParam;
    NumericParamView mConsumptionParam;

    private CellsDetailsDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maintenance_battery_status);

        // set view
        mView = findViewById(R.id.maintenance_battery_status);

        // get references
        mConsumptionUnits = mView.findViewById(R.id.maintenance_battery_consumption_units);
        mDistanceLeftUnits = mView.findViewById(R.id.maintenance_battery_distance_left_units);
        mAggregateTemperatureUnits = mView.findViewById(R.id.maintenance_battery_aggregate_temp_units);
        mAggregateTemperatureExtUnits = mView.findViewById(R.id.maintenance_battery_aggregate_temp_ext_units);


        mMinTemperatureParam = mView.findViewById(R.id.maintenance_battery_min_temp);
        mMaxTemperatureParam = mView.findViewById(R.id.maintenance_battery_max_temp);
        mAvgTemperatureParam = mView.findViewById(R.id.maintenance_battery_avg_temp);
        mDistanceLeftParam = mView.findViewById(R.id.maintenance_battery_distance_left);
        mConsumptionParam = mView.findViewById(R.id.maintenance_battery_consumption);


        Button cellsView = findViewById(R.id.cells_view_button);
        cellsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Read on each click, so the dialog reflects the external-temperature state at the
                // moment it opens.
                bundle.putBoolean("USE_EXTERNAL_TEMP", ErrorHandler.isExternalValid());

                // A new dialog is built on every click and replaces the one held in the field.
                dialog = new CellsDetailsDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "cellsDetailsDialog");
            }
        });


        init();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onResume() {
        super.onResume();

        // Units are read on every resume rather than once in onCreate, so a unit change made in
        // settings shows when the user comes back.
        Resources res = getResources();
        String temperatureUnitString, distanceUnitString, consumptionUnitString;
        float temperatureFactor, temperatureOffset, consumptionFactor, distanceFactor;

        switch (Units.getDistUnit()) {
            case DISTANCE_NAUTICAL_MILES:
                distanceUnitString = res.getString(R.string.nm);
                consumptionUnitString = res.getString(R.string.wh_per_nm);
                break;
            case DISTANCE_KILOMETERS:
                distanceUnitString = res.getString(R.string.km);
                consumptionUnitString = res.getString(R.string.wh_per_km);
                break;
            case DISTANCE_MILES:
                distanceUnitString = res.getString(R.string.mi);
                consumptionUnitString = res.getString(R.string.wh_per_mi);
                break;
            default:
                // For any other distance unit the labels get null, which TextView shows as empty
                // text.
                distanceUnitString  = null;
                consumptionUnitString  = null;
        }

        temperatureUnitString = res.getString(
                Units.useFahrenheit() ? R.string.t_f : R.string.t_c);

        mDistanceLeftUnits.setText(distanceUnitString);
        mConsumptionUnits.setText(consumptionUnitString);
        mAggregateTemperatureUnits.setText(temperatureUnitString);
        // The external temperature label uses the same unit with "ex" in front, e.g. "ex" followed
        // by the Celsius string.
        mAggregateTemperatureExtUnits.setText("ex" + temperatureUnitString);

        // Factor 1.8 and offset 32 are F = C × 1.8 + 32, so 25 °C gives 77 °F; with Celsius the
        // pair 1 and 0 leaves values as they are.
        temperatureFactor = Units.useFahrenheit() ? 1.8f : 1;
        temperatureOffset = Units.useFahrenheit() ? 32 : 0;

        mMinTemperatureParam.setUnitFactorAndOffset(temperatureFactor, temperatureOffset);
        mMaxTemperatureParam.setUnitFactorAndOffset(temperatureFactor, temperatureOffset);
        mAvgTemperatureParam.setUnitFactorAndOffset(temperatureFactor, temperatureOffset);

        // Distance factors turn kilometres into the chosen unit, e.g. 100 km × 0.5399568 ≈ 54.0
        // nm.
        switch (Units.getDistUnit()) {
            case DISTANCE_NAUTICAL_MILES:
                distanceFactor = 0.5399568034557234f;
                // Wh per unit distance scales by the inverse: 1 Wh/km is 1.852 Wh/nm.
                consumptionFactor = 1 / 0.5399568034557234f;
                break;
            case DISTANCE_KILOMETERS:
                distanceFactor = 1;
                consumptionFactor = 1;
                break;
            case DISTANCE_MILES:
                // 0.62137 miles per kilometre, so 100 km is 62.137 mi, while 20 Wh/km / 0.62137 ≈
                // 32.19 Wh/mi.
                distanceFactor = 0.62137f;
                consumptionFactor = 1 / 0.62137f;
                break;
            default:
                // Any other unit gives factor 0 for both distance and consumption.
                distanceFactor = 0;
                consumptionFactor = 0;
        }

        // Distance and consumption need no offset; only temperature has one.
        mDistanceLeftParam.setUnitFactorAndOffset(distanceFactor, 0);
        mConsumptionParam.setUnitFactorAndOffset(consumptionFactor, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With a valid external sensor the list gains a seventh code, "BT3"; the other six codes
        // are the same in both lists.
        if(ErrorHandler.isExternalValid()){
            Polling.set(new String[]{"BC1", "DT1", "CV1", "BB1", "BV1", "BT1", "BT3"});
        }
        else{
            Polling.set(new String[]{"BC1", "DT1", "CV1", "BB1", "BV1", "BT1"});
        }

    }
}
