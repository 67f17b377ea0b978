/*
 * Converts between Wi-Fi and network address forms using only static, stateless helpers. It reads
 * the current Wi-Fi IPv4 address and turns it into an InetAddress, builds an InetAddress from raw
 * bytes, and splits a colon-separated hex BSSID into bytes.
 */
package ba.bsmart.thermotec.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil {

    /**
     * get local InetAddress
     *
     * @param context context of application
     * @return the InetAddress, or null if it could not be resolved
     */
    public static InetAddress getLocalInetAddress(Context context) {
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = formatIpAddress(info.getIpAddress());

        InetAddress inetAddress;
        try {
            // A dotted numeric literal is parsed directly without a name lookup, so the catch
            // mainly covers malformed strings.
            inetAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            inetAddress = null;
        }
        return inetAddress;
    }

    // The int holds the address with its first octet in the lowest byte
    private static String formatIpAddress(int ipAdress) {
        return (ipAdress & 0xFF) + "." + ((ipAdress >> 8) & 0xFF) + "."
                + ((ipAdress >> 16) & 0xFF) + "." + (ipAdress >> 24 & 0xFF);
    }

    public static InetAddress parseInetAddr(byte[] data, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The mask reads each byte as unsigned, so -56 becomes 200.
            sb.append(data[offset + i] & 0xFF);
            if (i != count - 1) {
                sb.append('.');
            }
        }

        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(sb.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            inetAddress = null;
        }
        return inetAddress;
    }

    /**
     * Returns one byte per colon-separated part; "FF" casts to -1, and a part that is not hex
     * throws NumberFormatException.
     */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] strList = bssid.split(":");
        byte[] data = new byte[strList.length];
        for (int i = 0; i < strList.length; i++) {
            data[i] = (byte) Integer.parseInt(strList[i], 16);
        }
        return data;
    }

}
