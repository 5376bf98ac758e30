/*
 * Runs the account screen. One inflated layout holds a login form, a password-reset button and a
 * registration form, and onClick sends each button to its own form-encoded POST through
 * Util.HttpPostAsyncTask. Every click first checks connectivity and saves the typed login email in
 * default SharedPreferences, which onResume reads back to prefill the field. A successful login
 * starts a second request that imports the user's records into DbHandler, and the user is recorded
 * in the Session singleton only once that import finishes. The date picker fills birthDateFinal,
 * which registration sends as its date field.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class FragmentLogin extends Fragment implements OnClickListener
{
    /**
     * Inflated once and then reused. Later onCreateView calls return it unchanged, so the widget
     * references and listeners set on first creation stay in place.
     */
    private View frView = null;

    EditText email;
    EditText password;
    Button bLogin, buttonLoginResetPwd;

    private static String CTB = "CTB";

    EditText emailReg;
    EditText passwordReg;
    EditText birthDate;

    /**
     * Holds the chosen birth date. The picker opens on its current value, which starts as the
     * moment the fragment was created, and updateLabel formats it.
     */
    final Calendar myCalendar = Calendar.getInstance();

    private RadioGroup radioSexGroup;
    private RadioButton radioSexButton;

    Button bRegister;

    private Session session;

    /**
     * Written only by updateLabel, in yyyy-MM-dd form such as 1990-04-15. Registration appends it
     * as the date parameter.
     */
    private String birthDateFinal = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning the cached view keeps what was typed and avoids inflating and wiring the
        // listeners a second time.
        if (frView != null)
            return frView;

        frView = inflater.inflate(R.layout.login_form, container, false);
        email = (EditText) frView.findViewById(R.id.emailLogin);
        password = (EditText) frView.findViewById(R.id.passwordLogin);
        bLogin = (Button) frView.findViewById(R.id.buttonLoginUser);
        buttonLoginResetPwd = (Button) frView.findViewById(R.id.buttonLoginResetPwd);

        emailReg = (EditText) frView.findViewById(R.id.emailRegister);

        passwordReg = (EditText) frView.findViewById(R.id.passwordRegister);
        
        birthDate = (EditText) frView.findViewById(R.id.birthdateRegister);

        // Copies the picked day into myCalendar. monthOfYear is zero-based, like Calendar.MONTH,
        // so it is stored as given.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener()
        {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth)
            {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        // Tapping the birth date field opens the picker dialog, and the field's text is then set
        // from the picked date.
        birthDate.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                DatePickerDialog dpd = new DatePickerDialog(getContext(),AlertDialog.THEME_HOLO_LIGHT, date,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                // Capping the picker at the current time keeps birth dates out of the future.
                dpd.getDatePicker().setMaxDate(new Date().getTime());
                dpd.show();
            }
        });

        radioSexGroup = (RadioGroup) frView.findViewById(R.id.radioSex);

        bRegister = (Button) frView.findViewById(R.id.buttonNewRegister);

        // All three buttons share this fragment's onClick, which branches on the view id.
        bLogin.setOnClickListener(this);
        bRegister.setOnClickListener(this);
        buttonLoginResetPwd.setOnClickListener(this);

        return frView;
    }

    /**
     * Runs each time the screen returns to the foreground and puts the form back in its start
     * state. It locks portrait, hides the toolbar and both result messages, shows the login
     * button, clears the password and restores the last email used.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // reset this layout
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        frView.findViewById(R.id.successLogin).setVisibility(View.GONE);
        frView.findViewById(R.id.failLogin).setVisibility(View.GONE);
        frView.findViewById(R.id.buttonLoginUser).setVisibility(View.VISIBLE);

        EditText text = (EditText) frView.findViewById(R.id.passwordLogin);
        text.setText("");

        // The drawer is disabled while this screen is visible and enabled again in onPause, so
        // these two calls must stay paired.
        MainActivity.getInstance().disableDrawer();

        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("latest_email", null) != null)
            email.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("latest_email", null));
        // Re-enables login in case an earlier attempt left it disabled before the view was reused.
        bLogin.setEnabled(true);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }

    @Override
    public void onClick(View v)
    {
        // No request is sent offline. Only the cancelable dialog is shown and nothing else
        // changes.
        if (!Util.checkInternet(getContext()))
        {
            new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.noInternetTittle))
                    .setMessage(getResources().getString(R.string.noInternetUserLogin))
                    .setCancelable(true).show();

            return;
        }

        // save this latest email in SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Saved before the switch, so any button press updates the remembered email, even one that
        // then fails validation. It is the login field's text that is saved, including when the
        // register button was pressed. commit writes it synchronously.
        prefs.edit().putString("latest_email", email.getText().toString()).commit();

        switch (v.getId())
        {
            case R.id.buttonLoginResetPwd:

                // A reset needs only the email. An empty field marks the error and sends nothing.
                if (TextUtils.isEmpty(email.getText()))
                {
                    email.setError("Email can't be empty!");
                    return;
                }

                // The reply is matched by substring. A reply containing codesent only shows a
                // toast. A reply containing mailnotexist also clears the email and re-enables the
                // reset button. Any other reply, including null, changes nothing.
                Util.HttpPostAsyncTask httpLoginSendMail = new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted()
                {
                    @Override
                    public void doThis(String result)
                    {
                        if (result != null && result.indexOf("codesent") >= 0)
                            Toast.makeText(getContext(), "Reset link sent to your mail", Toast.LENGTH_SHORT).show();
                        else if (result != null && result.indexOf("mailnotexist") >= 0)
                        {
                            Toast.makeText(getContext(), "Mail not registered", Toast.LENGTH_SHORT).show();
                            email.setText("");
                            buttonLoginResetPwd.setEnabled(true);
                        }
                    }
                });

                // The email is URL-encoded so characters such as + or & cannot split the form
                // body; for example "a b&c" becomes "a+b%26c".
                final String userLoginParam = "pw=YOUR_API_PASSWORD&action=2&email=" + encodeParam(email.getText()
                        .toString());

                Log.i(CTB, "resetPwd: action=2&email=" + email.getText().toString());
                httpLoginSendMail.execute("https://heartapp.example/crowdsourcing/user.php", userLoginParam);

                // Disabled right after execute, so repeated taps cannot queue more reset requests;
                // only the mailnotexist reply re-enables it.
                buttonLoginResetPwd.setEnabled(false);
                break;

            case R.id.buttonLoginUser:

                if (TextUtils.isEmpty(email.getText()))
                {
                    email.setError("Email can't be empty!");
                    return;
                }

                if (TextUtils.isEmpty(password.getText()))
                {
                    password.setError("You must provide password!");
                    return;
                }

                // Both buttons stay disabled and the progress dialog stays up until the login
                // reply fails or the later sync reply finishes.
                bLogin.setEnabled(false);
                buttonLoginResetPwd.setEnabled(false);
                MainActivity.getInstance();
                MainActivity.showProgressDialog(null, getString(R.string.loadingLogin));


                Util.HttpPostAsyncTask httpLogin = new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted()
                {
                    @Override
                    public void doThis(String result)
                    {
                        Log.i("CTBNEW", "POST Response LOGIN >>> " + result);
                        Button bLogin = (Button)frView.findViewById(R.id.buttonLoginUser);
                        TextView successLogin = (TextView)frView.findViewById(R.id.successLogin);
                        TextView failLogin = (TextView)frView.findViewById(R.id.failLogin);

                        // The reply counts as an id only when its trimmed text is all digits. For
                        // example, " 42\n" trims to 42. StringUtils.isNumeric rejects a minus
                        // sign, so "-1" and "-2" leave resultNew at -1. A digit string too large
                        // for an int makes parseInt throw, which also leaves -1.
                        int resultNew = -1;
                        if (result != null && result.length() > 0 && StringUtils.isNumeric(result.trim())) {
                            try {
                                resultNew = Integer.parseInt(result.trim());
                            } catch (Exception ex) {
                                resultNew = -1;
                            }
                        }

                        // A reply that did not parse, including null or empty, is a failed login.
                        // The failure text is shown, both buttons are re-enabled and the dialog is
                        // hidden.
                        if(resultNew == -1 || resultNew == -2 || result == "0A" || result == "0B")
                        {
                            successLogin.setVisibility(View.GONE);
                            failLogin.setVisibility(View.VISIBLE);
                            bLogin.setEnabled(true);
                            buttonLoginResetPwd.setEnabled(true);
                            MainActivity.hideProgressDialog();
                            Log.i("CTBNEW", "NEUSPESNO LOGOVANJE");
                        }
                        else
                        {
                            // On a numeric reply, a second request fetches the user's stored
                            // records. The screen switches to the logged-in state only inside this
                            // reply's handler.
                            Util.HttpPostAsyncTask task = new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted() {
                                @Override
                                public void doThis(String res) {
                                    Log.d(CTB, "sync res: " + res);
                                    Util.longLog(CTB, res);
                                    try {
                                        // Gson maps the JSON reply into Util.SyncResponse. A null
                                        // reply gives null recs and skips the import, while
                                        // malformed JSON throws into the catch below. In both
                                        // cases the session steps after the try still run.
                                        Util.SyncResponse recs = new Gson().fromJson(res, Util.SyncResponse.class);
                                        if (recs != null && recs.records != null) {
                                            DbHandler db = new DbHandler(getContext());
                                            for (int i = 0; i < recs.records.length; i++) {
                                                Log.d(CTB, i + ". " + recs.records[i].toDbData().toString());
                                                try {
                                                    HRDataDb hrDb = recs.records[i].toDbData();

                                                    // Records are deduplicated by their crowdsourcing
                                                    // id, so logging in again does not insert the same
                                                    // rows twice. A non-numeric id throws
                                                    // NumberFormatException, which skips only that
                                                    // record.
                                                    HRDataDb checkExistingDb = db.getHRDataDbByCsID(Integer.parseInt(hrDb.getCsDataId()));

                                                    if (checkExistingDb == null) {
                                                        Log.d(CTB, "add to db: " + hrDb.toString());
                                                        db.addHRData(hrDb);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // Listeners are notified once after the loop, whether or
                                        // not any row was added.
                                        Notifiers.getInstance().notifyAllAddedReportToDb(0L);

                                    } catch (Exception ex) {
                                        Log.w(CTB, "error sync: " + ex.getMessage(), ex);
                                    }

                                    // Puts the screen in its logged-in state. The buttons are
                                    // re-enabled, since onResume expects them usable, but hidden
                                    // together with the failure text.
                                    bLogin.setEnabled(true);
                                    buttonLoginResetPwd.setEnabled(true);
                                    bLogin.setVisibility(View.GONE);
                                    buttonLoginResetPwd.setVisibility(View.GONE);
                                    failLogin.setVisibility(View.GONE);
                                    successLogin.setVisibility(View.VISIBLE);

                                    // result still holds the raw login reply. It parses here
                                    // because this branch is reached only when it was all digits.
                                    // Session is filled only now, after the import, so the import
                                    // runs before the new user is logged into the session.
                                    Session.getInstance().login(Integer.parseInt(result.trim()), email.getText().toString(), password.getText().toString());
                                    Session.getInstance().updateAgeAndGender(Integer.parseInt(result.trim()));
                                    Util.manageWebAppId(getContext());
                                    Notifiers.getInstance().notifyAllAddedReportToDb(-1L);
                                    MainActivity.hideProgressDialog();
                                }
                            });

                            // The id from the login reply is sent as user_id. This request goes to
                            // data.php, not user.php.
                            String sync_req = "pw=YOUR_API_PASSWORD&action=7&user_id=" + resultNew;
                            Log.d(CTB, "sync req: action=7&user_id=" + resultNew);
                            task.execute("https://heartapp.example/crowdsourcing/data.php", sync_req);
                        }

                    }
                });

                String emailNew = email.getText().toString();
                String passwordNew = password.getText().toString();
                // Email and password are URL-encoded separately before being joined into the
                // action=6 login body.
                String userLoginParam1 = "pw=YOUR_API_PASSWORD&action=6&email=" + encodeParam(emailNew) + "&pass=" + encodeParam(passwordNew);
                httpLogin.execute("https://heartapp.example/crowdsourcing/user.php", userLoginParam1);

                // Logged right after execute and before any reply, so it shows whatever email
                // Session held before this attempt.
                Log.i("CTBNEW", "EMAIL IZ SESIJE: " + Session.getInstance().getMail());

                break;
            case R.id.buttonNewRegister:
                // Registration requires email, password and birth date. Each empty field marks its
                // own error and stops before any request.
                if (TextUtils.isEmpty(emailReg.getText())) {
                    emailReg.setError("Email can't be empty!");
                    return;
                }

                if (TextUtils.isEmpty(passwordReg.getText())) {
                    passwordReg.setError("You must provide password!");
                    return;
                }

                if (TextUtils.isEmpty(birthDate.getText())) {
                    birthDate.setError("You must provide birth date!");
                    return;
                }

                int radioButtonID = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (RadioButton) frView.findViewById(radioButtonID);
                String selectedtext=radioSexButton.getText().toString();
                int genderLocal = 0;

                // Gender is sent as 1 when the checked button's label is exactly Male and as 2 for
                // any other label.
                if(selectedtext.compareTo("Male") == 0)
                    genderLocal = 1;
                else
                    genderLocal = 2;

                // Parses the reply with the same rules as login. On success it logs the user in,
                // hides the register button and switches MainActivity to drawer item 1 with the
                // registered email in the header. On failure only the failure text is shown.
                Util.HttpPostAsyncTask httpRegister = new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted() {
                    @Override
                    public void doThis(String result) {
                        Log.i("CTBNEW", "POST Response LOGIN >>> " + result);
                        Button bRegister = (Button) frView.findViewById(R.id.buttonNewRegister);
                        TextView successLogin = (TextView) frView.findViewById(R.id.successRegister);
                        TextView failLogin = (TextView) frView.findViewById(R.id.failRegister);

                        int resultNew = -1;
                        if (result != null && result.length() > 0 && StringUtils.isNumeric(result.trim())) {
                            try {
                                resultNew = Integer.parseInt(result.trim());
                            } catch (Exception ex) {
                                resultNew = -1;
                            }
                        }

                        if (resultNew == -1 || resultNew == -2 || result == "0A" || result == "0B") {
                            successLogin.setVisibility(View.GONE);
                            failLogin.setVisibility(View.VISIBLE);
                            Log.i("CTBNEW", "NEUSPESNO REG");
                        } else {
                            Session.getInstance().login(Integer.parseInt(result.trim()), emailReg.getText().toString(), passwordReg.getText().toString());
                            // updateAgeAndGender reads the id that login has just stored, so these
                            // two calls must stay in this order.
                            Session.getInstance().updateAgeAndGender(Session.getInstance().getId());
                            bRegister.setVisibility(View.GONE);
                            failLogin.setVisibility(View.GONE);
                            successLogin.setVisibility(View.VISIBLE);
                            Log.i("CTBNEW", "USPESNO REG");
                            MainActivity.getInstance().selectItem(1);
                            MainActivity.getInstance().updateDrawerHeader(emailReg.getText().toString());
                        }
                    }
                });

                String emailNewReg = emailReg.getText().toString();
                String passwordNewReg = passwordReg.getText().toString();
                String birthDateReg = birthDateFinal;
                String gender = Integer.toString(genderLocal);

                // The date is appended without encodeParam. Its yyyy-MM-dd form holds only digits
                // and hyphens, which form encoding would leave unchanged anyway.
                String userLoginParamNewReg = "pw=YOUR_API_PASSWORD&action=7&email=" + encodeParam(emailNewReg) + "&pass=" + encodeParam(passwordNewReg) + "&date=" + birthDateReg + "&gender=" + gender;
                httpRegister.execute("https://heartapp.example/crowdsourcing/user.php", userLoginParamNewReg);
                break;
        }
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the checked exception is rethrown
     * unchecked and callers need no try block.
     */
    private static String encodeParam(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses Locale.US so the digits stay ASCII whatever the device locale. The same text goes to
     * the visible field and to birthDateFinal, so 15 April 1990 becomes 1990-04-15 in both.
     */
    private void updateLabel()
    {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        birthDate.setText(sdf.format(myCalendar.getTime()));
        birthDateFinal = sdf.format(myCalendar.getTime());
    }
}
