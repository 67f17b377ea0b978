/*
 * Stand-in for demo_activity.EspWifiAdminSimple of Espressif's ESP-Touch (SmartConfig) Android
 * library, which no package registry serves. Only what the app calls: it reads the Wi-Fi the phone
 * is connected to through WifiManager.getConnectionInfo().
 */
package ba.bsmart.thermotec.esptouch.demo_activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    /**
     * The SSID of the connected Wi-Fi without the quotes Android puts around it, or null when the
     * phone is on no Wi-Fi (no connection info, or Android's "&lt;unknown ssid&gt;").
     */
    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectionInfo();
        if (info == null)
            return null;
        String ssid = info.getSSID();
        if (ssid == null || ssid.isEmpty() || UNKNOWN_SSID.equals(ssid))
            return null;
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid.isEmpty() ? null : ssid;
    }

    /**
     * The SSID as sent to the devices. The real library looks up the raw SSID bytes in the scan
     * results for SSIDs that are not plain text; here the SSID is used as it is.
     */
    public String getWifiConnectedSsidAscii(String ssid) {
        return ssid;
    }

    /**
     * The access point's BSSID as Android gives it (e.g. "aa:bb:cc:dd:ee:ff"), or null when the
     * phone is on no Wi-Fi.
     */
    public String getWifiConnectedBssid() {
        if (getWifiConnectedSsid() == null)
            return null;
        WifiInfo info = getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    private WifiInfo getConnectionInfo() {
        Context app = mContext.getApplicationContext();
        WifiManager wifiManager = (WifiManager) (app != null ? app : mContext)
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
