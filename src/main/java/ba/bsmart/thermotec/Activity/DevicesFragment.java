/*
 * Lists the user's devices held in the shared BocaStatic.userAccount, reloads them from the server
 * on a swipe, and shows a banner while MQTT is disconnected. While resumed it observes
 * MyMqttClient, and the connect and disconnect callbacks hide or show the banner; onResume first
 * matches the banner to the current state. A reload runs only while MQTT is connected, and its
 * answer, or an error that empties the list, replaces the stored devices, refreshes MQTT
 * subscriptions and pushes the list into the adapter. The adapter and the no-device button are
 * static, so getmAdapter and noDeviceCheck work without an instance and act on the views of the
 * last created view.
 */
package ba.bsmart.thermotec.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.MyCustomAdapter;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.GetDevicesRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesFragment extends Fragment implements IMqttObserver {

    protected View mView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    /**
     * Static so the static noDeviceCheck can reach it; it holds the button from the most recently
     * created view.
     */
    private static ConstraintLayout btnNoDevice;
    private LinearLayout mqttErrorLayout;

    /**
     * Static and replaced on every onViewCreated, so response callbacks reach it through
     * getmAdapter and always update the current list.
     */
    private static MyCustomAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_devices, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is set from the current state before observing, because later changes arrive
        // only through the callbacks.
        serverStatusUpdate();
        MyMqttClient.getInstance(this.getContext()).attachObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching on pause stops connection callbacks from touching this view while it is not
        // shown.
        MyMqttClient.getInstance(this.getContext()).remove(this);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception here shows a toast, and every field after the failing step stays unset;
        // serverStatusUpdate guards against a null mqttErrorLayout.
        try {
        btnNoDevice = view.findViewById(R.id.btnNoDevice);

        listView = view.findViewById(R.id.listviewDevices);
        mAdapter = new MyCustomAdapter(this.getContext());

        listView.setAdapter(mAdapter);

        if(BocaStatic.userAccount.getDeviceList().isEmpty()){
            btnNoDevice.setVisibility(View.VISIBLE);
        }else{
            btnNoDevice.setVisibility(View.GONE);
        }

        swipeRefreshLayout =  view.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myUpdateOperation();
            }
        });

        mqttErrorLayout = view.findViewById(R.id.groupMqttConn);

        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
        }

    }

    public void myUpdateOperation() {

            // The check is the MQTT connection, not the network; with showError false no toast
            // appears, only the spinner stops.
            if (!checkIfOnlinePopup(false, getContext())) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            String getUrl = getContext().getResources().getString(R.string.debug_server_port_and_url) + getContext().getResources().getString(R.string.path_get_devices);
            // The answer may come after the fragment has gone, so it uses the application's context.
            final Context context = getContext().getApplicationContext();

            // zahtjev za uzimanje uredjaja servera
            GetDevicesRequest getDevicesRequest = new GetDevicesRequest(getUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // procitaj odgovor json
                        JSONObject jsonObjectGetDevice = new JSONObject(response);
                        JSONArray jsonArrayDevicesList = jsonObjectGetDevice.getJSONArray("devicesList");
                        // The new map is built from the "devicesList" array and replaces the
                        // stored devices, which the adapter then shows.
                        BocaStatic.userAccount.copyAllToDevicesMap(UserAccount.readDevicesFromJson(jsonArrayDevicesList));

                        // Subscriptions are refreshed after the copy so they follow the new device
                        // set.
                        MyMqttClient.getInstance(context).refreshSubscriptions();

                        DevicesFragment.getmAdapter().setmData(BocaStatic.userAccount.getDeviceList());

                        DevicesFragment.getmAdapter().notifyDataSetChanged();

                        swipeRefreshLayout.setRefreshing(false);
                        noDeviceCheck();

                    } catch (Exception e) {
                        Toast.makeText(context, context.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        swipeRefreshLayout.setRefreshing(false);
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, context.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                    // On a request error the stored devices are emptied, so the list clears and
                    // noDeviceCheck shows the no-device button.
                    BocaStatic.userAccount.copyAllToDevicesMap(new HashMap<>());

                    MyMqttClient.getInstance(context).refreshSubscriptions();

                    DevicesFragment.getmAdapter().setmData(BocaStatic.userAccount.getDeviceList());

                    DevicesFragment.getmAdapter().notifyDataSetChanged();

                    swipeRefreshLayout.setRefreshing(false);
                    noDeviceCheck();
                }
            });

            RQSingleton.getInstance(getContext()).addToRequestQueue(getDevicesRequest);
    }

    public static MyCustomAdapter getmAdapter() {
        return mAdapter;
    }

    /**
     * Same visibility rule as onViewCreated, run after each reload so the button follows the new
     * list.
     */
    public static void noDeviceCheck() {
        if(BocaStatic.userAccount.getDeviceList().isEmpty()){
            btnNoDevice.setVisibility(View.VISIBLE);
        }else{
            btnNoDevice.setVisibility(View.GONE);
        }
    }


    public void serverStatusUpdate() {
        // These guards make the call a no-op before the view exists or when setup failed before
        // the banner was found.
        if (mqttErrorLayout == null)
            return;
        if (mqttErrorLayout.getContext() == null)
            return;
        if (mqttErrorLayout.getContext().getApplicationContext() == null)
            return;

        if (MyMqttClient.getInstance(mqttErrorLayout.getContext().getApplicationContext()).isConnected()) {
            hideMqttConnectionError();
        } else {
            showMqttConnectionError();
        }
    }

    public void showMqttConnectionError() {
        mqttErrorLayout.setVisibility(View.VISIBLE);
    }

    public void hideMqttConnectionError() {
        // INVISIBLE keeps the banner's space in the layout, so the list does not shift when it
        // hides.
        mqttErrorLayout.setVisibility(View.INVISIBLE);
    }


    /**
     * Returns whether MQTT is connected, and ActivityThermotecCalendar uses it too; a toast is
     * shown only when showError is true and the client is disconnected.
     */
    public static boolean checkIfOnlinePopup(boolean showError, Context context) {
        if(!MyMqttClient.getInstance(context).isConnected()){
            if(showError) Toast.makeText(context, context.getString(R.string.not_online), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void mqttDisconnected() {
        showMqttConnectionError();
    }

    @Override
    public void mqttConnected() { hideMqttConnectionError();}
}
