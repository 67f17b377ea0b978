package ba.bsmart.thermotec.api_acces_layer;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * A retry policy without retry that just throws received error
 */
public class MyRetryPolicyWithoutRetry implements RetryPolicy {
    // after x ms, it will throw a Volley timeout exception
    private static final int CONNECTION_TIME_OUT = 200000;

    @Override
    public int getCurrentTimeout() {
        return CONNECTION_TIME_OUT;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        throw error;
    }


}
