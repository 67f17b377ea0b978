package ba.bsmart.thermotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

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
     * binds the MQTT service of this test's Application.
     */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{MyMqttClient.class, RQSingleton.class}) {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BocaStatic.userAccount = null;
        BocaStatic.deviceInFocus = null;
        bindMqttService();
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

    /** Starts the activity that the app asked for last, from any context, and checks its class. */
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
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

    /** Where stubs/start.sh keeps the stand-ins' logs. */
    public static String tmpDir() {
        String dir = System.getenv("TMPDIR");
        return dir == null || dir.isEmpty() ? "/tmp" : dir;
    }

    /** The last link that the backend stand-in printed for the given username. */
    public static String activationLink(String username) throws Exception {
        String link = null;
        for (String line : Files.readAllLines(Paths.get(tmpDir(), "thermotec-backend.log"), StandardCharsets.UTF_8))
            if (line.contains(username) && line.contains("/activate/"))
                link = line.substring(line.indexOf("http://")).split("\\s")[0];
        return link;
    }
}
