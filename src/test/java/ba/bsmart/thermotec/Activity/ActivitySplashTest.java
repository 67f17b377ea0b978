/*
 * Starts the launcher activity with a stored token, with a refused token, with none, and with back
 * pressed early. Each case checks which screen follows and what happens to the stored token. Both
 * looper time and real waiting are used, because the login answer comes from the backend while the
 * screen's timer runs on the looper.
 */
package ba.bsmart.thermotec.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.TestHost;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher's automatic login with a stored token. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    private ActivityController<ActivitySplash> build() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the launcher intent names ActivitySplash, then builds it with that same
        // intent.
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySplash.class, launch);
    }

    private ActivitySplash launch() {
        return build().setup().get();
    }

    @Test
    public void withoutTokenTheLoginScreenFollowsAfterThreeSeconds() {
        launch();
        // 2.9 s of looper time starts nothing; 200 ms more, passing three seconds, starts the
        // login screen.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        TestHost.follow(ActivityLogin.class);
    }

    @Test
    public void aStoredTokenOpensTheDeviceListAndNoLoginScreenFollows() {
        UserAccount.saveTokenToMemory(app, "demotoken");
        ActivitySplash splash = launch();
        // Waits in real time, up to three seconds, for the token login to fill
        // BocaStatic.userAccount.
        TestHost.waitFor("the token login", 3000, () -> BocaStatic.userAccount != null);
        TestHost.follow(ActivityCentral.class);
        // Four more seconds of looper time pass the three-second mark without a login screen being
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("demotoken", UserAccount.retrieveTokenFromMemory(splash));
    }

    @Test
    public void aRefusedTokenLeadsToTheLoginScreen() {
        UserAccount.saveTokenToMemory(app, "no-such-token");
        ActivitySplash splash = launch();
        // The refusal shows the error_login text as a toast.
        TestHost.waitFor("the refusal", 3000, () -> splash.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        TestHost.follow(ActivityLogin.class);
        // The refused token is cleared to an empty string.
        assertEquals("", UserAccount.retrieveTokenFromMemory(splash));
    }

    @Test
    public void leavingWithBackBeforeTheLoginEndsOpensNothing() throws Exception {
        UserAccount.saveTokenToMemory(app, "demotoken");
        // Only create runs, so back is pressed before any later lifecycle step.
        ActivityController<ActivitySplash> splash = build().create(); // back before the login's answer is handled
        splash.get().onBackPressed();
        splash.destroy();
        // Gives the backend real time to answer the token login before the looper runs.
        Thread.sleep(1000); // the backend's answer
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Leaving the screen keeps the stored token.
        assertEquals("demotoken", UserAccount.retrieveTokenFromMemory(app));
    }
}
