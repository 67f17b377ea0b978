/*
 * Prepares a form-encoded request with deviceId and newName, authorised by the logged-in account's
 * Bearer token; with no account in BocaStatic, the constructor throws NullPointerException.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RenameDeviceRequest extends CustomStringRequest {

    public RenameDeviceRequest(String deviceID, String newDeviceName, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        mainHeaders.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> params = new HashMap<>();

        params.put("deviceId", deviceID);
        // The name is sent exactly as given; this class applies no trimming or length check.
        params.put("newName", newDeviceName);

        setHeaders(mainHeaders);
        setParams(params);

    }
}
