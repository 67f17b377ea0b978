/*
 * Parses one JSON payload from a thermostat into typed fields during construction. The message
 * kind depends on which key is present: "enabled" gives a full parameter snapshot, "day1" a weekly
 * program, and a payload with neither key a parameters message marked offline. Fields of the other
 * kind keep their defaults. A missing required key or malformed JSON throws from the constructor,
 * and Thermotec.handleMqttMessage treats that as the device going offline.
 */
package ba.bsmart.thermotec.Devices.Thermotec;

import org.json.JSONObject;

public class ThermotecMQTTParser {

    public enum MessageType {
        PARAMETERS, PROGRAM
    }

    private MessageType messageType;

    private boolean isOnline;
    private boolean enabled;
    private Thermotec.Mode mode;
    private float currentTemperature;
    private float manualTemperature;
    private float programTemperature;
    private boolean beep;
    private boolean sensorRoom;
    private int overheat;
    private float comfortTemperature;
    private float ecoTemperature;
    private float hysteresis;
    private boolean grijanjeOnOff;
    private int windowTrackingState;
    private int wifiSignalStrenght;
    private int adaptiveAutomaticProgram;
    private int overheatTemperature;
    private int softwareVersion;
    private ANTIFROST_STATE antifrost_state = null;
    private Float antifrostTemperature = null;
    private Float calibrationTemperature = null;


    /**
     * Preallocated 7 by 48 and left all false unless a program message fills it.
     */
    private boolean[][] program = new boolean[7][48];

    public ThermotecMQTTParser(String parameters) throws Exception{
        JSONObject jsonObject = new JSONObject(parameters);

        if(jsonObject.has("enabled")) {
            messageType = MessageType.PARAMETERS;

            isOnline = true;
            // Flags arrive as strings; only "1" counts as true.
            enabled = jsonObject.getString("enabled").equals("1");

            // "M" maps to MANUAL and "P" to AUTO; any other string falls back to MANUAL.
            switch (jsonObject.getString("mode")) {
                case("M"):
                    mode = Thermotec.Mode.MANUAL;
                    break;
                case("P"):
                    mode = Thermotec.Mode.AUTO;
                    break;
                default:
                    mode = Thermotec.Mode.MANUAL;
            }

            // Numbers are read as doubles and narrowed to float.
            currentTemperature = (float)jsonObject.getDouble("trenutnaT");
            manualTemperature = (float)jsonObject.getDouble("manuelnaT");
            programTemperature = (float)jsonObject.getDouble("programT");
            beep = jsonObject.getString("beep").equals("1");
            sensorRoom =jsonObject.getString("sensorRoom").equals("1");
            overheat = jsonObject.getInt("sensorOverheat");
            comfortTemperature = (float)jsonObject.getDouble("com");
            ecoTemperature = (float)jsonObject.getDouble("eco");
            hysteresis = (float)jsonObject.getDouble("hys");
            grijanjeOnOff = jsonObject.getString("grijanje").equals("1");
            windowTrackingState = jsonObject.getInt("open");
            wifiSignalStrenght = jsonObject.getInt("wifi");
            adaptiveAutomaticProgram = jsonObject.getInt("adaptive");
            overheatTemperature = jsonObject.getInt("overheat");
            softwareVersion = jsonObject.getInt("version");
            // Optional keys: a missing "freezing" becomes 0 and so DISABLED, while anti-frost and
            // calibration temperatures stay null when their keys are absent.
            antifrost_state = ANTIFROST_STATE.getFromInt(jsonObject.optInt("freezing", 0));
            if(jsonObject.has("antifrost"))
                antifrostTemperature = (float)jsonObject.getDouble("antifrost");
            if(jsonObject.has("calibration"))
                calibrationTemperature = (float)jsonObject.getDouble("calibration");
        }
        else if(jsonObject.has("day1")) {
            messageType = MessageType.PROGRAM;

            // Keys day1 to day7 fill rows 0 to 6, and each '1' character marks a slot on. Example:
            // "0110" turns on slots 1 and 2, and the padding loop clears slots 4 to 47. A string
            // longer than 48 characters throws, and every day key must be present.
            for(int i = 1; i < 8; i++) {
                String oneDay = jsonObject.getString("day" + i);
                int j;
                for(j = 0; j < oneDay.length(); j++)
                    program[i - 1][j] = oneDay.charAt(j) == '1';

                for(; j < 48; j++)
                    program[i - 1][j] = false;

            }
        } else {
            // A payload with neither key is reported as parameters with isOnline false, which
            // leaves all values at their defaults.
            messageType = MessageType.PARAMETERS;
            isOnline = false;
        }
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public boolean isOnline() {
        return isOnline;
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

    public Thermotec.Mode getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean[][] getProgram() {
        return program;
    }

    public boolean isBeep() {
        return beep;
    }

    public int getOverheat() {
        return overheat;
    }

    public boolean isSensorRoom() {
        return sensorRoom;
    }

    public int getWindowTrackingState() {
        return windowTrackingState;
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

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    public Float getAntifrostTemperature() {
        return antifrostTemperature;
    }

    public ANTIFROST_STATE getAntifrost() {
        return antifrost_state;
    }

    public Float getCalibrationTemperature() {
        return calibrationTemperature;
    }
}
