package ba.bsmart.thermotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ba.bsmart.thermotec.Activity.ActivityCentral;
import ba.bsmart.thermotec.Activity.ActivityLogin;
import ba.bsmart.thermotec.Activity.ActivitySplash;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.notifications.MyNotificationManager;

import com.android.volley.RequestQueue;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The host's part of running the app under Robolectric, for the tests and the start command:
 * binding the MQTT service as Android would, waiting for answers from the stand-ins, and
 * following the activities that the app starts.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Forgets the app's singletons of the previous test (they hold its Application), logs out and
     * binds the MQTT service of this test's Application. The previous test's MQTT client is
     * disconnected and its requests cancelled first, or their late answers would reach this test's
     * devices (BocaStatic) and screens.
     */
    public static void reset() throws Exception {
        MyMqttClient mqtt = field(MyMqttClient.class, null, "mInstance");
        MqttAndroidClient client = mqtt == null ? null : field(MyMqttClient.class, mqtt, "client");
        if (client != null && client.isConnected())
            client.disconnect();
        if (client != null)
            client.unregisterResources();
        RQSingleton rq = field(RQSingleton.class, null, "mInstance");
        if (rq != null)
            ((RequestQueue) field(RQSingleton.class, rq, "requestQueue")).cancelAll(request -> true);
        for (Class<?> c : new Class<?>[]{MyMqttClient.class, RQSingleton.class, MyNotificationManager.class}) {
            Field instance = c.getDeclaredField(c == MyNotificationManager.class ? "instance" : "mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BocaStatic.userAccount = null;
        BocaStatic.deviceInFocus = null;
        bindMqttService();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> c, Object object, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    public static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A client of the test's own on the MQTT broker stand-in, trusting its CA. */
    public static MqttClient mqttClient(String clientId) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = new FileInputStream("stubs/mqtt/ca.crt")) {
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(ssl.getSocketFactory());
        MqttClient client = new MqttClient("ssl://127.0.0.1:8883", clientId, new MemoryPersistence());
        client.connect(options);
        return client;
    }

    /** Publishes one message (not retained) on the broker, as a thermostat or the app would. */
    public static void publish(String topic, String json) throws Exception {
        MqttClient client = mqttClient(MqttClient.generateClientId());
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** Starts the activity that the app asked for last, from any context, and checks its class. */
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Starts the app from its launcher, logs in on the login screen and waits for MQTT. */
    public static ActivityCentral login(String username, String password) {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return login(follow(ActivityLogin.class), username, password);
    }

    /** Logs in on the login screen and waits for the list and MQTT. */
    public static ActivityCentral login(ActivityLogin login, String username, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        click(login, R.string.login);
        waitFor("login of " + username, 10000, () -> BocaStatic.userAccount != null);
        ActivityCentral central = follow(ActivityCentral.class);
        waitFor("MQTT connection", 10000, () -> MyMqttClient.getInstance(central).isConnected());
        return central;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the AlertDialog shown last. */
    public static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view below root that shows this text (a button, a label). */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Presses the visible view of this activity that shows the text of this string resource. */
    public static void click(Activity activity, int stringId) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(stringId));
        assertNotNull("no view shows " + activity.getString(stringId), view);
        view.performClick();
    }

    /** The texts of the visible views below the given one, one a line. */
    public static String visibleTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** An answer of the backend stand-in to a form POST (or a GET without form), as text. */
    public static String backend(String path, String form) throws Exception {
        return backend(path, form, null);
    }

    /** The same, as the user of the given token. */
    public static String backend(String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + path).openConnection();
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Registers and activates a new account at the backend stand-in; returns its username. */
    public static String newAccount(String password) throws Exception {
        String username = "u" + Long.toString(System.nanoTime(), 36);
        backend("api/register", "Username=" + username + "&Password=" + password + "&Email=" + username
                + "%40example.com&FirstName=Test&LastName=User");
        backend(activationLink(username).substring("http://127.0.0.1:8080/".length()), null);
        return username;
    }

    /** Where stubs/start.sh keeps the stand-ins' logs. */
    public static String tmpDir() {
        String dir = System.getenv("TMPDIR");
        return dir == null || dir.isEmpty() ? "/tmp" : dir;
    }

    /** The last link that the backend stand-in printed for the given username. */
    public static String activationLink(String username) throws Exception {
        String link = null;
        for (String line : Files.readAllLines(Paths.get(tmpDir(), "thermotec-backend.log"), StandardCharsets.UTF_8))
            if (line.contains("activation link for user " + username + ": "))
                link = line.substring(line.indexOf("http://")).split("\\s")[0];
        return link;
    }
}
