/*
 * Runs Wi-Fi provisioning for new devices and then registers each one with the backend. After
 * location checks and a password prompt, EsptouchAsyncTask broadcasts the network credentials for
 * up to five devices. Each device it reports is queried at its IP for its type, and the confirmed
 * ones are collected in myResultSet. When the task ends, or SC_TIMEOUT after the first hit, the
 * devices are processed one at a time in discovery order. For each one the server creates a
 * record, the device receives its id and MQTT settings over HTTP, and the first MQTT message from
 * the device triggers activation on the server. Every per-device outcome, success, error or
 * timeout, funnels into finishedAddingDevice, which advances indexOfCurrentlyAddingDevice and
 * starts the next device.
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
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import ba.bsmart.thermotec.CustomDialogs.RequestPasswordDialog;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.DeviceTypes;
import ba.bsmart.thermotec.Devices.IDeviceRefresh;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.ActivateDeviceInDatabase;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.CreateDeviceSMRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.api_acces_layer.SendIDToDeviceRequest;
import ba.bsmart.thermotec.esptouch.EsptouchTask;
import ba.bsmart.thermotec.esptouch.IEsptouchListener;
import ba.bsmart.thermotec.esptouch.IEsptouchResult;
import ba.bsmart.thermotec.esptouch.IEsptouchTask;
import ba.bsmart.thermotec.esptouch.demo_activity.EspWifiAdminSimple;
import ba.bsmart.thermotec.helper.URLConvertor;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements IDeviceRefresh so that the device being provisioned can call refreshDeviceInfo when
 * its first MQTT message arrives.
 */
public class ActivitySmartConfig extends AppCompatActivity implements IDeviceRefresh {

    /**
     * Recreated on every run in startingSC. It shows discovery counts first, then progress through
     * the adding phase.
     */
    private ProgressDialog mProgressDialog;

    private EspWifiAdminSimple mWifiAdmin;
    private Button btnStart;

    /**
     * Full-screen popup shown while server and device requests for one device are in flight. While
     * it is showing, onBackPressed does nothing.
     */
    PopupWindow pleaseWaitPopup;

    View rootLayout;
    Device device;

    /**
     * 30000 ms, counted from the first Esptouch result rather than from the start of the
     * broadcast.
     */
    public final int SC_TIMEOUT = 30000;
    /**
     * 60000 ms, one minute, to wait for a new device's first MQTT message before
     * deviceCreationTimeout removes it.
     */
    public final int MQTT_CONNECT_TIMEOUT = 1 * 60000;
    Runnable runnable;
    Runnable runnableSCTimeout;
    /**
     * Both runnables are posted on this one handler. Every removeCallbacksAndMessages(null) call
     * therefore cancels whichever of them is pending.
     */
    Handler handler;

    private String mWifiPassword="";

    /**
     * Keyed by the BSSID string reported by Esptouch, so a device reported twice replaces its
     * entry instead of adding a duplicate. The LinkedHashMap keeps discovery order, which
     * addNextUredjaj depends on when it picks entries by index.
     */
    HashMap<String, SmartConfiguredDevice> myResultSet;

    /**
     * Set to -1 before the first addNextUredjaj call, so its pre-increment selects entry 0.
     */
    int indexOfCurrentlyAddingDevice;
    /**
     * Counts raw Esptouch results, including devices whose type query has not answered or failed.
     * It is shown after "SC:", next to the confirmed count.
     */
    private int secondNumberOfJustSCDevices = 0;
    EsptouchAsyncTask task;

    /**
     * Called once for each device the Esptouch task reports; the UI updates that follow are posted
     * with runOnUiThread.
     */
    private IEsptouchListener myListener = new IEsptouchListener()
    {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_config);

        btnStart = findViewById(R.id.btnStartSmartConfiguration);
        mWifiAdmin = new EspWifiAdminSimple(this);

