/*
 * Turns battery management status bits into an error level (none, warning or error) and shows an
 * error dialog on whichever activity is currently registered. A lazily created singleton listens
 * for updates of the reduction-bits parameter. On each update while connected, it samples the
 * reduction, protection, battery-status and charging-stage parameters into masked status codes and
 * calls checkForErrors. checkForErrors derives the level through getErrorStatus, which also fills
 * the shared title, message and link fields. It then notifies the activity, opens or dismisses the
 * dialog, and records the level. Activities must call registerCurrentActivity and
 * unregisterCurrentActivity so that a dialog raised while none is registered is kept pending and
 * shown later.
 */
package eu.quamedex.emusevgui.core.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;
import eu.quamedex.emusevgui.core.parameters.IIntParameter;
import eu.quamedex.emusevgui.core.parameters.IParamDataRecipient;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

/**
 * Registers itself only for the reduction-bits parameter, so that parameter's updates drive all
 * re-evaluation; the other three parameters are only read at those moments.
 */
public class ErrorHandler implements IParamDataRecipient {
    /**
     * Error levels returned by getErrorStatus and passed to ErrorChangeCallback.
     */
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_NO_ERROR = 0;
    public static final int STATUS_WARNING = 1;
    @SuppressLint("StaticFieldLeak")
    private static ErrorHandler instance;
    private Activity currentActivity;
    /**
     * Non-null while a dialog is believed to be open, which stops _showDialog from stacking a
     * second one.
     */
    private DialogFragment errorDialog = null;
    private boolean errorLinkToBMSStatus = false;
    private String errorMessage = null;
    /**
     * Set when a dialog was requested with no activity available; consumed by
     * _registerCurrentActivity.
     */
    private boolean errorPending = false;
    private String errorTitle = null;
    private boolean externalTemperatureValid = false;
    /**
     * Looked up once when the singleton is built and polled later rather than subscribed to.
     */
    private final IParameter paramBatteryStatus = ParametersList.getInstance().getParamByName("prm_hbb_status_bits");
    private final IParameter paramChargingStatus = ParametersList.getInstance().getParamByName("prm_int_charging_stage");
    private final IParameter paramProtectionStatus = ParametersList.getInstance().getParamByName("prm_hbb_protection_bits");
    /**
     * Runs as a field initializer, so this instance is registered as a recipient before the
     * constructor body executes.
     */
    private final int paramIDReductionStatus = ParametersList.getInstance().registerParamDataRecipient("prm_hbb_reduction_bits", this);
    /**
     * -1 means no value has been read yet; the protection, reduction and charging checks (> 0, <=
     * 0, == 6) all treat -1 as no fault.
     */
    private int batteryStatusCode = -1;
    private int chargingStatusCode = -1;
    /**
     * Level from the previous check, used to detect transitions.
     */
    private int lastErrorStatus = STATUS_NO_ERROR;
    private int protectionStatusCode = -1;
    private int reductionStatusCode = -1;

    private ErrorHandler() {
        // Runs only once, since getInstance is the sole caller of the constructor.
        Polling.setMinimalPollingTime("ST1", 1000, false);
    }

