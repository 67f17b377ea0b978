/*
 * Robolectric tests drive the app's device list, thermostat screen, settings and weekly-program
 * screens over a live MQTT broker and backend, using the helpers imported from TestHost (login,
 * publish, backend, mqttClient, waitFor, follow). The first tests use seeded thermostats that
 * answer what the app sends, and they restore each value they change in finally blocks, since
 * later tests expect the start values. The attic tests instead build a device that never answers:
 * attic() logs in with it, a spy client records every payload published to it in sent, and hand()
 * feeds messages straight to the device object. This lets time-outs, resends and notifications be
 * counted exactly. Handler delays are advanced on the main looper with idle, while waitFor gets a
 * description, a limit in milliseconds and a condition for round trips through the broker.
 */
package ba.bsmart.thermotec.Activity.Thremotec;

import static ba.bsmart.thermotec.TestHost.*;
import static org.junit.Assert.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import ba.bsmart.thermotec.Activity.ActivityCentral;
import ba.bsmart.thermotec.Devices.Device;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.Devices.Thermotec.ThermotecMessageBuilder;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.UserAccount;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;
import ba.bsmart.thermotec.notifications.MyNotificationManager;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device list, thermostat screen and menu, settings, weekly program and notifications against the
 * stand-ins (seeded thermostats 1, 2, Kitchen), then their rules on an "Attic" that never answers. */
