/*
 * Holds the single app-wide user session and mirrors each change into the default shared
 * preferences, so it survives restarts. The instance is created when the class loads, and the
 * constructor reads the "userLogged" flag through MainActivity.getInstance(). If the flag is set,
 * it replays login with the stored id, email and password. login and logout write id, mail,
 * password and the flag together. updateAgeAndGender fetches the user's profile from the server
 * and stores age and gender; if either is missing, it asks for birth date and gender in a dialog,
 * posts them, then fetches again.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.E4EConstants;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class Session {
    private static final String CTB = "CTB";

    /**
     * Created when the class is first loaded, so the constructor's preference reads run at that
     * moment and depend on MainActivity.getInstance() being usable then.
     */
    private static Session instance = new Session();
    private String email;
    private int id;
    private String password = null;
    private boolean loggedIn = false;
    /**
     * These defaults hold until setAge or setGender run. The guest pair is kept only in memory and
     * never written to preferences.
     */
    private int age = 26, ageGuestMode = 26;
    private int gender = 0, genderGuest = 0;

    private Session() {

        boolean isLogged = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                getBoolean("userLogged",false);
        if(isLogged){
            Log.i("CTBNEW","USER JE ULOGOVAN "+
                    Integer.toString(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                            getInt("userIdLogged",-1))
                    + " - MAIL: " + PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                                    getString("emailUser",null));
            // Going through login rewrites the restored values to preferences and sets loggedIn. A
            // missing stored value falls back to id -1 and null strings.
            login(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                    getInt("userIdLogged",-1), PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                    getString("emailUser",null),PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                    getString("userPass",null));


        }else {
            Log.i("CTBNEW","USER NIJE ULOGOVAN"+
                    Integer.toString(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                            getInt("userIdLogged",-1))
                            + " - MAIL: " + PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                            getString("emailUser",null));
        }
    }

    public static Session getInstance() {
        return instance;
    }

    public void setMail(String mail) {
        this.email = mail;
        // commit writes synchronously, so the value is stored by the time this returns.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("emailUser",mail).commit();
    }

    public String getMail() {
        return email;
    }

    public void setPass(String pass) {
        this.password = pass;
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("userPass",password).commit();
    }

    public String getPassword() {
        return password;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                edit().putInt("userIdLogged",id).commit();
    }

    public void setAge(int a) {
        this.age = a;
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                .edit().putString("age", String.valueOf(a)).commit();
    }

    public void setGender(int gender) {
        this.gender = gender;
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                .edit().putString("gender", String.valueOf(gender)).commit();
    }

    public int getAgeGuestMode() {
        return ageGuestMode;
    }

    public void setAgeGuestMode(int ageGuestMode) {
        this.ageGuestMode = ageGuestMode;
    }

    public int getGenderGuest() {
        return genderGuest;
    }

    public void setGenderGuest(int genderGuest) {
        this.genderGuest = genderGuest;
    }

    /**
     * Each setter commits its own key first; the logged-in flag is written last.
     */
    public void login(int id, String email, String password) {
        setMail(email);
        setId(id);
        setPass(password);
        loggedIn = true;

        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putBoolean("userLogged",true).commit();

    }

    /**
     * Stores id -1 and null mail and password, clears the flag, then calls Util.manageWebAppId and
     * resets the drawer header with null.
     */
    public void logout() {

        setId(-1);
        setMail(null);
        setPass(null);
        loggedIn = false;
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                edit().putBoolean("userLogged",false).commit();

        Util.manageWebAppId(MainActivity.getContext());
        MainActivity.getInstance().updateDrawerHeader(null);
    }

    public void updateAgeAndGender(final int userId) {
        // The query carries get_action=8 and the id; for user 42 the suffix is
        // "?get_action=8&user_id=42".
        String urlStringRequest = E4EConstants.MOB_E4E_USER_URL + "?get_action=8&user_id=" + String.valueOf(userId);

        new Util.HttpGETAsyncTask(new Util.OnHTTPRequestExecuted() {
            @Override
            public void doThis(String response) {
                Log.i("CTBNEW"," RESPONSE StringRequest get user "+response);
                try {
                    // Only the first element of the "users" array is read. A missing key or an
                    // empty array throws JSONException, which the outer catch only logs.
                    JSONArray usersArray = (new JSONObject(response)).getJSONArray("users");
                    JSONObject userObject;
                    // Age stays 30 if the "age" string does not parse as an int.
                    int age = 30, gender;
                    userObject = usersArray.getJSONObject(0).getJSONObject("user");
                    try {
                        age = Integer.parseInt(userObject.getString("age"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The server value is shifted down by one, so 1 becomes 0 and 2 becomes 1.
                        // An unparsable value gives 0.
                        gender = Integer.parseInt(userObject.getString("gender")) - 1;
                    } catch (Exception e) {
                        gender = 0;
                    }

                    Log.d("CTB","null in set age gender: " + userObject.getString("birthDate")+ " " + userObject.getString("gender") );
                    // Age and gender are saved only when neither the "birthDate" text nor the
                    // "gender" text contains "null" in any letter case. Otherwise the dialog below
                    // asks for them.
                    if (userObject.getString("birthDate") != null && !userObject.getString("birthDate").toLowerCase().contains("null")
                            && userObject.getString("gender") != null && !userObject.getString("gender").toLowerCase().contains("null")) {
                        setAge(age);
                        setGender(gender);
                        MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.HOME);
                        MainActivity.getInstance().updateDrawerHeader(email);
                    }
                    else {

                        Log.d(CTB,"null in set age gender: " + userObject.getString("birthDate")+ userObject.getString("gender") );


                        // Shared by the date listener and the field's click handler, so the picker
                        // reopens on the last chosen date.
                        final Calendar myCalendar = Calendar.getInstance();
                        final View content = LayoutInflater.from(MainActivity.getInstance())
                                .inflate(R.layout.register_birth_gender, null);
                        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                myCalendar.set(Calendar.YEAR, year);
                                myCalendar.set(Calendar.MONTH, monthOfYear);
                                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // monthOfYear is zero-based, as Calendar.MONTH is, and the result
                                // is written as yyyy-MM-dd with Locale.US; 5 March 1990 gives
                                // "1990-03-05".
                                String myFormat = "yyyy-MM-dd";
                                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                                EditText editText = (EditText) content.findViewById(R.id.birthdateRegister);
                                editText.setText(sdf.format(myCalendar.getTime()));
                            }
                        };

                        content.findViewById(R.id.birthdateRegister).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.getContext(), DatePickerDialog.THEME_HOLO_LIGHT,date, myCalendar
                                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                        myCalendar.get(Calendar.DAY_OF_MONTH));

                                // The picker's upper limit is the current moment, so no future
                                // date can be picked.
                                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                                datePickerDialog.show();

                            }
                        });
                        new AlertDialog.Builder(MainActivity.getInstance()).setTitle("Set age and gender").
                                setView(content).setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                dialogInterface.dismiss();
                                MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.HOME);
                                MainActivity.getInstance().updateDrawerHeader(Session.getInstance().getMail());
                                RadioButton radioMale = (RadioButton) content.findViewById(R.id.radioMale);
                                // Male checked gives 1; anything else, including no choice, gives
                                // 2, the same coding Register uses.
                                int genderValue = radioMale.isChecked() ? 1 : 2;
                                final String bdate = ((EditText) content.findViewById(R.id.birthdateRegister)).getText().toString();

                                Log.d(CTB,"update age gender: " + bdate + " " + genderValue );

                                String urlForPost = E4EConstants.MOB_E4E_USER_URL;

                                // When the update request answers, the method calls itself again
                                // with the same id. The new values are then fetched and saved by
                                // the branch above; if the server still reports null, this dialog
                                // appears again.
                                new HttpUser(new Util.OnHTTPRequestExecuted() {
                                    @Override
                                    public void doThis(String response) {
                                        updateAgeAndGender(userId);

                                    }
                                }).execute(urlForPost, email, password, E4EConstants.MOB_E4E_USER_UPDATE_ACT, bdate, Integer.toString(genderValue));

                            }
                        }).show();
                    }

                } catch (JSONException e) {
                    Log.i("CTBNEW","user objekat JSON ERROR " + e);
                }
            }
        }).execute(urlStringRequest);

    }

}
