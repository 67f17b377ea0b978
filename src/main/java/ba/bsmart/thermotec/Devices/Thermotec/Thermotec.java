/*
 * Holds the last known state of one thermostat and turns user actions into outgoing MQTT messages.
 * Incoming payloads reach handleMqttMessage, which parses them with ThermotecMQTTParser and then
 * either copies a full parameter snapshot through setValues or stores the weekly program. After
 * either kind it refreshes the attached iDeviceRefresh listener, and after a parameter snapshot or
 * a failure it also refreshes the device list adapter. The private state setters compare old and
 * new values so that notifications fire only on transitions. Each send method builds one message
 * with ThermotecMessageBuilder and hands it to sendParameter, which remembers it so
 * resendLastParameter can repeat it.
 */
package ba.bsmart.thermotec.Devices.Thermotec;

import android.content.Context;

import ba.bsmart.thermotec.Activity.DevicesFragment;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.DeviceTypes;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.notifications.MyNotificationManager;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Thermotec extends Device{
    /**
     * Lower bound used by increaseTemperature and decreaseTemperature; going below it in
     * decreaseTemperature switches the device off instead.
     */
    public static final float MIN_TEMPERATURE = 5;
    /**
     * Upper bound: increaseTemperature clamps to it and refuses to send once manualTemperature
     * equals it.
     */
    public static final float MAX_TEMPERATURE = 35;
    public static final float SPECIAL_FACTORY_RESET_OVERHEAT_TEMP = 5.0f;
    /**
     * Both anti-frost fields stay null until an online parameter snapshot arrives; the temperature
     * stays null whenever the payload lacks its key.
     */
    private Float antifrostTemperature = null;
    private ANTIFROST_STATE antifrost = null;

    public enum Mode {
        AUTO, MANUAL
    }

    /**
     * Set from each parsed message, cleared on a parse failure or MQTT disconnect;
     * increaseTemperature and decreaseTemperature send nothing while it is false.
     */
    private boolean isOnline;
    private boolean enabled;
    private boolean grijanjeOnOff;
    private float currentTemperature;
    private float manualTemperature;
    private float programTemperature;
    private float comfortTemperature;
    private float ecoTemperature;
    private float hysteresis;
    Mode mode;
    /**
     * Integer state code from the device; only entering 2 or entering 0 triggers a notification in
     * setSensorOverheatState.
     */
    private int sensorOverheat;
    private boolean beep;
    private boolean sensorRoomTemperature;
    /**
     * Both window flags are derived from one integer state in setWindowTrackingState.
     */
    private boolean windowTrackingEnabled;
    private boolean windowOpen;
    private int adaptiveAutomaticProgram;
    private int overheatTemperature;
    private Float calibrationTemperature = null;
    private int wifiSignalStrenght;
    /**
     * Seven rows of 48 slots, null until the first program message or setProgram call.
     */
    private boolean[][] program = null;
    /**
     * Raw text of the most recent outgoing message, kept for resendLastParameter.
     */
    private String lastMQTTMessage = "";

    public Thermotec(String ID, String mac, String name) {
        super(ID, mac, name, DeviceTypes.THERMOTEC);
    }

    /**
     * Stores a full parameter snapshot; overheat, room sensor and window state go through the
     * transition-checking setters, which read the previous value before overwriting it, while
     * softwareVersion goes into the inherited field.
     */
    public void setValues(boolean enabled, boolean isOnline, boolean grijanjeOnOff, float currentTemperature, float manualTemperature, float programTemperature,
                          float comfortTemperature, float ecoTemperature, float hysteresis, Mode mode, boolean beep, int sensorOverheat, boolean sensorRoom, int windowTrackingState, int wifiStrenght,
                          int adaptiveAutomaticProgram, int overheatTemperature, int softwareVersion, Float antifrostTemperature, ANTIFROST_STATE antifrost, Float calibrationTemperature) {
        this.isOnline = isOnline;
        this.enabled = enabled;
        this.grijanjeOnOff = grijanjeOnOff;
        this.currentTemperature = currentTemperature;
        this.manualTemperature = manualTemperature;
        this.programTemperature = programTemperature;
        this.comfortTemperature = comfortTemperature;
        this.ecoTemperature = ecoTemperature;
        this.hysteresis = hysteresis;
        this.mode = mode;
        setSensorOverheatState(sensorOverheat);
        this.beep = beep;
        setSensorRoomState(sensorRoom);
        setWindowTrackingState(windowTrackingState);
        wifiSignalStrenght = wifiStrenght;
        this.adaptiveAutomaticProgram = adaptiveAutomaticProgram;
        this.overheatTemperature = overheatTemperature;
        this.softwareVersion = softwareVersion;
        this.antifrostTemperature = antifrostTemperature;
        this.antifrost = antifrost;
        this.calibrationTemperature = calibrationTemperature;
    }

    /**
     * Notifies only on a change into 2 or into 0, so repeated snapshots stay silent. Example: 1
     * then 2 sends the overheating notice, and 2 then 2 sends nothing. The field starts at 0, so a
     * first snapshot carrying 0 sends no sensor error notice.
     */
    private void setSensorOverheatState(int sensorOverheat) {
        int oldSensorOverheat = this.sensorOverheat;
        this.sensorOverheat = sensorOverheat;
        if (oldSensorOverheat != 2 && this.sensorOverheat == 2)
            MyNotificationManager.sendNotificationAboutOverheating(this);

        if (oldSensorOverheat != 0 && this.sensorOverheat == 0)
            MyNotificationManager.sendNotificationAboutOverheatingSensorError(this);
    }

    /**
     * Notifies only when the room sensor goes from true to false; the field starts false, so a
     * first snapshot with false stays silent.
     */
    private void setSensorRoomState(boolean sensorRoom) {
        boolean oldSensorRoom = sensorRoomTemperature;
        sensorRoomTemperature = sensorRoom;
        if (oldSensorRoom && !sensorRoomTemperature)
            MyNotificationManager.sendNotificationAboutRoomSensorError(this);
    }

    /**
     * State 0 means tracking off and closed, 1 tracking on and closed, and 2 or higher tracking on
     * and open. The window notice fires only when open changes from false to true, e.g. 1 then 2.
     */
    private void setWindowTrackingState(int windowTrackingState) {
        windowTrackingEnabled = windowTrackingState > 0;
        boolean oldWindowOpen = windowOpen;
        windowOpen = windowTrackingState > 1;
        if (!oldWindowOpen && windowOpen)
            MyNotificationManager.sendNotificationAboutWindowOpen(this);
    }

    /**
     * Allocates the 7 by 48 array once, then copies values slot by slot, so later edits to
     * newProgram do not change the stored program. newProgram needs at least seven rows of 48
     * entries, or the copy throws.
     */
    public void setProgram(boolean[][] newProgram) {
        if (program == null)
            program = new boolean[7][48];

        for (int day = 0; day < 7; day++)
            setOneDay(day, newProgram[day]);
    }

    /**
     * Needs program already allocated by setProgram, day between 0 and 6, and dayArray with at
     * least 48 entries; otherwise it throws.
     */
    public void setOneDay(int day, boolean[] dayArray) {
        for (int hour = 0; hour < 48; hour++)
            program[day][hour] = dayArray[hour];
    }

    @Override
    public void handleMqttMessage(MqttMessage mqttMessage) {
        // Decodes the payload with the platform default charset before handing it to the JSON
        // parser.
        String parameters = new String(mqttMessage.getPayload());
        try {
            ThermotecMQTTParser parser = new ThermotecMQTTParser(parameters);
            switch (parser.getMessageType()) {
                case PARAMETERS:
                    // The online flag is stored even when the snapshot is skipped, so an offline
                    // message keeps the last values on screen but marks the device offline.
                    isOnline = parser.isOnline();
                    if (isOnline)
                        setValues(parser.isEnabled(), parser.isOnline(), parser.isGrijanjeOnOff(), parser.getCurrentTemperature(), parser.getManualTemperature(),
                                parser.getProgramTemperature(), parser.getComfortTemperature(), parser.getEcoTemperature(), parser.getHysteresis(), parser.getMode(), parser.isBeep(),
                                parser.getOverheat(), parser.isSensorRoom(), parser.getWindowTrackingState(), parser.getWifiSignalStrenght(), parser.getAdaptiveAutomaticProgram(),
                                parser.getOverheatTemperature(), parser.getSoftwareVersion(), parser.getAntifrostTemperature(), parser.getAntifrost(), parser.getCalibrationTemperature());

                    // Listener errors are caught so the adapter is still notified afterwards.
                    if (iDeviceRefresh != null)
                        try {
                            iDeviceRefresh.refreshDeviceInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    DevicesFragment.getmAdapter().notifyDataSetChanged();
                    break;
                case PROGRAM:
                    // Program messages only touch the schedule and the calendar view; the online
                    // flag and parameters are left as they were.
                    setProgram(parser.getProgram());
                    if (iDeviceRefresh != null)
                        try {
                            iDeviceRefresh.refreshDeviceCalendar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
            }
        } catch (Exception e) {
            // Any parse failure, such as malformed JSON or a missing required key, marks the
            // device offline and refreshes both views.
            e.printStackTrace();
            isOnline = false;
            if (iDeviceRefresh != null)
                try {
                    iDeviceRefresh.refreshDeviceInfo();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            DevicesFragment.getmAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void connectionLostDueToMqttDisconnect() {
        // Keeps all other values; only the online flag and the list view change.
        isOnline = false;
        DevicesFragment.getmAdapter().notifyDataSetChanged();
    }

    /**
     * Returns false when offline or already at the maximum, and true without sending anything in
     * AUTO mode while enabled. Otherwise it forces MANUAL and steps up 0.5, clamped to
     * MAX_TEMPERATURE. Example: off at 5 turns on and sends 5; off at 20 turns on and sends 20.5;
     * on at 34.8 sends 35.
     */
    public boolean increaseTemperature(Context context) {
        if (!isOnline)
            return false;
        if (mode == Mode.AUTO && enabled)
            return true;

        if (manualTemperature == MAX_TEMPERATURE)
            return false;

        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();

        if (mode != Mode.MANUAL)
            builder.addMode(Mode.MANUAL);

        // Used only when the device is off and already at the minimum, so switching on keeps that
        // temperature instead of stepping up.
        float wantedTemperature = MIN_TEMPERATURE;

        if (!enabled) {
            builder.setEnabled(true);
            if (manualTemperature != MIN_TEMPERATURE)
                wantedTemperature = (manualTemperature + 0.5f > MAX_TEMPERATURE ? MAX_TEMPERATURE : manualTemperature + 0.5f);
        } else
            wantedTemperature = (manualTemperature + 0.5f > MAX_TEMPERATURE ? MAX_TEMPERATURE : manualTemperature + 0.5f);

        builder.addWantedManualTemp(wantedTemperature);

        return sendParameter(builder.build(), context);
    }

    /**
     * Same guards as increaseTemperature without a lower-bound refusal. Example: manual 5 gives
     * 4.5, which is below the minimum, so the device is switched off and the manual setpoint is
     * sent as 10; manual 20 sends 19.5 and switches on if it was off.
     */
    public boolean decreaseTemperature(Context context) {
        if (!isOnline)
            return false;
        if (mode == Mode.AUTO && enabled)
            return true;

        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();

        if (mode != Mode.MANUAL)
            builder.addMode(Mode.MANUAL);

        if (manualTemperature - 0.5f < MIN_TEMPERATURE) {
            builder.setEnabled(false);
            builder.addWantedManualTemp(10);
        } else {
            builder.addWantedManualTemp(manualTemperature - 0.5f);
            if (!enabled)
                builder.setEnabled(true);
        }

        return sendParameter(builder.build(), context);
    }

    /**
     * Also switches the device on but leaves the mode unchanged; there is no online check or range
     * clamping here.
     */
    public boolean sendManualTemperature(float wantedManualTemperature, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addWantedManualTemp(wantedManualTemperature);
        builder.setEnabled(true);
        return sendParameter(builder.build(), context);
    }

    public boolean sendEnabled(Context context, boolean enabled) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.setEnabled(enabled);
        return sendParameter(builder.build(), context);
    }

    public boolean sendMode(Context context, Mode mode) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addMode(mode);
        return sendParameter(builder.build(), context);
    }

    /**
     * Sends the comfort schedule temperature.
     */
    public boolean sendCom(Context context, float comSheduleTemperature) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addCom(comSheduleTemperature);
        return sendParameter(builder.build(), context);
    }

    /**
     * Sends the eco schedule temperature.
     */
    public boolean sendEco(Context context, float ecoSheduleTemperature) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addEco(ecoSheduleTemperature);
        return sendParameter(builder.build(), context);
    }

    /**
     * Day 7 means the same program is sent for every day; any other value is passed to the builder
     * as a single day.
     */
    public boolean sendProgramForDay(Context context, int day, boolean[] daysProgram) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();

        if (day == 7)
            builder.addAllDays(daysProgram);
        else
            builder.addDay(day, daysProgram);

        return sendParameter(builder.build(), context);
    }

    /**
     * @param context context
     * @param days dana koji se žele poslat
     * @param programOfDays programi za te dane
     * @return success
     */
    public boolean sendCertainDays(Context context, Integer[] days, boolean[][] programOfDays) {
        // Pairs days[i] with programOfDays[i], so programOfDays needs at least days.length rows;
        // all days go out in one message.
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();

        for (int i = 0; i < days.length; i++)
            builder.addDay(days[i], programOfDays[i]);

        return sendParameter(builder.build(), context);
    }

    public boolean sendOneProgramForMultipleDays(Context context, Integer[] days, boolean[] oneProgram) {
        // Sends the same program for each listed day in one message.
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();

        for(int i = 0; i < days.length; i++) {
            builder.addDay(days[i], oneProgram);
        }

        return sendParameter(builder.build(), context);
    }

    public boolean sendRefreshRequest(Context context) {
        // Sends a builder message with no field added.
        return sendParameter(new ThermotecMessageBuilder().build(), context);
    }

    public boolean sendBeep(boolean beep, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addBeep(beep);
        return sendParameter(builder.build(), context);
    }

    public boolean sendWindow(boolean windowTrackingEnabled, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addWindowTRacking(windowTrackingEnabled);
        return sendParameter(builder.build(), context);
    }

    public boolean sendAdaptiveMinutes(int adaptiveMinutes, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addAdaptiveAutomaticProgram(adaptiveMinutes);
        return sendParameter(builder.build(), context);
    }

    public boolean sendUpdate(String link, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addUpdateLink(link);
        return sendParameter(builder.build(), context);
    }

    public boolean sendOverheatTemperature(int wantedOverheat, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addOverheatTemperature(wantedOverheat);
        return sendParameter(builder.build(), context);
    }

    public boolean sendAntiFrostTemperature(float wantedAntiFrost, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addAntifrostTemperature(wantedAntiFrost);
        return sendParameter(builder.build(), context);
    }

    public boolean sendCalibrationTemperature(float wantedCalibrationTemperature, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addCalibrationTemperature(wantedCalibrationTemperature);
        return sendParameter(builder.build(), context);
    }

    public boolean sendAntiFrostEnabled(boolean enable, Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addAntifrostEnabled(enable);
        return sendParameter(builder.build(), context);
    }

    public boolean sendFactoryReset(Context context) {
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder();
        builder.addFactoryReset();
        return sendParameter(builder.build(), context);
    }

    /**
     * Stores the message before sending so that a failed send can still be repeated with
     * resendLastParameter. True only means no exception was thrown.
     */
    private boolean sendParameter(String rawMessageStirng, Context context) {
        lastMQTTMessage = rawMessageStirng;
        try {
            MyMqttClient.getInstance(context).sendMessageToDevice(this, rawMessageStirng);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void resendLastParameter(Context context) {
        try {
            // Send errors are swallowed, so callers get no failure signal.
            MyMqttClient.getInstance(context).sendMessageToDevice(this, lastMQTTMessage);
        } catch (Exception ignorable) {
        }

    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only the local copy; nothing is sent, and the next parameter snapshot overwrites it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isGrijanjeOnOff() {
        return grijanjeOnOff;
    }

    public float getCurrentTemperature() {
        return currentTemperature;
    }

    public float getManualTemperature() {
        return manualTemperature;
    }

    public float getProgramTemperature() {
        return programTemperature;
    }

    public float getComfortTemperature() {
        return comfortTemperature;
    }

    public float getEcoTemperature() {
        return ecoTemperature;
    }

    public float getHysteresis() {
        return hysteresis;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean[][] getProgram() {
        // Returns the stored array itself, so caller edits change this device's program; it is
        // null before any program is set.
        return program;
    }

    /**
     * Vraca trenutnu zeljenu temperaturu bez obzira da li je auto ili manualna
     * @return trenutna zeljena temperatura
     */
    public float getWantedTemperature() {
        // Any mode other than MANUAL, including a null mode before the first snapshot, yields
        // programTemperature.
        return mode == Mode.MANUAL ? manualTemperature : programTemperature;
    }

    public int getSensorOverheat() {
        return sensorOverheat;
    }

    public boolean isSensorRoomTemperature() {
        return sensorRoomTemperature;
    }

    public boolean isBeep() {
        return beep;
    }

    public void rename(String newName) {
        setNewName(newName);
    }

    public boolean isWindowTrackingEnabled() {
        return windowTrackingEnabled;
    }

    public boolean isWindowOpen() {
        return windowOpen;
    }

    public int getWifiSignalStrenght() {
        return wifiSignalStrenght;
    }

    public int getAdaptiveAutomaticProgram() {
        return adaptiveAutomaticProgram;
    }

    public int getOverheatTemperature() {
        return overheatTemperature;
    }

    public Float getAntifrostTemperature() {
        return antifrostTemperature;
    }

    public Float getCalibrationTemperature() {
        return calibrationTemperature;
    }

    public ANTIFROST_STATE getAntifrost() {
        // Null before the first online snapshot; after that the parser always supplies a non-null
        // state.
        return antifrost;
    }
}
