/*
 * Builds a form fragment that either registers a new account or logs in an existing one.
 * onCreateView inflates the layout, keeps the field references and sends both buttons' clicks to
 * onClick. For registration, onClick checks the fields in order, turns the checked sex radio
 * button into a numeric code, and passes the values with the root view to HttpRegister through
 * execute. For login, it passes the login fields to HttpLogin the same way. The root view is held
 * in frView because onClick looks up views through it, so onCreateView must have run before any
 * click.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;

public class Register extends Fragment implements View.OnClickListener{

    EditText email, password, birthDate;
    Button bRegister;

    private RadioGroup radioSexGroup;
    private RadioButton radioSexButton;
    private Session session;
    private View frView = null;

    public Register() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The login fields read in onClick come from this same layout and are found through
        // frView.
        frView = inflater.inflate(R.layout.login_form, container, false);
        email = (EditText) frView.findViewById(R.id.emailRegister);
        password = (EditText) frView.findViewById(R.id.passwordRegister);
        birthDate = (EditText)  frView.findViewById(R.id.birthdateRegister);
        radioSexGroup = (RadioGroup) frView.findViewById(R.id.radioSex);
        // add button listeners
        bRegister = (Button) frView.findViewById(R.id.buttonNewRegister);
        bRegister.setOnClickListener(this);
        // The login button gets no field of its own; its fields are looked up at click time in
        // onClick.
        frView.findViewById(R.id.buttonLoginUser).setOnClickListener(this);
        return frView;
    }

    @Override
    public void onClick(View view) {
        // The checks stop at the first empty field, so one click marks at most one error; with
        // both email and password empty, only email is marked.
        if (view.getId() == R.id.buttonNewRegister) {
            if(TextUtils.isEmpty(email.getText())){
                email.setError("Email can't be empty!");
                return;
            }else if(TextUtils.isEmpty(password.getText())){
                password.setError("You must provide password!");
                return;
            }else if(TextUtils.isEmpty(birthDate.getText())){
                birthDate.setError("You must provide birth date!");
                return;
            }

            // get selected radio button from radioGroup
            int selectedId = radioSexGroup.getCheckedRadioButtonId();
            // find the radiobutton by returned id
            radioSexButton = (RadioButton) frView.findViewById(selectedId);
            String gender = radioSexButton.getText().toString();
            // Only a label exactly equal to "Male" gives 1, because compareTo is case-sensitive;
            // "Female", or any other text, keeps 2.
            int genderValue = 2;
            if(gender.compareTo("Male") == 0)
                genderValue = 1;

            Log.i("CTBNEW","REGISTER EMAIL:  "+email.getText().toString() + " - PASSWORD: ***"
            + " - GENDER "+ gender + genderValue + " - BIRTHDATE " +  birthDate.getText().toString());

            // frView goes along with the values so the request task can reach the form's views.
            RegisterParams parameters = new RegisterParams(
                    email.getText().toString(),password.getText().toString(),birthDate.getText().toString(),genderValue,frView);
            HttpRegister httpRegister = new HttpRegister();
            httpRegister.execute(parameters);

        } else if (view.getId() == R.id.buttonLoginUser) {
            new HttpLogin().execute(new LoginParams(((EditText) frView.findViewById(R.id.emailLogin)).getText().toString(),
                    ((EditText) frView.findViewById(R.id.passwordLogin)).getText().toString(), frView));
        }
    }
}
