/*
 * Prepares a form-encoded request that names one device under deviceId and carries the logged-in
 * account's Bearer token. That account must exist when the constructor runs, or the constructor
 * throws NullPointerException.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class DeactivateDeviceRequest extends CustomStringRequest {

    public DeactivateDeviceRequest(String deviceID, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        mainHeaders.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());


        Map<String, String> params = new HashMap<>();

        params.put("deviceId", deviceID);

        setHeaders(mainHeaders);
        setParams(params);
    }
}
