/*
 * Shows a dialog that steps one numeric setting up or down with plus and minus buttons, where the
 * Tip value sets the range, step size, title and display format. Plus and minus go through onClick
 * to increase or decrease, which clamp value to the Tip bounds. Both then call refreshTxtValue to
 * redraw the text and grey out a button at its limit. The caller reads the result with getValue
 * from its Save listener.
 */
package ba.bsmart.thermotec.CustomDialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ba.bsmart.thermotec.R;

public class EcoComDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private TextView txtTitle,txtValue;
    private ImageButton btnMinus,btnPlus;
    Button btnSave,btnCancel;
    private float value;
    private View.OnClickListener btnSaveClickListener, btnCancelClickListener;
    /**
     * One shared filter is applied to whichever button has hit its bound, and null clears it
     * again.
     */
    private PorterDuffColorFilter grayFilter=new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    public Tip tip;

    public EcoComDialog(Activity context, float value, Tip tip) {
        super(context);
        activity=context;
        this.value=value;
        this.tip = tip;
    }
    /**
     * Each constant carries its lower and upper bound, the amount one tap moves, and the string
     * resource used as the title.
     */
    public enum Tip{

        ECO(5f,35f,0.5f, R.string.set_eco),
        COM(5f,35f,0.5f,R.string.set_com),
        ADAPTIVE(0f,60f,1f,R.string.ad),
        HIDDEN_OVERHEAT(70f,100f,1f,R.string.set_overheat_temp),
        ANTIFROST(0f,17f,0.5f,R.string.antifrost),
        CALIBRATION(-10f,10f,0.5f,R.string.calib);

        float lower,upper,step;
        private int message;

        Tip(float lower,float upper, float step,int messageID) {
            this.lower=lower;
            this.upper=upper;
            this.step=step;
            this.message = messageID;
        }
        public String getMessage(Context context){
            return context.getString(message);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eco_com_dialog);

        txtTitle=findViewById(R.id.txtThEcoTitle);
        txtValue=findViewById(R.id.txtThEcoValue);

        btnMinus=findViewById(R.id.btnThEcoMinus);
        btnPlus=findViewById(R.id.btnThEcoPlus);
        btnSave=findViewById(R.id.btnThEcoSave);
        btnCancel=findViewById(R.id.btnThEcoCancel);

        // Applies any stored listeners; setOnSaveListener and setBtnCancelClickListener
        // dereference these buttons, so they work only once this method has run.
        btnSave.setOnClickListener(btnSaveClickListener);
        btnCancel.setOnClickListener(btnCancelClickListener);
        btnMinus.setOnClickListener(this);
        btnPlus.setOnClickListener(this);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setTitle(tip.getMessage(activity));
        refreshTxtValue();
    }
    private void setTitle(String s){
        txtTitle.setText(s);
    }
    private void setTxtValue(String s){txtValue.setText(s);}

    private void refreshTxtValue() {
        // Half-step types show one decimal, e.g. 21.5 as "21.5 °"; ADAPTIVE shows whole minutes
        // with 0 meaning off, and HIDDEN_OVERHEAT shows whole degrees.
        if(tip == Tip.ECO || tip == Tip.COM || tip == Tip.ANTIFROST || tip == Tip.CALIBRATION){
            setTxtValue(String.format("%3.1f °",value));
        }else if(tip == Tip.ADAPTIVE){
            if(value==0){
                setTxtValue(activity.getString(R.string.off));
            }else setTxtValue(String.format("%3.0f min",value));
        }else if(tip==Tip.HIDDEN_OVERHEAT){
            setTxtValue(String.format("%3.0f °",value));
        }
        // Greys a button once value reaches its bound, e.g. ECO at 35.0 greys plus; the button
        // still responds, but increase keeps the value at 35.0.
        btnPlus.setColorFilter(value>=tip.upper?grayFilter:null);
        btnMinus.setColorFilter(value<=tip.lower?grayFilter:null);

    }
    private void increase() {
            // Clamps instead of stepping past the bound: ECO at 34.8 plus 0.5 gives 35.3, which is
            // above 35, so value becomes 35.0.
            if ((tip.step + value) > tip.upper) value = tip.upper;
            else value = tip.step + value;
        refreshTxtValue();
    }
    private void decrease(){
            // Same clamp at the low end: CALIBRATION at -9.8 minus 0.5 would be -10.3, so value
            // becomes -10.0.
            if((value-tip.step)<tip.lower) value = tip.lower;
            else value-=tip.step;
        refreshTxtValue();
    }

    /**
     * The dialog stores nothing itself, so the Save listener must read the edited value here.
     */
    public float getValue() {
        return value;
    }

    public void setOnSaveListener(final View.OnClickListener listener) {
        btnSaveClickListener = listener;
        btnSave.setOnClickListener(btnSaveClickListener);
    }

    public void setBtnCancelClickListener(final View.OnClickListener btnCancelClickListener) {
        this.btnCancelClickListener = btnCancelClickListener;
        btnCancel.setOnClickListener(this.btnCancelClickListener);
    }

    @Override
    public void onClick(View v) {
        // Only minus and plus are routed here; Save and Cancel go to the caller's listeners.
        switch (v.getId()){
            case R.id.btnThEcoMinus:
                decrease();
                break;
            case R.id.btnThEcoPlus:
                increase();
                break;

        }
    }


}
