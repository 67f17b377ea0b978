/*
 * Reconfigures the Wi-Fi of the device held in BocaStatic.deviceInFocus. It sends the phone's
 * current network name and a password typed by the user over EspTouch, then sends the device that
 * answers an HTTP config request. The flow is requestPassword (after the location permission and
 * GPS checks), then the password dialog, then EsptouchAsyncTask, whose listener calls
 * onEsptoucResultAddedPerform for each device it finds. The shared finished flag is set by either
 * Volley callback and tells onPostExecute whether to switch the progress dialog into its failure
 * state. While resumed, the activity observes the MQTT client and closes itself on disconnect.
 */
package ba.bsmart.thermotec.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ba.bsmart.thermotec.CustomDialogs.RequestPasswordDialog;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.DeviceTypes;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.api_acces_layer.SendIDToDeviceRequest;
import ba.bsmart.thermotec.esptouch.EsptouchTask;
import ba.bsmart.thermotec.esptouch.IEsptouchListener;
import ba.bsmart.thermotec.esptouch.IEsptouchResult;
import ba.bsmart.thermotec.esptouch.IEsptouchTask;
import ba.bsmart.thermotec.esptouch.demo_activity.EspWifiAdminSimple;
import ba.bsmart.thermotec.helper.URLConvertor;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityChangeWifi extends AppCompatActivity implements IMqttObserver {

    /**
     * Set true once the config request to the matched device returns success or error;
     * onPostExecute shows the failure state only while it is still false.
     */
    boolean finished = false;
    private ProgressDialog mProgressDialog;
    private EspWifiAdminSimple mWifiAdmin;
    private String mWifiPassword = "";
    /**
     * Cleared at the start of each SmartConfig run in onPreExecute.
     */
    HashMap<String,SmartConfiguredDevice> myResultSet;
    /**
     * Info layout that is made visible only after a SmartConfig run ends without a config
     * response.
     */
    View layoutInfo;
    Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_wifi);

        mWifiAdmin = new EspWifiAdminSimple(this);
        myResultSet = new HashMap<>();
        layoutInfo = findViewById(R.id.lazoutChangeWifiInfo);
        device = BocaStatic.deviceInFocus;

        // Without a device in focus there is no MAC to match results against, so the activity
        // closes at once.
        if (device == null)
            finish();
    }

    public void onSmartConfigButtonClick(View v) {
        requestPassword();
    }
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };
    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        // Other devices answering the same broadcast are ignored; only the one whose BSSID equals
        // the focused device's MAC gets the config request.
        if (result.getBssid().equals(device.getMac())){
            Date dt = Calendar.getInstance().getTime();
            DateFormat df = new SimpleDateFormat("Z");
            // Format "Z" gives an offset such as "+0200"; keeping the first three characters gives
            // "+02", so only the sign and the hours are sent.
            String gmt = df.format(dt).substring(0,3);
            // The URL targets the IP the device reported and carries the MQTT server URL, port and
            // fingerprint from string resources.
            String url = "http://"+result.getInetAddress().getHostAddress()+"/config?time=" + gmt
                    +"&server="+getString(R.string.mqtt_server_URL)+"&port="+getString(R.string.mqtt_server_PORT)
                    +"&fingerprint="+getString(R.string.mqtt_server_FINGERPRINT);
            // The certificate is appended in the URL-safe form from URLConvertor, together with
            // its byte length.
            url += "&cert="+ URLConvertor.getUrlSafeCert(ActivityChangeWifi.this) + "&certlen="+
                    URLConvertor.getCertByteLenght(ActivityChangeWifi.this);
            SendIDToDeviceRequest rq = new SendIDToDeviceRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Marking finished before the EspTouch task ends keeps onPostExecute from
                        // turning the dialog into its failure state.
                        finished = true;
                        showDialog(getString(R.string.wifi_change_succes), "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mProgressDialog.cancel();
                                // OK on the success dialog stops the still-running broadcast and
                                // closes the activity.
                                task.cancel(true);
                                finish();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the progress dialog closes at once, but the broadcast is
                        // cancelled only when the user confirms; the activity stays open.
                        mProgressDialog.cancel();
                        finished = true;
                        showDialog(getString(R.string.failed1), getString(R.string.wifi_change_fail), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                task.cancel(true);
                            }
                        });
                    }
                });
                RQSingleton.getInstance(ActivityChangeWifi.this).addToRequestQueue(rq);
        }
    }
    /**
     * The current SmartConfig run. It is replaced each time the user confirms a password and is
     * cancelled from the dialogs and on MQTT disconnect.
     */
    EsptouchAsyncTask task;
    /**
     * Runs one EspTouch broadcast off the UI thread, with a progress dialog shown around it.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {
        private IEsptouchTask mEsptouchTask;
        // guards creation of the esptouch task
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            myResultSet.clear();
            // A new dialog is built for each run. It can't be dismissed by back or by touching
            // outside, so only its buttons or the result callbacks close it.
            mProgressDialog = new ProgressDialog(ActivityChangeWifi.this);
            mProgressDialog.setTitle(getString(R.string.trying_change_wifi));
            mProgressDialog.setMessage(getString(R.string.conn_wifi));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The try-again button restarts the whole flow from the permission checks; it stays
            // hidden until a run fails.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPassword();
                }
            });

            // Cancel only cancels the task; as with any AlertDialog button, the click also closes
            // the dialog.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    task.cancel(true);
                }
            });
            mProgressDialog.show();
            // The dialog's buttons exist only after show(), so their visibility and state are set
            // here.
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        }
        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            synchronized (mLock) {
                // The params order is SSID, BSSID, password, matching task.execute in
                // requestPassword; the SSID is converted by the Wi-Fi admin helper first.
                String ssid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String bssidStr = params[1];
                String password = params[2];

                mEsptouchTask = new EsptouchTask(ssid, bssidStr, password, ActivityChangeWifi.this);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // Blocks until EspTouch finishes, with an expected result count of 5; matching devices
            // are already handled through myListener as they arrive.
            return mEsptouchTask.executeForResults(5);
        }
        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            IEsptouchResult firstResult = result.get(0);

            // With no config response yet, the dialog becomes a failure screen: the retry button
            // and the info layout are shown.
            if (!finished){
                mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                mProgressDialog.setTitle(getString(R.string.sc_failed));
                mProgressDialog.setMessage(getString(R.string.smartconfig_failed));
                layoutInfo.setVisibility(View.VISIBLE);
            }

        }

    }
    @Override
    public void mqttConnected() {

    }

    @Override
    public void mqttDisconnected() {
        // task stays null until the first run starts, hence the check before cancelling.
        if (task != null)
            task.cancel(true);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity observes MQTT only between onResume and onPause, so a disconnect while
        // paused is not delivered here.
        MyMqttClient.getInstance(this).attachObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyMqttClient.getInstance(this).remove(this);
    }

    /**
     * Holds the type, MAC and IP of a configured device and is the value type of myResultSet.
     */
    private class SmartConfiguredDevice{
        DeviceTypes type;
        String MAC;
        String IP;
        public SmartConfiguredDevice(DeviceTypes type, String MAC, String IP){
            this.type=type;
            this.MAC=MAC;
            this.IP=IP;
        }
    }

    /**
     * Each early return leaves a permission request or GPS dialog on screen; once permission is
     * granted, onRequestPermissionsResult calls this method again.
     */
    private void requestPassword() {
        if (!checkLocationPermission())
            return;
        if (!checkLocationEnabled())
            return;
        final RequestPasswordDialog dialog;
        dialog = new RequestPasswordDialog(this, mWifiAdmin.getWifiConnectedSsid());
        dialog.show();

        dialog.setBtnConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWifiPassword = dialog.getPassword();
                // The SSID and BSSID are read at click time from the network the phone is on, so
                // the device is sent that same network.
                String apSsid = mWifiAdmin.getWifiConnectedSsid();
                String apPassword = mWifiPassword;
                String apBssid = mWifiAdmin.getWifiConnectedBssid();
                dialog.dismiss();
                task = new EsptouchAsyncTask();
                task.execute(apSsid, apBssid, apPassword);
            }
        });
    }

    /**
     * Goes around the onBackPressed override below, so it leaves even while the progress dialog
     * shows and without the slide animation.
     */
    public void Back(View v){
        super.onBackPressed();
    }
    @Override
    public void onBackPressed() {
        // Back is ignored while a SmartConfig progress dialog is on screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener onClickListener){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    //check location permission
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Returns true only if fine location is already granted. Otherwise it starts a request, after
     * an explanation dialog when Android asks for a rationale, and returns false; the answer
     * arrives in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.loc_perm1)
                        .setMessage(R.string.loc_perm)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                                ActivityCompat.requestPermissions(ActivityChangeWifi.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // On grant, the flow resumes at requestPassword; on denial the user has to press the
            // button again.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        requestPassword();
                    }
                }
            }
        }
    }
    //Check also if gps is enabled
    public boolean checkLocationEnabled(){
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        // Only the GPS provider counts. If it is off, the user is offered the system location
        // settings and false is returned.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.loc_stat)
                    .setMessage(R.string.loc_set1)
                    .setPositiveButton(R.string.settings1, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // NEW_TASK is set because the settings screen is started from the base
                            // context rather than from the activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getBaseContext().startActivity(intent);
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), null)
                    .show();
            return false;
        }
        return true;
    }
}
