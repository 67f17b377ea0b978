/*
 * Prepares a form-encoded request, carrying the account's Bearer token, that sends a device's MAC
 * as Mac and its type as DeviceType.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import ba.bsmart.thermotec.Devices.DeviceTypes;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class CreateDeviceSMRequest extends CustomStringRequest{

    public CreateDeviceSMRequest(String deviceMac, DeviceTypes deviceType, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        mainHeaders.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());


        Map<String, String> params = new HashMap<>();

        params.put("Mac", deviceMac);
        // Concatenating with an empty string turns the getValue() result into text, so a value of
        // 3 is sent as "3"; a null deviceType throws NullPointerException here.
        params.put("DeviceType", "" +  deviceType.getValue());

        setHeaders(mainHeaders);
        setParams(params);
    }
}
