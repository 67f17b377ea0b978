/*
 * Drives the flows that add a thermostat by QR code or SmartConfig, change its Wi-Fi and share it,
 * from logged-in central screens through the screens they start. Each flow step follows the next
 * started activity with TestHost.follow and waits for dialogs whose text proves the outcome. Later
 * tests check single rules directly: the scanner's filtering, the MAC match in the Wi-Fi change,
 * the certificate digits and the address helpers. Private fields are read by reflection where the
 * code offers no access: the scanner's camera, the change screen's listener and the request queue.
 */
package ba.bsmart.thermotec.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import ba.bsmart.thermotec.Activity.Thremotec.ActivityThremotec;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.TestHost;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.esptouch.IEsptouchListener;
import ba.bsmart.thermotec.esptouch.IEsptouchResult;
import ba.bsmart.thermotec.esptouch.util.EspNetUtil;
import ba.bsmart.thermotec.helper.URLConvertor;

import com.android.volley.RequestQueue;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.glxn.qrgen.android.QRCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adding thermostats by QR code and SmartConfig, changing one's Wi-Fi and sharing one, from the launcher,
 * then the rules they rest on. The phone's Wi-Fi, location, permissions and camera frames are set
 * through Robolectric's shadows; a thermostat's pairing button through its stand-in's GET /pair.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * The Robolectric application whose shadows set Wi-Fi, permissions and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The esptouch.timeout.ms system property is set to 3000 before every test.
        System.setProperty("esptouch.timeout.ms", "3000");
    }

    @Test
    public void aSharedQrCodeAttachesTheThermostatForASecondAccount() throws Exception {
        ActivityCentral demo = TestHost.login("demo", "demo123");
        // The menu of the thermostat with MAC 5ccf7f000001 opens the share screen.
        shadowOf(open(demo, "5ccf7f000001")).clickMenuItem(R.id.shareTermotecMenuItem);
        ActivityShareDeviceQR share = TestHost.follow(ActivityShareDeviceQR.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageViewQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels copies the bitmap as ARGB ints, row by row, which is the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The shown code is the JSON that ActivityScanQR accepts, holding the thermostat id.
        assertEquals("{\"code\":\"TH0000000001\"}", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        ((TabHost) demo.findViewById(R.id.tabHost)).setCurrentTabByTag("PROFILE");
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.click(demo, R.string.log_out);
        TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // demo logs out from the profile tab, and ana logs in on the login screen that follows.
        ActivityCentral ana = TestHost.login(TestHost.follow(ActivityLogin.class), "ana", "ana12345");
        // With the permission granted, ActivityScanQR opens its camera in onResume instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Two rounds with the same code: the first attaches the thermostat, the second is answered
        // with the already-attached message, and the row is online both times.
        for (int message : new int[]{R.string.device_added, R.string.already_attached_mess}) {
            TestHost.click(ana, R.string.add_device);
            TestHost.click(TestHost.follow(ActivityAddDeviceOptions.class), R.string.add_by_qr);
            showToCamera(TestHost.follow(ActivityScanQR.class), qr);
            // The scanner passed on exactly the id from the shown code.
            assertEquals("TH0000000001", TestHost.follow(ActivityQRFinishing.class).getIntent().getStringExtra("id"));
            TestHost.waitFor("the answer to the attach", 10000, () -> dialogShows(app.getString(message)));
            TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            // rowOnline needs 20.5 visible in the row and no offline text.
            TestHost.waitFor("TH0000000001 online in ana's list", 10000, () -> rowOnline(ana, "5ccf7f000001"));
        }
    }

    @Test
    public void smartConfigAddsTheWaitingThermostatsAndSkipsThoseInTheList() throws Exception {
        ActivityCentral demo = TestHost.login("demo", "demo123");
        TestHost.click(demo, R.string.add_device);
        ActivityAddDeviceOptions options = TestHost.follow(ActivityAddDeviceOptions.class);
        TestHost.click(options, R.string.add_by_smartconfig);
        // With no Wi-Fi connection set yet, SmartConfig is refused with an error dialog.
        assertTrue(dialogShows(app.getString(R.string.no_wifi_smart_error)));

        phoneOnWifi();
        TestHost.click(options, R.string.add_by_smartconfig);
        smartConfig(TestHost.follow(ActivitySmartConfig.class));
        // The thermostats with MACs 5ccf7f000003 and 5ccf7f000004 are the two that get added.
        assertTrue(dialogShows("Successfully added 2 device(s) !"));
        TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor("both online in the list", 10000, () -> rowOnline(demo, "5ccf7f000003") && rowOnline(demo, "5ccf7f000004"));

        pressPairing("127.0.0.3"); // TH0000000002, in demo's list
        TestHost.click(demo, R.string.add_device);
        TestHost.click(TestHost.follow(ActivityAddDeviceOptions.class), R.string.add_by_smartconfig);
        smartConfig(TestHost.follow(ActivitySmartConfig.class));
        // Nothing is added, and after that dialog is confirmed, a second dialog reports the
        // skipped device.
        assertTrue(dialogShows("Successfully added 0 device(s) !"));
        TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogShows(app.getString(R.string.creat_skipped)));
    }

    @Test
    public void changeWifiReconfiguresTheThermostatInFocus() throws Exception {
        ActivityCentral demo = TestHost.login("demo", "demo123");
        phoneOnWifi();
        shadowOf(open(demo, "5ccf7f000002")).clickMenuItem(R.id.changeWifiTermotecMenuItem);
        ActivityChangeWifi change = TestHost.follow(ActivityChangeWifi.class);
        // Pairing is pressed before the password is entered, so ESP-Touch finds the thermostat.
        pressPairing("127.0.0.3");
        enterWifiPassword(change);
        TestHost.waitFor("the success dialog", 10000, () -> dialogShows(app.getString(R.string.wifi_change_succes)));
        TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog finishes the change screen.
        assertTrue(change.isFinishing());
    }

    @Test
    public void aScanHandsOnOnlyTheIdOfASharedCode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityScanQR scan = Robolectric.buildActivity(ActivityScanQR.class).setup().get();
        // A blank frame, plain text and JSON without a code key each start no activity.
        for (String text : new String[]{null, "TH0000000001", "{\"id\":\"TH0000000001\"}"}) {
            showToCamera(scan, text == null ? null : QRCode.from(text).bitmap());
            assertNull(text, shadowOf(app).getNextStartedActivity());
        }
        // Only a {"code":...} text starts ActivityQRFinishing, and the id in its extra is the
        // code's value.
        showToCamera(scan, QRCode.from("{\"code\":\"TH0000000009\"}").bitmap());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityQRFinishing.class.getName(), next.getComponent().getClassName());
        assertEquals("TH0000000009", next.getStringExtra("id"));
    }

    @Test
    public void changeWifiConfiguresOnlyTheResultWithTheMacOfTheThermostat() throws Exception {
        // The thermostat in focus is set directly, without a login; its MAC is 5ccf7f000002.
        BocaStatic.deviceInFocus = new Thermotec("TH0000000002", "5ccf7f000002", "Bedroom");
        phoneOnWifi();
        ActivityChangeWifi change = Robolectric.buildActivity(ActivityChangeWifi.class).setup().get();
        enterWifiPassword(change);
        Field field = ActivityChangeWifi.class.getDeclaredField("myListener");
        field.setAccessible(true);
        // The private listener is the one ESP-Touch results are reported to.
        IEsptouchListener listener = (IEsptouchListener) field.get(change);
        // A result whose BSSID differs from the focused MAC queues no request.
        listener.onEsptouchResultAdded(result("5ccf7f000001", "127.0.0.2"));
        assertEquals(Arrays.asList(), queuedUrls());
        // The matching result queues exactly one request, to that result's address.
        listener.onEsptouchResultAdded(result("5ccf7f000002", "127.0.0.9")); // nothing answers there
        List<String> urls = queuedUrls();
        assertEquals(1, urls.size());
        assertTrue(urls.get(0), urls.get(0).matches("http://127\\.0\\.0\\.9/config\\?time=[+-]\\d\\d&server=127\\.0\\.0\\.1"
                + "&port=8883&fingerprint=[0-9A-F]{40}&cert=(\\d{3})+&certlen=\\d+"));
        TestHost.waitFor("the failure dialog", 10000, () -> dialogShows(app.getString(R.string.wifi_change_fail)));
        TestHost.pressDialogButton(DialogInterface.BUTTON_POSITIVE); // stops ESP-Touch
    }

    @Test
    public void urlConvertorWritesEveryCertificateByteAsThreeDigits() throws Exception {
        byte[] cert;
        try (InputStream in = app.getResources().openRawResource(R.raw.a)) {
            cert = new byte[in.available()];
            // read must fill the whole array, proving available() gave the full length.
            assertEquals(cert.length, in.read(cert));
        }
        assertEquals(cert.length, URLConvertor.getCertByteLenght(app));
        String digits = URLConvertor.getUrlSafeCert(app);
        byte[] decoded = new byte[digits.length() / 3];
        for (int i = 0; i < decoded.length; i++)
            decoded[i] = (byte) Integer.parseInt(digits.substring(3 * i, 3 * i + 3));
        // Three digits per byte, so a 1000-byte certificate gives 3000 characters.
        assertEquals(3 * cert.length, digits.length());
        assertArrayEquals(cert, decoded);
    }

    @Test
    public void espNetUtilReadsAddressesAndBssids() throws Exception {
        assertEquals(InetAddress.getByName("192.168.1.200"),
                EspNetUtil.parseInetAddr(new byte[]{7, (byte) 192, (byte) 168, 1, (byte) 200}, 1, 4));
        // Each hex pair of the colon-separated BSSID becomes one byte, six in all.
        assertArrayEquals(new byte[]{(byte) 0xaa, 0x0b, 0, 1, 2, (byte) 0xff}, EspNetUtil.parseBssid2bytes("aa:0b:00:01:02:ff"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The local address is the one in the Wi-Fi connection info.
        assertEquals(InetAddress.getByName("192.168.1.200"), EspNetUtil.getLocalInetAddress(app));
    }

    /**
     * Connects the phone to HomeNet with a BSSID, grants fine location and turns GPS on, which is
     * everything the Wi-Fi screens check before starting.
     */
    private void phoneOnWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void enterWifiPassword(android.app.Activity screen) {
        // Start opens the password dialog, and Connect sends the typed Wi-Fi password.
        TestHost.click(screen, R.string.start);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.editTextReqPassword)).setText("wifipass");
        password.findViewById(R.id.btnReqConnect).performClick();
    }

    private static void smartConfig(ActivitySmartConfig screen) {
        enterWifiPassword(screen);
        // The progress dialog shows right after connecting, with no devices found yet.
        assertTrue(dialogShows("Devices found: 0"));
        // Waits for up to 60 s until the result dialog replaces the progress dialog.
        TestHost.waitFor("the end of SmartConfig", 60000, () -> dialogShows("Successfully added"));
    }

    private static boolean dialogShows(String text) {
        // Only the latest dialog counts, so one hidden behind it is never matched.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && TestHost.visibleTexts(d.getWindow().getDecorView()).contains(text);
    }

    /** Opens the thermostat screen from the thermostat's row in the list. */
    private static ActivityThremotec open(ActivityCentral central, String mac) {
        // The row's next button opens the thermostat screen for that row.
        row(central, mac).findViewById(R.id.imageButtonNextThermotec).performClick();
        return TestHost.follow(ActivityThremotec.class);
    }

    private static boolean rowOnline(ActivityCentral central, String mac) {
        View row = row(central, mac);
        // A missing row gives no text, so the thermostat counts as not online.
        String texts = row == null ? "" : TestHost.visibleTexts(row);
        return texts.contains("20.5") && !texts.contains(central.getString(R.string.offline));
    }

    /** The row that the device list draws for the thermostat with the MAC, or null. */
    private static View row(ActivityCentral central, String mac) {
        ListView list = central.findViewById(R.id.listviewDevices);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Device) list.getAdapter().getItem(i)).getMac().equals(mac))
                return list.getAdapter().getView(i, null, list);
        return null;
    }

    /** Shows the camera of the scan screen one NV21 preview frame: white, with the QR code (if any) at 20,20. */
    private static void showToCamera(ActivityScanQR scan, Bitmap qr) throws Exception {
        Field field = ActivityScanQR.class.getDeclaredField("camera");
        field.setAccessible(true);
        // The camera is null unless the camera permission was granted before the scanner resumed.
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte set to 255 makes the frame white.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; qr != null && y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                frame[(y + 20) * size.width + x + 20] = (byte) qr.getPixel(x, y);
        // Delivers the frame to the scanner's onPreviewFrame as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static void pressPairing(String address) throws Exception {
        // GET /pair on the thermostat's address must answer 200.
        assertEquals(200, ((HttpURLConnection) new URL("http://" + address + "/pair").openConnection()).getResponseCode());
    }

    /**
     * Builds an ESP-Touch result with only a BSSID and an address; the BSSID is compared against
     * the focused thermostat's MAC.
     */
    private static IEsptouchResult result(String bssid, String address) throws Exception {
        InetAddress inet = InetAddress.getByName(address);
        return new IEsptouchResult() {
            public String getBssid() {
                return bssid;
            }

            public InetAddress getInetAddress() {
                return inet;
            }
        };
    }

    /** The URLs of the requests in the app's Volley queue that have not finished. */
    private List<String> queuedUrls() throws Exception {
        // The private queue inside the RQSingleton instance.
        Field field = RQSingleton.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        List<String> urls = new ArrayList<>();
        ((RequestQueue) field.get(RQSingleton.getInstance(app))).cancelAll(request -> !urls.add(request.getUrl()));
        return urls;
    }
}
