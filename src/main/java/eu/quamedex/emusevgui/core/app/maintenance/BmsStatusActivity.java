/*
 * BMS status screen. onCreate inflates the layout, sets mView, and makes each of four table rows
 * open its own status dialog, then calls init(). onStart gives Polling the value codes this screen
 * needs. Each click builds a new dialog and stores it in the single dialog field, replacing the
 * earlier reference.
 */
package eu.quamedex.emusevgui.core.app.maintenance;

import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.BatteryStatusDialog;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.PinStatusDialog;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.PowerReductionStatusDialog;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.ProtectionStatusDialog;
import eu.quamedex.emusevgui.core.app.maintenance.dialogs.StatusDialogFragment;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;

public class BmsStatusActivity extends GenericStatusActivity{

    /**
     * Holds only the most recently opened dialog, whichever of the four kinds it is.
     */
    private StatusDialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.maintenance_bms_status);

        // set view
        mView = findViewById(R.id.maintentance_bms_status);

        // decorate buttons
        TableRow batteryStatusRow = findViewById(R.id.row_battery_status);
        batteryStatusRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh instance on every click; the tag passed to show() names it in the
                // fragment manager.
                dialog = new BatteryStatusDialog();
                dialog.show(getFragmentManager(), "batteryStatusDialog");
            }
        });

        TableRow protectionStatusRow = findViewById(R.id.row_protection_status);
        protectionStatusRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new ProtectionStatusDialog();
                dialog.show(getFragmentManager(), "protectionStatusDialog");
            }
        });

        TableRow powerReductionRow = findViewById(R.id.row_power_reduction);
        powerReductionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new PowerReductionStatusDialog();
                dialog.show(getFragmentManager(), "reductionStatusDialog");
            }
        });

        TableRow pinStatusRow = findViewById(R.id.row_inputs_status);
        pinStatusRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new PinStatusDialog();
                dialog.show(getFragmentManager(), "pinStatusDialog");
            }
        });

        // init() is called only after mView and the row listeners are set.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set in onStart, so each time the screen starts again after another screen has set its
        // own list, these four codes are polled again.
        Polling.set(new String[] {"VR1", "CS1", "ST1", "TD1"});
    }
}
