/*
 * Shows and edits the settings of the Thermotec device held in BocaStatic.deviceInFocus, and asks
 * a server whether newer firmware exists. Each change goes out through a Thermotec send method.
 * When that returns true, a full-screen wait popup opens and a 7-second timeout is posted on
 * handler. The device's refresh callback, refreshDeviceInfo, closes the popup, cancels the timeout
 * and redraws everything through showValues. If the timeout fires first, the last parameter is
 * resent once, and a second timeout gives up with a toast; callbacks are registered in onResume
 * and removed in onPause, and the screen closes when the device or MQTT link is offline.
 */
package ba.bsmart.thermotec.Activity.Thremotec;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.thermotec.Activity.DevicesFragment;
import ba.bsmart.thermotec.CustomDialogs.EcoComDialog;
import ba.bsmart.thermotec.Devices.IDeviceRefresh;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.CustomStringGetRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.helper.RepeatListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Implements both the device refresh callback and the MQTT observer, so it can redraw on new
 * device data and close when the broker connection drops.
 */
public class ActivityThermotecSettings extends AppCompatActivity implements IDeviceRefresh, IMqttObserver {


    Button btnUpdate;
    TextView txtComTemp, txtEcoTemp, txtRoomSensor, txtOverheat;
    TextView txtAdaptive, txtVersion;
    Switch beep;
    Switch windowTrackingSwitch;

    /**
     * Device being edited, cast from BocaStatic.deviceInFocus in onCreate, so that field must hold
     * a Thermotec before this activity starts or the cast throws ClassCastException.
     */
    Thermotec thermotec;

    /**
     * Full-screen overlay shown while a change waits for the device to confirm it; onBackPressed
     * ignores back presses while it shows.
     */
    PopupWindow pleaseWaitPopup;
    View rootLayout;

    /**
     * Posted on handler after each accepted send; it runs saveTimeOut unless refreshDeviceInfo or
     * onPause removes it within SAVE_TIME_OUT milliseconds.
     */
    Runnable runnable;
    Handler handler;
    /**
     * Wait per attempt in milliseconds; with the single resend in saveTimeOut, a change is given
     * up after about 14 seconds.
     */
    final int SAVE_TIME_OUT = 7000;

    /**
     * Dialog whose value is being saved, kept so a timeout can show it again and a refresh can
     * dismiss it; null after cancel or confirmation.
     */
    EcoComDialog currentDialog;

    TextView txtUpToDate;
    /**
     * Firmware download URL built by checkIfUpdateIsNecessary; an empty string means no update is
     * offered and sendUpdate returns at once.
     */
    String updateLink = "";
    /**
     * Touch area wired to hiddenListener, which opens the overheat setting.
     */
    ConstraintLayout txtProgHiddenButton;

    ConstraintLayout layoutAntifrostTemperature, layoutCalibration, layoutAntifrostEnabled;
    Switch switchAntifrost;

    TextView txtAntifrostTemp, txtCalibration;

