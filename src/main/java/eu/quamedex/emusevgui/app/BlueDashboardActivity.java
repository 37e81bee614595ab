/*
 * Runs the battery dashboard screen. It shows a custom dashboard view with charge, speed and
 * distance left, and a list of six battery statuses that a ViewSwitcher swaps in and out. onCreate
 * adjusts the stored connection type, starts the communication provider from preferences, builds
 * the layout and subscribes to connection changes. onResume registers nine recipients with
 * ParametersList by parameter name and keeps the returned ids, which onPause then uses to
 * unregister them. Each recipient pushes a float reading into the view or the adapter, or resets
 * it when no usable value arrives. A CurrentValues snapshot carries the displayed values and the
 * detail state across activity recreation.
 */
package eu.quamedex.emusevgui.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.app.widget.BlueDashboardView;
import eu.quamedex.emusevgui.core.adapters.BatteryStatusListAdapter;
import eu.quamedex.emusevgui.core.app.CoreDashboardActivity;
import eu.quamedex.emusevgui.core.app.ErrorChangeCallback;
import eu.quamedex.emusevgui.core.app.ErrorHandler;
import eu.quamedex.emusevgui.core.app.ToshibaParametersCheck;
import eu.quamedex.emusevgui.core.app.maintenance.BatteryStatusActivity;
import eu.quamedex.emusevgui.core.app.maintenance.BmsStatusActivity;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderState;
import eu.quamedex.emusevgui.core.communication.ConnectionChangeCallback;
import eu.quamedex.emusevgui.core.communication.bluetooth.BluetoothLocationGPSProvider;
import eu.quamedex.emusevgui.core.communication.bluetoothLE.Polling;
import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParamDataRecipientStub;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.utils.ActivityOrientation;

