/*
 * Attaches a device to the signed-in account by sending its id from the launching intent to the
 * server, while a full-screen fading overlay covers the screen. Once the root layout is ready, a
 * posted task shows the overlay, builds the attach URL from two string resources and queues the
 * request on the shared Volley queue. Each listener removes the overlay and ends in a dialog whose
 * OK button finishes the activity.
 */
package ba.bsmart.thermotec.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.AttachDeviceRequest;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ActivityQRFinishing extends AppCompatActivity {
    /**
     * Device id read from the intent extra "id" and passed unchanged to the attach request.
     */
    private String id;
    /**
     * Request being sent; it stays null until the posted task creates it, and the success listener
     * reads it to cancel it.
     */
    AttachDeviceRequest request = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrfinishing);

        id = getIntent().getStringExtra("id");

        final View rootLayout = findViewById(R.id.activity_qr_finished);

        // Posting defers the work until the root view is attached, since a PopupWindow can only be
        // shown against a view that has a window token.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                ViewGroup container = (ViewGroup) inflater.inflate(R.layout.faderegister, null);

                // The overlay fills the whole screen and is created non-focusable; it stays up
                // until one of the listeners dismisses it.
                final PopupWindow popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                popupWindow.setAnimationStyle(R.style.PauseDialogAnimation);

                popupWindow.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);

                String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_attach_device);

                // If a request is already held, an error dialog is shown and the field cleared
                // instead of queuing a second request.
                if (null != request) {
                    showPopup(getApplicationContext().getResources().getString(R.string.error), getString(R.string.unknown_err_later), true);
                    request = null;
                    return;
                }

                request = new AttachDeviceRequest(id, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        popupWindow.dismiss();
                        try {
                            // parsing only checks that the response is valid JSON
                            JSONObject object = new JSONObject(response);
                            // Marks the delivered request as canceled in Volley before the device
                            // list is refreshed and the success dialog is shown.
                            request.cancel();
                            UserAccount.refreshDevices(getApplicationContext());
                            showPopup(getApplicationContext().getResources().getString(R.string.congratulations), getString(R.string.device_added), false);

                        } catch (Exception e) {
                            showPopup(getApplicationContext().getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.unknown_err_later), true);
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        popupWindow.dismiss();
                        // A server error whose message contains the already_attached text gets its
                        // own message; a null message falls through to the generic error.
                        if (error.getMessage() != null && error.getMessage().contains(getString(R.string.already_attached))) {
                            showPopup(getApplicationContext().getResources().getString(R.string.error), getString(R.string.already_attached_mess), true);
                        } else {
                            showPopup(getApplicationContext().getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.unknown_err_later), true);
                        }

                    }
                });
                RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog whose OK button finishes the activity; failed only adds the
     * alert icon, so outcomes differ in title, message and icon.
     */
    private void showPopup(String title, String message, boolean failed) {

        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(title);
        alertBox.setMessage(message)
                .setCancelable(false).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                });
        if (failed)
            alertBox.setIcon(android.R.drawable.ic_dialog_alert);
        alertBox.show();
    }

    /**
     * The empty body replaces the default finish, so back can neither skip the overlay nor dismiss
     * the result dialog's effect.
     */
    @Override
    public void onBackPressed() {

    }

}
