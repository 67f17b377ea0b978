/*
 * Holds the logged-in user's profile and a map of devices keyed by device ID, plus static helpers
 * that build it from server JSON, refresh it, and keep settings in the "userAccount"
 * SharedPreferences file. loggedIn parses the login reply, stores the new account in
 * BocaStatic.userAccount, saves the token and username, and then opens the central screen.
 * refreshDevices later refetches the device list through Volley, replaces the map, and pushes the
 * result to the DevicesFragment adapter and the MQTT subscriptions. It expects
 * BocaStatic.userAccount to be set already.
 */
package ba.bsmart.thermotec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import ba.bsmart.thermotec.Activity.ActivityCentral;
import ba.bsmart.thermotec.Activity.DevicesFragment;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.DeviceTypes;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.GetDevicesRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccount {

    private String username;
    private String token;
    private String name;
    private String surname;

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    private String email;
    private boolean isLogged;
    private HashMap<String, Device> devices = new HashMap<>();

    public UserAccount(String username, String token, String name, String surname, String email, HashMap<String, Device> devicesList) {
        this.username = username;
        this.token = token;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.isLogged = true;
        // Entries are copied into this account's own map, so later changes to devicesList do not
        // reach it.
        copyAllToDevicesMap(devicesList);
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public List<Device> getDeviceList() {
        // A fresh list on each call, in HashMap iteration order rather than server order; adding
        // to it leaves the map untouched.
        return new ArrayList<>(devices.values());
    }

    public HashMap<String, Device> getDevicesMap(){
        // Returns the live map, which is how the refreshDevices error handler empties the
        // account's devices directly.
        return devices;
    }

    public void copyAllToDevicesMap(HashMap<String, Device> newList){
        // Clearing first makes this a replace, not a merge: any device missing from newList is
        // dropped.
        devices.clear();
        devices.putAll(newList);
    }

    public static void loggedIn(String response, Context context){
        try {
            JSONObject obj = new JSONObject(response);
            // A missing key or bad JSON throws before the assignment, and control goes to the
            // catch.
            BocaStatic.userAccount = new UserAccount(obj.getString("username"),
                    obj.getString("token"),
                    obj.getString("firstName"),
                    obj.getString("lastName"),
                    obj.getString("email"),
                    readDevicesFromJson(obj.getJSONArray("devicesList")));
            saveTokenToMemory(context, obj.getString("token"));
            saveUsernameToMemory(context, obj.getString("username"));

            Intent i = new Intent(context, ActivityCentral.class);
            // NEW_TASK is required when the context is not an Activity, for example an application
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            // A failed login leaves no earlier account in BocaStatic.
            BocaStatic.userAccount = null;
            Toast.makeText(context, context.getString(R.string.error_login), Toast.LENGTH_LONG).show();
        }
    }

    public static void refreshDevices(final Context context){
        // The two string resources are joined as they are, with no separator added.
        String fullUrl = context.getResources().getString(R.string.debug_server_port_and_url) + context.getResources().getString(R.string.path_get_devices);

        GetDevicesRequest getDevicesRequest = new GetDevicesRequest(fullUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject obj = new JSONObject(response);
                    JSONArray jsonDevicesArray = obj.getJSONArray("devicesList");

                    // The map is replaced first, and the adapter then gets a new snapshot, because
                    // it holds its own list copy.
                    BocaStatic.userAccount.copyAllToDevicesMap(readDevicesFromJson(jsonDevicesArray));
                    DevicesFragment.getmAdapter().setmData(BocaStatic.userAccount.getDeviceList());
                    DevicesFragment.getmAdapter().notifyDataSetChanged();
                    // Subscriptions are refreshed after the map changes so they follow the new
                    // device set.
                    MyMqttClient.getInstance(context).refreshSubscriptions();
                    DevicesFragment.noDeviceCheck();
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any request error the device list is emptied rather than kept, and the
                // adapter and subscriptions follow that empty state.
                BocaStatic.userAccount.getDevicesMap().clear();
                DevicesFragment.getmAdapter().setmData(BocaStatic.userAccount.getDeviceList());
                DevicesFragment.getmAdapter().notifyDataSetChanged();
                MyMqttClient.getInstance(context).refreshSubscriptions();
            }
        });
        RQSingleton.getInstance(context).addToRequestQueue(getDevicesRequest);
    }

    public static HashMap<String, Device> readDevicesFromJson(JSONArray devicesArray) throws Exception {
        HashMap<String, Device> deviceList = new HashMap<>();

        // An empty array gives an empty map, and one malformed entry throws and aborts the whole
        // parse.
        for(int i=0; i<devicesArray.length(); i++){
            attachDevice(devicesArray.getJSONObject(i), deviceList);
        }
        TestClass.createTestDevices(deviceList);
        return deviceList;
    }

    private static void attachDevice(JSONObject json, HashMap<String, Device> hashMap) throws Exception {
        String deviceID = json.getString("deviceID");
        String mac = json.getString("mac");
        String name = json.getString("name");
        int deviceType = json.getInt("deviceType");

        // Devices of any other type are read but not kept. A repeated deviceID overwrites the
        // earlier entry, so the last one in the array wins.
        if(deviceType == DeviceTypes.THERMOTEC.getValue())
            hashMap.put(deviceID, new Thermotec(deviceID, mac, name));
    }

    public Device getDeviceWithID(String id){
        return devices.get(id);
    }

    public static void saveTokenToMemory(Context context, String token){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        prefs.edit().putString("token", token).apply();
    }

    public static void saveUsernameToMemory(Context context, String username){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        prefs.edit().putString("username", username).apply();
    }

    public static String retrieveTokenFromMemory(Context context){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        // Returns null when no token was ever saved, while the username below defaults to "".
        return prefs.getString("token", null);
    }

    public static String retrieveUsernameFromMemory(Context context){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        return prefs.getString("username", "");
    }

    public static void addDeviceToIgnoreNotification(Context context, Device device){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        Set<String> pref = prefs.getStringSet("ignoreNotifications", null);

        Set<String> newPrefs;

        // The stored set is copied before it is changed, because the set returned by getStringSet
        // must not be modified in place.
        if(pref != null) newPrefs = new HashSet<>(pref);
        else newPrefs = new HashSet<>();

        newPrefs.add(device.getID());

        // Adding an ID that is already present leaves the saved set as it was.
        prefs.edit().putStringSet("ignoreNotifications", newPrefs).apply();
    }

    public static void removeDeviceToIgnoreNotification(Context context, Device device){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        Set<String> pref = prefs.getStringSet("ignoreNotifications", null);

        Set<String> newPrefs;

        // With no stored set there is nothing to remove, so nothing is written.
        if(pref != null){
            newPrefs = new HashSet<>(pref);
            newPrefs.remove(device.getID());

            prefs.edit().putStringSet("ignoreNotifications", newPrefs).apply();
        }
    }

    public static boolean isDeviceInIgnoreNotification(Context context, Device device){
        SharedPreferences prefs = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        Set<String> pref = prefs.getStringSet("ignoreNotifications", null);

        if(pref != null){
            return pref.contains(device.getID());
        } else {
            // No stored set means no device is ignored.
            return false;
        }
    }
}
