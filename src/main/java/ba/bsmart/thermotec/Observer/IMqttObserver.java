package ba.bsmart.thermotec.Observer;

/**
 * Observer interface for MQTT callbacks
 */
public interface IMqttObserver {
    /**
     * Called for both the connect callback and the connect token success, so it can fire twice for
     * one connection.
     */
    void mqttConnected();

    void mqttDisconnected();
}
