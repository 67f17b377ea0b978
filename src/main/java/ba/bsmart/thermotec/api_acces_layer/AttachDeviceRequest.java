/*
 * Prepares a form-encoded request that sends a device id as deviceId, authorised with the
 * logged-in account's Bearer token.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class AttachDeviceRequest extends CustomStringRequest {



    /**
     * The id of the shared device is sent under the parameter name "deviceId".
     */
    public AttachDeviceRequest(String deviceID, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // The token is copied into the header string now. With no logged-in account,
        // BocaStatic.userAccount is null and this line throws NullPointerException.
        mainHeaders.put("Authorization","Bearer "+ BocaStatic.userAccount.getToken());


        Map<String, String> params = new HashMap<>();

        params.put("deviceId", deviceID);

        setHeaders(mainHeaders);
        setParams(params);


    }
}
