/*
 * Reads QR codes from the camera preview and opens ActivityQRFinishing with the id taken from a
 * JSON text of the form {"code":...}. onResume either asks for the camera permission or opens the
 * camera and registers this activity for its preview frames. The preview starts in surfaceCreated
 * once both the camera and the surface exist, whichever is ready last. Every frame passes through
 * onPreviewFrame, where any decode or JSON failure is swallowed so that the next frame is tried.
 * onPause unhooks and releases the camera, so the next onResume opens it again.
 */
package ba.bsmart.thermotec.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ba.bsmart.thermotec.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

/**
 * Scans with the camera the QR code that ActivityShareDeviceQR shows ({"code":"<id>"}) and hands
 * the id to ActivityQRFinishing.
 */
public class ActivityScanQR extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Request code sent with the camera permission request.
     */
    private static final int REQUEST_CAMERA = 7;
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        holder = ((SurfaceView) findViewById(R.id.surfaceScanQR)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the system permission dialog closes, the activity is resumed again, so a grant
        // reaches Camera.open on that second pass.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // Before the surface exists, the surfaceCreated callback starts the preview.
        if (holder.getSurface() != null && holder.getSurface().isValid())
            surfaceCreated(holder);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as for an interrupted request, also closes the screen.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // PlanarYUVLuminanceSource reads only the first width*height bytes of the NV21 frame,
            // which are its luminance plane.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            // Plain text such as TH0000000001 fails in the JSONObject constructor, and {"id":...}
            // fails at getString("code"); both end in the catch, and no screen is started.
            String id = new JSONObject(text).getString("code");
            Intent intent = new Intent(this, ActivityQRFinishing.class);
            intent.putExtra("id", id);
            startActivity(intent);
            // The scanner is finished, so going back from the finishing screen does not return to
            // it.
            finish();
        } catch (Exception e) {
            // no QR code of a shared device in this frame: wait for the next one
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // camera is null while the permission is missing or after onPause; onResume calls this
        // method itself once it holds a camera.
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            // If the preview cannot be attached to the surface, the screen closes.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * Nothing is released here; onPause already stops and releases the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
