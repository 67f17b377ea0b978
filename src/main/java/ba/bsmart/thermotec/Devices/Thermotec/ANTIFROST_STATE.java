/*
 * Maps the device's integer anti-frost code to DISABLED, ENABLED or ACTIVATED (0, 1, 2), with
 * DISABLED for any other code.
 */
package ba.bsmart.thermotec.Devices.Thermotec;

public enum ANTIFROST_STATE{
    DISABLED(0), ENABLED(1), ACTIVATED(2);
    int value;
    ANTIFROST_STATE(int value){
        this.value = value;
    }

    public static ANTIFROST_STATE getFromInt(int value) {
        switch (value){
            case(0): return DISABLED;
            case(1): return ENABLED;
            case(2): return ACTIVATED;
            default: return DISABLED;
        }
    }
}
