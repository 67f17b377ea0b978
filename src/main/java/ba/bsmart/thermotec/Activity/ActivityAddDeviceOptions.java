/*
 * Screen that offers two ways to add a device: scanning a QR code or smart-config over Wi-Fi. Each
 * add handler opens the chosen activity with a leftward slide and then finishes this one, so going
 * back from there skips this screen. Back, whether the system key or onBack, closes it with a
 * rightward slide. Smart config starts only when a connected Wi-Fi SSID is reported; otherwise an
 * error dialog keeps the user here.
 */
package ba.bsmart.thermotec.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.esptouch.demo_activity.EspWifiAdminSimple;

public class ActivityAddDeviceOptions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_options);
    }

    @Override
    public void onBackPressed() {
        finish();
        // The transition call comes after finish() so that it replaces the default exit animation
        // with the rightward slide.
        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    }

    /**
     * Takes a View so it can serve as a click handler, and behaves the same as onBackPressed.
     */
    public void onBack(View view){
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void onAddDeviceByQR(View view) {
        Intent intent = new Intent(this, ActivityScanQR.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    public void onAddDeviceBySmartConfig(View view){
        EspWifiAdminSimple mWifiAdmin = new EspWifiAdminSimple(this);
        mWifiAdmin.getWifiConnectedSsid();
        // TextUtils.isEmpty treats null and "" alike, so either result shows the error instead of
        // opening smart config.
        if(TextUtils.isEmpty(mWifiAdmin.getWifiConnectedSsid())){
            showDialog(getResources().getString(R.string.error), getString(R.string.no_wifi_smart_error));
        } else {
            Intent intent = new Intent(this, ActivitySmartConfig.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }
    }

    public void showDialog(String title, String message){
        // The OK listener does nothing because tapping an AlertDialog button already dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing to be done
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
