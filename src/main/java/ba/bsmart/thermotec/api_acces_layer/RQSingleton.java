/*
 * Holds one Volley queue per process, created on the first getInstance call and shared by every
 * later caller.
 */
package ba.bsmart.thermotec.api_acces_layer;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley request queue of the application.
 */
public class RQSingleton {
    private static RQSingleton mInstance;
    private RequestQueue requestQueue;

    private RQSingleton(Context context) {
        // Only the application context's cache directory is taken, and the passed context itself
        // is not stored.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    /**
     * synchronized keeps two concurrent first calls from building two queues.
     */
    public static synchronized RQSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RQSingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
