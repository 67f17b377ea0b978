/*
 * Shows a title-less dialog of seven checkboxes, one per entry of the dani string array, where the
 * user picks which other days get a copy of one day's program. The source day is preselected and
 * locked. Callers attach Save and Cancel handlers once onCreate has looked up the buttons, then
 * read the ticks through getCheckedDays.
 */
package ba.bsmart.thermotec.CustomDialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import ba.bsmart.thermotec.R;

public class DuplicateProgramDialog extends Dialog {
    /**
     * Index from 0 to 6 into checkBoxes and dani; any other value makes onCreate throw when it
     * locks that box.
     */
    int dayToDuplicate;
    CheckBox[] checkBoxes=new CheckBox[7];
    Button btnSave,btnCancel;
    private View.OnClickListener btnSaveClickListener,btnCancelClickListener;


    public DuplicateProgramDialog(Context context,int dayToDuplicate) {
        super(context);
        this.dayToDuplicate=dayToDuplicate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_duplicate_program);
        btnSave=findViewById(R.id.btnSaveDuplicate);
        btnCancel =findViewById(R.id.btnCancelDuplicate);
        checkBoxes[0]=findViewById(R.id.menuDuplicateItem1);
        checkBoxes[1]=findViewById(R.id.menuDuplicateItem2);
        checkBoxes[2]=findViewById(R.id.menuDuplicateItem3);
        checkBoxes[3]=findViewById(R.id.menuDuplicateItem4);
        checkBoxes[4]=findViewById(R.id.menuDuplicateItem5);
        checkBoxes[5]=findViewById(R.id.menuDuplicateItem6);
        checkBoxes[6]=findViewById(R.id.menuDuplicateItem7);

        // Must hold at least seven entries, since the loop reads dani[0] through dani[6].
        String[] dani=getContext().getResources().getStringArray(R.array.dani);


            for (int i = 0; i < 7; i++) {
                checkBoxes[i].setChecked(false);
                checkBoxes[i].setText(dani[i]);
            }
            //izabrani dan se postavi da bude disabled
            checkBoxes[dayToDuplicate].setEnabled(false);
            checkBoxes[dayToDuplicate].setChecked(true);

        // The transparent background lets the layout's own shape show instead of the default
        // frame; with cancel turned off, back presses and outside taps leave the dialog open.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Builds a fresh array indexed like checkBoxes, in which the locked source day reads true.
     * Example: source 2 with boxes 0 and 4 ticked gives true at 0, 2 and 4.
     */
    public boolean[] getCheckedDays() {
        boolean[] days=new boolean[7];
        for(int i=0; i<7; i++) {
            days[i]=checkBoxes[i].isChecked();
        }
        return days;
    }
    /**
     * Call only after onCreate, because btnSave is looked up there and is null before.
     */
    public void setOnSaveListener(final View.OnClickListener listener) {
        btnSaveClickListener = listener;
        btnSave.setOnClickListener(btnSaveClickListener);
    }

    public void setBtnCancelClickListener(final View.OnClickListener btnCancelClickListener) {
        this.btnCancelClickListener = btnCancelClickListener;
        btnCancel.setOnClickListener(this.btnCancelClickListener);
    }
}