public class BlueDashboardActivity
    extends CoreDashboardActivity
    implements PopupMenu.OnMenuItemClickListener,
    ConnectionChangeCallback, ErrorChangeCallback {
  /**
   * Set at the end of onCreate and cleared in onDestroy only while it still points at this object,
   * so an older instance being destroyed cannot clear a newer one.
   */
  public static BlueDashboardActivity instance = null;
  /**
   * Last connection state reported to this screen, including CONNECTION_LOST; onResume replays it
   * to restore the status text after a pause.
   */
  static int connectionState;
  /**
   * Sentinel written into an adapter row in place of a reading when a list parameter has no value
   * or is not a float; it is converted to float on the way in.
   */
  private static final int DEFAULT_STATUS_VALUE = Integer.MAX_VALUE - 2;
  /**
   * These list recipients are static, yet each new instance reassigns them in
   * initDataChangeListeners, because the guard there tests the instance field
   * mStateOfChargeRecipient.
   */
  private static ParamDataRecipientStub mBatteryCurrentRecipient;
  private static ParamDataRecipientStub mBatteryPowerRecipient;
  private static ParamDataRecipientStub mBatteryVoltageRecipient;
  private static ParamDataRecipientStub mConsumptionRecipient;
  private static ParamDataRecipientStub mDistanceRecipient;
  private static ParamDataRecipientStub mMaxCellTemperatureRecipient;
  private boolean protectiveBluetoothRescan = false;
  public ToshibaParametersCheck toshibaParametersCheck;
  private BatteryStatusListAdapter batteryStatusListAdapter;
  /**
   * Parameter ids stay -1 until onResume stores the ids returned by registration; onPause
   * unregisters with whatever id is held at that point.
   */
  private int mBatteryCurrentParamId = -1;
  private int mBatteryPowerParamId = -1;
  private int mBatteryVoltageParamId = -1;
  private BlueDashboardView mBlueDashboardView;
  private int mConsumptionParamId = -1;
  private ParamDataRecipientStub mDistanceLeftRecipient;
  private int mDistanceLeftParamId = -1;
  private int mDistanceParamId = -1;
  /**
   * True while the compact dashboard (the switcher's first child) is shown, false while the detail
   * list is shown; it drives polling, the menu button alpha and the back key.
   */
  private boolean mDetailsHidden;
  private int mMaxCellTemperatureParamId = -1;
  private ParamDataRecipientStub mSpeedRecipient;
  private int mSpeedParamId = -1;
  private ParamDataRecipientStub mStateOfChargeRecipient;
  private int mStateOfChargeParamId = -1;
  private ViewSwitcher mViewSwitcher;
  private boolean showNewMenu = true;
  PopupMenu menuPopup = null;
  Button menuButton = null;

  /**
   * Builds the whole layout and can run more than once on one instance (onCreate and
   * onConfigurationChanged), so it recreates the adapter and re-finds every view each time.
   */
  private void configureUI() {
    setContentView(R.layout.blue_dashboard);

    mBlueDashboardView = findViewById(R.id.dashboard_view);
    ListView listView = findViewById(R.id.listview);
    batteryStatusListAdapter = new BatteryStatusListAdapter(this, 0);
    listView.setAdapter(batteryStatusListAdapter);
    mViewSwitcher = findViewById(R.id.view_switcher);

    // A fresh layout starts on the first child, so it is advanced once to match a detail view that
    // is already open.
    if (!mDetailsHidden) {
      mViewSwitcher.showNext();
    }

    mBlueDashboardView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            toggleDetailView();
          }
        });
    listView.setOnItemClickListener(
        (parent, view, position, id) -> toggleDetailView());
    mBlueDashboardView.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {

            if (showNewMenu) {

              menuPopup.show();
            } else {
              openOptionsMenu();
            }
            return true;
          }
        });
    // Any exception while wiring the error text is swallowed so the rest of the layout setup still
    // runs.
    try {
      errorText = findViewById(R.id.error_text);
      errorText.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              ErrorHandler.showDialog(BlueDashboardActivity.this);
            }
          });
      // Brings the newly inflated error text in line with the current error state.
      onErrorChange(ErrorHandler.getError());
    } catch (Exception e) {
    }
    // Non-null only when a previous instance returned a snapshot from
    // onRetainNonConfigurationInstance. Example: that instance had the details open, so
    // mDetailsHidden (true from onCreate) is toggled to false, polling switches to the detail set,
    // and the menu button alpha is later set to 128 below.
    Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
    if (lastNonConfigurationInstance != null) {
      CurrentValues currentValues = (CurrentValues) lastNonConfigurationInstance;
      mBlueDashboardView.setDistanceLeft(currentValues.mDistanceLeft);
      mBlueDashboardView.setSpeed(currentValues.mSpeed);
      mBlueDashboardView.setCharge(currentValues.mCharge);

      updateStatusesAdapterWithValues(currentValues);
      if (!currentValues.mDetailsHidden) {
        toggleDetailView();
      }
    }
    // The popup menu and on-screen button are used only when the device has no permanent menu key;
    // otherwise the long-click opens the normal options menu.
    showNewMenu = !(ViewConfiguration.get(this).hasPermanentMenuKey());
    if (showNewMenu) {
      menuButton = findViewById(R.id.menu_button);
      menuButton.setVisibility(View.VISIBLE);
      menuPopup = new PopupMenu(this, menuButton);
      menuPopup.setOnMenuItemClickListener(this);
      MenuInflater inflater = menuPopup.getMenuInflater();
      inflater.inflate(R.menu.menu, menuPopup.getMenu());
      if (!mDetailsHidden) {
        // Half transparency marks the open detail view, matching the 128/255 alpha choice in
        // toggleDetailView.
        menuButton.getBackground().setAlpha(128);
      }
      menuButton.setOnClickListener(
          v -> {
            if (menuPopup != null) {
              menuPopup.show();
            }
          });
    }
    initDataChangeListeners();
  }

  /**
   * The cast needs the instanceof check that every caller makes first through isParameterOkayToGo.
   */
  private float getIFloatParameterValueFromParameter(IParameter iParameter) {
    return ((IFloatParameter) iParameter).getFloatValue();
  }

  private void initDataChangeListeners() {
    // The recipients reach the views through this activity's fields, so the ones made once stay
    // registered when onConfigurationChanged rebuilds the layout.
    if (mStateOfChargeRecipient != null)
      return;
    // List recipients get adapter rows 0 to 5 in this order, which must match
    // updateStatusesAdapterWithValues and onRetainNonConfigurationInstance.
    mMaxCellTemperatureRecipient = setupRecipientValueListener(0);
    mBatteryVoltageRecipient = setupRecipientValueListener(1);

    mBatteryCurrentRecipient = setupRecipientValueListener(2);

    mBatteryPowerRecipient = setupRecipientValueListener(3);

    mConsumptionRecipient = setupRecipientValueListener(4);

    mDistanceRecipient = setupRecipientValueListener(5);
    // The three dashboard recipients write to mBlueDashboardView and call its reset method when
    // the reading is unusable, instead of writing a sentinel.
    mStateOfChargeRecipient =
        new ParamDataRecipientStub() {
          @Override
          public void onParamDataChanged(int id, IParameter param) {
            if (isParameterOkayToGo(param)) {
              mBlueDashboardView.setCharge(getIFloatParameterValueFromParameter(param));
            } else {
              mBlueDashboardView.resetCharge();
            }
          }
        };
    mSpeedRecipient =
        new ParamDataRecipientStub() {
          @Override
          public void onParamDataChanged(int id, IParameter param) {
            if (isParameterOkayToGo(param)) {
              mBlueDashboardView.setSpeed(getIFloatParameterValueFromParameter(param));
            } else {
              mBlueDashboardView.resetSpeed();
            }
          }
        };
    mDistanceLeftRecipient =
        new ParamDataRecipientStub() {
          @Override
          public void onParamDataChanged(int id, IParameter param) {
            if (isParameterOkayToGo(param)) {
              mBlueDashboardView.setDistanceLeft(getIFloatParameterValueFromParameter(param));
            } else {
              mBlueDashboardView.resetDistanceLeft();
            }
          }
        };
  }

  /**
   * A value must be present and the parameter must be a float parameter; either failing sends the
   * caller down its reset or sentinel branch.
   */
  private boolean isParameterOkayToGo(IParameter param) {
    return param.hasValue() && param instanceof IFloatParameter;
  }

  /**
   * Chooses the polled set from the current detail state; DT1 and VR1 are polled in both states,
   * while BT1 and CV1 replace BC1 when the details are open.
   */
  private void setPolling() {
    if (mDetailsHidden) {
      Polling.set(new String[]{"BC1", "DT1", "VR1"});
    } else {
      Polling.set(new String[]{"BT1", "CV1", "DT1", "VR1"});
    }
  }

  /**
   * color is a colour value (such as Color.RED), not a resource id. Null compound drawables are
   * skipped.
   */
  private void setTextViewDrawableColor(TextView textView, int color) {
    // SRC_IN paints each drawable in the solid colour, keeping only the drawable's own shape.
    for (Drawable drawable : textView.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setColorFilter(
            new PorterDuffColorFilter(
                color,
                PorterDuff.Mode.SRC_IN));
      }
    }
  }

  /**
   * Example: a max cell temperature reading of 31.5 arrives at the recipient built with pos 0, so
   * row 0 receives 31.5f; with no value, row 0 receives DEFAULT_STATUS_VALUE.
   */
  private ParamDataRecipientStub setupRecipientValueListener(final int pos) {
    return new ParamDataRecipientStub() {
      @Override
      public void onParamDataChanged(int id, IParameter param) {
        if (isParameterOkayToGo(param)) {
          batteryStatusListAdapter.updateValue(
              pos, getIFloatParameterValueFromParameter(param));
        } else {
          batteryStatusListAdapter.updateValue(pos, DEFAULT_STATUS_VALUE);
        }
      }
    };
  }

  private void toggleDetailView() {
    // The flag is flipped first so that setPolling and the alpha choice below see the new state.
    mDetailsHidden = !mDetailsHidden;

    setPolling();
    if (menuButton != null) {
      menuButton.getBackground().setAlpha(mDetailsHidden ? 255 : 128);
    }

    mViewSwitcher.showNext();
    // Every toggle, whether by tap, list click or back key, is reported to the superclass as a
    // user touch.
    onUserTouched();
  }

  /**
   * The array order is the adapter row order, positions 0 to 5.
   */
  private void updateStatusesAdapterWithValues(CurrentValues currentValues) {
    float[] statuses =
        new float[]{
            currentValues.mMaxCellTemperature,
            currentValues.mBatteryVoltage,
            currentValues.mBatteryCurrent,
            currentValues.mBatteryPower,
            currentValues.mConsumption,
            currentValues.mDistance
        };
    batteryStatusListAdapter.updateValues(statuses);
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    // The layout is rebuilt before the superclass handles the change. This recreates the adapter
    // and the views; the registered recipients are kept.
    configureUI();
    super.onConfigurationChanged(configuration);
  }

  /**
   * Also called from onResume with the stored static state, not only by the provider.
   */
  @Override
  public void onConnectionStateChanged(final int connectionState) {
    ErrorHandler.getError();
    switch (connectionState) {
      // Connecting and discovering share the blue styling and differ only in the message text.
      case CommunicationProviderState.CONNECTING:
      case CommunicationProviderState.DISCOVERING:
        // Both states get the same blue text and icon tint; only the message set below differs.
        errorText.setTextColor(getResources().getColor(R.color.vibrant_blue));
        setTextViewDrawableColor(errorText, ContextCompat.getColor(this, R.color.vibrant_blue));
        if (connectionState == CommunicationProviderState.DISCOVERING) {
          errorText.setText(R.string.search_bluetooth_text);
        }
        if (connectionState == CommunicationProviderState.CONNECTING) {
          errorText.setText(R.string.connecting_bluetooth_text);
        }
        errorText.setVisibility(View.VISIBLE);
        break;
      // A lost connection is only recorded. The error text keeps whatever it already shows,
      // unlike the default branch, which hides it.
      case CommunicationProviderState.CONNECTION_LOST:
        BlueDashboardActivity.connectionState = connectionState;
        return;
      default:
        errorText.setVisibility(View.GONE);
        break;
    }

    // Stored so onResume can replay it; CONNECTION_LOST stores it earlier and returns.
    BlueDashboardActivity.connectionState = connectionState;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before configureUI so a first launch shows the compact dashboard; a retained snapshot
    // may toggle it afterwards.
    mDetailsHidden = true;
    BluetoothLocationGPSProvider.handleBluetoothPerms(this);
    // Launching with the USB-attached action forces the connection type to "USB (OTG)" before the
    // provider is chosen.
    if (getIntent().getAction().equals(getString(R.string.usb_device_dettached))) {
      // apply updates the in-memory preferences at once, so the read just below and the provider
      // setup already see the change.
      SharedPreferences.Editor edit = SharedPreferencesManager.getSharedPreferences().edit();
      edit.putString(Preferences.PREFERENCE_CONNECTION_TYPE, CommunicationProviderManager.CONN_TYPE_USB_ANDROID);
      edit.apply();
    }
    String prefConnection =
        SharedPreferencesManager.getSharedPreferences()
            .getString(Preferences.PREFERENCE_CONNECTION_TYPE, "");
    // A stored demo connection type is replaced with CONN_TYPE_NONE before the provider is set up,
    // so it never starts in demo mode from a stored setting.
    if (prefConnection.equals(getString(R.string.demo))) {
      SharedPreferences.Editor edit = SharedPreferencesManager.getSharedPreferences().edit();
      edit.putString(Preferences.PREFERENCE_CONNECTION_TYPE, CommunicationProviderManager.CONN_TYPE_NONE);
      edit.apply();
    }
    // Must follow both preference edits, since the provider is chosen from the stored connection
    // type.
    CommunicationProviderManager.getInstance().initCommunicationProviderFromPrefs();
    toshibaParametersCheck = new ToshibaParametersCheck();
    ActivityOrientation.add(this);
    configureUI();
    instance = this;
    // The callback is added to the provider current at this point; onDestroy removes it from the
    // provider current at that time.
    CommunicationProviderManager.getInstance()
        .getCommunicationProvider()
        .addConnectionChangeCallback(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Same menu resource as the popup, so both menu routes end in onOptionsItemSelected.
    getMenuInflater().inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    ActivityOrientation.remove(this);
    // Removes this screen from connection callbacks so the provider no longer calls into a
    // destroyed activity's views.
    CommunicationProviderManager.getInstance().getCommunicationProvider().removeConnectionChangeCallback(this);
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  @Override
  public void onDeviceSelected(String deviceInformation) {
  }

  /**
   * Null until configureUI finds it; onErrorChange checks for null before using it.
   */
  TextView errorText = null;

  @Override
  public void onErrorChange(int errorMessageType) {
    if (errorText != null) {
      switch (errorMessageType) {
        case ErrorHandler.STATUS_NO_ERROR:
          errorText.setVisibility(View.GONE);
          break;
        case ErrorHandler.STATUS_WARNING:
          setTextViewDrawableColor(errorText, Color.YELLOW);
          errorText.setTextColor(Color.YELLOW);
          errorText.setVisibility(View.VISIBLE);
          break;
        case ErrorHandler.STATUS_ERROR:
          setTextViewDrawableColor(errorText, Color.RED);
          errorText.setTextColor(Color.RED);
          errorText.setVisibility(View.VISIBLE);
          break;
      }
      // The message text is refreshed for every error type, including unknown values, which
      // change neither colour nor visibility.
      errorText.setText(ErrorHandler.getErrorMessage());
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the details are open, back closes them instead of leaving; a second back press goes to
    // the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK && !mDetailsHidden) {
      toggleDetailView();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // Popup items go through the same handler as the options menu.
    return onOptionsItemSelected(menuItem);
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Reported for every item, including ones passed on to the superclass.
    onUserTouched();
    switch (item.getItemId()) {
      case R.id.menu_battery_status:
        startActivity(new Intent().setClass(this, BatteryStatusActivity.class));
        return true;
      case R.id.menu_bms_status:
        startActivity(new Intent().setClass(this, BmsStatusActivity.class));
        return true;
      case R.id.menu_exit:
        // Exit is delegated to the superclass stop method.
        stop();
        return true;
      case R.id.menu_settings:
        startActivity(new Intent().setClass(this, Preferences.class));
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Unregisters each of the nine recipients that onResume registers, using the ids stored there.
    ParametersList.getInstance().unregisterParamDataRecipient(mBatteryVoltageParamId, mBatteryVoltageRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mBatteryCurrentParamId, mBatteryCurrentRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mBatteryPowerParamId, mBatteryPowerRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mStateOfChargeParamId, mStateOfChargeRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mDistanceLeftParamId, mDistanceLeftRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mDistanceParamId, mDistanceRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mMaxCellTemperatureParamId, mMaxCellTemperatureRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mConsumptionParamId, mConsumptionRecipient);
    ParametersList.getInstance().unregisterParamDataRecipient(mSpeedParamId, mSpeedRecipient);
  }


  @Override
  protected void onResume() {
    super.onResume();
    try {
      // Recipients are registered by parameter name from string resources; the returned id is kept
      // for unregistering in onPause.
      mBatteryVoltageParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_battery_voltage),
                  mBatteryVoltageRecipient);
      mBatteryCurrentParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_battery_current),
                  mBatteryCurrentRecipient);
      mBatteryPowerParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_battery_power),
                  mBatteryPowerRecipient);
      mStateOfChargeParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_battery_state_of_charge),
                  mStateOfChargeRecipient);
      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(this);
      // Both distance slots pick from these four names by preference index. Example: a dashboard
      // setting of 1 picks distance left, and a details setting of 0 picks distance since charge.
      // An index outside 0 to 3 throws, and the catch below then skips the remaining registrations
      // and the view refresh.
      String[] distanceParameters =
          new String[]{
              getString(R.string.prm_flt_distance_since_charge),
              getString(R.string.prm_flt_distance_left),
              getString(R.string.prm_flt_distance_left_last_trip),
              getString(R.string.prm_flt_distance_left_avg_consumption)
          };
      mDistanceLeftParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  distanceParameters[
                      Preferences.getDashboardDistanceSettingID(
                          sharedPreferences, getResources())],
                  mDistanceLeftRecipient);
      mDistanceParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  distanceParameters[
                      Preferences.getDetailsDistanceSettingID(sharedPreferences, getResources())],
                  mDistanceRecipient);
      mMaxCellTemperatureParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_max_cell_temperature),
                  mMaxCellTemperatureRecipient);
      mConsumptionParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_consumption),
                  mConsumptionRecipient);
      mSpeedParamId =
          ParametersList.getInstance()
              .registerParamDataRecipient(
                  getString(R.string.prm_flt_speed),
                  mSpeedRecipient);
      // Units are re-read after registration, and the list is redrawn so it picks up any changed
      // settings.
      mBlueDashboardView.reevaluateUnits();
      batteryStatusListAdapter.notifyDataSetChanged();


    } catch (Exception e) {
      // A failure leaves the ids after the failing step with their earlier values and is only
      // printed.
      e.printStackTrace();
    }
    // Runs whether or not registration succeeded, so polling and the status text always match the
    // current state.
    setPolling();
    onConnectionStateChanged(connectionState);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    CurrentValues currentValues = new CurrentValues();
    // Rows are read back by the same positions 0 to 5 that the list recipients write to.
    currentValues.mMaxCellTemperature = batteryStatusListAdapter.getStatusAtPos(0);
    currentValues.mBatteryVoltage = batteryStatusListAdapter.getStatusAtPos(1);
    currentValues.mBatteryCurrent = batteryStatusListAdapter.getStatusAtPos(2);
    currentValues.mBatteryPower = batteryStatusListAdapter.getStatusAtPos(3);
    currentValues.mConsumption = batteryStatusListAdapter.getStatusAtPos(4);
    currentValues.mDistance = batteryStatusListAdapter.getStatusAtPos(5);
    currentValues.mSpeed = mBlueDashboardView.getSpeed();
    currentValues.mCharge = mBlueDashboardView.getCharge();
    currentValues.mDistanceLeft = mBlueDashboardView.getDistanceLeft();
    currentValues.mDetailsHidden = mDetailsHidden;
    return currentValues;
  }

  /**
   * Plain holder passed between instances; configureUI reads every field except the six list
   * values directly, and those go through updateStatusesAdapterWithValues.
   */
  private class CurrentValues {
    public float mMaxCellTemperature;
    public float mBatteryCurrent;
    public float mBatteryPower;
    public float mBatteryVoltage;
    public float mCharge;
    public float mConsumption;
    public boolean mDetailsHidden;
    public float mDistance;
    public float mDistanceLeft;
    public float mSpeed;
  }
}
