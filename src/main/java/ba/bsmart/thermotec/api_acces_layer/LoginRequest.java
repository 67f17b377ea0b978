/*
 * Two login requests, both sent as form-encoded POSTs through CustomStringRequest: one carries a
 * stored token in the Authorization header, the other a username and password as form fields.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends CustomStringRequest {

    /**
     * Login with a stored token, sent as the bearer token.
     */
    public LoginRequest(String token, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // No parameters are set, so the body stays the empty map that the base class starts with.
        mainHeaders.put("Authorization", "Bearer " + token);

        setHeaders(mainHeaders);
    }

    /**
     * Login with username and password, sent form-encoded.
     */
    public LoginRequest(String username, String password, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // Both fields are sent exactly as given; nothing here checks for empty strings.
        params.put("password", password);

        setHeaders(mainHeaders);
        setParams(params);
    }
}
