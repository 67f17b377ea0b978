/*
 * Edits and saves one day's heating program as 48 toggle buttons, where alpha 1.0 means a slot is
 * on and 0.2 means it is off. The fragment tracks its edits with the stanje state, reads the
 * program from the Thermotec held in BocaStatic.deviceInFocus, and sends changes back through that
 * same object. A successful send enters EXPECTING_RESPONSE, shows the host
 * ActivityThermotecCalendar's wait popup and posts a timeout. Either refreshHours (new device
 * data) or saveTimeOut (no answer in time) then ends that wait. The oldStanja snapshot keeps
 * unsaved edits across view destruction so that refreshHours, getSavingHours and justSave can
 * still use them.
 */
package ba.bsmart.thermotec.Activity.Thremotec;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ba.bsmart.thermotec.CustomDialogs.DuplicateProgramDialog;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentThermotecDay#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentThermotecDay extends Fragment {
    /**
     * Number of time slots in a day; it sizes buttons and every program array, and the layout must
     * hold buttons tagged "1" to "48".
     */
    final int brojIntervala = 48;
    /**
     * Delay in milliseconds (7 s) before saveTimeOut runs after a send that got no answer.
     */
    final int SAVE_TIME_OUT = 7000;
    /**
     * Open duplicate dialog, or null; saveTimeOut shows it again and refreshHours dismisses and
     * clears it.
     */
    DuplicateProgramDialog duplicateDialog = null;
    /**
     * Indexes R.array.dani for the title; values below 7 also index the device program, and 7
     * means the all-days view.
     */
    private int day = 0;
    public Button[] buttons = new Button[brojIntervala];
    /**
     * Chooses what refreshHours does: USER_CHANGED keeps the user's edits, while the other two
     * states reload the slots from the device.
     */
    public stanje state = stanje.NO_CHANGE;
    TextView txtDayName;
    Button btnSave;
    Button btnDuplicate;
    /**
     * Slot states captured in onDestroyView so edits outlive the views; null means the button
     * alphas are the live source.
     */
    private boolean[] oldStanja = null;
    Runnable runnable;
    Handler handler;
    /**
     * True only from the end of onViewCreated until onDestroyView or onDestroy.
     */
    boolean firstLoad = false;
    private static final String ARG_PARAM_DAY = "day";

    /**
     * One handler and timeout runnable per instance, so every send from this fragment posts and
     * cancels the same callback.
     */
    public FragmentThermotecDay() {
        // Required public constructor
        runnable = new Runnable() {
            @Override
            public void run() {
                saveTimeOut(getContext());
            }
        };
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_thermotec_day, container, false);
    }


    /**
     * The buttons must be looked up before refreshHours runs, because it writes their alphas.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtDayName = getView().findViewById(R.id.txtThermotecDayName);
        txtDayName.setText(getResources().getStringArray(R.array.dani)[day]);

        btnSave = getView().findViewById(R.id.btnThermotecDaySave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });

        btnDuplicate = getView().findViewById(R.id.btnThermotecDayDuplicate);
        btnDuplicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDuplicateClicked(v);
            }
        });
        // Duplicating only makes sense from a single day, so it is hidden for the all-days index.
        if(day>=7){
            btnDuplicate.setVisibility(View.INVISIBLE);
        }

        // Tags start at "1" but the array at 0, so tag "1" goes to buttons[0] and tag "48" to
        // buttons[47].
        for(int i=1; i<brojIntervala+1; i++){
            buttons[i-1] = getView().findViewWithTag(""+i);
            buttons[i-1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHourClicked(v);
                }
            });
        }

        // With USER_CHANGED this puts the oldStanja snapshot back on the new buttons; otherwise it
        // loads them from the device.
        refreshHours();
        firstLoad=true;
    }

    /**
     * The runnable and handler are created by the constructor, so fragments that the system
     * rebuilds through it can save too.
     */
    public static FragmentThermotecDay newInstance(int day) {
        final FragmentThermotecDay fragment = new FragmentThermotecDay();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            day = getArguments().getInt(ARG_PARAM_DAY);
        }
    }

    /**
     * Taken while the buttons still exist; a later getSavingHours or justSave then returns these
     * values without reading the old views.
     */
    public void onDestroyView(){
        oldStanja = getSavingHours();
        firstLoad=false;
        super.onDestroyView();
    }

    /**
     * Runs only if refreshHours did not cancel the callback first; it reopens a hidden duplicate
     * dialog so the user can retry.
     */
    public void saveTimeOut(Context c){
        if(duplicateDialog!=null)
            duplicateDialog.show();
        if(state == stanje.EXPECTING_RESPONSE) {
            // Back to USER_CHANGED, so a later refreshHours keeps the unsent edits instead of
            // overwriting them.
            state = stanje.USER_CHANGED;
            ((ActivityThermotecCalendar)getActivity()).pleaseWaitPopup.dismiss();
            showDialog(getString(R.string.error), getString(R.string.did_not_new_settings));
        }
    }


    /**
     * Any alpha other than exactly 1.0 counts as off, so a click sets it to 1.0; a 1.0 button goes
     * to 0.2.
     */
    public void onHourClicked(View view){
        Button bClicked = (Button)view;
        boolean currentState = bClicked.getAlpha() == 1.0f ? true: false;
        float noviAlpha = currentState ? 0.2f: 1.0f;
        bClicked.setAlpha(noviAlpha);
        btnSave.setVisibility(View.VISIBLE);

        state = stanje.USER_CHANGED;
    }

    /**
     * A slot is on only when its alpha is exactly 1.0, giving the same array shape that
     * refreshHours writes back.
     */
    public void onSaveClicked(View v){
        boolean[] noviDan = new boolean[brojIntervala];
        for(int i=0; i<brojIntervala; i++){
            noviDan[i] = buttons[i].getAlpha() == 1.0f ? true: false;
        }

        // A false return leaves state, popup and timeout untouched, so the user can press save
        // again.
        if(((Thermotec) BocaStatic.deviceInFocus).sendProgramForDay(getContext(), day, noviDan)){
            // Saving the all-days program also resets the other day fragments through the
            // activity.
            if(day==7){
                ((ActivityThermotecCalendar)getActivity()).resetAllDaysToNoChange();
            }
                state=stanje.EXPECTING_RESPONSE;
                ((ActivityThermotecCalendar)getActivity()).pleaseWaitPopup.showAtLocation(((ActivityThermotecCalendar)getActivity()).rootLayout, Gravity.CENTER, 0, 0);
                // Posted last, after the popup, so the timeout can always dismiss a popup that is
                // showing.
                handler.postDelayed(runnable, SAVE_TIME_OUT);
            }
    }

    /**
     * The slots are copied when the button is pressed, so toggles made while the dialog is open
     * are not sent.
     */
    public void onDuplicateClicked(View view){
        final boolean[] noviDan = new boolean[brojIntervala];
        for(int i=0; i<brojIntervala; i++){
            noviDan[i] = buttons[i].getAlpha() == 1.0f ? true: false;
        }

        final DuplicateProgramDialog dialog = new DuplicateProgramDialog(getContext(), day);
        dialog.show();
        duplicateDialog = dialog;
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean[] daniTemp = dialog.getCheckedDays();
                ArrayList<Integer> setaj = new ArrayList<Integer>();
                // Turns the checked flags into day indices, for example
                // [true,false,true,false,false,false,false] gives {0, 2}.
                for(int i=0; i<7; i++){
                    if(daniTemp[i])
                        setaj.add(i);
                }

                final Integer[] daniZaSad = setaj.toArray(new Integer[setaj.size()]);

                if(((Thermotec)BocaStatic.deviceInFocus).sendOneProgramForMultipleDays(getContext(), daniZaSad, noviDan)){
                        // Hidden rather than dismissed and still held in duplicateDialog, so
                        // saveTimeOut can show it again on failure.
                        dialog.hide();
                        ((ActivityThermotecCalendar)getActivity()).resetAllDaysToNoChange();

                        state=stanje.EXPECTING_RESPONSE;
                        ((ActivityThermotecCalendar)getActivity()).pleaseWaitPopup.showAtLocation(((ActivityThermotecCalendar)getActivity()).rootLayout, Gravity.CENTER, 0, 0);
                        handler.postDelayed(runnable, SAVE_TIME_OUT);
                    }

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cleared so a pending saveTimeOut does not reopen a cancelled dialog.
                duplicateDialog = null;
            }
        });
    }

    /**
     * Returns the snapshot when one exists, otherwise the current button alphas converted to
     * booleans.
     */
    public boolean[] getSavingHours(){
        if(oldStanja==null){
            boolean[] noviDan = new boolean[brojIntervala];
            for(int i=0; i<brojIntervala; i++){
                noviDan[i] = buttons[i].getAlpha() == 1.0f ? true: false;
            }
            return noviDan;
        } else
            return oldStanja;
    }

    /**
     * Sends the same slots getSavingHours would return, without changing state, showing the popup
     * or arming the timeout, and returns the send result.
     */
    public boolean justSave(){
        if(oldStanja==null){
            boolean[] noviDan = new boolean[brojIntervala];
            for(int i=0; i<brojIntervala; i++){
                noviDan[i] = buttons[i].getAlpha() == 1.0f ? true: false;
            }
            return ((Thermotec)BocaStatic.deviceInFocus).sendProgramForDay(getContext(), day, noviDan);
        } else
            return ((Thermotec)BocaStatic.deviceInFocus).sendProgramForDay(getContext(), day, oldStanja);
    }

    public void refreshHours(){
        if(duplicateDialog!=null) {
            duplicateDialog.dismiss();
            duplicateDialog=null;
        }

        // Without a snapshot nothing is written here, so the edits already on the buttons stay as
        // they are.
        if(state==stanje.USER_CHANGED){
            if(oldStanja!=null){
                for(int i=0; i<brojIntervala; i++){
                    if(oldStanja[i])
                        buttons[i].setAlpha(1.0f);

                    else
                        buttons[i].setAlpha(0.2f);
                }
                btnSave.setVisibility(View.VISIBLE);
                // Applied once; the next refresh takes its values from the buttons again.
                oldStanja=null;
            }
        }
        else{
            // The slots are reloaded from the device below, so a snapshot taken before is stale.
            oldStanja = null;
            // A refresh while waiting counts as the device's answer, so the popup is closed and
            // every pending timeout callback is removed.
            if(state == stanje.EXPECTING_RESPONSE){
                ((ActivityThermotecCalendar)getActivity()).pleaseWaitPopup.dismiss();
                state = stanje.NO_CHANGE;
                handler.removeCallbacksAndMessages(null);
            }

            // Only the single-day indices 0 to 6 are valid rows of getProgram().
            if(day<7){
                boolean[] dataFromThermostat = ((Thermotec) BocaStatic.deviceInFocus).getProgram()[day];

                for (int j = 0; j < brojIntervala; j++) {
                    if (dataFromThermostat[j]) {
                        buttons[j].setAlpha(1.0f);
                    } else {
                        buttons[j].setAlpha(0.2f);
                    }
                }

                btnSave.setVisibility(View.INVISIBLE);
            }
            else if(day==7){
                // Show the shared program only if every day of the week has the same one
                boolean[] reference = ((Thermotec) BocaStatic.deviceInFocus).getProgram()[1];
                boolean moze = true;
                // Stops at the first slot that differs; moze stays true only if all seven days
                // equal the reference row.
                for(int j=0; j<7; j++) {
                    for (int k = 0; k < brojIntervala; k++) {
                        if (((Thermotec) BocaStatic.deviceInFocus).getProgram()[j][k] != reference[k]) {
                            moze = false;
                            break;
                        }
                    }
                    if (!moze)
                        break;
                }

                if(moze){
                    for (int j = 0; j < brojIntervala; j++) {
                        if (((Thermotec) BocaStatic.deviceInFocus).getProgram()[0][j]) {
                            buttons[j].setAlpha(1.0f);
                        } else {
                            buttons[j].setAlpha(0.2f);
                        }
                    }
                } else{
                    // Days that differ have no common program to show, so every slot is shown as
                    // off.
                    for (int j = 0; j < brojIntervala; j++) {
                        buttons[j].setAlpha(0.2f);
                    }
                }
            }
        }
    }

    /**
     * After this, the next refreshHours reloads from the device instead of keeping edits, and the
     * save button is hidden.
     */
    public void resetToNoChange(){
        state = stanje.NO_CHANGE;
        btnSave.setVisibility(View.INVISIBLE);
    }

    /**
     * Its OK button has no action beyond closing the alert.
     */
    public void showDialog(String title, String message){
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        firstLoad = false;
        // Removes the pending timeout so it cannot run against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Tracks edits: NO_CHANGE shows device data, USER_CHANGED holds unsaved edits, and
     * EXPECTING_RESPONSE waits for a send to be confirmed or to time out.
     */
    public enum stanje{
        NO_CHANGE,
        USER_CHANGED,
        EXPECTING_RESPONSE,
    }
}
