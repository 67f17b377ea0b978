package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's requests: a POST whose headers and form parameters are set by the subclass.
 * The body of an error answer becomes the message of the VolleyError, so callers can search it
 * for the server's error codes.
 */
public class CustomStringRequest extends StringRequest {

    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> params = new HashMap<>();

    public CustomStringRequest(String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        this(Method.POST, url, listener, errorListener);
    }

    protected CustomStringRequest(int method, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        setRetryPolicy(new MyRetryPolicyWithoutRetry());
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && response.data != null) {
            return new VolleyError(new String(response.data,
                    java.nio.charset.Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))));
        }
        return volleyError;
    }
}
