/*
 * Prepares a form-encoded request that sends firstName and lastName, with the logged-in account's
 * Bearer token in the Authorization header.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class EditPersonalInfoRequest extends CustomStringRequest {

    public EditPersonalInfoRequest(String newFirstName, String newLastName, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url,listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // Needs BocaStatic.userAccount to be set; otherwise the constructor throws
        // NullPointerException here, before any parameter is added.
        mainHeaders.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());


        Map<String, String> params = new HashMap<>();

        params.put("firstName", newFirstName);
        params.put("lastName", newLastName);

        setHeaders(mainHeaders);
        setParams(params);
    }

}
