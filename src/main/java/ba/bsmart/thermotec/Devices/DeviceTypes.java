/*
 * Pairs each device type with a numeric code and the name string the device reports for it.
 */
package ba.bsmart.thermotec.Devices;

public enum DeviceTypes {

    NONE(0,"X"),
    THERMOTEC(100,"Thermotec");

    private final int value;
    private final String name_coded_in_device;
    DeviceTypes(int type_value,String name){
        value=type_value;
        name_coded_in_device=name;

    }
    public int getValue(){
        return value;
    }

    public final String getName() {
        return name_coded_in_device;
    }
}