@RunWith(RobolectricTestRunner.class)
public class ThermostatTest {
    /**
     * TO topics carry messages addressed to a thermostat and FROM topics carry its reports, so
     * publishing {"online":"0"} on FROM2 is what the list shows as Offline, while a TO message
     * changes the thermostat's state.
     */
    static final String TO1 = "TH0000000001/5ccf7f000001", FROM1 = "5ccf7f000001/TH0000000001",
            TO2 = "TH0000000002/5ccf7f000002", FROM2 = "5ccf7f000002/TH0000000002";
    /**
     * Set by login in open(n > 0) and in the tests; row() and rowShows() read it, so it must be
     * assigned before either is called.
     */
    private ListView list;
    /**
     * JUnit makes a new test instance for each test method, so every test starts with a fresh
     * attic whose state no earlier test has touched.
     */
    private final Thermotec attic = new Thermotec("TH0000000009", "5ccf7f000009", "Attic");
    /**
     * The spy's callback adds from the MQTT client's thread while the test thread reads size(),
     * hence a concurrent list.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>(); // what the app publishes to the attic
    /**
     * Assigned only by attic(); tests that never call it leave it null.
     */
    private MqttClient spy;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        // The forced disconnect ends the spy's session so it does not outlive its test.
        if (spy != null)
            spy.disconnectForcibly();
    }

    static void idle(long ms) {
        // idleFor runs every task posted within the next ms on the main looper, so long-press
        // thresholds, the one-second send pause and the seven-second time-outs pass without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    static void touch(View view, int action) {
        // A touch at the origin with zero times and no meta state; enough for listeners that look
        // only at the action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * The power button shows the threshold: hold(power, 600) sends nothing, while hold(power, 650)
     * toggles it, so a long press lies between the two; hold(view, 0) is a single tap.
     */
    static void hold(View view, long ms) {
        touch(view, ACTION_DOWN);
        idle(ms);
        touch(view, ACTION_UP);
    }

    static String shown(Activity activity) {
        // Callers match each text followed by "\n", as the visible texts come one per line.
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The list row of the named device, once it is scrolled into view (null: none, or not yet). */
    private View row(String name) {
        // Items are matched by the Device name in the adapter, not by the views, since a row's
        // view may not exist yet.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((Device) list.getItemAtPosition(i)).getName())) {
                // The ListView keeps children only for visible rows, so the child index is the
                // position minus the first visible one; position 5 with first visible 3 is child
                // 2.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // The name check makes sure the child at that index is bound to this device and
                // not to another item.
                if (row != null && name.contentEquals(((TextView) row.findViewById(R.id.textViewThermotecName)).getText()))
                    return row;
                // Scrolls the row into view and returns null this time, so the next poll of
                // rowShows can find it.
                list.setSelection(i);
            }
        return null;
    }

    private void rowShows(String name, String... texts) {
        // Each text must be followed by "\n", so "21" matches a view showing exactly 21 but not
        // one showing 21.5. row(name) is called again because the first call may only scroll.
        waitFor(name + " showing " + Arrays.toString(texts), 8000, () -> {
            String shown = row(name) == null ? "" : visibleTexts(row(name));
            for (String t : texts)
                if (!shown.contains(t + "\n"))
                    return false;
            return true;
        });
    }

    static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private listener is read by reflection and called as a real swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Does what the user does, then waits for the wait popup it shows to go when the thermostat answers, and for
     * the rest of the answer (the thermostat sends its parameters and its program, and either closes the popup).
     */
    static void answered(PopupWindow popup, Runnable userAction) {
        // An array so the lambda can write the flag. The listener is set before the action so a
        // dismissal during the action is still seen.
        boolean[] dismissed = {false};
        popup.setOnDismissListener(() -> dismissed[0] = true);
        userAction.run();
        waitFor("the answer", 5000, () -> dismissed[0]);
        // The later messages raise no signal, so the test lets 300 ms of real time pass, inside
        // the 1000 ms limit.
        long settled = System.currentTimeMillis() + 300;
        waitFor("the rest of the answer", 1000, () -> System.currentTimeMillis() > settled);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Sets thermostat n to the stand-in's start values, logs in as demo and opens the row's screen (n 0: as it is). */
    private ActivityThremotec open(String name, int n) throws Exception {
        // n only works for 1 to 9, since the digit is pasted into both halves of the topic.
        // Publishing enabled, mode M and manuelnaT 21 puts thermostat n back to the values the
        // tests expect.
        if (n > 0) {
            publish("TH000000000" + n + "/5ccf7f00000" + n, "{\"enabled\":\"1\",\"mode\":\"M\",\"manuelnaT\":21}");
            list = login("demo", "demo123").findViewById(R.id.listviewDevices);
        }
        // The row's 20.5 ° reading shows the list has the thermostat's state before it is clicked.
        rowShows(name, "20.5 °");
        row(name).findViewById(R.id.imagepozadinaThermotec).performClick();
        return follow(ActivityThremotec.class);
    }

    /** A parameters message as the thermostat stand-in sends it, with some keys set anew (null: left out). */
    static String params(String... keyValues) throws Exception {
        // org.json accepts these unquoted keys. put with a null value removes the key, and other
        // values go in as strings, so params("open", "2") gives "open":"2" while the rest stay
        // numbers; an odd count of arguments throws.
        JSONObject json = new JSONObject("{enabled:1,mode:M,trenutnaT:20.5,manuelnaT:21,programT:18,beep:1,sensorRoom:1,sensorOverheat:1,"
                + "com:22,eco:18,hys:0.5,grijanje:1,open:0,wifi:3,adaptive:0,overheat:80,version:1,freezing:0,antifrost:7,calibration:0}");
        for (int i = 0; i < keyValues.length; i += 2)
            json.put(keyValues[i], keyValues[i + 1]);
        return json.toString();
    }

    /** The title and text of each notification shown, one a line, sorted. */
    private static String notifications() {
        // The TreeSet sorts the lines and drops repeats, so two identical notifications count
        // once.
        TreeSet<String> lines = new TreeSet<>();
        for (Notification n : shadowOf(notificationManager()).getAllNotifications())
            lines.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n");
        return String.join("", lines);
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void deviceListFollowsTheMqttStateAndTheBackend() throws Exception {
        // A new account has no devices, so the no-device button shows.
        String user = newAccount("secret12");
        ActivityCentral central = login(user, "secret12");
        list = central.findViewById(R.id.listviewDevices);
        View noDevice = central.findViewById(R.id.btnNoDevice), banner = central.findViewById(R.id.groupMqttConn);
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        waitFor("the banner to go", 5000, () -> banner.getVisibility() == View.INVISIBLE); // the notice follows the state

        // The device is attached and renamed on the backend only; the pull makes the list fetch
        // it.
        backend("api/attachDevice", "deviceId=TH0000000002", BocaStatic.userAccount.getToken());
        backend("api/renameDevice", "deviceId=TH0000000002&newName=Guest room", BocaStatic.userAccount.getToken());
        pull(central.findViewById(R.id.swipeLayout));
        // The wanted temperature is shown in two views, "21" and ".0".
        rowShows("Guest room", "Heating", "21", ".0", "20.5 °");
        assertEquals(View.GONE, noDevice.getVisibility());

        publish(FROM2, "{\"online\":\"0\"}");
        rowShows("Guest room", "Offline", "OFF", "--.- °");
        // Unlike going offline, turning the radiator off keeps the room temperature shown.
        publish(TO2, "{\"enabled\":\"0\"}");
        rowShows("Guest room", "Radiator off", "OFF", "20.5 °");
        publish(TO2, "{\"enabled\":\"1\"}");
        rowShows("Guest room", "Heating", "21");

        // The broker drops a client when another connects with its id; the app reconnects by itself.
        MqttClient kicker = mqttClient(MyMqttClient.getInstance(central).setUpClient().getClientId());
        waitFor("the banner", 5000, () -> banner.getVisibility() == View.VISIBLE);
        rowShows("Guest room", "Offline");
        waitFor("the reconnection", 15000, () -> banner.getVisibility() == View.INVISIBLE);
        rowShows("Guest room", "Heating", "21");
        kicker.close();

        // The row's next button is a second way, besides the background image, into the thermostat
        // screen.
        row("Guest room").findViewById(R.id.imageButtonNextThermotec).performClick();
        assertTrue(shown(follow(ActivityThremotec.class)).contains("Guest room\n"));
    }

    @Test
    public void thermostatScreenPowerStepsSeekBarModeAndRefresh() throws Exception {
        ActivityThremotec screen = open("Living room", 1);
        PopupWindow wait = screen.pleaseWaitPopup;
        View power = screen.findViewById(R.id.btnThermotecEnable);
        // A 600 ms press is below the long-press threshold; the idle gives a send time to show up.
        hold(power, 600);
        idle(1000);
        assertFalse("a short press sends nothing", wait.isShowing());
        // Each 650 ms hold toggles power: first off, then back on to the manual 21.0°.
        answered(wait, () -> hold(power, 650));
        assertTrue(shown(screen).contains("OFF\nProgram\nHold to turn on\n"));
        answered(wait, () -> hold(power, 650));
        assertTrue(shown(screen).contains("21.0°\nProgram\nHold to turn off\n"));

        SeekBar seekBar = screen.findViewById(R.id.seekBarThermotec);
        // Progress 30 is shown as 20.0° once confirmed, and the change is sent only after a
        // one-second pause following the release.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(900);
        assertFalse("sent after a one-second pause", wait.isShowing());
        // 900 ms plus these 100 ms make the one-second pause.
        answered(wait, () -> idle(100));
        assertTrue(shown(screen).contains("20.0°\n"));

        View plus = screen.findViewById(R.id.btnThermotecActInc);
        TextView wanted = screen.findViewById(R.id.txtThermotecWantedTemp);
        // Pressing plus from 20.0° steps once at once to 20.5°; holding it 500 ms longer repeats
        // the step until 22.0°, and the release starts the one-second send pause.
        touch(plus, ACTION_DOWN);
        idle(900);
        assertEquals("20.5°", wanted.getText().toString());
        idle(500);
        touch(plus, ACTION_UP);
        assertEquals("22.0°", wanted.getText().toString());
        answered(wait, () -> idle(1000));
        answered(wait, () -> {
            // Holding minus for 500 ms brings the shown value from 22.0° down to 21.0° before
            // anything is sent.
            hold(screen.findViewById(R.id.btnThermotecActDec), 500);
            assertEquals("21.0°", wanted.getText().toString());
            idle(1000);
        });
        // The device model takes the value only from the thermostat's answer.
        assertEquals(21.0f, ((Thermotec) BocaStatic.deviceInFocus).getManualTemperature(), 0);

        // Program mode hides the step buttons and shows the next change as a temperature at a
        // time.
        answered(wait, screen.findViewById(R.id.buttonProgram)::performClick);
        assertEquals(View.INVISIBLE, plus.getVisibility());
        assertTrue(shown(screen).matches("(?s).*Program is on\\n\\d\\d\\.\\d° at \\d\\d:\\d\\d .*"));

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeLayoutThermotec);
        pull(swipe);
        waitFor("the refresh", 5000, () -> !swipe.isRefreshing());

        // Marking the thermostat offline blanks the reading, and a long press on power then only
        // shows a toast instead of sending.
        publish(FROM1, "{\"online\":\"0\"}");
        waitFor("offline", 5000, () -> shown(screen).contains("--.-\nOFF\nProgram\nDevice offline\n"));
        hold(power, 650);
        assertEquals(screen.getString(R.string.dev_not_online), ShadowToast.getTextOfLatestToast());
        // Any message through the TO topic makes the thermostat report again, which brings the
        // screen back online.
        publish(TO1, "{\"mode\":\"M\"}");
        waitFor("online", 5000, () -> shown(screen).contains("Hold to turn off"));
    }

    private static void rename(ActivityThremotec screen, String name) {
        // The rename dialog's custom frame holds the EditText as its first child.
        shadowOf(screen).clickMenuItem(R.id.renameThermotecMenuItem);
        ((EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void menuRenameDeleteAndFactoryReset() throws Exception {
        ActivityThremotec screen = open("Bedroom", 2);
        String token = BocaStatic.userAccount.getToken();
        // "Bed" is refused as too short, so the dialog stays with its error text and nothing is
        // sent.
        rename(screen, "Bed");
        assertNotNull(withText(dialog().getWindow().getDecorView(), screen.getString(R.string.dev_name_short)));
        // The finally block attaches and renames the device again so later tests find "Bedroom"
        // even if an assertion here fails.
        try {
            rename(screen, "Bedroom_2");
            waitFor("the new name", 5000, () -> row("Bedroom_2") != null);
            assertTrue(shown(screen).contains("Bedroom_2\n") && backend("api/devices", null, token).contains("\"Bedroom_2\""));
            rename(screen, "Bedroom");
            waitFor("the old name", 5000, () -> row("Bedroom") != null);

            shadowOf(screen).clickMenuItem(R.id.deleteTermotecMenuItem);
            pressDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Deleting closes the screen and removes the row, and the backend no longer lists the
            // device.
            waitFor("the list", 5000, () -> screen.isFinishing() && row("Bedroom") == null);
            assertFalse(backend("api/devices", null, token).contains("TH0000000002"));
        } finally {
            backend("api/attachDevice", "deviceId=TH0000000002", token);
            backend("api/renameDevice", "deviceId=TH0000000002&newName=Bedroom", token);
        }

        // n 0 reuses the current login and list without publishing start values.
        ActivityThremotec kitchen = open("Kitchen", 0);
        shadowOf(kitchen).clickMenuItem(R.id.factoryResetThermotecItem);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE); // the screen may close before its wait popup does
        waitFor("the list", 5000, () -> kitchen.isFinishing() && row("Kitchen") == null);
        assertFalse(backend("api/devices", null, token).contains("TH0000000003"));
    }

    /** Opens a settings row's dialog, steps its value, saves; returns the row's text once confirmed. */
    private static String setValue(ActivityThermotecSettings settings, int valueId, int steps) {
        // The value is read from the row before the dialog opens so the assertion inside the
        // action can compare.
        TextView value = settings.findViewById(valueId);
        String before = value.getText().toString();
        ((View) value.getParent()).performClick();
        Dialog dialog = dialog();
        // The sign of steps picks the plus or minus button; every settings dialog shares the eco
        // dialog's button ids.
        for (int i = 0; i < Math.abs(steps); i++)
            dialog.findViewById(steps > 0 ? R.id.btnThEcoPlus : R.id.btnThEcoMinus).performClick();
        answered(settings.pleaseWaitPopup, () -> {
            dialog.findViewById(R.id.btnThEcoSave).performClick();
            assertEquals("unchanged until the thermostat confirms", before, value.getText().toString());
        });
        assertFalse(dialog.isShowing());
        return value.getText().toString();
    }

    @Test
    public void settingsChangeWhenTheThermostatConfirms() throws Exception {
        shadowOf(open("Living room", 1)).clickMenuItem(R.id.settingsTermotecMenuItem);
        ActivityThermotecSettings settings = follow(ActivityThermotecSettings.class);
        PopupWindow wait = settings.pleaseWaitPopup;
        try {
            waitFor("the version", 5000, () -> shown(settings).contains("Firmware version\n 0.01 \nUpdate device\n"));
            // Eco from 18 by 40 steps stops at 35.0 °, comfort from 22 by -40 stops at 5.0 °,
            // adaptive from 0 by 70 stops at 60 min and calibration from 0 by -25 stops at -10.0
            // °.
            assertEquals("35.0 °", setValue(settings, R.id.txtThermotecEco, 40)); // the dialogs stop at their bounds
            assertEquals("5.0 °", setValue(settings, R.id.txtThermotecCom, -40));
            assertEquals("60 min", setValue(settings, R.id.txtThermotexAdaptive, 70));
            assertEquals("-10.0 °", setValue(settings, R.id.txtThermotecCalibTemp, -25));
            answered(wait, () -> {
                // The switch flips at once while waiting; after the answer it shows what the
                // thermostat reports, unchecked here.
                touch(settings.beep, ACTION_UP);
                assertTrue(settings.beep.isChecked());
            });
            assertFalse(settings.beep.isChecked());
            answered(wait, () -> touch(settings.windowTrackingSwitch, ACTION_UP));
            assertTrue(settings.windowTrackingSwitch.isChecked());
            answered(wait, () -> touch(settings.switchAntifrost, ACTION_UP));
            assertTrue(settings.switchAntifrost.isChecked());
            // Antifrost from 7 by 30 steps stops at 17.0 °.
            assertEquals("17.0 °", setValue(settings, R.id.txtThermotecAntiFrostTemp, 30));
            // The notifications switch is kept on the phone in the ignore list, so no wait popup
            // follows.
            touch(settings.switchNotifications, ACTION_UP);
            assertFalse(settings.switchNotifications.isChecked());
            assertTrue(UserAccount.isDeviceInIgnoreNotification(settings, BocaStatic.deviceInFocus));

            Dialog last = dialog();
            // Pressing the hidden button opens the overheat dialog only after 20 s: at 19.9 s the
            // latest dialog is still the earlier one.
            touch(settings.txtProgHiddenButton, ACTION_DOWN);
            idle(19900);
            assertSame(last, dialog());
            idle(100);
            assertNotNull(withText(dialog().getWindow().getDecorView(), settings.getString(R.string.set_overheat_temp)));

            settings.btnUpdate.performClick();
            answered(wait, () -> pressDialogButton(AlertDialog.BUTTON_POSITIVE));
            waitFor("the new version", 5000, () -> shown(settings).contains(" 0.02 \nUp to date\n"));
        } finally {
            // Puts back every setting changed above, the firmware included, for later tests.
            publish(TO1, "{\"eco\":18,\"com\":22,\"adaptive\":0,\"calibration\":0,\"beep\":\"1\",\"open\":0,"
                    + "\"freezing\":0,\"antifrost\":7,\"update\":\"http://127.0.0.1:8080/files/Thermotec_v1.bin\"}");
        }
    }

    /** A program message of a week all of one slot but one (0..335; -1: none); '-': the stand-in's start program. */
    private static String program(char slot, int other) {
        // 336 is 7 days of 48 half-hour slots. With other 50, index 50 falls in day 2 (50 / 48 =
        // 1, "day2") at slot 2 and is flipped.
        char[] week = new char[336];
        Arrays.fill(week, slot);
        if (other >= 0)
            week[other] = slot == '0' ? '1' : '0';
        StringBuilder json = new StringBuilder("{");
        for (int day = 0; day < 7; day++)
            json.append(day > 0 ? ",\"day" : "\"day").append(day + 1).append("\":\"").append(slot != '-' ? new String(week, day * 48, 48)
                    : day < 5 ? "000000000000111100000000000000001111111111110000" : "000000000000000011111111111111111111111111110000").append('"');
        return json.append('}').toString();
    }

    /** Turns the pager to the page of the given day (7: all days) and returns it. */
    private static FragmentThermotecDay page(ActivityThermotecCalendar calendar, int day) {
        ((ViewPager) calendar.findViewById(R.id.pagerThermotec)).setCurrentItem(day, false);
        // The pager creates fragments only around the current page; each is found by its "day"
        // argument, and null comes back if none matches.
        for (Fragment f : calendar.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("day") == day)
                return (FragmentThermotecDay) f;
        return null;
    }

    private static boolean on(FragmentThermotecDay page, int slot) {
        // A slot button with full alpha is on; off slots are dimmed.
        return page.buttons[slot].getAlpha() == 1.0f;
    }

    @Test
    public void weeklyProgramDaysAllDaysDuplicateAndPendingChanges() throws Exception {
        shadowOf(open("Bedroom", 2)).clickMenuItem(R.id.settingsTermotecMenuItem);
        ActivityThermotecSettings settings = follow(ActivityThermotecSettings.class);
        click(settings, R.string.thermotec_weekly_program);
        ActivityThermotecCalendar calendar = follow(ActivityThermotecCalendar.class);
        PopupWindow wait = calendar.pleaseWaitPopup;
        // The assertions read this array after the answers, so they rely on the device writing
        // answers into this same array.
        boolean[][] program = ((Thermotec) BocaStatic.deviceInFocus).getProgram();
        try {
            FragmentThermotecDay monday = page(calendar, 0);
            // The start program has Monday's slot 12 on and slot 11 off, and Save stays hidden
            // until an edit.
            assertTrue(on(monday, 12) && !on(monday, 11) && monday.btnSave.getVisibility() != View.VISIBLE);
            monday.buttons[0].performClick();
            answered(wait, monday.btnSave::performClick);
            // Only Monday changes; Tuesday's slot 0 stays off.
            assertTrue(program[0][0] && !program[1][0] && monday.btnSave.getVisibility() != View.VISIBLE);

            monday.btnDuplicate.performClick();
            Dialog duplicate = dialog();
            duplicate.findViewById(R.id.menuDuplicateItem3).performClick();
            answered(wait, duplicate.findViewById(R.id.btnSaveDuplicate)::performClick);
            // Duplicating Monday through the third menu item copies it to day index 2.
            assertTrue(Arrays.equals(program[0], program[2]) && !program[1][0]);

            FragmentThermotecDay allDays = page(calendar, 7);
            assertTrue("no Save before a change", allDays.btnSave.getVisibility() != View.VISIBLE);
            allDays.buttons[47].performClick();
            answered(wait, allDays.btnSave::performClick);
            // Saving the all-days page writes its 48 slots to each day, so slot 12, on for Monday
            // before, ends off everywhere and slot 47 on.
            for (boolean[] day : program)
                assertTrue(day[47] && !day[12]);

            FragmentThermotecDay mon = page(calendar, 0);
            // A program published from outside redraws the open page without a save.
            publish(TO2, program('-', -1));
            waitFor("the program", 5000, () -> on(mon, 12) && !on(mon, 47));

            // With an unsaved edit, back asks: neutral stays on the page, negative leaves and
            // drops the edit, positive saves it and then leaves.
            mon.buttons[1].performClick();
            calendar.onBackPressed();
            pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
            assertFalse(calendar.isFinishing());
            calendar.onBackPressed();
            pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(calendar.isFinishing() && !program[0][1]);

            click(settings, R.string.thermotec_weekly_program);
            ActivityThermotecCalendar again = follow(ActivityThermotecCalendar.class);
            page(again, 3); // Monday's view goes, and comes back below
            page(again, 0).buttons[1].performClick();
            again.onBackPressed();
            pressDialogButton(AlertDialog.BUTTON_POSITIVE);
            waitFor("closing", 5000, again::isFinishing);
            assertTrue(program[0][1]);
        } finally {
            publish(TO2, program('-', -1));
        }
    }

    @Test
    public void aDeviceListAnswerAfterTheListIsGoneIsShownWithoutACrash() throws Exception {
        // The token "expired" makes the backend refuse the refresh.
        BocaStatic.userAccount = new UserAccount("demo", "expired", "Demo", "User", "demo@example.com", new HashMap<>());
        ActivityController<ActivityCentral> central = Robolectric.buildActivity(ActivityCentral.class).setup();
        waitFor("MQTT", 10000, () -> MyMqttClient.getInstance(central.get()).isConnected());
        pull(central.get().findViewById(R.id.swipeLayout));
        // The activity is destroyed before the refusal comes, so the toast is shown after the list
        // is gone.
        central.pause().stop().destroy();
        waitFor("the refusal", 5000, () -> central.get().getString(R.string.unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationsFromThermostatMessagesOpenTheirThermostat() throws Exception {
        list = login("demo", "demo123").findViewById(R.id.listviewDevices);
        rowShows("Bedroom", "20.5 °");
        rowShows("Living room", "20.5 °");
        try {
            // One message with three alarm values gives three notifications for the Bedroom;
            // sorting puts them in a fixed order.
            publish(FROM2, params("open", "2", "sensorOverheat", "2", "sensorRoom", "0"));
            publish(FROM1, params("open", "2"));
            waitFor("the notifications", 5000, () -> notifications().equals("Bedroom: Overheating detected\n"
                    + "Bedroom: Room sensor error\nBedroom: Window opened\nLiving room: Window opened\n"));
            for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
                // Each notification's content intent opens the thermostat screen of the device in
                // its title.
                ActivityThremotec screen = Robolectric.buildActivity(ActivityThremotec.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
                assertTrue(shown(screen).contains(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n"));
            }
        } finally {
            // An empty message is what the app sends on refresh; here it makes each thermostat
            // send its parameters again.
            publish(TO2, "{}");
            publish(TO1, "{}");
        }
    }

    // ---- the rules, on the attic

    /** Logs the attic's owner in and connects as the app does, hands the attic a first message, spies on what it is sent. */
    private ActivityThremotec attic(String... keyValues) throws Exception {
        HashMap<String, Device> devices = new HashMap<>();
        devices.put(attic.getID(), attic);
        // The account holds only the attic, so the list and screens have no other device.
        BocaStatic.userAccount = new UserAccount("demo", "demotoken", "Demo", "User", "demo@example.com", devices);
        // Activities built here without an intent open the device in focus.
        BocaStatic.deviceInFocus = attic;
        // The notification manager is created before the first message so transitions can post
        // notifications.
        MyNotificationManager.getInstance(RuntimeEnvironment.getApplication());
        ActivityCentral central = Robolectric.buildActivity(ActivityCentral.class).setup().get();
        waitFor("MQTT", 10000, () -> MyMqttClient.getInstance(central).isConnected());
        // A generated id keeps the spy from kicking the app's own connection.
        spy = mqttClient(MqttClient.generateClientId());
        // The wildcard under the attic's id catches everything the app publishes to it.
        spy.subscribe("TH0000000009/#", (t, m) -> sent.add(new String(m.getPayload())));
        hand(params(keyValues));
        return Robolectric.buildActivity(ActivityThremotec.class).setup().get();
    }

    private void hand(String json) {
        // Calls the device directly on the test thread, with no broker, so its effects are visible
        // at once.
        attic.handleMqttMessage(new MqttMessage(json.getBytes()));
    }

    /** Lets time pass, then waits for the app's sends to the attic to reach the count. */
    private void timeOut(long ms, int sends) {
        // Idling first lets delayed sends and resends fire; waitFor then times out if the count
        // never reaches exactly sends.
        idle(ms);
        waitFor(sends + " sends", 5000, () -> sent.size() == sends);
    }

    /** The attic's weekly program (all slots off), opened as the settings screen opens it. */
    private ActivityController<ActivityThermotecCalendar> atticCalendar() {
        hand(program('0', -1));
        return Robolectric.buildActivity(ActivityThermotecCalendar.class).setup();
    }

    @Test
    public void weeklyProgramRebuiltByTheSystemKeepsItsEditsAndEndsItsTimeOutWithIt() throws Exception {
        attic();
        // recreate() rebuilds the activity as the system does, and the edit, the pending-changes
        // dialog and Save must all work on the rebuilt one.
        ActivityController<ActivityThermotecCalendar> controller = atticCalendar().recreate();
        ActivityThermotecCalendar calendar = controller.get();
        FragmentThermotecDay monday = page(calendar, 0);
        monday.buttons[0].performClick();
        calendar.onBackPressed();
        assertNotNull(withText(dialog().getWindow().getDecorView(), calendar.getString(R.string.pend_chang)));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        monday.btnSave.performClick();
        timeOut(0, 1);
        assertTrue(calendar.pleaseWaitPopup.isShowing());
        // The activity is destroyed while the save still waits; the 7 s idle lets its time-out run
        // afterwards.
        controller.pause().stop().destroy();
        idle(7000); // the save's time-out
    }

    @Test
    public void aWeeklyProgramSaveThatCannotBeSentEndsTheWait() throws Exception {
        attic();
        // Day 0 is a single day and 7 is the all-days page; both must end the wait the same way.
        for (int day : new int[]{0, 7}) {
            ShadowToast.reset();
            ActivityThermotecCalendar calendar = atticCalendar().get();
            page(calendar, day).buttons[0].performClick();
            calendar.onBackPressed();
            MqttAndroidClient client = MyMqttClient.getInstance(calendar).setUpClient();
            MqttClient kicker = mqttClient(client.getClientId()); // the connection drops
            // The drop happens on the client's thread in real time, so the loop sleeps until it is
            // seen.
            while (client.isConnected())
                Thread.sleep(10);
            // The save is confirmed with no connection, so no popup stays and the toast says the
            // settings were not changed.
            pressDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertFalse(calendar.pleaseWaitPopup.isShowing());
            assertEquals(calendar.getString(R.string.did_not_new_settings), ShadowToast.getTextOfLatestToast());
            waitFor("the reconnection", 15000, client::isConnected);
            kicker.close();
        }
    }

    @Test
    public void messageKeysAndDefaults() throws Exception {
        // enabled goes out as the string "1" and open as the number 1, in that order.
        ThermotecMessageBuilder builder = new ThermotecMessageBuilder(); // the stand-in takes "1" and 1 alike
        builder.setEnabled(true);
        builder.addWindowTRacking(true);
        assertEquals("{\"enabled\":\"1\",\"open\":1}", builder.build());
        // An unknown mode "X" is read as MANUAL, and keys left out leave antifrost null, the
        // antifrost switch off and the calibration row hidden.
        attic("mode", "X", "freezing", null, "antifrost", null, "calibration", null);
        assertTrue(attic.isOnline() && attic.getMode() == Thermotec.Mode.MANUAL && attic.getAntifrostTemperature() == null);
        ActivityThermotecSettings settings = Robolectric.buildActivity(ActivityThermotecSettings.class).setup().get();
        assertTrue(!settings.switchAntifrost.isChecked() && settings.layoutCalibration.getVisibility() == View.GONE);
        hand("{\"online\":\"0\"}");
        // Going offline keeps the last manual temperature, 21.0.
        assertTrue(!attic.isOnline() && attic.getManualTemperature() == 21.0f);
        // Replacing "000" with "1" makes day 2's string 46 characters with slot 0 on; the slots it
        // no longer covers, 47 included, read as off.
        hand(program('0', -1).replace("\"day2\":\"000", "\"day2\":\"1"));
        assertTrue(attic.getProgram()[1][0] && !attic.getProgram()[1][47]);
    }

    @Test
    public void notificationsOnlyOnTransitions() throws Exception {
        ActivityThremotec screen = attic("open", "1", "sensorOverheat", "0", "sensorRoom", "0");
        // Starting from open 1, overheat 0 and room 0, a notification comes only when a value
        // moves to an alarm: open 1 to 2, overheat to 2, or either sensor to 0. Repeating a step
        // posts nothing, and leaving an alarm and coming back posts again.
        String[][] steps = {{"1", "1", "1", ""}, {"2", "1", "1", "Window opened"}, {"2", "1", "1", ""}, {"2", "2", "1", "Overheating detected"},
                {"2", "2", "1", ""}, {"1", "0", "0", "Overheat sensor error,Room sensor error"},
                {"2", "2", "1", "Overheating detected,Window opened"}, {"2", "2", "1", ""}}; // open, overheat, room -> posted
        for (String[] step : steps) {
            // Clearing before each step leaves only what that step posted.
            notificationManager().cancelAll();
            hand(params("open", step[0], "sensorOverheat", step[1], "sensorRoom", step[2]));
            assertEquals(Arrays.toString(step), step[3], notifications().replace("Attic: ", "").replace("\n", ",").replaceAll(",$", ""));
        }
        // Once the attic is on the ignore list, even the open 1 to 2 transition posts nothing.
        UserAccount.addDeviceToIgnoreNotification(screen, attic);
        hand(params("open", "1"));
        hand(params("open", "2"));
        assertEquals("ignored", "", notifications());
    }

    @Test
    public void thermostatScreenStepsWithinFiveToThirtyFiveAndShowsFrostProtection() throws Exception {
        ActivityThremotec screen = attic("manuelnaT", "34.5");
        View plus = screen.findViewById(R.id.btnThermotecActInc), minus = screen.findViewById(R.id.btnThermotecActDec);
        // Two taps from 34.5 reach 35 and stay there; both are sent as one message after the
        // one-second pause, with the temperature as a number and enabled as "1".
        hold(plus, 0);
        hold(plus, 0);
        timeOut(1000, 1);
        assertEquals("{\"manuelnaT\":35,\"enabled\":\"1\"}", sent.get(0));
        // From 5.5, two minus taps stop at 5.
        hand(params("manuelnaT", "5.5"));
        hold(minus, 0);
        hold(minus, 0);
        timeOut(1000, 2);
        assertEquals("{\"manuelnaT\":5,\"enabled\":\"1\"}", sent.get(1));

        TextView frost = screen.findViewById(R.id.textViewProgramTurnedOn);
        String[][] states = {{"1", "Frost protection"}, {"2", "Frost protection activated"}, {"0", null}, {"7", null}};
        for (String[] state : states) {
            // With the radiator off, freezing 1 and 2 show the two frost texts, while 0 and any
            // other value, such as 7, hide the view.
            hand(params("enabled", "0", "freezing", state[0]));
            assertEquals(state[0], state[1], frost.getVisibility() == View.VISIBLE ? frost.getText().toString() : null);
        }
    }

    @Test
    public void nextProgramChangeIsTheNextSlotThatDiffers() throws Exception {
        TextView next = attic("mode", "P").findViewById(R.id.txtFtwifiProgramNextChange);
        String[] days = next.getResources().getStringArray(R.array.dani);
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7, so (d + 5) % 7 gives Monday 0 and Sunday 6. The
        // slot is the half hour of the day, 14:45 giving 29.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7, slot = now.get(Calendar.HOUR_OF_DAY) * 2 + now.get(Calendar.MINUTE) / 30;
        for (int ahead : new int[]{1, 47, 2 * 48, 7 * 48 - 1})
            for (char from : new char[]{'0', '1'}) {
                // A week all of one value with one slot flipped puts the next change at that slot.
                // With today 2, slot 29 and ahead 47, change is 172: day 3, time 28, so 14:00 on
                // days[3]. Ahead 335 wraps to the slot before now, which is named by day even if
                // it is today.
                int change = (today * 48 + slot + ahead) % (7 * 48), day = change / 48, time = change % 48;
                hand(program(from, change));
                // Going to on shows 22.0, the com value in params, and going to off shows 18.0,
                // the eco value; the day is left out only for a later slot today.
                assertEquals(ahead + " " + from, String.format("%.1f° at %02d:%02d %s", from == '0' ? 22.0 : 18.0, time / 2, time % 2 * 30,
                        day == today && time > slot ? "" : "on " + days[day]), next.getText().toString());
            }
        // A week with no change shows nothing.
        hand(program('1', -1));
        assertEquals("", next.getText().toString());
    }

    @Test
    public void aThermostatThatDoesNotAnswerGetsOneResendThenGivesUp() throws Exception {
        ActivityThremotec screen = attic();
        hold(screen.findViewById(R.id.btnThermotecEnable), 650);
        // The command goes out once at once and again at 7 s with the same payload, while the wait
        // popup stays.
        timeOut(6900, 1);
        timeOut(100, 2);
        assertTrue(sent.get(0).equals(sent.get(1)) && screen.pleaseWaitPopup.isShowing());
        // After another 7 s there is no third send; the popup closes with a toast.
        timeOut(7000, 2);
        assertFalse(screen.pleaseWaitPopup.isShowing());
        assertEquals(screen.getString(R.string.dev_not_respond), ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeLayoutThermotec);
        pull(swipe);
        // A refresh sends "{}" and resends it at 7 s, making four sends; 7 s later the spinner
        // stops with a toast.
        timeOut(7000, 4);
        assertEquals("{}", sent.get(3));
        ShadowToast.reset();
        timeOut(7000, 4);
        assertFalse(swipe.isRefreshing());
        assertEquals(screen.getString(R.string.dev_not_respond), ShadowToast.getTextOfLatestToast());

        ActivityThermotecSettings settings = Robolectric.buildActivity(ActivityThermotecSettings.class).setup().get();
        ((View) settings.findViewById(R.id.txtThermotecEco).getParent()).performClick();
        Dialog eco = dialog();
        eco.findViewById(R.id.btnThEcoSave).performClick();
        // The eco save likewise sends twice and hides its dialog while waiting; when the
        // thermostat gives no answer, the dialog comes back with a toast saying the settings were
        // not changed.
        timeOut(7000, 6);
        assertFalse(eco.isShowing());
        timeOut(7000, 6);
        assertTrue(eco.isShowing());
        assertEquals(settings.getString(R.string.did_not_new_settings), ShadowToast.getTextOfLatestToast());
    }
}
