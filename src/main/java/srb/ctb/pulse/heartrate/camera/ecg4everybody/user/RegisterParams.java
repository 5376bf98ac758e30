/*
 * Bundles the registration values and the form's root view into one object for the register
 * request; the constructor only stores them.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.view.View;

class RegisterParams {

    View frView;

    String email;
    String password;
    String birthDate;
    int gender;

    RegisterParams(String email, String password, String birthDate, int gender, View frView){
        this.email = email;
        this.password = password;
        this.birthDate = birthDate;
        this.gender = gender;
        this.frView = frView;
    }

}
