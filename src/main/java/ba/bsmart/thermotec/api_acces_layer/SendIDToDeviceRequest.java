/*
 * Prepares a request to the given URL with a JSON Content-Type header and an empty parameter map.
 * It has no Authorization header, so it needs no logged-in account. Its JSON object field starts
 * empty and its requestBody field starts as null.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendIDToDeviceRequest extends CustomStringRequest{

    JSONObject jsonBodyObj;

    String requestBody = null;

    public SendIDToDeviceRequest(String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/json");

        jsonBodyObj = new JSONObject();


        Map<String, String> params = new HashMap<>();

        setHeaders(mainHeaders);
        setParams(params);
    }
}
