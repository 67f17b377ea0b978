/*
 * Stand-in for IEsptouchResult of Espressif's ESP-Touch (SmartConfig) Android library, which no
 * package registry serves. Only what the app calls. See EsptouchTask for how the stand-in works.
 */
package ba.bsmart.thermotec.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    /**
     * The device's BSSID as the library gives it: 12 lower-case hex digits without separators,
     * e.g. "5ccf7f000001" (the thermostat's MAC). Null for the one unsuccessful result that
     * executeForResults returns when no device answered.
     */
    String getBssid();

    /**
     * The address the device has on the network. Null for the unsuccessful result.
     */
    InetAddress getInetAddress();
}
