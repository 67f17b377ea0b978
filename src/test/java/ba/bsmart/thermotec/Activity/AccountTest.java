/*
 * Drives the account screens under Robolectric against the backend that TestHost reaches, with
 * TestHost.reset run before each test. Helpers type into real views and press buttons by their
 * string resource. Answers that arrive later are awaited through TestHost.waitFor, while looper
 * time is moved on with idleFor wherever the screens use delays. Outcomes are checked on views,
 * dialogs, BocaStatic.userAccount, what UserAccount keeps in memory, and lines of the backend log
 * file in TestHost.tmpDir.
 */
package ba.bsmart.thermotec.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.TestHost;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, register, forgot password and the profile tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Usernames built from System.nanoTime in the tests keep new accounts from clashing with
        // ones that already exist.
        TestHost.reset();
    }

    /**
     * Builds a fresh login screen on each call and clicks login without waiting for any answer.
     */
    private static ActivityLogin typeLogin(String username, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        TestHost.click(login, R.string.login);
        return login;
    }

    /**
     * TestHost.login performs the login and returns the central screen that follows it.
     */
    private static ActivityCentral logIn(String username, String password) {
        return TestHost.login(Robolectric.buildActivity(ActivityLogin.class).setup().get(), username, password);
    }

    /** A register screen, past its one-second guard against double clicks. */
    private static ActivityRegister registerScreen() {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // Moves the main looper's clock on by one second without real waiting, so the register
        // button reacts to the first click.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return register;
    }

    /**
     * Polls for up to five seconds for the latest dialog to be showing with the text, then returns
     * that same dialog cast to AlertDialog.
     */
    private static AlertDialog dialogShowing(String text) {
        TestHost.waitFor("a dialog saying " + text, 5000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && TestHost.withText(d.getWindow().getDecorView(), text) != null;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static long backendLogLines(String text) throws Exception {
        // Reads the whole log on every call and counts the lines that contain the text anywhere.
        return Files.readAllLines(Paths.get(TestHost.tmpDir(), "thermotec-backend.log"), StandardCharsets.UTF_8)
                .stream().filter(line -> line.contains(text)).count();
    }

    @Test
    public void logInWithPasswordShowsTheAccountsDevices() {
        // The demo account with password demo123 has a list that holds the Living room thermostat.
        ActivityCentral central = logIn("demo", "demo123");
        ListView list = central.findViewById(R.id.listviewDevices);
        TestHost.waitFor("the seeded thermostat in the list", 5000,
                () -> TestHost.withText(list, "Living room") != null);
        // After a password login, the username is kept in the app's stored memory.
        assertEquals("demo", UserAccount.retrieveUsernameFromMemory(central));
    }

    @Test
    public void logInErrorsAndShowPassword() {
        ActivityLogin login = typeLogin("demo", "");
        // A full second of looper time passes so that any delayed work could show a dialog; seeing
        // none means no request went out.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull("an empty field sends nothing", ShadowDialog.getLatestDialog());

        // A second login screen is built; the first one is still used for its strings, which come
        // from the same resources.
        typeLogin("demo", "wrong-password");
        dialogShowing(login.getString(R.string.invalid_login_credentials));
        // A rejected login leaves no account in BocaStatic.
        assertNull(BocaStatic.userAccount);

        EditText password = login.findViewById(R.id.etPassword);
        TestHost.click(login, R.string.show_password);
        // Show password clears the transformation method, so the text appears plain; hide password
        // sets one again.
        assertNull(password.getTransformationMethod());
        TestHost.click(login, R.string.hide_password);
        assertNotNull(password.getTransformationMethod());
    }

    @Test
    public void registerThenActivateThenLogIn() throws Exception {
        // The leading r makes the name start with a letter, as registration requires, and the
        // base-36 nanoTime keeps it unique between runs.
        String username = "r" + Long.toString(System.nanoTime(), 36);
        ActivityRegister register = registerScreen();
        ((EditText) register.findViewById(R.id.et_name)).setText("Lejla");
        ((EditText) register.findViewById(R.id.et_surname)).setText("Hodzic");
        ((EditText) register.findViewById(R.id.et_email)).setText(username + "@example.com");
        ((EditText) register.findViewById(R.id.et_username)).setText(username);
        ((EditText) register.findViewById(R.id.et_password)).setText("secret12");
        ((EditText) register.findViewById(R.id.et_confirm_password)).setText("secret12");
        TestHost.click(register, R.string.register);
        dialogShowing(register.getString(R.string.succesful_registration)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog and then running the looper leads to the login screen.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityLogin login = TestHost.follow(ActivityLogin.class);

        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret12");
        TestHost.click(login, R.string.login);
        AlertDialog notApproved = dialogShowing(login.getString(R.string.acc_not_app_message));
        // The negative button of the not-approved dialog asks for the activation mail again; the
        // log count reaches 2 together with the line written at registration.
        notApproved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor("the activation link sent again", 5000,
                () -> backendLogLines("activation link for user " + username + ":") == 2);

        // The activation link is cut to its path after the base address and passed to
        // TestHost.backend, which activates the account.
        TestHost.backend(TestHost.activationLink(username).substring("http://127.0.0.1:8080/".length()), null);
        // The fields still hold the new username and password, so the same login screen is used
        // again.
        TestHost.click(login, R.string.login);
        TestHost.waitFor("the login", 5000, () -> BocaStatic.userAccount != null);
        // The name comes from the registration form, which shows the account was created from it.
        assertEquals("Lejla", BocaStatic.userAccount.getName());
    }

    @Test
    public void registerRulesAndTakenNames() {
        ActivityRegister register = registerScreen();
        EditText name = register.findViewById(R.id.et_name), surname = register.findViewById(R.id.et_surname),
                email = register.findViewById(R.id.et_email), username = register.findViewById(R.id.et_username),
                password = register.findViewById(R.id.et_password), confirm = register.findViewById(R.id.et_confirm_password);
        // Each value breaks one rule: Al is under three characters, Ana-Marija has a hyphen,
        // not-an-email has no @, 1abc starts with a digit, 12345 fails the length rule, and the
        // confirmation differs.
        name.setText("Al");
        surname.setText("Ana-Marija");
        email.setText("not-an-email");
        username.setText("1abc");
        password.setText("12345");
        confirm.setText("123456");
        TestHost.click(register, R.string.register);
        assertEquals(register.getString(R.string.at_least_3), name.getError());
        assertEquals(register.getString(R.string.not_letters), surname.getError());
        assertEquals(register.getString(R.string.valid_email_address), email.getError());
        assertEquals(register.getString(R.string.doesnt_start_with_letter), username.getError());
        assertEquals(register.getString(R.string.between_4_10), password.getError());
        assertEquals(register.getString(R.string.password_do_not_match), confirm.getError());
        // All checks run before sending, so no dialog appears.
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());

        // A 17-character name exceeds the name limit and a-b contains a hyphen; every other field
        // now passes.
        name.setText("Sixteenletterssss");
        surname.setText("Kovac");
        email.setText("demo@example.com");
        username.setText("a-b");
        password.setText("secret12");
        confirm.setText("secret12");
        // Another second of looper time passes before each click, so the guard lets the click
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestHost.click(register, R.string.register);
        assertEquals(register.getString(R.string.name_max_len), name.getError());
        assertEquals(register.getString(R.string.not_letters_numbers_underscores), username.getError());

        name.setText("Amra");
        username.setText("fresh" + Long.toString(System.nanoTime(), 36));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestHost.click(register, R.string.register);
        TestHost.waitFor("the taken e-mail", 5000, () -> email.getError() != null);
        assertEquals(register.getString(R.string.email_taken), email.getError());

        email.setText("other" + System.nanoTime() + "@example.com");
        // This time the e-mail is unique but the username demo is taken.
        username.setText("demo");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestHost.click(register, R.string.register);
        TestHost.waitFor("the taken username", 5000, () -> username.getError() != null);
        assertEquals(register.getString(R.string.username_taken), username.getError());
    }

    @Test
    public void forgotPasswordSendsTheRequestAndReturnsToLogin() throws Exception {
        ActivityForgotPassword forgot = Robolectric.buildActivity(ActivityForgotPassword.class).setup().get();
        ((EditText) forgot.findViewById(R.id.forgot_email)).setText("ana@example.com");
        TestHost.click(forgot, R.string.send);
        // A dialog shows at once, before the server has answered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The backend log records a reset mail for the typed address.
        TestHost.waitFor("the reset note", 5000, () -> backendLogLines("MAIL to ana@example.com: password reset") > 0);
        // After 1.5 s of looper time, the screen has started the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        TestHost.follow(ActivityLogin.class);
    }

    /**
     * Fills the old password, the new one and its repetition in the change dialog, then confirms
     * without waiting for the answer.
     */
    private static void changePassword(ActivityCentral central, String oldPassword, String newPassword) {
        TestHost.click(central, R.string.change_pass);
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.changePassOld)).setText(oldPassword);
        ((EditText) change.findViewById(R.id.changePassNew)).setText(newPassword);
        ((EditText) change.findViewById(R.id.changePassNewRet)).setText(newPassword);
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileEditNameChangePasswordAndLogOut() throws Exception {
        // newAccount creates an account with this password; its name shows as Test User below.
        String username = TestHost.newAccount("first123");
        ActivityCentral central = logIn(username, "first123");
        ((TabHost) central.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1).performClick();
        // Runs the tab switch started by clicking the second tab, which shows the profile.
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = central.findViewById(R.id.textViewProfileName);
        assertEquals("Test User", name.getText().toString());
        assertEquals(username, ((TextView) central.findViewById(R.id.textViewProfileUsername)).getText().toString());

        TestHost.click(central, R.string.edit_info);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText first = edit.findViewById(R.id.editTextPersonalName), last = edit.findViewById(R.id.editTextPersonalSurname);
        first.setText("Jo");
        last.setText("Smith2");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Invalid names get field errors, and the dialog stays open instead of sending.
        assertEquals(central.getString(R.string.at_least_3), first.getError());
        assertEquals(central.getString(R.string.not_letters), last.getError());
        assertTrue(edit.isShowing());
        first.setText("Josip");
        last.setText("Smith");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the server accepts, the profile shows first and last name joined by a space.
        TestHost.waitFor("the new name", 5000, () -> name.getText().toString().equals("Josip Smith"));

        // A wrong old password leads to an error dialog; the correct one leads to a success
        // dialog.
        changePassword(central, "wrong123", "second12");
        dialogShowing(central.getString(R.string.change_password_error));
        changePassword(central, "first123", "second12");
        dialogShowing(central.getString(R.string.password_changed));

        TestHost.click(central, R.string.log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming log out and running the looper clears the token to an empty string, drops the
        // account and disconnects the MQTT client.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", UserAccount.retrieveTokenFromMemory(central));
        assertNull(BocaStatic.userAccount);
        assertFalse(MyMqttClient.getInstance(central).setUpClient().isConnected());
        TestHost.follow(ActivityLogin.class);

        // Only the new password is used here, so a successful login shows the change took effect.
        logIn(username, "second12");
    }
}