        myResultSet = new LinkedHashMap<>();

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.faderegister, null);
        // The last argument makes the popup non-focusable.
        pleaseWaitPopup = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootLayout = findViewById(R.id.activity_smart_config);

        runnable = new Runnable(){
            @Override
            public void run(){ deviceCreationTimeout(); }
        };

        runnableSCTimeout = new Runnable(){
            @Override
            public void run(){ SCTimeout(); }
        };

        // Created in onCreate on the main thread, so both delayed runnables run on the main
        // thread.
        handler = new Handler();
    }

    /**
     * Needs location permission and an enabled GPS provider, since recent Android versions only
     * expose the connected SSID under those conditions. If either check fails it returns, and a
     * later grant re-enters through onRequestPermissionsResult.
     */
    private void requestPassword()
    {
        if (!checkLocationPermission()) return;
        if (!checkLocationEnabled()) return;

        // An unavailable SSID may come back as null or as the literal text "null"; both are
        // treated as not connected.
        if (mWifiAdmin.getWifiConnectedSsid()==null || mWifiAdmin.getWifiConnectedSsid().equalsIgnoreCase("null"))
        {
            Toast.makeText(this, getString(R.string.not_online), Toast.LENGTH_LONG).show();
            return;
        }

        final RequestPasswordDialog dialog = new RequestPasswordDialog(this, mWifiAdmin.getWifiConnectedSsid());
        dialog.show();
        dialog.setBtnConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked again at click time because Wi-Fi can drop while the password dialog is
                // open.
                if (mWifiAdmin.getWifiConnectedSsid()==null || mWifiAdmin.getWifiConnectedSsid().equalsIgnoreCase("null"))
                {
                    Toast.makeText(dialog.getContext(), dialog.getContext().getString(R.string.not_online), Toast.LENGTH_LONG).show();
                    return;
                }

                mWifiPassword = dialog.getPassword();
                String apSsid = mWifiAdmin.getWifiConnectedSsid();
                String apPassword = mWifiPassword;
                String apBssid = mWifiAdmin.getWifiConnectedBssid();

                dialog.dismiss();

                // A fresh task is needed for each attempt because an AsyncTask can execute only
                // once. The argument order ssid, bssid, password matches params[0..2] in
                // doInBackground.
                task = new EsptouchAsyncTask();
                task.execute(apSsid, apBssid, apPassword);
            }
        });
    }

    /**
     * Called from onPreExecute on the UI thread. It resets all per-run state so that a retry
     * starts with an empty result set and zeroed counters.
     */
    private void startingSC() {

        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        myResultSet.clear();
        succesfullAdded = 0; secondNumberOfJustSCDevices = 0; foundAtLeastOne = false; atLeastOneAlreadyExistsWithMac = false;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.src_for_dev));
        mProgressDialog.setMessage(getString(R.string.found_devices) + myResultSet.size());
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The retry button stays hidden until finishedSmartConfig finds no devices; it reopens the
        // password prompt.
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString( R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                requestPassword();
            }
        });
        // Cancelling the AsyncTask means onPostExecute will not run, so finishedSmartConfig is not
        // reached. Removing handler callbacks stops a pending SC timeout.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString( R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                task.cancel(true);
                handler.removeCallbacksAndMessages(null);
            }
        });
        mProgressDialog.show();

        // getButton only returns the buttons once the dialog has been shown, so these calls must
        // follow show().
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);

    }

    /**
     * Fires SC_TIMEOUT after the first result. Cancelling the task keeps onPostExecute from
     * calling finishedSmartConfig a second time.
     */
    private void SCTimeout() {
        task.cancel(true);
        finishedSmartConfig();
    }

    private void finishedSmartConfig() {

        // Cancels the SC timeout so it cannot fire during the adding phase.
        handler.removeCallbacksAndMessages(null);

        // Only devices whose /getConfirm answer matched a known type are in the map; raw Esptouch
        // results alone do not count.
        if (myResultSet.values().size()>0)//got at least one...
        {
            indexOfCurrentlyAddingDevice = -1;
            mProgressDialog.setMessage(getString(R.string.trying_to_add_dev));
            addNextUredjaj();
            // Cancel is disabled once adding starts, so a half-created device cannot be abandoned
            // through the dialog.
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }
        else
        {
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            mProgressDialog.setTitle(getString(R.string.sc_failed));
            mProgressDialog.setMessage(getString(R.string.smartconfig_failed));
        }
    }

    /**
     * With two entries, index goes -1→0 and adds the first device, then 0→1 and adds the second.
     * On the next call it goes to 2, which is not below the size, so finishedAllAddings runs.
     */
    private void addNextUredjaj() {

        indexOfCurrentlyAddingDevice++;
        if (indexOfCurrentlyAddingDevice < myResultSet.size())
        {
            mProgressDialog.setMessage(getString(R.string.creating) + " " + (indexOfCurrentlyAddingDevice+1) + getString(R.string.devices_with_dot));
            SmartConfiguredDevice object = (SmartConfiguredDevice)myResultSet.values().toArray()[indexOfCurrentlyAddingDevice];
            dodajUredjaj(object);
        }
        else
            finishedAllAddings();
    }

    private boolean atLeastOneAlreadyExistsWithMac;
    /**
     * A device whose MAC already appears in the account (compared case-insensitively) skips
     * creation on the server; it only gets a bare /config call. Any other device is created on the
     * server first, then configured over HTTP, then awaited over MQTT.
     */
    private void dodajUredjaj(SmartConfiguredDevice uredjaj) {

        final String macAdress = uredjaj.MAC;
        final String ipAdress = uredjaj.IP;
        final DeviceTypes deviceType = uredjaj.type;

        boolean alreadyExists = false;
        for (Device userDevice : BocaStatic.userAccount.getDeviceList())
        {
            if (userDevice.getMac().equalsIgnoreCase(macAdress))
            {
                alreadyExists = true;
                break;
            }
        }

        if (alreadyExists)
        {
            atLeastOneAlreadyExistsWithMac = true;
            deviceAlreadyExists_ReturnItToNormal(ipAdress);
            return;
        }

        if (ipAdress==null || ipAdress.equals(""))
            return;

        // Shown until finishedAllAddings or errorCreatingDevice dismisses it.
        pleaseWaitPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

        final ActivitySmartConfig context = this;

        String URL = getResources().getString(R.string.debug_server_port_and_url)  + getResources().getString(R.string.path_create_device);

        CreateDeviceSMRequest request = new CreateDeviceSMRequest(macAdress, deviceType, URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try
                        {
                            // The response must contain deviceID, name and deviceType. A missing
                            // key throws, and the catch below routes to errorCreatingDevice.
                            JSONObject obj = new JSONObject(response);
                            final String id = obj.getString("deviceID");
                            final String name = obj.getString("name");
                            final int type =  obj.getInt("deviceType");

                            Date d = Calendar.getInstance().getTime();
                            // The "Z" pattern yields an offset such as +0100. Keeping three
                            // characters leaves the sign and hours: +0100 becomes +01, and -0530
                            // becomes -05.
                            SimpleDateFormat df = new SimpleDateFormat("Z");
                            String strCurrentTimeZone = df.format(d);
                            strCurrentTimeZone = strCurrentTimeZone.substring(0,3);

                            // http://IP_Adresa/config?id=ID_UREDJAJA&time=ZONA&server=URL_MQTT_SERVERA&port=PORT_MQTT_SERVERA&fingerprint=FINGERPRINT
                            String url = "http://" +ipAdress+"/config?id=" + id + "&time=" + strCurrentTimeZone +
                                    "&server=" + context.getString(R.string.mqtt_server_URL) + "&port=" + context.getString(R.string.mqtt_server_PORT)
                                    +  "&fingerprint=" +  context.getString(R.string.mqtt_server_FINGERPRINT);


                            // The certificate is appended in URL-safe form together with its byte
                            // length.
                            String urlWithCert = url + "&cert=" + URLConvertor.getUrlSafeCert(context) + "&certlen=" + URLConvertor.getCertByteLenght(context);

                            SendIDToDeviceRequest request = new SendIDToDeviceRequest(urlWithCert,
                                    new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String response) {

                                            /*
                                                ovdje je sve ok: 1. posaljao mu svoj ID 2.on vratio == OK.
                                                Sada da sacekamo povratni MQTT mesage koji nam javlja da je se mogu da poslati slobodno mqtt poruke na njeg
                                             */
                                            mqttMessageRecieved = false;

                                            // The device is placed in the account map and linked
                                            // to this activity before the MQTT subscription, so
                                            // the incoming message can reach refreshDeviceInfo.
                                            if (type == DeviceTypes.THERMOTEC.getValue()) {

                                                device = new Thermotec(id, macAdress, name);
                                                device.setiDeviceRefresh(ActivitySmartConfig.this);
                                                BocaStatic.userAccount.getDevicesMap().put(device.getID(), device);

                                                // If no MQTT message arrives within
                                                // MQTT_CONNECT_TIMEOUT, deviceCreationTimeout undoes
                                                // the registration and moves to the next device.
                                                handler.postDelayed(runnable, MQTT_CONNECT_TIMEOUT);

                                                try
                                                {
                                                    // On success the method returns and waits for MQTT.
                                                    // An exception falls through to errorCreatingDevice.
                                                    MyMqttClient.getInstance(getApplicationContext()).addTemporarySubscription(device);
                                                    return;
                                                }
                                                catch (Exception e){}

                                                errorCreatingDevice();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            errorCreatingDevice();
                                        }
                                    });

                            RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
                        }
                        catch (Exception e)
                        {
                            errorCreatingDevice();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCreatingDevice();
                    }
                });

        RQSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sends /config without an id, then moves on whether the request succeeds or fails. On
     * failure, device is null, so errorCreatingDevice reaches finishedAddingDevice through its
     * catch block.
     */
    private void deviceAlreadyExists_ReturnItToNormal(String ipAdress) {

        String URL = "http://" +ipAdress+"/config";
        SendIDToDeviceRequest request = new SendIDToDeviceRequest(URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        finishedAddingDevice();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCreatingDevice();
                    }
                });

        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * The single point where the adding loop advances. Clearing callbacks cancels this device's
     * MQTT timeout. Detaching the callback stops late messages from this device from triggering
     * another activation.
     */
    private void finishedAddingDevice() {

        handler.removeCallbacksAndMessages(null);
        if (device!=null)
            device.setiDeviceRefresh(null);
        device = null;
        mqttMessageRecieved = false;
        addNextUredjaj();
    }

    /**
     * Shows how many devices were activated. If any were skipped as already existing, a second
     * dialog appears before the device list is refreshed and the activity closes.
     */
    private void finishedAllAddings() {

        pleaseWaitPopup.dismiss();
        mProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.success)).setMessage(getString(R.string.suc_added) + succesfullAdded + getString(R.string.device) + " !")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(atLeastOneAlreadyExistsWithMac)
                        {
                            dialog.dismiss();
                            showSkippedDevices();
                        }
                        else {
                            UserAccount.refreshDevices(getApplicationContext());
                            finish();
                        }


                    }
                });
        builder.show();
    }

    /**
     * Reached only after the summary dialog, when at least one MAC was already in the account.
     */
    private void showSkippedDevices() {

        pleaseWaitPopup.dismiss();
        mProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.success)).setMessage(getString(R.string.creat_skipped))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        UserAccount.refreshDevices(getApplicationContext());
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Undoes the registration made in the SendIDToDeviceRequest callback. When device is null, the
     * dereference throws and the catch still advances the loop.
     */
    private void errorCreatingDevice() {

        try
        {
            pleaseWaitPopup.dismiss();
            device.setiDeviceRefresh(null);
            BocaStatic.userAccount.getDevicesMap().remove(device.getID());
            finishedAddingDevice();
        }
        catch (Exception w)
        {
            finishedAddingDevice();
        }
    }

    /**
     * Runs the Esptouch broadcast off the UI thread. Setup and completion both run on the UI
     * thread.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() { startingSC(); }


        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            // The lock guards creation of mEsptouchTask. Results arrive through myListener while
            // executeForResults blocks, collecting at most 5.
            synchronized (mLock) {
                String apSsid = mWifiAdmin
                        .getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, ActivitySmartConfig.this);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            return mEsptouchTask.executeForResults(5);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            finishedSmartConfig();
        }
    }
    /**
     * Incremented only after the server confirms activation, not when a device is created.
     */
    int succesfullAdded=0;
    /**
     * Guards refreshDeviceInfo against repeated MQTT callbacks for the same device;
     * finishedAddingDevice resets it.
     */
    boolean mqttMessageRecieved;
    /**
     * Ensures the SC timeout is posted only once per run.
     */
    boolean foundAtLeastOne = false;

    /**
     * Asks the device for its type at /getConfirm. Only an exact match with the THERMOTEC name is
     * accepted. Errors are ignored, so a device that never answers is never added.
     */
    private void requestDeviceTypeFromIP(String IP, final String MAC) {

        String URL = "http://" + IP+"/getConfirm";
        StringRequest stringRequest = new StringRequest(URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        DeviceTypes type = null;
                        if (response.equals(DeviceTypes.THERMOTEC.getName()))
                            type = DeviceTypes.THERMOTEC;

                        if (type!=null)
                        {
                            myResultSet.put(MAC, new SmartConfiguredDevice(type, MAC, IP));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog != null)
                                        mProgressDialog.setMessage(getString(R.string.found_devices) + myResultSet.size() + ". SC: " + secondNumberOfJustSCDevices);
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Each attempt times out after 3000 ms and is retried up to 20 times with the default
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                20,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RQSingleton.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * Plain holder for what is needed to create and configure one discovered device.
     */
    private class SmartConfiguredDevice
    {
        private SmartConfiguredDevice(DeviceTypes type, String MAC, String IP) {
            this.type = type;
            this.MAC = MAC;
            this.IP = IP;
        }

        DeviceTypes type;
        String MAC;
        String IP;
    }

    private void deviceCreationTimeout() {
        errorCreatingDevice();
    }

    @Override
    public void refreshDeviceInfo() {

        if (mqttMessageRecieved) return;

        mqttMessageRecieved = true;
        // Cancels the MQTT timeout so it cannot remove the device while the activation request is
        // still in flight.
        handler.removeCallbacksAndMessages(null);

        String URL = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_activate_device);

        ActivateDeviceInDatabase request = new ActivateDeviceInDatabase(device .getID(), URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Counted only here, so devices that fail or time out are left out of the
                        // summary.
                        succesfullAdded++;
                        finishedAddingDevice();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorCreatingDevice();
                    }
                });

        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void refreshDeviceCalendar() {

    }

    /**
     * Layout click handler for the start button.
     */
    public void onSmartConfigButtonClick(View view) { requestPassword(); }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume, because the user may change Wi-Fi in system settings and
        // then return.
        boolean isApSsidEmpty = TextUtils.isEmpty(mWifiAdmin.getWifiConnectedSsid());
        btnStart.setEnabled(!isApSsidEmpty);
    }

    /**
     * Appending "" turns a null BSSID into the text "null" instead of passing null. The raw
     * counter rises even before the type query answers.
     */
    private void onEsptoucResultAddedPerform(IEsptouchResult result) {

        requestDeviceTypeFromIP(result.getInetAddress().getHostAddress(), result.getBssid() + "");
        secondNumberOfJustSCDevices++;

        if (!foundAtLeastOne)
        {
            foundAtLeastOne = true;
            // The 30-second window for further results starts at the first hit; later hits do not
            // extend it.
            handler.postDelayed(runnableSCTimeout, SC_TIMEOUT);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    // Disabled as soon as anything is found, so discovery then ends only through
                    // the timeout or task completion.
                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    mProgressDialog.setMessage(getString(R.string.found_devices) + myResultSet.size() + ". SC: " + secondNumberOfJustSCDevices);
                }
            }
        });
    }

    public void Back(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        // Back is ignored while the progress dialog or the wait popup is showing, so an
        // in-progress provisioning run cannot be left.
        if (mProgressDialog!=null && (mProgressDialog.isShowing() || pleaseWaitPopup.isShowing()))
            return;
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Only the GPS provider is checked. On false, the user is offered location settings and must
     * press start again afterwards.
     */
    public boolean checkLocationEnabled(){
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.loc_stat)
                    .setMessage(R.string.loc_set1)
                    .setPositiveButton(R.string.settings1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_ACTIVITY_NEW_TASK is set because the intent is started from the
                            // base context.
                            getBaseContext().startActivity(intent);
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), null)
                    .show();
            return false;
        }

        return true;
    }
    /**
     * Request code 99, matched in onRequestPermissionsResult to resume the flow.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Shows a rationale dialog first if the system says one is due, otherwise requests directly.
     * Returns false while the request is pending.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.loc_perm1)
                        .setMessage(R.string.loc_perm)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ActivitySmartConfig.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Continues to the password prompt only when fine location is actually granted; a
                // denial ends the flow silently.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    requestPassword();
            }
        }
    }


}
