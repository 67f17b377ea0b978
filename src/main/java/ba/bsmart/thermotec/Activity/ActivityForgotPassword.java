/*
 * Sends the typed email to the forgot-password endpoint, shows a confirmation dialog and, 1.5
 * seconds later, returns to the login screen without waiting for the server. Back also leads to
 * login, by finishing this screen and starting ActivityLogin.
 */
package ba.bsmart.thermotec.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.ForgotPasswordRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;

public class ActivityForgotPassword extends AppCompatActivity {
    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        email = findViewById(R.id.forgot_email);
    }

    public void onSend(View view) {
        String url =  getResources().getString(R.string.debug_server_port_and_url) +
                getResources().getString(R.string.path_forgot_password);
        ForgotPasswordRequest rq = new ForgotPasswordRequest(email.getText().toString(), url);
        RQSingleton.getInstance(ActivityForgotPassword.this)
                .addToRequestQueue(rq);
        final Dialog dialog = new Dialog(ActivityForgotPassword.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_forgot_password);
        dialog.show();
        Handler handler = new Handler();
        // 1500 ms later the dialog is dismissed and login starts with the fade animations; this
        // screen finishes so it does not stay in the back stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                dialog.dismiss();
                startActivity(intent);
                overridePendingTransition(R.anim.animation_on, R.anim.animation_off);
                finish();
            }
        }, 1500);}
    public void Back(View view) {
        onBackPressed();

    }

    @Override
    public void onBackPressed() {
        // Finishing before starting login means back from login does not return here.
        finish();
        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        overridePendingTransition(R.anim.animation_on, R.anim.animation_off);
    }
}
