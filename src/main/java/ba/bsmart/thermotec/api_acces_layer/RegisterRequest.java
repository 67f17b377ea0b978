/*
 * Prepares a form-encoded request with the new account's username, password, email, first name and
 * last name.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.support.annotation.Nullable;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends CustomStringRequest{

    public RegisterRequest(String username, String password, String firstName, String lastName, String email, String url, Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);

        // There is no Authorization header, so it needs no logged-in account in BocaStatic. The
        // parameter names below start with capitals, unlike the camel-case keys of the other
        // requests.
        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new HashMap<>();

        params.put("Username", username);
        params.put("Password", password);
        params.put("Email", email);
        params.put("FirstName", firstName);
        params.put("LastName", lastName);

        setHeaders(mainHeaders);
        setParams(params);




    }
}
