/*
 * Shows and controls one thermostat device held in BocaStatic.deviceInFocus. It draws current and
 * wanted temperature, mode, heating, frost protection, signal and window state, and sends power,
 * mode and manual temperature changes through the Thermotec object. Every send shows a full-screen
 * wait popup and posts a timeout runnable on the shared handler. The device's reply arrives
 * through refreshDeviceInfo, which redraws via refreshShowingValues and clears the handler; a
 * timeout first resends once and then gives up. Temperature edits from the buttons and seek bar
 * are held in temporaryWantedTemp and sent only after a one-second pause, while menu actions
 * rename, detach, factory-reset, share or configure the device.
 */
package ba.bsmart.thermotec.Activity.Thremotec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.thermotec.Activity.ActivityCentral;
import ba.bsmart.thermotec.Activity.ActivityChangeWifi;
import ba.bsmart.thermotec.Activity.ActivityShareDeviceQR;
import ba.bsmart.thermotec.Activity.DevicesFragment;
import ba.bsmart.thermotec.Devices.IDeviceRefresh;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.DeactivateDeviceRequest;
import ba.bsmart.thermotec.api_acces_layer.DeattachDeviceRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.api_acces_layer.RenameDeviceRequest;
import ba.bsmart.thermotec.helper.RepeatListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;

/**
 * Registers itself with the device as its IDeviceRefresh while resumed and as an MQTT observer, so
 * device updates redraw the screen and a lost MQTT connection closes it.
 */
public class ActivityThremotec extends AppCompatActivity implements IDeviceRefresh, IMqttObserver {
    View rootLayout;
    TextView       textViewThermotecName;
    TextView       textViewUnderPower;
    TextView       textViewCurrentTemp;
    TextView       textViewWantedTemp;
    ImageButton    btnPower;
    ImageButton    btnLower;
    ImageButton    btnIncrease;
    TextView       btnProgram;
    ImageView      imgWindowState;
    ImageView      imgWifiSignalStrenght;
    TextView       textViewProgramTurnedOn; // program ukljucen ili frost protection
    TextView  textViewHeatingStatus;
    TextView       textViewProgramNextChange;

