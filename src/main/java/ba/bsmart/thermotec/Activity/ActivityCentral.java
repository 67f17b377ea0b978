/*
 * Runs the main screen after login as two tabs, devices and profile, held in a FragmentTabHost
 * whose tab icons and labels are recolored when the selection changes. Profile actions (change
 * password, edit name, log out) check input inside dialogs, then send Volley requests through
 * RQSingleton while a full-screen wait popup covers the layout; each response callback dismisses
 * the popup. Add-device and profile actions first pass through DevicesFragment.checkIfOnlinePopup
 * and stop when it returns false. The MQTT client singleton is connected on creation, reconnected
 * on resume when needed, and disconnected on logout together with clearing the stored token and
 * user account. Back presses return to the devices tab first, then need a second press within two
 * seconds to go to the home screen.
 */
package ba.bsmart.thermotec.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.ChangePasswordRequest;
import ba.bsmart.thermotec.api_acces_layer.EditPersonalInfoRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityCentral extends FragmentActivity{

    /**
     * Tab index 0 is DEVICES and index 1 is PROFILE, in the order the tabs are added in onCreate;
     * onBackPressed and the icon lookups through getChildAt(0) rely on that order.
     */
    private FragmentTabHost mTabHost;
    View rootLayout;
    /**
     * Shown by setNewPassword and setNewNameAndSurname before a request is queued and dismissed in
     * both the success and error callbacks; back presses are ignored while it is showing.
     */
    PopupWindow pleaseWaitPopup;
    /**
     * One filter shared by both tab icons to tint the selected one with indicOn; setting the
     * filter to null restores the icon's own colors.
     */
    PorterDuffColorFilter porterDuffColorFilter;
    /**
     * Set by the first back press on the devices tab and cleared again 2000 ms later by a delayed
     * Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_central);

        mTabHost = findViewById(R.id.tabHost);
        // setup must run before any addTab call; realtabcontent is the container the selected
        // tab's fragment is placed in.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        View tabIndicatorDevices = LayoutInflater.from(this).inflate(R.layout.indicator_devices, null);
        mTabHost.addTab(mTabHost.newTabSpec("DEVICES").setIndicator(tabIndicatorDevices), DevicesFragment.class, null);

        View tabIndicatorProfile = LayoutInflater.from(this).inflate(R.layout.indicator_profile, null);
        mTabHost.addTab(mTabHost.newTabSpec("PROFILE").setIndicator(tabIndicatorProfile), ProfileFragment.class, null);


        // The devices tab starts selected, so only its icon is tinted here; later switches are
        // handled by the tab-change listener. SRC_ATOP paints the color only where the icon is
        // opaque.
        porterDuffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.indicOn), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imgIndic)).setColorFilter(porterDuffColorFilter);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String s) {
                // The tag compared here must match the strings given to newTabSpec; any other tag
                // leaves the indicators unchanged. The devices icon is reached through tab child
                // 0, while the profile icon and both labels are found by id.
                if(s.equals("DEVICES")) {
                    ((ImageView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imgIndic)).setColorFilter(porterDuffColorFilter);
                    ((ImageView) mTabHost.findViewById(R.id.imgIndicProf)).setColorFilter(null);
                    ((TextView) mTabHost.findViewById(R.id.textViewIndicDev)).setTextColor(getResources().getColor(R.color.indicOn));
                    ((TextView) mTabHost.findViewById(R.id.textViewIndicProf)).setTextColor(getResources().getColor(R.color.indicOff));
                }else if(s.equals("PROFILE")){
                    ((ImageView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imgIndic)).setColorFilter(null);
                    ((ImageView) mTabHost.findViewById(R.id.imgIndicProf)).setColorFilter(porterDuffColorFilter);
                    ((TextView) mTabHost.findViewById(R.id.textViewIndicDev)).setTextColor(getResources().getColor(R.color.indicOff));
                    ((TextView) mTabHost.findViewById(R.id.textViewIndicProf)).setTextColor(getResources().getColor(R.color.indicOn));

                }
            }
        });

        LayoutInflater layoutInflaterAndroid = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the PopupWindow supplies its own full-screen size.
        ViewGroup viewPopup = (ViewGroup) layoutInflaterAndroid.inflate(R.layout.faderegister, null);
        // Not focusable, full screen, and shown over rootLayout while a request is pending.
        pleaseWaitPopup = new PopupWindow(viewPopup, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);
        // Anchor for showAtLocation; with Gravity.CENTER and a MATCH_PARENT popup, the wait screen
        // covers the whole window.
        rootLayout = findViewById(R.id.activity_central_1);

        // Connect before refreshing subscriptions, the same order onResume uses.
        MyMqttClient.getInstance(getApplicationContext()).myConnect();
        MyMqttClient.getInstance(getApplicationContext()).refreshSubscriptions();
    }

    // On resume, reconnect MQTT and refresh subscriptions if the connection was lost
    @Override
    protected void onResume() {
        super.onResume();
        if(!MyMqttClient.getInstance(getApplicationContext()).isConnected()){ //check if already connected
            MyMqttClient.getInstance(getApplicationContext()).myConnect();
            MyMqttClient.getInstance(getApplicationContext()).refreshSubscriptions();
        }
    }

    @Override
    public void onBackPressed() {
        // While a request is pending, back does nothing, so the screen stays until a callback
        // dismisses the popup.
        if(pleaseWaitPopup.isShowing()) return;
        // From the profile tab, back switches to devices instead of leaving.
        if(mTabHost.getCurrentTab() > 0) {
            mTabHost.setCurrentTab(0);
            return;
        }
        // A second press while the flag is still set starts the home screen; this activity is not
        // finished, it only moves to the background.
        if (doubleBackToExitPressedOnce) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.click_again), Toast.LENGTH_SHORT).show();
        // Example: a press at 0 s sets the flag, a press at 1.5 s opens the home screen, but a
        // press at 2.5 s finds the flag cleared and only shows the toast again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }



    //DEVICES TAB
    public void onAddDevice(View view){
        // When the online check returns false, the add-device screen is not opened.
        if(!DevicesFragment.checkIfOnlinePopup(true, this)) return;
        Intent intent = new Intent(this, ActivityAddDeviceOptions.class);
        startActivity(intent);
        // Slides the new screen in from the right.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    //PROFILE TAB
    public void onChangePassword(View view){
        if(!DevicesFragment.checkIfOnlinePopup(true, this)) return;

        View myView = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
        final EditText inputOld = myView.findViewById(R.id.changePassOld);
        final EditText inputNew = myView.findViewById(R.id.changePassNew);
        final EditText inputNewRet = myView.findViewById(R.id.changePassNewRet);

        // A null positive listener is passed here because the button's click handler is replaced
        // after show(), when getButton can return it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(myView)
                .setTitle(R.string.change_pass)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.save), null)
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.canel), null);
        final AlertDialog alertDialog = builder.show();

        //Button overriding for preventing dismiss on error
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the click listener stops the dialog from closing on its own, so it stays open
        // with field errors until the input passes.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean goodInput=true;
                String oldPass = inputOld.getText().toString();
                String newPass = inputNew.getText().toString();
                String newPassRet = inputNewRet.getText().toString();

                // Each field is checked on its own so every error shows at once, and
                // setError(null) clears an error from a previous attempt. Example: old "abc" (3
                // chars) fails, new "secret1" (7) passes, retype "secret2" does not match, giving
                // two errors.
                if(oldPass.length()<6) {
                    inputOld.setError(getString(R.string.oldpass)); goodInput=false;
                    } else inputOld.setError(null);


                // The new password must be 6 to 20 characters, both ends included.
                if (newPass.length() < 6 || newPass.length()>20) {
                    inputNew.setError(getResources().getString(R.string.between_4_10)); goodInput=false;
                } else inputNew.setError(null);

                if (!newPassRet.equals(newPass)) {
                    inputNewRet.setError(getResources().getString(R.string.password_do_not_match)); goodInput=false;
                } else inputNewRet.setError(null);

                if(goodInput) {
                    // The dialog closes before the request, so server errors are reported later
                    // through showDialog.
                    alertDialog.dismiss();
                    setNewPassword(oldPass, newPass);
                }
            }
        });
    }

    public void onLogOut(View view){
        if(!DevicesFragment.checkIfOnlinePopup(true, this)) return;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle(this.getResources().getText(R.string.log_out));
        alert.setMessage(R.string.check_log_out);
        alert.setPositiveButton(this.getResources().getText(R.string.log_out), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //clean local stored data
                BocaStatic.userAccount = null;
                // Local state is cleared before login opens: user account, MQTT connection, then
                // the stored token.
                MyMqttClient.getInstance(getApplicationContext()).disconnect();
                // Replaces the saved token so the stored login is no longer used.
                UserAccount.saveTokenToMemory(getApplicationContext(), "");

                Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                startActivity(intent);

                // Finishing removes this screen from the back stack, so back on the login screen
                // cannot return here.
                ActivityCentral.this.finish();
            }
        });
        // The empty listener just lets the dialog close.
        alert.setNegativeButton(this.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }

    public void onPersonalEdit(View view){
        if(!DevicesFragment.checkIfOnlinePopup(true, this)) return;
        View myView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_personal_info, null);
        final EditText inputName = myView.findViewById(R.id.editTextPersonalName);
        final EditText inputSurname = myView.findViewById(R.id.editTextPersonalSurname);
        // Needs BocaStatic.userAccount to be set; logout sets it to null only while also finishing
        // this activity.
        inputName.setText(BocaStatic.userAccount.getName(), TextView.BufferType.EDITABLE);
        inputSurname.setText(BocaStatic.userAccount.getSurname(), TextView.BufferType.EDITABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(myView)
                .setTitle(R.string.edit_info)
                .setPositiveButton(getText(R.string.save), null)
                .setNegativeButton(android.R.string.cancel, null);
        final AlertDialog alertDialog = builder.show();
        //Button overriding for preventing dismiss on error
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean goodInput=true;
                final String newName = inputName.getText().toString();
                final String newSurname = inputSurname.getText().toString();
                // A name must be 3 to 15 characters of ASCII letters only. Example: "Jo" gets
                // at_least_3, "AnaMarieLouisaXY" (16) gets name_max_len, "Ana-Marie" gets
                // not_letters, and "Ana" passes.
                if (newName.isEmpty() || newName.length()<3 ) {
                    inputName.setError(getResources().getString(R.string.at_least_3));
                    goodInput=false;
                }else
                    if(newName.length()>15)  { goodInput=false;  inputName.setError(getResources().getString(R.string.name_max_len));
                    } else if (isOnlyLetters(newName)) inputName.setError(null);
                    else {
                        goodInput = false;
                        inputName.setError(getResources().getString(R.string.not_letters));
                    }

                // The surname follows the same rules as the name, checked separately so both
                // errors can show together.
                if (newSurname.isEmpty() || newSurname.length()<3 ) {
                    inputSurname.setError(getResources().getString(R.string.at_least_3));
                    goodInput=false;
                }else
                    if(newSurname.length()>15) {  goodInput=false;  inputSurname.setError(getResources().getString(R.string.name_max_len));
                    } else if (isOnlyLetters(newSurname)) inputSurname.setError(null);
                    else {
                        goodInput = false;
                        inputSurname.setError(getResources().getString(R.string.not_letters));
                    }

                if(goodInput){
                    // The wait popup opened by this call is its own window, so dismissing the
                    // dialog afterwards does not hide it.
                    setNewNameAndSurname(newName, newSurname );
                    alertDialog.dismiss();
                }
            }
        });
    }

    private void setNewNameAndSurname(final String newName, final String newSurname){
        // Shown first so the screen is covered before the request can complete.
        pleaseWaitPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        //URL
        String URL = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_edit_info);

        //Now make request
        EditPersonalInfoRequest req = new EditPersonalInfoRequest(newName, newSurname, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The local account is changed only after the server accepts the edit, then the
                // profile tab is refreshed through ProfileFragment's static method.
                BocaStatic.userAccount.setName(newName);
                BocaStatic.userAccount.setSurname(newSurname);
                ProfileFragment.refreshNameAndUsername();
                pleaseWaitPopup.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure, whatever its cause, shows the same unknown_taken message.
                showDialog(getResources().getString(R.string.error), getResources().getString(R.string.unknown_taken));
                pleaseWaitPopup.dismiss();
            }
        });
        //Add volley request to RQSingleton queue
        RQSingleton.getInstance(this).addToRequestQueue(req);
    }

    /**
     * Follows the same pattern as setNewNameAndSurname, but a success changes no local state and
     * only shows a message.
     */
    private void setNewPassword(String oldPass, String newPass){
        pleaseWaitPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        //URL
        String URL = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_change_password);

        //Now make request
        ChangePasswordRequest req = new ChangePasswordRequest(oldPass, newPass, URL, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                // The popup is dismissed before either result dialog is shown.
                pleaseWaitPopup.dismiss();
                showDialog(getString(R.string.success), getString(R.string.password_changed));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pleaseWaitPopup.dismiss();
                showDialog(getResources().getString(R.string.error), getString(R.string.change_password_error));
            }
        });
        //Add volley request to RQSingleton queue
        RQSingleton.getInstance(this).addToRequestQueue(req);
    }



    //Utility methods
    public boolean isOnlyLetters(String str){
        // matches tests the whole string against one or more ASCII letters. Example: "Ana" gives
        // true, while "Ana1", "Ana Marie", accented letters and "" give false.
        return str.matches("[a-zA-Z]+");
    }

    /**
     * Used for request results; the OK listener is empty, so the dialog simply closes.
     */
    public void showDialog(String title, String msg){
        new AlertDialog.Builder(ActivityCentral.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
