/*
 * Edits the weekly program of the focused Thermotec device across eight pager pages: pages 0 to 6
 * are saved one by one by index, and the last page changes all days at once. On back it looks for
 * pages in USER_CHANGED state and, if any, asks whether to save, discard or cancel. Saving sends
 * either the all-days page through justSave or the changed pages through sendCertainDays, shows a
 * please-wait popup and starts a 7000 ms timeout. The device's refreshDeviceCalendar callback
 * cancels the timeout, closes the screen when leaving, and reloads the hours of loaded pages. The
 * screen closes when MQTT is not connected on resume or disconnects.
 */
package ba.bsmart.thermotec.Activity.Thremotec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import ba.bsmart.thermotec.Activity.DevicesFragment;
import ba.bsmart.thermotec.Devices.IDeviceRefresh;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.MQTT.MyMqttClient;
import ba.bsmart.thermotec.Observer.IMqttObserver;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.util.ArrayList;
import java.util.List;

public class ActivityThermotecCalendar extends AppCompatActivity implements IDeviceRefresh, IMqttObserver {

    private Thermotec thermotec;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Pages 0 to 6 are saved individually and page 7 covers all days; the loops below rely on that
     * split.
     */
    private final static int NUM_PAGES = 8;
    public PopupWindow pleaseWaitPopup;
    private FragmentThermotecDay[] fragments = new FragmentThermotecDay[NUM_PAGES];
    View rootLayout;
    /**
     * Set when the user chose to save on leaving, so the next calendar refresh closes the screen;
     * saveTimeOut clears it.
     */
    boolean gettingOut = false;
    /**
     * Milliseconds to wait for the device's calendar refresh after a send before reporting that
     * the new settings were not applied.
     */
    final int SAVE_TIME_OUT = 7000;
    Runnable runnable;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermotec_calendar);

        thermotec = (Thermotec) BocaStatic.deviceInFocus;
        // finish only schedules closing, so the setup below still runs.
        if (thermotec.getProgram() == null) this.finish();

        // Fragments are made once and kept in this array, so the pager and the save logic share
        // the same instances; the pager puts the fragments it restores in their place.
        for (int i = 0; i < NUM_PAGES; i++) fragments[i] = FragmentThermotecDay.newInstance(i);

        mPager = findViewById(R.id.pagerThermotec);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        TabLayout layout = findViewById(R.id.tabDotsThermotec);
        layout.setupWithViewPager(mPager, true);

        // pravljenje popup-a
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") ViewGroup popupView = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        // Full screen and not focusable, it covers the pages while a save is pending.
        pleaseWaitPopup = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootLayout = findViewById(R.id.activity_thermotec_calendar);

        runnable = new Runnable(){

            @Override
            public void run() {
                saveTimeOut(getBaseContext());
            }
        };
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes without a toast when MQTT is not connected.
        if (!DevicesFragment.checkIfOnlinePopup(false, this)) this.finish();
        MyMqttClient.getInstance(this).attachObserver(this);
        // The device calls back into this activity only while it is resumed; onPause sets the
        // callback back to null.
        BocaStatic.deviceInFocus.setiDeviceRefresh(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyMqttClient.getInstance(this).remove(this);
        BocaStatic.deviceInFocus.setiDeviceRefresh(null);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, including a running save timeout.
        handler.removeCallbacksAndMessages(null);
        pleaseWaitPopup.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while a save is pending, so the dialog cannot be opened twice.
        if(pleaseWaitPopup.isShowing())
            return;

        // ako je bilo šta u promjeni
        boolean allClean = true;

        // the last page edits all days at once
        boolean changedAllDays = (fragments[NUM_PAGES - 1].state == FragmentThermotecDay.stanje.USER_CHANGED);
        boolean dayToSave = false;
        // OR over pages 0 to 6, so one changed day is enough to ask about saving.
        for (int i = 0; i < NUM_PAGES - 1; i++)  dayToSave = dayToSave || (fragments[i].state == FragmentThermotecDay.stanje.USER_CHANGED);

        allClean = !(changedAllDays || dayToSave);

        if(allClean) {
            this.finish();
            this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        else{
            AlertDialog.Builder pendingChangesDialog = new AlertDialog.Builder(this);
            pendingChangesDialog.setTitle(R.string.pend_chang);
            pendingChangesDialog.setMessage(R.string.warning_save);
            // "No" throws the changes away and closes the screen.
            pendingChangesDialog.setNegativeButton(R.string.no1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityThermotecCalendar.this.finish();
                    ActivityThermotecCalendar.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            });

            // Cancel only closes the dialog and keeps the user on the screen.
            pendingChangesDialog.setNeutralButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });

            pendingChangesDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    gettingOut = true;

                    pleaseWaitPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

                    // When the all-days page changed, it is sent alone, and edits on single-day
                    // pages are not sent.
                    if(changedAllDays) {
                        if(fragments[NUM_PAGES - 1].justSave()){
                            // The timeout starts only if sending began; otherwise the save is
                            // reported as failed at once.
                            handler.postDelayed(runnable, SAVE_TIME_OUT);
                        }
                        else saveTimeOut(getBaseContext());
                    }
                    else{ // smo posebni smo dani...
                        List<Integer> indexes = new ArrayList<>();
                        List<boolean[]> hoursList = new ArrayList<>();

                        // Example: if pages 1 and 3 were changed, indexes becomes [1, 3] and
                        // hoursList holds their two hour arrays in the same order.
                        for (int i = 0; i < NUM_PAGES - 1; i++) {
                            if(fragments[i].state == FragmentThermotecDay.stanje.USER_CHANGED){
                                hoursList.add(fragments[i].getSavingHours());
                                indexes.add(i);
                            }
                        }

                        // Parallel arrays: indexArr[k] is the day whose hours are hoursArr[k], as
                        // sendCertainDays receives them.
                        Integer[] indexArr = indexes.toArray(new Integer[indexes.size()]);
                        boolean[][] hoursArr = hoursList.toArray(new boolean[indexes.size()][]);

                        // The timeout starts only if sending began; otherwise the save is reported
                        // as failed at once.
                        if (thermotec.sendCertainDays(getBaseContext(), indexArr, hoursArr)) {
                            handler.postDelayed(runnable, SAVE_TIME_OUT);
                        }
                        else saveTimeOut(getBaseContext());
                    }

                }
            });

            pendingChangesDialog.show();
        }
    }

    @Override
    public void refreshDeviceInfo() {
        // nije implementirano
    }

    @Override
    public void refreshDeviceCalendar() {

        // Any calendar update from the device counts as confirmation and cancels the save timeout.
        handler.removeCallbacksAndMessages(null);

        if(gettingOut){
            this.finish();
            this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

        // Runs even after finish, so loaded pages still redraw from the device's program.
        for (int i = 0; i < NUM_PAGES; i++) {
            // Only pages that have loaded once are refreshed.
            if(fragments[i].firstLoad) fragments[i].refreshHours();
        }
    }

    @Override
    public void mqttDisconnected() {
        // Closes the screen because changes cannot be sent without MQTT.
        finish();
    }

    @Override
    public void mqttConnected() { }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The instance the pager returns replaces the array entry, so the save logic reads the
            // fragment on screen.
            return fragments[position] = (FragmentThermotecDay) super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Click handler for the back view, with the same guard, so a pending save still blocks
     * leaving.
     */
    public void onBackPressed(View view) {

        if(pleaseWaitPopup.isShowing())
            return;

        onBackPressed();
    }

    /**
     * Runs on timeout or at once when a send could not start; clearing gettingOut keeps a late
     * calendar refresh from closing the screen, so the user stays and can try again.
     */
    public void saveTimeOut(Context context){
        Toast.makeText(context, context.getText(R.string.did_not_new_settings), Toast.LENGTH_LONG).show();

        if(pleaseWaitPopup!=null && pleaseWaitPopup.isShowing()) pleaseWaitPopup.dismiss();

        gettingOut = false;
    }

    /**
     * Resets only pages 0 to 6, not the all-days page, and skips pages not yet loaded.
     */
    public void resetAllDaysToNoChange(){
        for (int i = 0; i < 7; i++) {
            if(fragments[i].firstLoad) fragments[i].resetToNoChange();
        }
    }
}
