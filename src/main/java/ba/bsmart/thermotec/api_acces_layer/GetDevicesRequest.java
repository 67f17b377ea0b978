/*
 * Prepares a request carrying only an Authorization header with the logged-in account's Bearer
 * token. No Content-Type and no parameters are set, and a missing account makes construction throw
 * NullPointerException.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class GetDevicesRequest extends CustomStringRequest{

    public GetDevicesRequest(String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());
        setHeaders(mainHeaders);
    }
}