    Runnable runnable;
    MenuItem settingsItem;
    MenuItem factoryResetItem;
    Thermotec thermotec;
    PopupWindow pleaseWaitPopup;
    Handler handler;
    /**
     * Delays for Handler.postDelayed: SAVE_TIME_OUT guards refresh and factory-reset requests
     * through runnable, and TEMP_TIME_OUT guards power, mode and temperature sends through
     * runnableTempTimeout.
     */
    final int SAVE_TIME_OUT = 7000;
    final int TEMP_TIME_OUT = 7000;
    Runnable runnableTempTimeout;
    /**
     * TEMP_SEND is the quiet period after the last temperature edit before
     * runnableWaitBeforeSendingTemp sends it; each new edit restarts it.
     */
    final int TEMP_SEND = 1000;
    Runnable runnableWaitBeforeSendingTemp;
    /**
     * filter greys the power button while the device is off. temporaryWantedTemp holds a user edit
     * not yet sent, and -100 marks that there is none; the step methods, sendNewTemp and
     * refreshShowingValues all test for exactly that value.
     */
    PorterDuffColorFilter filter;
    float temporaryWantedTemp = -100;
    /**
     * expectingFactoryReset stays true from sending a factory reset until the device reply or the
     * final timeout, and decides whether a reply leads to backend deactivation.
     */
    private SeekBar seekBar;
    private boolean expectingFactoryReset = false;
    /**
     * thermoteBundleID keeps the device ID from the launching intent across resumes.
     * isSecondErrorSending is shared by both timeout paths: false means the next timeout resends
     * once, true means it gives up; any device reply resets it.
     */
    private String thermoteBundleID = "";
    private boolean isSecondErrorSending = false;
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thremotec);
        // Built once here and reused each time refreshShowingValues shows the device as off.
        filter = new PorterDuffColorFilter(getResources().getColor(R.color.inactive_grey), PorterDuff.Mode.SRC_ATOP);
        textViewThermotecName = findViewById(R.id.textViewThermotecName);
        textViewWantedTemp = findViewById(R.id.txtThermotecWantedTemp);
        textViewCurrentTemp = findViewById(R.id.txtThermotecCurrentTemp);
        textViewProgramTurnedOn = findViewById(R.id.textViewProgramTurnedOn);
        btnPower = findViewById(R.id.btnThermotecEnable);
        btnIncrease = findViewById(R.id.btnThermotecActInc);
        btnLower = findViewById(R.id.btnThermotecActDec);
        btnProgram = findViewById(R.id.buttonProgram);
        textViewUnderPower = findViewById(R.id.textviewUnderPower);
        seekBar = findViewById(R.id.seekBarThermotec);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        textViewHeatingStatus = findViewById(R.id.textViewThermotecHeatingStatus);
        imgWifiSignalStrenght = findViewById(R.id.imgThermotecWifiStrenght);
        imgWindowState = findViewById(R.id.imgThermotecWindowState);
        textViewProgramNextChange = findViewById(R.id.txtFtwifiProgramNextChange);
        btnIncrease.setOnTouchListener(repeatListenerIncrease);
        btnLower.setOnTouchListener(repeatListenerDecrease);
        btnPower.setOnTouchListener(holdDownPowerListener);
        btnProgram.setOnClickListener(onProgramListener);
        //------LAYOUT FADE-----//
        ViewGroup container = (ViewGroup)((LayoutInflater)getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.faderegister,null);
        // A popup that matches its parent both ways fills the screen and blocks input while a
        // command waits for the device; onBackPressed also refuses to leave while it shows.
        pleaseWaitPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);
        rootLayout = findViewById(R.id.activ_thermotec);
        // The three runnables are kept in fields so the same instances can later be removed from
        // the handler; removeCallbacks only matches the exact object that was posted.
        runnable = new Runnable(){@Override public void run(){ sendingTimeOut(getApplicationContext()); }};
        runnableTempTimeout = new Runnable(){@Override public void run(){ tempSendTimeout(); }};
        runnableWaitBeforeSendingTemp = new Runnable(){@Override public void run(){ sendNewTemp(); }};
        // Created on the main thread in onCreate, so every posted runnable runs on the UI thread
        // and can touch the views directly.
        handler = new Handler();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarThermotec));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        drawable.setColorFilter(getResources().getColor(R.color.colorPrimaryWhite), PorterDuff.Mode.SRC_ATOP); // change icon color
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        swipeRefreshLayout = findViewById(R.id.swipeLayoutThermotec);
        //REFRESH
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh asks the device for fresh state; the spinner stays until a reply
                // or the final timeout stops it.
                myUpdateOperation();
            }
        });
    }

    /**
     * Maps seek bar progress linearly onto 5 to 35 degrees; only user drags are handled, so
     * setProgress calls from this class do not loop back here.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;
            // Example: with a max of 60, progress 30 gives 30/60*30 = 15, plus 5 = 20.0
            // degrees; progress 0 gives 5 and progress at max gives 35.
            float newTemp = ((float)progress/seekBar.getMax())*30.0f;
            temporaryWantedTemp = newTemp + 5.0f;
            textViewWantedTemp.setText(String.format("%3.1f°", temporaryWantedTemp));
            adjustCircleToTemp(temporaryWantedTemp, true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            // Clears any queued copy of the send runnable before reposting it, so the send fires
            // once, one TEMP_SEND after the user lets go.
            if (handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp))
                handler.removeCallbacks(runnableWaitBeforeSendingTemp);
            handler.postDelayed(runnableWaitBeforeSendingTemp, TEMP_SEND);
        }
    };

    /**
     * Toggles power by sending the opposite of the current enabled flag; the popup and timeout
     * start only when the Thermotec reports the send as accepted.
     */
    public void onPowerClick(View view) {
        if (!thermotec.isOnline()){
            toastNotOnline();
            return;
        }
        if (thermotec.sendEnabled(this, !thermotec.isEnabled()))
        {
            pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
        }
    }

    public void onIncreaseClick(View view) {
        if (!thermotec.isOnline()){
            toastNotOnline();
            return;
        }
        // In AUTO the program sets the temperature, so manual steps are ignored; the buttons are
        // also hidden in that mode.
        if (thermotec.getMode() == Thermotec.Mode.AUTO)
            return;
        try {
            // Steps from the pending edit if one exists, otherwise from the device's wanted
            // temperature, so rapid taps accumulate before anything is sent.
            temporaryWantedTemp = temporaryWantedTemp != -100 ? temporaryWantedTemp : thermotec.getWantedTemperature();
            // Adds 0.5 and caps at 35: 34.5 becomes 35, and 34.8 from a drag also becomes 35
            // rather than 35.3.
            temporaryWantedTemp = temporaryWantedTemp + 0.5f > Thermotec.MAX_TEMPERATURE ? Thermotec.MAX_TEMPERATURE : temporaryWantedTemp + 0.5f;
            textViewWantedTemp.setText(String.format("%3.1f°", temporaryWantedTemp));
            // Inverse of the seek bar mapping: with a max of 60, 20.0 degrees gives (15/30)*60 =
            // 30.
            seekBar.setProgress((int) (((temporaryWantedTemp - 5.0f) / 30.0f) * seekBar.getMax()));
            adjustCircleToTemp(temporaryWantedTemp, true);
            // Restarts the one-second debounce, as after a drag, so a burst of taps sends only the
            // final value.
            if (handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp))
                handler.removeCallbacks(runnableWaitBeforeSendingTemp);
            handler.postDelayed(runnableWaitBeforeSendingTemp, TEMP_SEND);
        }catch (Exception e) {}
    }

    public void onDecreaseClick(View view) {
        if (!thermotec.isOnline()){
            toastNotOnline();
            return;
        }
        if (thermotec.getMode() == Thermotec.Mode.AUTO)
            return;

        try {
            temporaryWantedTemp = temporaryWantedTemp != -100 ? temporaryWantedTemp : thermotec.getWantedTemperature();
            // Subtracts 0.5 and floors at 5, the bottom of the seek bar range.
            temporaryWantedTemp = temporaryWantedTemp - 0.5f < Thermotec.MIN_TEMPERATURE ? Thermotec.MIN_TEMPERATURE : temporaryWantedTemp - 0.5f;
            textViewWantedTemp.setText(String.format("%3.1f°", temporaryWantedTemp));
            seekBar.setProgress((int) (((temporaryWantedTemp - 5.0f) / 30.0f) * seekBar.getMax()));
            adjustCircleToTemp(temporaryWantedTemp, true);
            if (handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp))
                handler.removeCallbacks(runnableWaitBeforeSendingTemp);
            handler.postDelayed(runnableWaitBeforeSendingTemp, TEMP_SEND);
        }catch (Exception e) {}
    }

    /**
     * Runs on the handler after the debounce. It clears the pending edit before sending, so
     * refreshShowingValues may again overwrite the displayed value once the device answers.
     */
    private void sendNewTemp() {
        try {
            float newTemp;
            newTemp = temporaryWantedTemp != -100 ? temporaryWantedTemp : thermotec.getWantedTemperature();
            temporaryWantedTemp = -100;
            // Nothing is sent when the value equals what the device already has, for example after
            // stepping up and back down; no popup or timeout is started then.
            if (thermotec.getWantedTemperature() == newTemp)
                return;
            if (thermotec.sendManualTemperature(newTemp, this)) {
                pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
            }
        }catch (Exception e) {}
    }

    /**
     * Chooses the ring background: status false gives the neutral ring whatever the temperature,
     * then bands below 12, below 19, below 26 and 26 or more. Example: 20.5 is not below 19 but is
     * below 26, so thermotec_3 is used; 12.0 falls in the second band.
     */
    private void adjustCircleToTemp(float temperature, boolean status){
        if ( !status ) {
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_0));

        }else if (temperature < 12){
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thremotec_1));
        } else if(temperature < 19){
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_2));
        } else if (temperature < 26){
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_3));
        } else {
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_5));
        }
    }

    /**
     * Timeout for power, mode and temperature sends. The first expiry resends the last parameter
     * and waits another TEMP_TIME_OUT, so a command counts as failed only after about 14 seconds
     * without a reply.
     */
    private void tempSendTimeout() {
        if ( !isSecondErrorSending ) {
            isSecondErrorSending = true;
            thermotec.resendLastParameter(this);
            handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
            return;
        }
        // Second expiry: resets both flags so the next command starts a fresh retry cycle and a
        // later reply is not taken as reset confirmation.
        isSecondErrorSending = false;
        expectingFactoryReset = false;
        if (pleaseWaitPopup != null && pleaseWaitPopup.isShowing()) {
            Toast.makeText(this, getString(R.string.dev_not_respond), Toast.LENGTH_LONG).show();
            pleaseWaitPopup.dismiss();
        }
        refreshShowingValues();
    }

    /**
     * Redraws every control from the Thermotec state. It is the common end of reply and timeout
     * paths, so it also stops the refresh spinner and closes the wait popup.
     */
    private void refreshShowingValues(){
        // The focused device can be changed or cleared elsewhere; if it is no longer a Thermotec
        // the screen cannot be drawn, so the device list is refreshed and the screen closes.
        if (BocaStatic.deviceInFocus instanceof Thermotec)
            thermotec = (Thermotec) BocaStatic.deviceInFocus;
        else {
            UserAccount.refreshDevices(getApplicationContext());
            finish();
            return;
        }
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        if (pleaseWaitPopup.isShowing()) pleaseWaitPopup.dismiss();
        // While an unsent edit exists drawing stops here, so a device update arriving during the
        // one-second debounce neither overwrites the user's value nor cancels the pending send
        // below.
        if (temporaryWantedTemp != -100) return;
        // Null as the token matches every callback and message on this handler, including
        // runnableWaitBeforeSendingTemp and the factory-reset timeout, not only the retry
        // runnables.
        handler.removeCallbacksAndMessages(null); //Brise sve retry
        // The locale's decimal separator is used only for the offline placeholder, giving --,- or
        // --.-, to match how the formatted temperatures look.
        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        if ( thermotec.isOnline() ) {
            btnPower.setAlpha(1.0f);
            if (settingsItem != null)
                settingsItem.setEnabled(true);
            if (factoryResetItem != null)
                factoryResetItem.setEnabled(true);
            imgWifiSignalStrenght.setVisibility(View.VISIBLE);
            imgWindowState.setVisibility(View.VISIBLE);
            textViewCurrentTemp.setText(String.format("%3.1f°",thermotec.getCurrentTemperature()));
            // Passing isEnabled as status gives the neutral ring whenever the device is off, even
            // while online.
            adjustCircleToTemp(thermotec.getWantedTemperature(), thermotec.isEnabled());
            if (thermotec.isEnabled()) {
                textViewHeatingStatus.setVisibility(View.VISIBLE);
                btnPower.setColorFilter(null);
                textViewUnderPower.setText(getString(R.string.hold_for_sleep));
                textViewWantedTemp.setText(String.format("%3.1f°",thermotec.getWantedTemperature()));
                if (thermotec.isGrijanjeOnOff())
                    textViewHeatingStatus.setText(getString(R.string.heating_on));
                else
                    textViewHeatingStatus.setText(getString(R.string.heating_off));
                textViewHeatingStatus.setVisibility(View.VISIBLE);
                // AUTO hides manual controls and shows when the program next switches temperature;
                // MANUAL shows them and positions the seek bar from the wanted temperature.
                if (thermotec.getMode() == Thermotec.Mode.AUTO){
                    btnLower.setVisibility(View.INVISIBLE);
                    btnIncrease.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                    btnProgram.setBackground(getResources().getDrawable(R.drawable.program_circle));
                    btnProgram.setTextColor(getResources().getColor(R.color.colorPrimary));
                    textViewProgramTurnedOn.setText(R.string.program_is_turned_on);
                    textViewProgramTurnedOn.setVisibility(View.VISIBLE);
                    textViewProgramNextChange.setVisibility(View.VISIBLE);
                    textViewProgramNextChange.setText(getProgramNewEraString());
                }else if (thermotec.getMode() == Thermotec.Mode.MANUAL) {
                    textViewProgramNextChange.setVisibility(View.GONE);
                    btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle));
                    btnProgram.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    btnLower.setVisibility(View.VISIBLE);
                    btnIncrease.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setProgress((int) (((thermotec.getWantedTemperature() - 5.0f) / 30.0f) * seekBar.getMax()));
                    textViewProgramTurnedOn.setVisibility(View.INVISIBLE);
                    // Dims the button whose limit, 35 or 5, has been reached, as read from the
                    // manual temperature.
                    if(thermotec.getManualTemperature() == Thermotec.MAX_TEMPERATURE){
                        btnIncrease.setAlpha(0.6f);
                        btnLower.setAlpha(1f);
                    }else if(thermotec.getManualTemperature() == Thermotec.MIN_TEMPERATURE){
                        btnLower.setAlpha(0.6f);
                        btnIncrease.setAlpha(1f);
                    }else{
                        btnIncrease.setAlpha(1f);
                        btnLower.setAlpha(1f);
                    }
                }
            }else {    //Ako je Off
                textViewProgramNextChange.setVisibility(View.GONE);
                textViewUnderPower.setText(getString(R.string.hold_for_on));
                btnPower.setColorFilter(filter);
                textViewWantedTemp.setText(getString(R.string.off));
                btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle));
                btnProgram.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                seekBar.setVisibility(View.INVISIBLE);
                btnLower.setVisibility(View.INVISIBLE);
                btnIncrease.setVisibility(View.INVISIBLE);
                // While off, heating status shows only if the device still reports heating, and
                // the frost protection state takes the place of the program text.
                if ( thermotec.isGrijanjeOnOff() ){
                    textViewHeatingStatus.setText(getString(R.string.heating_on));
                    textViewHeatingStatus.setVisibility(View.VISIBLE);
                }else textViewHeatingStatus.setVisibility(View.INVISIBLE);
                switch ( thermotec.getAntifrost() ){
                    case DISABLED:
                        textViewProgramTurnedOn.setVisibility(View.INVISIBLE);
                        break;
                    case ENABLED:
                        textViewProgramTurnedOn.setText(R.string.frost_protection);
                        textViewProgramTurnedOn.setVisibility(View.VISIBLE);
                        break;
                    case ACTIVATED:
                        textViewProgramTurnedOn.setText(R.string.frost_protection_activated);
                        textViewProgramTurnedOn.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Signal level to icon: 3 or more gives signal5, 2 gives signal4, 1 gives signal3, and
            // 0 or any other value gives signal2.
            if ( thermotec.getWifiSignalStrenght() >= 3 )
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal5));
            else if ( thermotec.getWifiSignalStrenght() == 2 )
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal4));
            else if ( thermotec.getWifiSignalStrenght() == 1 )
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal3));
            else
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal2));
            // The window icon separates tracking off from tracking on with the window open or
            // closed.
            if ( thermotec.isWindowTrackingEnabled() )
                if ( thermotec.isWindowOpen() )
                    imgWindowState.setImageDrawable(getResources().getDrawable(R.drawable.window_on_open));
                else
                    imgWindowState.setImageDrawable(getResources().getDrawable(R.drawable.window_on_closed));
            else
                imgWindowState.setImageDrawable(getResources().getDrawable(R.drawable.window_off));

        }else{
            //*-*-*-**-**-*-*-*-*-  Ako je Offline  *-*-*--**-*-*-*-*-*-*-**-*-**/
            textViewProgramNextChange.setVisibility(View.GONE);
            // Offline: every control and status is hidden or neutral and the settings and factory
            // reset menu items are disabled; the null checks cover a redraw before the menu
            // exists.
            imgWifiSignalStrenght.setVisibility(View.INVISIBLE);
            imgWindowState.setVisibility(View.INVISIBLE);
            btnPower.setColorFilter(null);
            textViewHeatingStatus.setVisibility(View.INVISIBLE);
            textViewUnderPower.setText(getString(R.string.dev_offline));
            adjustCircleToTemp(0, false);
            btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle));
            btnProgram.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            textViewProgramTurnedOn.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            btnLower.setVisibility(View.INVISIBLE);
            btnIncrease.setVisibility(View.INVISIBLE);
            if (settingsItem != null)
                settingsItem.setEnabled(false);
            if (factoryResetItem != null)
                factoryResetItem.setEnabled(false);
            textViewWantedTemp.setText(getString(R.string.off));
            textViewCurrentTemp.setText("--"+sep+"-");
            // A nearly transparent power button marks it unusable; touches still reach
            // onPowerClick, which stops at the isOnline check.
            btnPower.setAlpha(0.1f);
        }
    }

    /**
     * Converts Calendar's day numbering, which starts at Sunday, into the program's rows, where
     * Monday is 0 and Sunday is 6; for example Calendar.WEDNESDAY gives 2.
     */
    int getCurrentWeekday(Calendar c){
        switch (c.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
        }
        return 0;
    }

    /**
     * Builds the next-change text for AUTO mode from newProgramEraTemp; an empty string comes back
     * when there is no program or the week never switches between its two states.
     */
    private String getProgramNewEraString()
    {
        if (thermotec.getProgram() == null)
            return "";
        EraObject era = newProgramEraTemp();
        if (!era.haveValidInfo)
            return "";
        String[] dayNames = getResources().getStringArray(R.array.dani);
        String whenChange = getString(R.string.am) + " " + dayNames[era.dayInWeek];
        int hours, minutes;
        // Each interval is 30 minutes, so interval 35 gives 35/2 = 17 hours and 35%2*30 = 30
        // minutes, which is 17:30.
        hours = era.intervalInDay / 2;
        minutes = (era.intervalInDay % 2) * 30;
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentIntervalInDay = (cal.get(Calendar.MINUTE) / 30) + (currentHour * 2);
        // The weekday prefix is dropped only when the change is later today; a match on today's
        // row at an earlier interval means the change lies a full week ahead, so the day name
        // stays.
        if (getCurrentWeekday(Calendar.getInstance()) == era.dayInWeek)
            if (currentIntervalInDay < era.intervalInDay)
                whenChange = "";

        float numTemp;
        // A true program cell is taken as comfort and false as eco, choosing which configured
        // temperature the message announces.
        if (era.newIntervalIsComfort)
            numTemp = thermotec.getComfortTemperature();
        else numTemp = thermotec.getEcoTemperature();
        return String.format(getString(R.string.nextchange), numTemp, hours, minutes, whenChange);
    }

    /**
     * Result of the program scan; haveValidInfo stays false unless a change was found, and the
     * other fields mean something only when it is true.
     */
    class EraObject{
        public boolean newIntervalIsComfort;
        public int    dayInWeek;
        public int    intervalInDay;
        public boolean haveValidInfo = false;

    }
    /////// Finds in which day interval program will change temperature for you
    private EraObject newProgramEraTemp()
    {
        // program is indexed [day][interval], with 7 day rows from Monday and 48 half-hour
        // columns. The scan starts just after the current interval and walks forward, wrapping
        // past Sunday with %7, until a cell differs from the current one.
        int row_num, column_value=0;
        boolean[][] program = thermotec.getProgram();
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Example: 07:10 gives 10/30 = 0 plus 7*2 = 14, the interval covering 07:00 to 07:29.
        int intervalInDay = (min / 30) + (currentHour * 2);   //Interval 30Min
        int currentDayInWeek = getCurrentWeekday(Calendar.getInstance());
        row_num = currentDayInWeek;
        boolean currentValue = program[row_num][intervalInDay];
        // Starting at the next interval keeps the current cell from being compared with itself; at
        // interval 47 the first pass over today is empty and the scan begins with tomorrow.
        int i = intervalInDay + 1;
        int day = 0;
        boolean found = false;
        // Eight passes, with i reset to 0 after the first, cover the rest of today, the six
        // following days and today again from midnight, so a change earlier in today's row is
        // found one week ahead.
        for (; day < 8; day++, i=0) {
            for ( ; i < 48; ++i)
                if ( currentValue != program[ (currentDayInWeek + day)%7 ][i] ) {  // dok ne nadje gdje se mijenja
                    column_value = i;
                    row_num =  (currentDayInWeek + day)%7;
                    found = true;
                    break;
                }
            if (found)
                break;
        }
        // If no cell in the week differs, found stays false and the caller shows no next-change
        // text.
        EraObject eraObj = new EraObject();
        if (found) {
            eraObj.haveValidInfo = true;
            eraObj.dayInWeek = row_num;
            eraObj.intervalInDay = column_value;
            eraObj.newIntervalIsComfort = program[row_num][column_value];
        }
        return eraObj;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are kept so refreshShowingValues can enable or disable them; the redraw here
        // covers a menu created after the first redraw in onResume.
        getMenuInflater().inflate(R.menu.menu_termotec, menu);
        settingsItem = menu.findItem(R.id.settingsTermotecMenuItem);
        factoryResetItem = menu.findItem(R.id.factoryResetThermotecItem);
        refreshShowingValues();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.changeWifiTermotecMenuItem:
                changeWifi();
                return true;
            case R.id.deleteTermotecMenuItem:
                onDeattach();
                return true;
            case R.id.factoryResetThermotecItem:
                factoryResetClicked();
                return true;
            case R.id.renameThermotecMenuItem:
                onRenameDeviceClicked();
                return true;
            case R.id.settingsTermotecMenuItem:
                openSettingsOfThisDevice();
                return true;
            case R.id.shareTermotecMenuItem:
                shareThisDevice();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while the wait popup shows, so a pending command's reply or timeout
        // is handled on this screen.
        if(pleaseWaitPopup != null && pleaseWaitPopup.isShowing()){
            return;
        }
        // Starts ActivityCentral and finishes this screen rather than relying on the back stack.
        startActivity(new Intent(this, ActivityCentral.class));
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    protected void onPause() {
        //Uklanjanje mqtt callback-a i uklanjanje IDeviceRefresh
        if (thermotec != null)
            thermotec.setiDeviceRefresh(null);
        // Unregisters from the device and the MQTT client while paused; onResume registers both
        // again.
        MyMqttClient.getInstance(this).remove(this);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears pending timeouts and the debounced send so none of them runs after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the connectivity check fails, the activity is asked to finish.
        if ( !DevicesFragment.checkIfOnlinePopup(false, this) )
            this.finish();
        MyMqttClient.getInstance(this).attachObserver(this);
        Intent intent = getIntent();
        // An ID passed in the intent takes precedence and is remembered in thermoteBundleID;
        // without one, the device already in focus is used.
        if (intent != null && intent.hasExtra("deviceID2"))
            thermoteBundleID = intent.getStringExtra("deviceID2");
        // The device is looked up only while thermotec is still null, normally the first resume;
        // later resumes reuse it.
        if (thermotec == null)
        {
            if ( !thermoteBundleID.equals("")) {
                BocaStatic.deviceInFocus = BocaStatic.userAccount.getDeviceWithID(thermoteBundleID);
                thermotec = (Thermotec) BocaStatic.deviceInFocus;
            }else if ( BocaStatic.deviceInFocus instanceof Thermotec )
                thermotec = (Thermotec) BocaStatic.deviceInFocus;
            else {
                finish();
                UserAccount.refreshDevices(getApplicationContext());
                return;
            }
        }
        textViewThermotecName.setText(thermotec.getName());
        thermotec.setiDeviceRefresh(this);
        // No redraw while a command is pending, since refreshShowingValues would close the popup
        // and cancel the timeout.
        if (!pleaseWaitPopup.isShowing())
            refreshShowingValues();
    }

    /**
     * When the refresh request cannot be sent, control goes straight to sendingTimeOut, which
     * still makes one resend before giving up.
     */
    private void myUpdateOperation() {
        if (thermotec.sendRefreshRequest(this))
            handler.postDelayed(runnable, SAVE_TIME_OUT);
        else
            sendingTimeOut(this);
    }

    /**
     * Timeout for refresh and factory-reset requests, using the same one-resend-then-give-up
     * scheme as tempSendTimeout and sharing its isSecondErrorSending flag.
     */
    public void sendingTimeOut(Context context) {
        if ( !isSecondErrorSending ) {
            isSecondErrorSending = true;
            thermotec.resendLastParameter(this);
            handler.postDelayed(runnable, SAVE_TIME_OUT);
            return;
        }
        isSecondErrorSending = false;
        // A failed pull-to-refresh stops the spinner and redraws from the last known state.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            refreshShowingValues();
            Toast.makeText(this, getString(R.string.dev_not_respond), Toast.LENGTH_LONG).show();
            }
        // A failed command behind the popup closes the popup and starts a new refresh with the
        // spinner shown, so the screen tries to resync with the device.
        if(pleaseWaitPopup.isShowing()){
            pleaseWaitPopup.dismiss();
            swipeRefreshLayout.setRefreshing(true);
            myUpdateOperation();
            Toast.makeText(this, getString(R.string.dev_not_respond), Toast.LENGTH_LONG).show();
        }
        // A factory reset that got no reply is reported in a dialog and the expectation dropped,
        // so a later reply does not deactivate the device.
        if ( expectingFactoryReset ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(R.string.dev_not_respond).show();
            expectingFactoryReset = false;
        }
    }

    // otvara aktivnost za promjenu Wifi mreze
    public void changeWifi() {
        Intent intent = new Intent( this, ActivityChangeWifi.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Passes the device ID to the sharing screen under the extra key id.
     */
    public void shareThisDevice() {
        Intent intent = new Intent(this, ActivityShareDeviceQR.class);
        intent.putExtra("id", thermotec.getID());
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Settings open only for an online device; no extras are passed with the intent.
     */
    public void openSettingsOfThisDevice() {
        if ( !thermotec.isOnline() ){
            toastNotOnline();
            return;
        }
        Intent intent = new Intent(this, ActivityThermotecSettings.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    //Proces za renamanje uredjaja
    public void onRenameDeviceClicked() {
        final EditText nameEditText = new EditText(this);
        nameEditText.setText(thermotec.getName());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.rename_dev))
                .setView(nameEditText)
                .setPositiveButton(getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String newName =String.valueOf(nameEditText.getText());
                        // Names must be 6 to 15 characters of letters, digits or underscores:
                        // kitchen_1 passes, abc fails on length and room-1 fails on the hyphen.
                        if(newName.length()<6 || newName.length()>15 || ! isOnlyLettersNumbersUnderscores(newName)){
                            showDialog(getResources().getString(R.string.error), getString(R.string.dev_name_short));
                            return;
                        }
                        // Checked after the length test, so charAt(0) is never reached with an
                        // empty string; 1room_ab fails here.
                        if ( !startsWithLetter(newName) ){
                            showDialog(getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.start_with_letter));
                            return;
                        }
                        renameDevice(newName);

                    }
                })
                .setNegativeButton(getResources().getString(R.string.canel), null)
                .create();
        dialog.show();
    }

    /**
     * Shows its own blocking popup for the request. The local model, title and device list change
     * only after the server accepts the name; on error nothing changes except a toast.
     */
    private void renameDevice(final String newName) {
        String url = getResources().getString(R.string.debug_server_port_and_url)+getResources().getString(R.string.path_rename_device);
        ViewGroup container = (ViewGroup)((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.faderegister,null);
        final PopupWindow fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);
        fadePopup.showAtLocation((View) findViewById(R.id.activ_thermotec), Gravity.NO_GRAVITY, 0, 0);

        RenameDeviceRequest rr = new RenameDeviceRequest(thermotec.getID(), newName, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dev_name_changed), Toast.LENGTH_LONG).show();
                        thermotec.rename(newName);
                        textViewThermotecName.setText(thermotec.getName());
                        DevicesFragment.getmAdapter().notifyDataSetChanged();
                        fadePopup.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dev_name_error), Toast.LENGTH_LONG).show();
                fadePopup.dismiss();
            }
        });

        RQSingleton.getInstance(this).addToRequestQueue(rr);
    }

    @Override
    public void refreshDeviceInfo()
    {
        isSecondErrorSending = false;
        // Every reply resets the retry flag. While a factory reset is expected, an overheat
        // temperature of 5 in the reply is taken as the sign the reset took effect, and the device
        // is then deactivated on the backend instead of redrawn.
        if (thermotec.getOverheatTemperature() == Thermotec.SPECIAL_FACTORY_RESET_OVERHEAT_TEMP && expectingFactoryReset)
            sendFactoryResetToBackend();
        else
            refreshShowingValues();
    }

    @Override
    public void refreshDeviceCalendar()
    {
        refreshShowingValues();
    }

    /**
     * Alert whose OK button only closes it; used for the rename validation errors.
     */
    public void showDialog(String title, String message){
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    //Sto se desava kad se klikne izbrisi
    private void removeDevice()
    {
        // Detaches the device on the backend behind a blocking popup. Both outcomes refresh the
        // device list and close the screen; only success clears deviceInFocus.
        String url = getResources().getString(R.string.debug_server_port_and_url)+getResources().getString(R.string.path_deattach_device);
        ViewGroup container = (ViewGroup)((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.faderegister,null);
        final PopupWindow fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);
        fadePopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);

        DeattachDeviceRequest rr = new DeattachDeviceRequest(thermotec.getID(), url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        fadePopup.dismiss();
                        BocaStatic.deviceInFocus=null;
                        UserAccount.refreshDevices(getApplicationContext());
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fadePopup.dismiss();
                UserAccount.refreshDevices(getApplicationContext());
                finish();
            }
        });

        //Pristup na QUE od RequestSingleton(In)
        RQSingleton.getInstance(this).addToRequestQueue(rr);
    }

    public void onDeattach() {

        // Confirmation step: removeDevice runs only from the positive button, and cancel does
        // nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setTitle(R.string.del_dev_title);
        builder.setMessage(R.string.del_dev_mess);
        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDevice();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.canel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * First step of factory reset: a confirmation dialog, then sendFactoryResetToDevice, whose
     * reply goes to refreshDeviceInfo and whose silence goes to sendingTimeOut.
     */
    private void factoryResetClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.factory_reset);
        builder.setMessage(R.string.fact_reset_clicked);
        builder.setPositiveButton(R.string.proced, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                sendFactoryResetToDevice();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendFactoryResetToDevice()
    {
        if ( !thermotec.isOnline() ){
            toastNotOnline();
            return;
        }
        // Set before sending so that a reply arriving at any point afterwards is checked for the
        // reset condition.
        expectingFactoryReset = true;
        if (thermotec.sendFactoryReset(this))
        {
            pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnable, SAVE_TIME_OUT);
        }
    }

    private void sendFactoryResetToBackend()
    {
        // Last step of factory reset: deactivates the device on the backend. As with detaching,
        // both outcomes refresh the device list and close the screen.
        String url = getResources().getString(R.string.debug_server_port_and_url)+getResources().getString(R.string.path_deactivate_device);
        ViewGroup container = (ViewGroup)((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.faderegister,null);
        final PopupWindow fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);
        fadePopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
        DeactivateDeviceRequest rr = new DeactivateDeviceRequest(thermotec.getID(), url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        fadePopup.dismiss();
                        BocaStatic.deviceInFocus=null;
                        UserAccount.refreshDevices(getApplicationContext());
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                fadePopup.dismiss();
                UserAccount.refreshDevices(getApplicationContext());
                finish();
            }
        });
        RQSingleton.getInstance(this).addToRequestQueue(rr);
    }

    private void toastNotOnline()
    {
        Toast.makeText(this, getString(R.string.dev_not_online), Toast.LENGTH_LONG).show();
    }

    public void Back (View view) {
        onBackPressed();
    }

    /**
     * Switches between AUTO and MANUAL; ignored while the device is off, and the popup and timeout
     * start only for an accepted send.
     */
    View.OnClickListener onProgramListener = new View.OnClickListener() {public void onClick(View v){
        if (!thermotec.isOnline()){
            toastNotOnline();
            return;
        }
        if (!thermotec.isEnabled())
            return;
        Thermotec.Mode newMode = thermotec.getMode() == Thermotec.Mode.AUTO ? Thermotec.Mode.MANUAL : Thermotec.Mode.AUTO;
        if (thermotec.sendMode(getApplicationContext(), newMode))
        {
            pleaseWaitPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
        }
    }};

    /**
     * Each firing steps the wanted temperature by 0.5 through onIncreaseClick; passing null as the
     * view works because that method never reads it.
     */
    RepeatListener repeatListenerIncrease = new RepeatListener(1000, 200, new View.OnClickListener()  {
        @Override
        public void onClick(View view) {
            onIncreaseClick(null);
        }
    });

    /**
     * Same as the increase listener but with 500 as its first value; onDecreaseClick also ignores
     * its view.
     */
    RepeatListener repeatListenerDecrease = new RepeatListener(500, 200, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onDecreaseClick(null);
        }
    });
    /**
     * Toggled on each firing of holdDownPowerListener's click callback and cleared by its second
     * callback.
     */
    boolean keepingDown = false;

    /**
     * onPowerClick runs only on a firing that finds keepingDown already true, that is the second
     * firing without the second callback clearing the flag in between; the first firing only arms
     * it.
     */
    RepeatListener holdDownPowerListener = new RepeatListener(650, 50000, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ( keepingDown )
                onPowerClick(null);
            keepingDown = !keepingDown;
        }
    },
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keepingDown = false;
            }
        });

    /**
     * Requires at least one character; matches tests the whole string, so one disallowed character
     * anywhere fails.
     */
    public boolean isOnlyLettersNumbersUnderscores(String str) {
        String pattern= "[a-zA-Z0-9_]+";
        return str.matches(pattern);
    }

    /**
     * Callers must pass a non-empty string, as the rename dialog does after its length check.
     */
    public boolean startsWithLetter(String str) {
        return Character.isLetter(str.charAt(0));
    }

    @Override
    public void mqttConnected() {
    }
    @Override
    public void mqttDisconnected() {
        // Losing the MQTT connection closes the screen, while a new connection changes nothing.
        finish();
    }
}
