/*
 * Abstract base for a remote device identified by ID, MAC address, name and type. Subclasses parse
 * incoming MQTT messages, react to a broker disconnect and can notify the registered
 * IDeviceRefresh.
 */
package ba.bsmart.thermotec.Devices;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class Device {

    //integer to store software version of thermotec
    public int softwareVersion;
    private String ID;
    private String mac;

    public void setiDeviceRefresh(IDeviceRefresh iDeviceRefresh) {
        this.iDeviceRefresh = iDeviceRefresh;
    }

    /**
     * Null until setiDeviceRefresh is called, so any code using it must check for null first.
     */
    protected IDeviceRefresh iDeviceRefresh;

    private String name;
    private DeviceTypes type;

    public Device(String ID, String mac, String name, DeviceTypes type) {
        this.ID = ID;
        this.mac = mac;
        this.name = name;
        this.type = type;
    }

    public String getID() {
        return ID;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public DeviceTypes getType() {
        return type;
    }

    protected void setNewName(String newName){
        name=newName;
    }

    public int getSoftwareVersion(){return softwareVersion;}

    public abstract void handleMqttMessage(MqttMessage message);

    public abstract void connectionLostDueToMqttDisconnect();

}
