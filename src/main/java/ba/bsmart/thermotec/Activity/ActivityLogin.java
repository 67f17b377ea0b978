/*
 * Login screen that fills in the last saved username and posts the typed credentials to the login
 * endpoint; on success it hands the response to UserAccount and closes. While the request runs, a
 * full-screen fade popup covers the layout, and both callbacks dismiss it. Errors are told apart
 * by text in the Volley error message, and an account that is not approved is offered a resend of
 * its activation. The register and forgot-password screens open from here, and back leaves the app
 * entirely.
 */
package ba.bsmart.thermotec.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.LoginRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.api_acces_layer.ResendActivationRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

public class ActivityLogin extends AppCompatActivity{
    EditText usernameEdtTxt;
    EditText passwordEdtTxt;
    UserAccount userAccount;
    TextView showPasswordTextview;
    Locale mylocale;





    /**
     * Hides the soft keyboard of the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameEdtTxt = findViewById(R.id.etUsername);
        passwordEdtTxt = findViewById(R.id.etPassword);
        showPasswordTextview = findViewById(R.id.showpassword);
        // Only the username is stored and restored; the password field starts empty.
        usernameEdtTxt.setText(UserAccount.retrieveUsernameFromMemory(this));
    }

    //OnLogin button
    public void onLogin(View view) {
        login(usernameEdtTxt.getText().toString(),passwordEdtTxt.getText().toString());
    }
    //Login
    private void login(final String username, String password) {
        // An empty username or password sends nothing and shows no message.
        if(username.isEmpty() || password.isEmpty())  return;
        // When the user logs in under a different name, the stored username is blanked first.
        if (!UserAccount.retrieveUsernameFromMemory(this).equals(username))
            UserAccount.saveUsernameToMemory(this,"");
        String url = getResources().getString(R.string.debug_server_port_and_url)+
                getResources().getString(R.string.path_login);

        //Push in UI fade animation
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes the popup's content; the popup is created
        // non-focusable.
        final ViewGroup popUpView = (ViewGroup) inflater.inflate(R.layout.faderegister,
                null);
        final PopupWindow popupWindow = new PopupWindow(popUpView,
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                false);
        popupWindow.setAnimationStyle(R.style.PauseDialogAnimation);
        // Covers the whole activity from its top-left corner while the request is in flight.
        popupWindow.showAtLocation((View) findViewById(R.id.activity_login), Gravity.NO_GRAVITY, 0, 0);

        LoginRequest loginRequest = new LoginRequest(username, password ,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                popupWindow.dismiss();
                UserAccount.loggedIn(response,getApplicationContext());
                finish();
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                popupWindow.dismiss();
                    // The message is matched on substrings such as INVALID_LOGIN and
                    // ACCOUNT_NOT_APPROVED; if getMessage() is null, the exception lands in the
                    // catch and shows a toast instead of a dialog.
                    try {
                        if (error.getMessage().contains("INVALID_LOGIN"))
                            showPopupInfo("", getResources().getString(R.string.invalid_login_credentials));
                        else if (error.getMessage().contains("ACCOUNT_NOT_APPROVED"))
                            showNotApproved(username);
                        else
                            showPopupInfo("", getResources().getString(R.string.unexpected_error));
                    }catch (Exception e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

            }
        });
        // A 3000 ms timeout with 0 retries, so a slow server fails once after three seconds
        // instead of the login being sent again.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RQSingleton.getInstance(this).addToRequestQueue(loginRequest);
    }

    //Starting Register activity

    public void OpenReg(View view) {
        startActivity(new Intent(this,ActivityRegister.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void OpenForgotPassword(View view) {
        startActivity(new Intent(this,ActivityForgotPassword.class));
        overridePendingTransition(R.anim.animation_on, R.anim.animation_off);
    }
    /**
     * true means the password is currently masked; the label then offers the opposite action.
     */
    Boolean showpw = true;
    public void ShowPasswordClick(View v) {
        // The cursor position is saved before swapping the transformation method and restored
        // after it, so the cursor does not jump.
        int selectionStart = passwordEdtTxt.getSelectionStart();
        if(!showpw) {

            passwordEdtTxt.setTransformationMethod(new PasswordTransformationMethod());
            showpw = true;
            showPasswordTextview.setText(getResources().getString(R.string.show_password));
        }
        else {
            passwordEdtTxt.setTransformationMethod(null);
            showPasswordTextview.setText(getResources().getString(R.string.hide_password));
            showpw = false;
        }
        passwordEdtTxt.setSelection(selectionStart);
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen and finishes; System.exit(0) then ends the whole
        // process.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    /**
     * True if either the Wi-Fi or the mobile network reports connected; no other network type is
     * checked.
     */
    public boolean isOnline() {
        final ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobileNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiNetwork != null && wifiNetwork.isConnected())
                || (mobileNetwork != null && mobileNetwork.isConnected());
    }
    public void notOnline() {
    }

    public void showPopupInfo(String title, String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * OK just closes the dialog; the resend button queues an activation request for the username
     * of the failed login to the resend endpoint.
     */
    public void showNotApproved(final String username){
        final String url = getResources().getString(R.string.debug_server_port_and_url)+
                getResources().getString(R.string.path_resend_activation);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle(getResources().getText(R.string.acc_not_app_title));
        alertBuilder.setMessage(getResources().getText(R.string.acc_not_app_message));
        alertBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertBuilder.setNegativeButton(R.string.resend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                ResendActivationRequest rq = new ResendActivationRequest(username, url);
                RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(rq);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
}
