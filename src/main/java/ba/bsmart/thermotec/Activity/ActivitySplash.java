/*
 * Shows the splash screen, stores "en" as the locale when none is saved, and tries an automatic
 * login with the stored token while a 3000 ms timer runs. A request is queued only when a
 * non-empty token exists and the device is online. A successful answer removes the timer, passes
 * the response to UserAccount.loggedIn and closes the screen. If the timer fires first, it cancels
 * any pending request, clears the token and opens ActivityLogin. onDestroy removes the timer and
 * cancels the request, so neither acts after the screen has gone.
 */
package ba.bsmart.thermotec.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.LoginRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.notifications.MyNotificationManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Milliseconds the splash waits for an automatic login before it falls back to the login
     * screen.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    /**
     * Stays null unless a request was queued, and the timer uses that to decide whether to cancel
     * it and show the login error.
     */
    LoginRequest loginRequest;
    Handler handler;
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //ako nema lokal
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("bocaLocale")){
            // The default is written only when the key is missing, so a locale the user already
            // chose is kept.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("bocaLocale", "en").apply();
        }

        // pravim uvijek instancu menadzera notif
        MyNotificationManager.getInstance(getApplicationContext());
        // ako je prijavljen vrati token ako nije null
        String token = UserAccount.retrieveTokenFromMemory(this);
        // An empty stored token means no saved session, so no request is made and the timer alone
        // leads to the login screen.
        if ((token != null) && !token.equals("")) {
            login(token);
        }

        runnable = new Runnable(){

            @Override
            public void run() {
                if(loginRequest != null){
                    loginRequest.cancel();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_login), Toast.LENGTH_LONG).show();
                }
                waitTimePassed();
            }
        };
        handler = new Handler();
        // After 3000 ms the timer cancels any pending login, clears the token and opens the login
        // screen, unless a successful response or leaving this screen removed it first.
        handler.postDelayed(runnable, SPLASH_DISPLAY_LENGTH);

    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        if (loginRequest != null) loginRequest.cancel();
        super.onDestroy();
    }

    private void login(final String token){

        String urlLogin = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_login_with_token);

        if (token.isEmpty()) return;

        // When offline no request is queued and loginRequest stays null, so the timer opens the
        // login screen without an error toast.
        if (!BocaStatic.isOnline(this))
            return;

        loginRequest = new LoginRequest(token, urlLogin, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Removing the timer first stops it from cancelling this login and clearing the
                // token just saved.
                handler.removeCallbacks(runnable);

                loggedIn(response, getApplicationContext());

                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a failure the username is cleared but the timer is left running, so it
                // still cancels the request, clears the token and opens the login screen when it
                // fires.
                UserAccount.saveUsernameToMemory(getApplicationContext(), "");
                Toast.makeText(getApplicationContext(), getString(R.string.error_login), Toast.LENGTH_LONG).show();
            }
        });

        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(loginRequest);
    }

    /**
     * Hands the server response to UserAccount.loggedIn, then closes this screen; onResponse calls
     * finish again afterwards.
     */
    public void loggedIn(String response, Context applicationContext) {
        UserAccount.loggedIn(response, applicationContext);
        finish();
    }

    private void waitTimePassed(){
        // automatski token nije ok trebam izbrisati u memoriji
        UserAccount.saveTokenToMemory(getApplicationContext(),"");
        Intent i = new Intent(ActivitySplash.this, ActivityLogin.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }
}
