/*
 * Screen for the Bluetooth module's settings. onCreate fills the fields from EmusSmartModule,
 * applies the lock state, registers for connection changes and wires six buttons. The set actions
 * check their input first (name 1 to 20 bytes, passkey exactly six digits) and report each outcome
 * in a toast. Reset and lock first ask for confirmation in a dialog. The connection callback is
 * added in onCreate and removed in onDestroy, so it covers the screen's whole life.
 */
package eu.quamedex.emusevgui.core.app.maintenance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.EmusSmartModule;

/**
 * Configures the Bluetooth module's name, passkey, reset and lock, and closes when the connection
 * is lost.
 */
public class BluetoothSmartConfigActivity extends GenericStatusActivity implements ConnectionChangeCallback {

    Button nameResetButton;
    Button nameSetButton;
    Button passkeyResetButton;
    Button passkeySetButton;
    Button moduleResetButton;
    Button moduleLockButton;

    TextView moduleNameText;
    EditText moduleName;
    EditText modulePasskey;
    TextView serialNumber;
    TextView moduleLockStatus;

    /**
     * Writes the lock label and, when locked, disables both fields and all six buttons. When
     * unlocked, it leaves their enabled state as it is.
     */
    void checkLock(){
        moduleLockStatus.setText(EmusSmartModule.isLocked() ? "Locked" : "Unlocked" );
        if(EmusSmartModule.isLocked()){
            moduleName.setEnabled(false);
            modulePasskey.setEnabled(false);
            nameResetButton.setEnabled(false);
            nameSetButton.setEnabled(false);
            passkeyResetButton.setEnabled(false);
            passkeySetButton.setEnabled(false);
            moduleResetButton.setEnabled(false);
            moduleLockButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maintenance_bluetooth_smart_config);

        nameResetButton = findViewById(R.id.nameResetButton);
        nameSetButton = findViewById(R.id.nameSetButton);
        passkeyResetButton = findViewById(R.id.passkeyResetButton);
        passkeySetButton = findViewById(R.id.passkeySetButton);
        moduleResetButton = findViewById(R.id.moduleResetButton);
        moduleLockButton = findViewById(R.id.moduleLockButton);

        moduleNameText = findViewById(R.id.moduleNameText);
        moduleName = findViewById(R.id.moduleNameField);
        modulePasskey = findViewById(R.id.modulePasskeyField);
        serialNumber = findViewById(R.id.serialNumberField);
        moduleLockStatus = findViewById(R.id.moduleLockStatus);

        // The fields start with the values EmusSmartModule holds when the screen is created; they
        // are not refreshed later.
        serialNumber.setText(EmusSmartModule.getSerial());
        moduleName.setText(EmusSmartModule.getName());
        modulePasskey.setText(EmusSmartModule.getPasskey());

        //LockStatus
        checkLock();


        // Callback

        CommunicationProviderManager.getInstance().getCommunicationProvider().addConnectionChangeCallback(this);

        // Buttons
        nameResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is sent at once, without confirmation, unlike module reset and lock.
                EmusSmartModule.nameReset();
                Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.device_name_reset_default), Toast.LENGTH_LONG).show();

                // The name field is emptied to match the reset.
                moduleName.setText("");
            }
        });

        nameSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked on bytes, not characters. With Android's UTF-8 default,
                // "Boat" is 4 bytes, but 11 letters "é" make 22 bytes and are rejected.
                byte [] nameBytes = moduleName.getText().toString().getBytes();
                Log.d("TTT", "onClick() called with: v = [" + nameBytes.length + "]");

                // An empty name is refused before anything is sent to the module.
                if(nameBytes.length == 0){
                    Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.name_cant_be_empty), Toast.LENGTH_LONG).show();
                    return;
                }

                // Exactly 20 bytes is accepted; 21 or more is refused.
                if(nameBytes.length > 20){
                    Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.name_is_longer_than_20_bytes), Toast.LENGTH_LONG).show();
                    return;
                }

                EmusSmartModule.setName(nameBytes);
                Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.name_changed), Toast.LENGTH_LONG).show();
            }
        });

        passkeyResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmusSmartModule.passkeyReset();
                Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.passkey_have_been_removed), Toast.LENGTH_LONG).show();
                modulePasskey.setText("");
            }
        });

        passkeySetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passkey = modulePasskey.getText().toString();
                Log.d("TTT", "onClick() called with: v = [" + passkey.length() + "]");
                // The whole text must be six ASCII digits: "123456" passes, while "12345",
                // "1234567" and "12345a" fail.
                if(!passkey.matches("[0-9]{6}")){
                    Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.passkey_format_must_be_6_digits), Toast.LENGTH_LONG).show();
                    return;
                }

                // The passkey is sent as the bytes of its digit characters, so "123456" becomes
                // six bytes.
                EmusSmartModule.setPasskey(passkey.getBytes());
                Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.passkey_set), Toast.LENGTH_LONG).show();
            }
        });

        moduleResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSmartConfigActivity.this);
                builder.setTitle(R.string.reset_module);
                builder.setMessage(getString(R.string.resetting_emus_bluetooth) + "\n"
                        + "- " + getString(R.string.paired_device_list) + "\n"
                        + "- " + getString(R.string.custom_name) + "\n"
                        + "- " + getString(R.string.passkey));
                builder.setCancelable(true);
                // Cancel has no listener, so it only closes the dialog and nothing is sent.
                builder.setNeutralButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset runs only from the confirming button.
                        EmusSmartModule.reset();
                        Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.device_has_been_reset), Toast.LENGTH_LONG).show();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        moduleLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothSmartConfigActivity.this);
                builder.setTitle(R.string.lock_module);
                builder.setMessage(getString(R.string.by_locking_emus_bluetooth) + "\n" +
                        getString(R.string.to_remove_lock_hardware));
                builder.setCancelable(true);
                builder.setNeutralButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.lock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EmusSmartModule.lock();
                        Toast.makeText(BluetoothSmartConfigActivity.this, getString(R.string.device_locked_reconnecting), Toast.LENGTH_LONG).show();
                        // checkLock runs straight after lock, so the label and controls follow
                        // what isLocked reports at this point.
                        checkLock();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the provider no longer calls back into this screen
        // once it is destroyed.
        CommunicationProviderManager.getInstance().getCommunicationProvider().removeConnectionChangeCallback(this);
        super.onDestroy();
    }

    /**
     * Device selection is not used by this screen; the method exists only to satisfy
     * ConnectionChangeCallback.
     */
    @Override
    public void onDeviceSelected(String deviceAddress) {

    }

    @Override
    public void onConnectionStateChanged(int newState) {
        // Only a lost connection closes the screen; every other state is ignored.
        if(newState == CommunicationProviderState.CONNECTION_LOST){
            // Closing on connection loss keeps the user from sending settings to a module that is
            // no longer connected.
            finish();
        }
    }
}
