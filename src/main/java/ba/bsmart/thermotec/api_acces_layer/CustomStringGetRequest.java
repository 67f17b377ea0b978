package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

/**
 * A GET request with the same error handling as {@link CustomStringRequest}.
 */
public class CustomStringGetRequest extends CustomStringRequest {

    public CustomStringGetRequest(String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }
}
