package ba.bsmart.thermotec.api_acces_layer;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to send the activation mail of this username again; the answer is not read.
 */
public class ResendActivationRequest extends CustomStringRequest {

    public ResendActivationRequest(String username, String url) {
        super(url, null, null);

        Map<String, String> mainHeaders = new HashMap<>();
        mainHeaders.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new HashMap<>();
        params.put("username", username);

        setHeaders(mainHeaders);
        setParams(params);
    }
}