    Switch switchNotifications;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermotec_settings);

        txtComTemp = findViewById(R.id.txtThermotecCom);
        txtEcoTemp = findViewById(R.id.txtThermotecEco);
        txtRoomSensor = findViewById(R.id.textViewThermotecRoomSensor);
        txtOverheat = findViewById(R.id.textViewThermotecOverheatSensor);
        txtAdaptive = findViewById(R.id.txtThermotexAdaptive);
        beep = findViewById(R.id.switchBeep);
        windowTrackingSwitch = findViewById(R.id.switchWindow);
        txtProgHiddenButton = findViewById(R.id.thermotecSettingssHidden3);
        txtVersion = findViewById(R.id.textViewThermotecVersion);
        btnUpdate = findViewById(R.id.btnThermotecUpdate);
        txtUpToDate = findViewById(R.id.txtThermotecUpToDate);
        switchNotifications = findViewById(R.id.switchThtecNotifications);

        //antiforst
        txtAntifrostTemp = findViewById(R.id.txtThermotecAntiFrostTemp);
        txtCalibration = findViewById(R.id.txtThermotecCalibTemp);

        layoutAntifrostTemperature = findViewById(R.id.layoutThermotecAntifrostTemp);
        layoutCalibration = findViewById(R.id.layoutThermotecCalibrationTemp);
        layoutAntifrostEnabled = findViewById(R.id.layoutAntiFrostEnabled);
        switchAntifrost = findViewById(R.id.switchAntiFrost);


        // Must come before showValues, which reads every value from this device.
        thermotec = (Thermotec) BocaStatic.deviceInFocus;

        // Closes the activity at once if the device is offline.
        showValues();

        txtProgHiddenButton.setOnTouchListener(hiddenListener);

        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.faderegister, null);
        // Created with focusable set to false, so key events such as back still reach this
        // activity.
        pleaseWaitPopup = new PopupWindow(
                popupView,
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootLayout = findViewById(R.id.activity_thermotec_settings);


        // Wrapped in one Runnable field so handler.removeCallbacksAndMessages(null) and repeated
        // postDelayed calls all act on the same task.
        runnable = new Runnable() {
            @Override
            public void run() {
                saveTimeOut(getApplicationContext());
            }
        };
        handler = new Handler();

        // Returning true consumes every touch, so the switch never toggles itself. On release the
        // handler asks the device for the opposite state, and the switch only changes when
        // showValues redraws after the device confirms.
        beep.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onBeepChanged.onClick(v);
                }
                return true;
            }
        });

        // Same touch pattern as beep, for window tracking.
        windowTrackingSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onWindowChange.onClick(v);
                }
                return true;
            }
        });

        // Same touch pattern; here the handler flips the switch itself, because the setting is
        // local.
        switchNotifications.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onNotificaionClick.onClick(v);
                }
                return true;
            }
        });

        // Same touch pattern as beep, for enabling anti-frost.
        switchAntifrost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onAntiFrostEnabledClick.onClick(v);
                }
                return true;
            }
        });


    }

    /**
     * Copies the device's values into the views, or finishes the activity if the device is
     * offline. Temperatures use "%3.1f °", so 21.5 shows as "21.5 °".
     */
    private void showValues() {
        if (thermotec.isOnline()) {

            txtComTemp.setText(String.format("%3.1f °", thermotec.getComfortTemperature()));
            txtEcoTemp.setText(String.format("%3.1f °", thermotec.getEcoTemperature()));
            // Starts an asynchronous server request; the version text reads "..." until it
            // answers.
            checkIfUpdateIsNecessary();
            beep.setChecked(thermotec.isBeep());

            // Green active text when the room sensor reports true, red error text otherwise.
            txtRoomSensor.setTextColor(thermotec.isSensorRoomTemperature() ? getResources().getColor(R.color.colorGreenActive) : getResources().getColor(R.color.colorRedError));
            txtRoomSensor.setText(thermotec.isSensorRoomTemperature() ? getString(R.string.active_sens) : getString(R.string.error_sens));
            // Overheat sensor code: 1 is active, 2 is overheating, and 0 or any other value shows
            // as an error.
            switch (thermotec.getSensorOverheat()) {
                case 1:
                    txtOverheat.setTextColor(getResources().getColor(R.color.colorGreenActive));
                    txtOverheat.setText(getString(R.string.active_sens));
                    break;
                case 2:
                    txtOverheat.setTextColor(getResources().getColor(R.color.colorOrangeOverheat));
                    txtOverheat.setText(getString(R.string.overheating));
                    break;

                case 0:
                default:
                    txtOverheat.setTextColor(getResources().getColor(R.color.colorRedError));
                    txtOverheat.setText(getString(R.string.error_sens));
                    break;
            }

            // The switch is on for both ENABLED and ACTIVATED. The temperature row appears only
            // when the device has reported an anti-frost temperature.
            switch (thermotec.getAntifrost()) {
                case DISABLED:
                    switchAntifrost.setChecked(false);
                    layoutAntifrostTemperature.setVisibility(View.GONE);
                    break;
                case ENABLED:
                case ACTIVATED:
                    switchAntifrost.setChecked(true);
                    if (thermotec.getAntifrostTemperature() != null) {
                        txtAntifrostTemp.setText(String.format("%3.1f °", thermotec.getAntifrostTemperature()));
                        layoutAntifrostTemperature.setVisibility(View.VISIBLE);
                    } else {
                        layoutAntifrostTemperature.setVisibility(View.GONE);
                    }
            }

            windowTrackingSwitch.setChecked(thermotec.isWindowTrackingEnabled());
            // Adaptive minutes above zero show as, e.g., "30 min"; zero or less shows the off
            // text.
            txtAdaptive.setText(thermotec.getAdaptiveAutomaticProgram() > 0 ? thermotec.getAdaptiveAutomaticProgram() + " min" : getString(R.string.off));
            // On when the device is not in the user's ignore-notification list.
            switchNotifications.setChecked(!UserAccount.isDeviceInIgnoreNotification(getBaseContext(), thermotec));
            // The calibration row is hidden when the device has reported no calibration value.
            if (thermotec.getCalibrationTemperature() != null) {
                txtCalibration.setText(String.format("%3.1f °", thermotec.getCalibrationTemperature()));
                layoutCalibration.setVisibility(View.VISIBLE);
            } else {
                layoutCalibration.setVisibility(View.GONE);
            }

        } else {
            finish();
        }
    }

    /**
     * Set after the first timeout's resend so the next timeout gives up; cleared by
     * refreshDeviceInfo and when giving up.
     */
    private boolean isSecondErrorSending = false;

    /**
     * Runs when a send gets no refresh in time. The first call resends the last parameter and
     * waits another SAVE_TIME_OUT. The second call closes the popup with a toast and shows the
     * pending dialog again, still holding the entered value, so the user can retry.
     */
    public void saveTimeOut(Context context) {
        if (!isSecondErrorSending) {
            isSecondErrorSending = true;
            thermotec.resendLastParameter(this);
            handler.postDelayed(runnable, SAVE_TIME_OUT);

        } else {
            isSecondErrorSending = false;
            if (pleaseWaitPopup.isShowing()) {
                pleaseWaitPopup.dismiss();
                Toast.makeText(this, getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
            }

            if (currentDialog != null) {
                currentDialog.show();
            }

        }

    }

    /**
     * Opens the value dialog with the current eco temperature. After an accepted send the dialog
     * is hidden, not dismissed, so saveTimeOut can show it again. A refused send leaves the dialog
     * open and shows a toast.
     */
    public void onEcoClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, thermotec.getEcoTemperature(), EcoComDialog.Tip.ECO);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thermotec.sendEco(getBaseContext(), dialog.getValue())) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel clears currentDialog, so a later timeout reopens nothing.
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });


    }

    /**
     * Same flow as onEcoClicked, for the comfort temperature.
     */
    public void onComClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, thermotec.getComfortTemperature(), EcoComDialog.Tip.COM);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thermotec.sendCom(getBaseContext(), dialog.getValue())) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Same flow as onEcoClicked, for the adaptive-program minutes.
     */
    public void onAdaptiveClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, thermotec.getAdaptiveAutomaticProgram(), EcoComDialog.Tip.ADAPTIVE);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The int cast truncates the dialog value toward zero, e.g. 30.0 becomes 30.
                if (thermotec.sendAdaptiveMinutes((int) dialog.getValue(), getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Same flow as onEcoClicked, for the anti-frost temperature.
     */
    public void onAntiFrostClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, thermotec.getAntifrostTemperature(), EcoComDialog.Tip.ANTIFROST);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thermotec.sendAntiFrostTemperature(dialog.getValue(), getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Same flow as onEcoClicked, for the calibration temperature.
     */
    public void onCalibrationClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, thermotec.getCalibrationTemperature(), EcoComDialog.Tip.CALIBRATION);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thermotec.sendCalibrationTemperature(dialog.getValue(), getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * The setting lives in UserAccount, not on the device, so the switch flips here at once, with
     * no wait popup or timeout.
     */
    View.OnClickListener onNotificaionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (switchNotifications.isChecked()) {
                UserAccount.addDeviceToIgnoreNotification(getBaseContext(), thermotec);
                switchNotifications.setChecked(false);
            } else {
                UserAccount.removeDeviceToIgnoreNotification(getBaseContext(), thermotec);
                switchNotifications.setChecked(true);
            }
        }
    };


    /**
     * Sends the opposite of the switch's shown state. A refused send shows an alert dialog rather
     * than a toast.
     */
    View.OnClickListener onBeepChanged = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (thermotec.sendBeep(!beep.isChecked(), getBaseContext())) {
                pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnable, SAVE_TIME_OUT);
            } else {
                showDialog(getString(R.string.error), getString(R.string.did_not_new_settings));
            }
        }


    };
    /**
     * Same flow as onBeepChanged, for window tracking.
     */
    View.OnClickListener onWindowChange = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (thermotec.sendWindow(!windowTrackingSwitch.isChecked(), getBaseContext())) {
                pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnable, SAVE_TIME_OUT);
            } else {
                showDialog(getString(R.string.error), getString(R.string.did_not_new_settings));
            }

        }
    };
    /**
     * Same flow as onBeepChanged, for turning anti-frost on or off.
     */
    View.OnClickListener onAntiFrostEnabledClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (thermotec.sendAntiFrostEnabled(!switchAntifrost.isChecked(), getBaseContext())) {
                pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnable, SAVE_TIME_OUT);
            } else {
                showDialog(getString(R.string.error), getString(R.string.did_not_new_settings));
            }
        }
    };

    /**
     * Registers for MQTT events and device refreshes only while visible; onPause undoes both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Leaves if the online check fails.
        if (!DevicesFragment.checkIfOnlinePopup(false, this)) {
            finish();
        }
        MyMqttClient.getInstance(this).attachObserver(this);
        thermotec.setiDeviceRefresh(this);
    }

    @Override
    protected void onPause() {
        thermotec.setiDeviceRefresh(null);
        MyMqttClient.getInstance(this).remove(this);
        // Drops any pending timeout, so saveTimeOut never runs on a paused screen.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * A refresh that arrives while the popup shows counts as confirmation. It closes the popup,
     * redraws, cancels the timeout and dismisses the pending dialog. Any other refresh only
     * redraws.
     */
    @Override
    public void refreshDeviceInfo() {
        // Clearing here means the next failed send again gets one resend.
        isSecondErrorSending = false;
        if (pleaseWaitPopup.isShowing()) {
            pleaseWaitPopup.dismiss();
            showValues();
            handler.removeCallbacksAndMessages(null);
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        } else {
            showValues();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It goes through onBackPressed, so the
     * wait-popup check still applies.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * Opens the device calendar with a slide-left transition.
     */
    public void onCalendarClicked(View view) {
        startActivity(new Intent(this, ActivityThermotecCalendar.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Back is swallowed while the wait popup shows, so the user can't leave before the device
     * confirms or the timeout gives up.
     */
    @Override
    public void onBackPressed() {
        if (pleaseWaitPopup.isShowing()) {
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * Alert with an OK button that only closes it.
     */
    public void showDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Flipped by each call of hiddenListener's first callback and cleared by its second.
     */
    boolean keepingDown = false;

    /**
     * The first callback flips keepingDown and calls showHiddenMenu on every second call, while
     * keepingDown was already true. The second callback clears keepingDown, so the count starts
     * over.
     */
    RepeatListener hiddenListener = new RepeatListener(20000, 50000, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (keepingDown) {
                showHiddenMenu();
            }
            keepingDown = !keepingDown;
        }
    }, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            keepingDown = false;
        }
    });

    /**
     * Same dialog flow as onEcoClicked, for the overheat limit, sent as an int.
     */
    public void showHiddenMenu() {
        final EcoComDialog dialog = new EcoComDialog(this, thermotec.getOverheatTemperature(), EcoComDialog.Tip.HIDDEN_OVERHEAT);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thermotec.sendOverheatTemperature((int) dialog.getValue(), getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });


    }

    /**
     * Without the broker no confirmation can arrive, so the screen closes.
     */
    @Override
    public void mqttDisconnected() {
        finish();

    }

    /**
     * Calendar changes don't affect this screen.
     */
    @Override
    public void refreshDeviceCalendar() {
    }

    @Override
    public void mqttConnected() {

    }

    /**
     * Asks the server whether newer firmware exists. The URL is the server address, the
     * version-check path, the device type name and the software version. An empty reply means up
     * to date. Otherwise the reply is a file name appended to the download path to form
     * updateLink.
     */
    public void checkIfUpdateIsNecessary() {
        txtVersion.setText("...");
        // The update button stays hidden until a reply offers an update.
        btnUpdate.setVisibility(View.GONE);

        String path = getString(R.string.debug_server_port_and_url) + getString(R.string.path_check_version) + "/" + thermotec.getType().getName() + "/" + thermotec.getSoftwareVersion();

        CustomStringGetRequest customStringGetRequest = new CustomStringGetRequest(path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("")) {
                    // The version is stored in hundredths, so 123 shows as " 1.23 ".
                    txtVersion.setText(String.format(" %.2f ", thermotec.getSoftwareVersion() / 100f));
                    updateLink = "";
                    btnUpdate.setVisibility(View.GONE);
                    txtUpToDate.setVisibility(View.VISIBLE);
                } else {
                    txtVersion.setText(String.format(" %.2f ", thermotec.getSoftwareVersion() / 100f));
                    updateLink = getString(R.string.debug_server_port_and_url) + getString(R.string.path_file_download) + response;
                    btnUpdate.setVisibility(View.VISIBLE);
                    txtUpToDate.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error neither the button nor the up-to-date text shows. updateLink is
                // cleared, so sendUpdate does nothing.
                txtVersion.setText(" -" + getString(R.string.error) + "-");
                btnUpdate.setVisibility(View.GONE);
                txtUpToDate.setVisibility(View.GONE);
                updateLink = "";
                error.printStackTrace();
            }
        });
        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(customStringGetRequest);
    }


    /**
     * Asks for confirmation, then passes updateLink to the device. Unlike the other sends, no
     * timeout is posted, so the wait popup stays until refreshDeviceInfo runs.
     */
    public void sendUpdate(View view) {
        if (updateLink.equals("")) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dev_update);
        builder.setMessage(R.string.updt_msg);

        // Kept in a local, because inside the listener this is the listener, not the activity.
        final Activity activity = this;

        builder.setPositiveButton(getString(R.string.proced), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (thermotec.sendUpdate(updateLink, activity)) {
                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


}
