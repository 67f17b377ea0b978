/*
 * Collects thermostat settings into one JSON object, one key per add or set call, and build
 * serializes the whole object to a string. Calls may come in any order. A later call for the same
 * key replaces the earlier value. Nothing is cleared after build, so a reused builder keeps every
 * key set before. Flags use two encodings: enabled and beep are sent as the strings "1"/"0", while
 * window tracking and antifrost are sent as the numbers 1/0.
 */
package ba.bsmart.thermotec.Devices.Thermotec;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermotecMessageBuilder {
    /**
     * Shared by every method and starts empty, so build() with no prior calls returns "{}".
     */
    JSONObject object = new JSONObject();

    public void addWantedManualTemp(float temperature){
        try {
            object.put("manuelnaT", temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            object.put("enabled", enabled ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addEco(float value){
        try {
            // Android's JSONObject rejects NaN and infinite numbers with a JSONException, so
            // addEco(Float.NaN) only prints a stack trace and leaves the key unset; the other
            // float setters behave the same way.
            object.put("eco", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addHys(float value){
        try {
            object.put("hys", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addCom(float value){
        try {
            object.put("com", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addMode(Thermotec.Mode mode){
        try {
            // Only MANUAL maps to "M"; every other mode, null included, is sent as "P". Any
            // exception here is dropped without a trace.
            if (mode == Thermotec.Mode.MANUAL)
                object.put("mode", "M");
            else
                object.put("mode", "P");
        } catch (Exception e){
        }
    }

    /**
     * day is zero based, so day 0 is written under "day1" and day 6 under "day7". Each slot
     * becomes one character and zeros fill the string up to 48. For example, day 2 with
     * {true,false,true} gives key "day3" holding "101" followed by 45 zeros. Arrays longer than 48
     * are written in full.
     */
    public void addDay(int day,boolean[] dayProgram){
        String result="";

        int i=0;
        for(;i<dayProgram.length;i++){
            result+=dayProgram[i]  ?  "1" : "0";
        }
        // pad the schedule to 48 slots
        for(;i<48;i++){
            result+="0";
        }

        try {
            object.put("day"+(day+1), result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addAllDays(boolean[] dayProgram){
        // Writes the same program under all seven keys, day1 through day7, replacing any earlier
        // per-day values.
        for(int day = 0; day<=6;day++)
            addDay(day,dayProgram);
    }

    public void addTimeZone(String time){
        try {
            object.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addBeep(boolean beep){
        try {
            object.put("beep", beep ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addFactoryReset(){
        try {
            object.put("factoryReset", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addWindowTRacking(boolean open) {
        try {
            object.put("open", open ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addAdaptiveAutomaticProgram(int value) {
        try {
            object.put("adaptive", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets overheat temperature
     * @param temperature int value for overheat temperature
     */
    public void addOverheatTemperature(int temperature) {
        try {
            object.put("overheat", temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets antifrost temperature
     * @param temperature float value of antifrost temperature
     */
    public void addAntifrostTemperature(Float temperature) {
        // A boxed Float goes through JSONObject.put(String, Object), so a null argument removes
        // any existing antifrost key instead of writing a value.
        try {
            object.put("antifrost", temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds calibration temperature
     * @param temperature float value of calibration temperature
     */
    public void addCalibrationTemperature(Float temperature) {
        try {
            object.put("calibration", temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets status of antifrost
     * @param enabled boolean indicating wheter antifrost is enabled or not
     */
    public void addAntifrostEnabled(boolean enabled) {
        try {
            object.put("freezing", enabled ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addUpdateLink(String link){
        try {
            object.put("update", link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public String build() {
        // Can be called repeatedly; each call returns the object as it stands at that moment.
        return object.toString();
    }
}
