/*
 * Bundles the email, password and login view that HttpLogin reads from its first execute argument.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.view.View;

class LoginParams
{
    String email;
    String password;
    View frView;

    LoginParams(String email, String password, View frView)
    {
        this.email = email;
        this.password = password;
        this.frView = frView;
    }
}