    private void _registerCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        if (this.errorPending) {
            this.errorPending = false;
            // The title and message shown are whatever the last getErrorStatus call left in the
            // fields.
            _showDialog(activity);
        }
    }

    private void _showDialog(Activity activity) {
        // While a dialog is already open, a new request does nothing, so its text is not
        // refreshed.
        if (this.errorDialog == null) {
            if (activity == null) {
                this.errorPending = true;
                return;
            }
            if (activity instanceof BmsStatusActivity) {
                this.errorLinkToBMSStatus = false;
            }
            if (this.errorLinkToBMSStatus) {
                // Appends to the field itself, so getErrorMessage returns the hint as well until
                // getErrorStatus overwrites the message on its next non-zero result.
                this.errorMessage += "\n" + activity.getString(R.string.press_view_to_preview_details);
            }
            this.errorDialog = new ErrorDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", this.errorTitle);
            bundle.putString("msg", this.errorMessage);
            bundle.putBoolean("link", this.errorLinkToBMSStatus);
            this.errorDialog.setArguments(bundle);
            this.errorDialog.show(activity.getFragmentManager(), "errorDialog");
        }
    }

    private void _unregisterCurrentActivity() {
        // Dismissing here keeps the dialog from outliving the activity whose fragment manager
        // showed it.
        DialogFragment dialogFragment = this.errorDialog;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            this.errorDialog = null;
        }
        this.currentActivity = null;
    }

    private void checkForErrors() {
        int errorStatus = getErrorStatus();
        Activity activity = this.currentActivity;
        // The callback fires only when the level differs from the last one and the activity
        // implements ErrorChangeCallback.
        if (!(activity == null || this.lastErrorStatus == errorStatus || !(activity instanceof ErrorChangeCallback))) {
            ((ErrorChangeCallback) activity).onErrorChange(errorStatus);
        }
        if (errorStatus == STATUS_NO_ERROR) {
            // An error that cleared before any activity registered is no longer pending.
            this.errorPending = false;
            DialogFragment dialogFragment = this.errorDialog;
            if (dialogFragment != null) {
                dialogFragment.dismiss();
                this.errorDialog = null;
            }
        } else if (errorStatus == STATUS_ERROR && this.lastErrorStatus != errorStatus) {
            _showDialog(this.currentActivity);
        }
        // Updated after the comparisons above, which need the previous value.
        this.lastErrorStatus = errorStatus;
    }

    public static int getError() {
        // Returns the level cached by the last check, without re-evaluating.
        return getInstance().lastErrorStatus;
    }

    public static String getErrorMessage() {
        return getInstance().errorMessage;
    }

    /**
     * Checked in priority order: protection, charging stage 6, cell data bits 0-2 and 3, then
     * reduction bits. Also sets title, message and link as a side effect. The cell and reduction
     * branches read their strings from the application, so no activity needs to be registered.
     */
    private int getErrorStatus() {
        // Any protection bit left after the 0xc780 mask counts.
        if (this.protectionStatusCode > 0) {
            this.errorTitle = "Error";
            this.errorMessage = "Critical battery protection error.";
            this.errorLinkToBMSStatus = true;
            return STATUS_ERROR;
        } else if (this.chargingStatusCode == 6) {
            this.errorTitle = "Error";
            this.errorMessage = "Charging error occurred.";
            this.errorLinkToBMSStatus = true;
            return STATUS_ERROR;
        } else {
            // Example: 0x05 gives (5 & 7) != 7, so a warning; 0x0F has all low bits set plus bit
            // 3, so a number-of-cells warning; 0x27 passes both checks and falls through to the
            // reduction test.
            int batteryStatus = this.batteryStatusCode;
            if (batteryStatus != -1) {
                if ((batteryStatus & 7) == 0) {
                    this.errorTitle = EmusBmsApplication.getContext().getString(R.string.error);
                    this.errorMessage = EmusBmsApplication.getContext().getString(R.string.unable_get_valid_cells_data);
                    this.errorLinkToBMSStatus = true;
                    return STATUS_ERROR;
                } else if ((batteryStatus & 7) != 7) {
                    this.errorTitle = EmusBmsApplication.getContext().getString(R.string.warning);
                    this.errorMessage = EmusBmsApplication.getContext().getString(R.string.invalid_cells_data);
                    this.errorLinkToBMSStatus = true;
                    return STATUS_WARNING;
                } else if ((batteryStatus & 8) == 8) {
                    this.errorTitle = EmusBmsApplication.getContext().getString(R.string.warning);
                    this.errorMessage = EmusBmsApplication.getContext().getString(R.string.invalid_number_cells);
                    this.errorLinkToBMSStatus = true;
                    return STATUS_WARNING;
                }
            }
            // Also covers -1, so an unread reduction code means no error.
            if (this.reductionStatusCode <= 0) {
                return STATUS_NO_ERROR;
            }
            this.errorTitle = EmusBmsApplication.getContext().getString(R.string.warning);
            this.errorMessage = EmusBmsApplication.getContext().getString(R.string.power_reduction_limits_reached);
            this.errorLinkToBMSStatus = true;
            return STATUS_WARNING;
        }
    }

    /**
     * Created on first use of any static method; nothing ever resets it to null.
     */
    private static ErrorHandler getInstance() {
        if (instance == null) {
            instance = new ErrorHandler();
        }
        return instance;
    }

    public static boolean isExternalValid() {
        return getInstance().externalTemperatureValid;
    }

    public static void registerCurrentActivity(Activity activity) {
        getInstance()._registerCurrentActivity(activity);
    }

    public static void resetDialog() {
        // Drops the reference without dismissing, so the next _showDialog builds a fresh dialog.
        getInstance().errorDialog = null;
    }

    public static void showDialog(Activity activity) {
        getInstance()._showDialog(activity);
    }

    public static void unregisterCurrentActivity() {
        getInstance()._unregisterCurrentActivity();
    }

    @Override
    public void onParamDataChanged(int paramId, IParameter param) {
        if (paramId == this.paramIDReductionStatus) {
            // While disconnected the update is ignored, so every code keeps its previous value.
            if (!CommunicationProviderManager.getInstance().getCommunicationProvider().isConnected()) {
                return;
            }
            if (param.hasValue()) {
                // The masks clear bits that must not count as errors: here bits 3, 4, 6 and 7.
                this.reductionStatusCode = ((IIntParameter) param).getIntValue() & ~0xd8;
            }
            if (this.paramProtectionStatus.hasValue()) {
                // 0xc780 clears bits 7 to 10, 14 and 15 before the > 0 test.
                this.protectionStatusCode = ((IIntParameter) this.paramProtectionStatus).getIntValue() & ~0xc780;
            }
            if (this.paramBatteryStatus.hasValue()) {
                // Clears bits 4, 6 and 7; bit 5 survives for the external temperature flag below.
                this.batteryStatusCode = ((IIntParameter) this.paramBatteryStatus).getIntValue() & ~0xd0;
            }
            if (this.paramChargingStatus.hasValue()) {
                // Stored unmasked; only the value 6 is treated as an error.
                this.chargingStatusCode = ((IIntParameter) this.paramChargingStatus).getIntValue();
            }
            // Until a battery code has been read, the external temperature flag keeps its previous
            // value, initially false.
            if (this.batteryStatusCode != -1) {
                this.externalTemperatureValid = (this.batteryStatusCode & 32) > 0;
            }
            checkForErrors();
        }
    }
}
