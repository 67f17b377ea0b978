/*
 * Asks for the password of a named Wi-Fi network in a title-less dialog that cannot be cancelled.
 * When shown, it focuses the field and pops up the soft keyboard. onClick sends Cancel to hide the
 * keyboard and dismiss, Connect to hide the keyboard and pass the click to the caller's listener,
 * and the show/hide label to ShowPasswordClick. The caller reads the typed text through
 * getPassword.
 */
package ba.bsmart.thermotec.CustomDialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ba.bsmart.thermotec.R;

public class RequestPasswordDialog extends Dialog implements View.OnClickListener, DialogInterface.OnShowListener {

    EditText editText;
    TextView txtTitle;
    Activity activity;
    String wifiName="";
    /**
     * True while the field is masked and the label offers to show it, so the first tap unmasks it.
     */
    Boolean showpw = true;
    private View.OnClickListener btnConnectClickListener;



    public RequestPasswordDialog(Activity context,String wifiName) {
        super(context);
        this.wifiName=wifiName;
        activity=context;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_req_password);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        txtTitle=findViewById(R.id.textViewReqTitle);
        editText=findViewById(R.id.editTextReqPassword);
        findViewById(R.id.txtReqShowPsw).setOnClickListener(this);
        findViewById(R.id.btnReqCancel).setOnClickListener(this);
        findViewById(R.id.btnReqConnect).setOnClickListener(this);
        txtTitle.setText(activity.getString(R.string.please_enter_password)+"\n"+'\"'+wifiName+'\"');
        // Registered here so onShow runs only after editText has been looked up above.
        setOnShowListener(this);

    }
    /**
     * Optional; Connect does not dismiss the dialog, so this listener decides whether and when to
     * close it.
     */
    public void setBtnConnectClickListener(View.OnClickListener clickListener){
        btnConnectClickListener = clickListener;
    }

    public String getPassword(){
        return editText.getText().toString();
    }

    public void ShowPasswordClick(View v) {
        // Saved because swapping the transformation method redraws the text; restoring it keeps
        // the caret where the user left it.
        int cursor = editText.getSelectionStart();
        if (!showpw) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
            showpw = true;
            ((TextView) v).setText(activity.getResources().getString(R.string.show_password));
        } else {
            editText.setTransformationMethod(null);
            ((TextView) v).setText(activity.getResources().getString(R.string.hide_password));
            showpw = false;
        }
        editText.setSelection(cursor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnReqCancel:
                hideKeyboard(activity);
                dismiss();
                break;
            case R.id.btnReqConnect:
                hideKeyboard(activity);
                // The keyboard is hidden before the listener runs, and with no listener Connect
                // only hides the keyboard.
                if(btnConnectClickListener!=null)
                    btnConnectClickListener.onClick(v);
                break;
            case R.id.txtReqShowPsw:
                ShowPasswordClick(v);
                break;
        }

    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state rather than setting it; hideKeyboard
        // calls it again on Cancel and Connect to flip it back.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
       imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
}
