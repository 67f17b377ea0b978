/*
 * Shows a QR code for a device id passed in the launching intent and closes itself when the MQTT
 * connection drops. It registers with the shared MQTT client as an observer in onResume and
 * removes itself in onPause, so disconnects are handled only while it is in the foreground.
 */
package ba.bsmart.thermotec.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;

import net.glxn.qrgen.android.QRCode;

public class ActivityShareDeviceQR extends AppCompatActivity implements IMqttObserver {
    ImageView myImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device_qr);

         myImage = findViewById(R.id.imageViewQRCode);

        //dobiti id uredjaja
        String id = getIntent().getStringExtra("id");
        showQR(id);

    }

    //na osnovu id poziva generator QR koda
    void showQR(String id){
        // The encoded text is the JSON {"code":"<id>"}; id "abc" becomes {"code":"abc"}, and a
        // missing extra puts the text null inside the quotes.
        Bitmap myBitmap = QRCode.from("{\"code\":\"" + id + "\"}").bitmap();
        myImage.setImageBitmap(myBitmap);
    }

    public void Back(View view) {
        onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void mqttConnected() {

    }

    @Override
    public void mqttDisconnected() {
        finish(); // kad se MQTT veza prekine gasi se ovaj activity
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyMqttClient.getInstance(this).attachObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyMqttClient.getInstance(this).remove(this);
    }
}
