/*
 * Collects registration details, checks them locally and, when every field passes, sends them to
 * the server while a full-screen fading overlay blocks the form. onReg is the button handler: it
 * debounces clicks, validates all six fields so each failing one shows its own error at once, then
 * builds a RegisterRequest whose listeners remove the overlay and report success, mark a taken
 * email or username on its field, or show a generic error. Back is ignored while the overlay shows
 * and otherwise returns to the login screen.
 */
package ba.bsmart.thermotec.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.RQSingleton;
import ba.bsmart.thermotec.api_acces_layer.RegisterRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityRegister extends AppCompatActivity {

    EditText name;
    EditText surname;
    EditText email;
    EditText username;
    EditText password;
    EditText confirm_password;

    /**
     * Overlay shown while a registration request is in flight; it stays null until the first valid
     * submit, which onBackPressed allows for with its null check.
     */
    PopupWindow fadePopup;
    /**
     * Elapsed-realtime timestamp of the last accepted click; starting at 0 lets the first click
     * through unless the device booted less than a second earlier.
     */
    private long mLastClickTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = findViewById(R.id.et_name);
        surname = findViewById(R.id.et_surname);
        email = findViewById(R.id.et_email);
        username = findViewById(R.id.et_username);
        password = findViewById(R.id.et_password);
        confirm_password = findViewById(R.id.et_confirm_password);


    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void onReg(View view) {

        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Every check below runs even after one fails, so each invalid field gets its error in one
        // pass and each passing field has its old error cleared.
        boolean registrationValid = true;
        String name_text = name.getText().toString();
        String surname_ = surname.getText().toString();
        String email_ = email.getText().toString();
        String username_text = username.getText().toString();
        String password_text = password.getText().toString();
        String confirm_password_text = confirm_password.getText().toString();

        // Name must be 3 to 15 ASCII letters; "Al" fails the length rule, "Anna1" passes length
        // but fails isOnlyLetters, and only the first failing rule's message is shown.
        if (name_text.isEmpty() || name_text.length() < 3) {
            registrationValid = false;
            name.setError(getResources().getString(R.string.at_least_3));
        } else if (name_text.length() > 15) {
            registrationValid = false;
            name.setError(getResources().getString(R.string.name_max_len));
        } else if (!isOnlyLetters(name_text)) {
            registrationValid = false;
            name.setError(getResources().getString(R.string.not_letters));
        } else {
            name.setError(null);
        }

        if (surname_.isEmpty() || surname_.length() < 3) {
            registrationValid = false;
            surname.setError(getResources().getString(R.string.at_least_3));
        } else if (surname_.length() > 15) {
            registrationValid = false;
            surname.setError(getResources().getString(R.string.name_max_len));
        } else if (!isOnlyLetters(surname_)) {
            registrationValid = false;
            surname.setError(getResources().getString(R.string.not_letters));
        } else {
            surname.setError(null);
        }

        // Email must fully match Android's Patterns.EMAIL_ADDRESS; the empty check only
        // short-circuits the matcher.
        if (email_.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email_).matches()) {
            registrationValid = false;
            email.setError(getResources().getString(R.string.valid_email_address));
        } else {
            email.setError(null);
        }

        // Username needs at least 3 letters, digits or underscores with a letter first and has no
        // upper limit; the length rule comes first so startsWithLetter never sees an empty string.
        if (username_text.isEmpty() || username_text.length() < 3) {
            registrationValid = false;
            username.setError(getResources().getString(R.string.at_least_3));
        } else if (!isOnlyLettersNumbersUnderscores(username_text)) {
            registrationValid = false;
            username.setError(getResources().getString(R.string.not_letters_numbers_underscores));
        } else if (!startsWithLetter(username_text)) {
            registrationValid = false;
            username.setError(getResources().getString(R.string.doesnt_start_with_letter));
        } else {
            username.setError(null);
        }

        // Password length must be 6 to 20 characters inclusive; its content is not checked.
        if (password_text.length() < 6 || password_text.length() > 20) {
            registrationValid = false;
            password.setError(getResources().getString(R.string.between_4_10));
        } else {
            password.setError(null);
        }

        // Exact, case-sensitive comparison; an invalid password can still match here, leaving the
        // error on the password field only.
        if (!confirm_password_text.equals(password_text)) {
            registrationValid = false;
            confirm_password.setError(getResources().getString(R.string.password_do_not_match));
        } else {
            confirm_password.setError(null);
        }

        if (registrationValid) {

            // Create a pop-up that fades in.
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.faderegister, null);

            // Full-screen, non-focusable overlay anchored at the top-left of the root view.
            fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);

            View rootView = findViewById(R.id.activity_register);
            fadePopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);


            String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_register);
            // Values are read again from the views; since this runs on the UI thread right after
            // validation, they equal the checked strings.
            RegisterRequest request = new RegisterRequest(
                    username.getText().toString(),
                    password.getText().toString(),
                    name.getText().toString(),
                    surname.getText().toString(),
                    email.getText().toString(),
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ActivityRegister.this.fadePopup.dismiss();     //remove pop-up
                            showPopup(getResources().getString(R.string.succesful_register_title), getString(R.string.succesful_registration), true);
                        }
                    }
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ActivityRegister.this.fadePopup.dismiss();  //remove pop-up
                    // A null message becomes "" so the contains checks below cannot throw and the
                    // case falls to the generic dialog.
                    String errorMessage = error.getMessage() != null ? error.getMessage() : "";
                    // Server markers are matched as substrings of the Volley error message; email
                    // is tested first, so a message naming both marks only the email field.
                    if (errorMessage.contains("EMAIL_TAKEN")) {
                        email.setError(getResources().getString(R.string.email_taken));
                    } else if (errorMessage.contains("USERNAME_TAKEN")) {
                        username.setError(getResources().getString(R.string.username_taken));
                    } else{
                        showPopup(getResources().getString(R.string.error), getResources().getString(R.string.unknown_taken), false);
                    }

                }
            });

            // Tells Volley not to cache this request's response.
            request.setShouldCache(false);
            RQSingleton.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Only finishes this activity, returning to whatever is below it on the back stack, with a
     * slide-right transition.
     */
    public void OpenLogin(View view) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        // The empty branch swallows back while the overlay is up, so the form cannot be left while
        // a request is pending.
        if (fadePopup != null && fadePopup.isShowing()) {       //ignore back press if popup exists
        } else {
            // Unlike OpenLogin, this path starts ActivityLogin explicitly after finishing.
            finish();
            Intent si = new Intent(this, ActivityLogin.class);
            startActivity(si);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * Whole-string match of one or more ASCII letters; accented letters and the empty string fail.
     */
    public boolean isOnlyLetters(String p) {
        return p.matches("[a-zA-Z]+");
    }

    /**
     * Same whole-string rule allowing ASCII letters, digits and underscore; "bob_1" passes,
     * "bob-1" fails.
     */
    public boolean isOnlyLettersNumbersUnderscores(String p) {
        return p.matches("[a-zA-Z0-9_]+");
    }

    /**
     * Throws on an empty string, so callers must check length first; Character.isLetter also
     * accepts non-ASCII letters.
     */
    public boolean startsWithLetter(String p) {
        return Character.isLetter(p.charAt(0));
    }

    /**
     * Builds a cancelable dialog; when succesfulRegistration is true its OK starts ActivityLogin,
     * otherwise OK only closes it and an alert icon is added.
     */
    private void showPopup(String title, String message, final boolean succesfulRegistration) {

        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(title);
        alertBox.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (succesfulRegistration) {
                            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                            startActivity(intent);
                        }
                    }

                });
        if (!succesfulRegistration)
            alertBox.setIcon(android.R.drawable.ic_dialog_alert);
        alertBox.show();
    }

}
