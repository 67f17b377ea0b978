package ba.bsmart.thermotec.api_acces_layer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.UserAccount;

/**
 * A class holding some 'static' variables that are widely used
 * across application
 * TODO uninitialize on log out
 */

public class BocaStatic {
    //user account representing current logged account
    public static UserAccount userAccount;
    //device in focus (in details or at any other activity where device info is needed)
    public static Device deviceInFocus;

    /**
     * Checks if the internet connection is available
     * @param mContext context to get connectivity manager service
     * @return true if connection available false if not
     */
    public static boolean isOnline(Context mContext) {
        // Only Wi-Fi and mobile networks count; any other connection type returns false.
        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connMgr.
                getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connMgr.
                getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected()));
    }






}
