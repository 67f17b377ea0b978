package ba.bsmart.thermotec.api_acces_layer;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to send a password reset mail to this e-mail address; the answer is not read.
 */
public class ForgotPasswordRequest extends CustomStringRequest {

    public ForgotPasswordRequest(String email, String url) {
        super(url, null, null);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        setHeaders(mainHeaders);
        setParams(params);
    }
}
