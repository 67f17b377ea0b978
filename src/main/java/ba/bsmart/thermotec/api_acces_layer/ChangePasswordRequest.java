/*
 * Prepares a form-encoded request carrying the old and new password as oldPassword and
 * newPassword, plus a Bearer token header.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordRequest extends CustomStringRequest {

    public ChangePasswordRequest(String oldPassword, String newPassword, String url,
                                 Response.Listener<String> listener,
                                 @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // Reading the token needs a logged-in account in BocaStatic; with none, the constructor
        // throws NullPointerException before any parameter is set.
        mainHeaders.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());


        Map<String, String> params = new HashMap<>();

        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        setHeaders(mainHeaders);
        setParams(params);
    }
}
