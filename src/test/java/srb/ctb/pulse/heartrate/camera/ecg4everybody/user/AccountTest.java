/*
 * Drives the account screens end to end: register, log in with a wrong and then the right
 * password, reset password, guest mode and log out. Jobs.http talks to the account and record
 * servers directly. It creates users and records before the UI runs, and afterwards it checks what
 * the app sent. UI steps go through view, type, idle and waitFor; waitFor polls because login,
 * registration and reset finish asynchronously. Besides the screens, the tests check the stored
 * preferences (gender, age, GuestMode, latest_email) and the local DbHandler records.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in with sync, reset password, log out and guest mode, from the LOGIN screen and the drawer. */
public class AccountTest extends AppTest {

    /**
     * All account requests in these tests go to this address, both to prepare accounts and to ask
     * the server what the app stored.
     */
    static final String USER_URL = "https://heartapp.example/crowdsourcing/user.php";

    @Before
    public void reset() {
        Jobs.resetSingletons();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Starts the app and taps the welcome screen's login button, leaving the LOGIN screen showing.
     */
    private void openLogin() {
        startApp();
        view(R.id.loginBtnWlcm).performClick();
        idle();
    }

    @Test
    public void registerCreatesAccountAndOpensHome() throws Exception {
        openLogin();
        // An empty form is rejected one field at a time, each through an EditText error: first the
        // email, then, once an email is typed, the password.
        view(R.id.buttonNewRegister).performClick();
        assertEquals("Email can't be empty!", ((EditText) view(R.id.emailRegister)).getError());
        type(R.id.emailRegister, "ana@example.org");
        view(R.id.buttonNewRegister).performClick();
        assertEquals("You must provide password!", ((EditText) view(R.id.passwordRegister)).getError());

        type(R.id.passwordRegister, "s3cret");
        Jobs.pickDate(view(R.id.birthdateRegister), 1990, 5, 15);
        view(R.id.radioMale).performClick();
        view(R.id.buttonNewRegister).performClick();
        // Registration completes asynchronously, so the wait ends only when home is shown and the
        // gender preference has been written; the male radio is stored as "0".
        waitFor("home", () -> currentFragment() instanceof FragmentHome && "0".equals(prefs().getString("gender", null)));

        assertEquals("ana@example.org", ((TextView) view(R.id.userEmailDrawer)).getText().toString());
        // The server is queried directly with the typed email and password and must answer "1".
        assertEquals("1", Jobs.http(USER_URL, "pw=YOUR_API_PASSWORD&action=6&email=ana@example.org&pass=s3cret"));
        assertTrue(Integer.parseInt(prefs().getString("age", "0")) >= 35);
    }

    @Test
    public void loginSyncsRecordsAndAsksMissingProfile() throws Exception {
        // Creates bo's account on the server before the app runs; the returned id becomes the user
        // field of the record posted next, which login must bring into the local database.
        String id = Jobs.http(USER_URL, "pw=YOUR_API_PASSWORD&action=7&email=bo@example.org&pass=pw1");
        // The record is one hour old, with beats 900 ms and 950 ms apart; its activity code 1 is
        // expected back as the text "Resting".
        long ts = System.currentTimeMillis() - 3600_000;
        Jobs.http("https://records.example/crowdsourcing/e4edata.php", "pw=PASSWORD_PLACEHOLDER&action=1&data={\"user\":" + id
                + ",\"app_uuid\":\"other\",\"ts\":" + ts + ",\"hr\":64,\"rmssd\":42,\"activity\":1,\"note\":\"synced\",\"happiness\":6,"
                + "\"heartbeats_timestamps\":[" + ts + "," + (ts + 900) + "," + (ts + 1850) + "]}");

        openLogin();
        type(R.id.emailLogin, "bo@example.org");
        // A wrong password must show the failure label and keep reset-password enabled; the right
        // password is typed next and logs in.
        type(R.id.passwordLogin, "wrong");
        view(R.id.buttonLoginUser).performClick();
        waitFor("failure label", () -> view(R.id.failLogin).getVisibility() == View.VISIBLE);
        assertTrue("reset password offered again", view(R.id.buttonLoginResetPwd).isEnabled());

        type(R.id.passwordLogin, "pw1");
        view(R.id.buttonLoginUser).performClick();
        // This account has no birth date or gender on the server, so login ends in a dialog asking
        // for them; the wait matches the dialog's title.
        waitFor("profile dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Set age and gender".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The synced record is looked up by server-side id 1 and must keep the hr, the note and
        // the activity mapped to text.
        HRDataDb rec = new DbHandler(activity).getHRDataDbByCsID(1);
        assertNotNull("record synced", rec);
        assertEquals(64, rec.getHr());
        assertEquals("Resting", rec.getActivity());
        assertEquals("synced", rec.getNote());

        android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        Jobs.pickDate(dlg.findViewById(R.id.birthdateRegister), 1980, 1, 2);
        dlg.findViewById(R.id.radioMale).performClick();
        // Confirming stores gender "0" locally for the male radio, while the server then reports
        // gender "1" and the picked birth date for the same choice.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("profile stored", () -> "0".equals(prefs().getString("gender", null)));
        assertTrue(currentFragment() instanceof FragmentHome);
        assertTrue(Jobs.http("https://heart-app.example/crowdsourcing/e4euser.php?get_action=8&user_id=" + id, null)
                .contains("\"birthDate\":\"1980-01-02\",\"gender\":\"1\""));
    }

    @Test
    public void resetPassword() throws Exception {
        Jobs.http(USER_URL, "pw=YOUR_API_PASSWORD&action=7&email=cy@example.org&pass=pw");
        openLogin();
        view(R.id.buttonLoginResetPwd).performClick();
        assertEquals("Email can't be empty!", ((EditText) view(R.id.emailLogin)).getError());

        type(R.id.emailLogin, "nobody@example.org");
        view(R.id.buttonLoginResetPwd).performClick();
        waitFor("not registered", () -> "Mail not registered".equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.emailLogin, "cy@example.org");
        view(R.id.buttonLoginResetPwd).performClick();
        waitFor("link sent", () -> "Reset link sent to your mail".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutAndGuestMode() throws Exception {
        // This account already has a birth date and gender 2 on the server, so login goes straight
        // home and stores gender "1", one less than the server's value.
        Jobs.http(USER_URL, "pw=YOUR_API_PASSWORD&action=7&email=di@example.org&pass=pw&date=1985-03-04&gender=2");
        openLogin();
        type(R.id.emailLogin, "di@example.org");
        type(R.id.passwordLogin, "pw");
        view(R.id.buttonLoginUser).performClick();
        waitFor("home", () -> currentFragment() instanceof FragmentHome && "1".equals(prefs().getString("gender", null)));

        // Turning guest mode on sets GuestMode and shows a help dialog; ticking don't-show-again
        // before OK means that switching off and on again leaves the same dialog as the latest.
        view(R.id.swGuestDrawer).performClick();
        idle();
        assertTrue(prefs().getBoolean("GuestMode", false));
        Dialog help = Jobs.dialog();
        assertTrue(help instanceof AlertDialog && help.isShowing());
        help.findViewById(R.id.dlgUniversalHelpShowAgainCheck_box).performClick();
        ((AlertDialog) help).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        view(R.id.swGuestDrawer).performClick();
        view(R.id.swGuestDrawer).performClick();
        idle();
        assertTrue(prefs().getBoolean("GuestMode", false));
        assertEquals("help shown once", help, Jobs.dialog());

        // Drawer row 7 opens the ECG screen, whose how-to dialog appears on first opening and is
        // dismissed here.
        Jobs.drawer(activity, 7); // ECG
        Jobs.dialog().dismiss(); // how-to, first opening
        HRVAnalysis.getInstance().reset();
        // 20 beats, 800 ms apart over 16 s, are fed in before the end of recording is signalled,
        // which opens the save dialog.
        for (long t = 1_000_000; t < 1_016_000; t += 800) HRVAnalysis.getInstance().onHB(t);
        Notifiers.getInstance().notifyAllFinishedRecording();
        idle();
        AlertDialog save = (AlertDialog) Jobs.dialog();
        // In guest mode the save dialog shows guest fields; dismissing it still saves the record
        // with "user:guest;age:41;gender:1", where male is 1, unlike the "0" in the gender
        // preference.
        assertEquals(View.VISIBLE, save.findViewById(R.id.saveAsGuest).getVisibility());
        ((EditText) save.findViewById(R.id.ageGuest)).setText("41");
        save.findViewById(R.id.radioMale).performClick();
        save.findViewById(R.id.activityResting).performClick();
        save.dismiss();
        idle();
        assertEquals("user:guest;age:41;gender:1", new DbHandler(activity).getLatestRecord().getGuestAdditionalData());
        assertEquals(41, Session.getInstance().getAgeGuestMode());

        // Logging out shows "Guest Mode" and the login button in the drawer, but keeps the last
        // email in latest_email.
        view(R.id.logoutBtnDrawer).performClick();
        idle();
        assertEquals("Guest Mode", ((TextView) view(R.id.userEmailDrawer)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.loginBtnDrawer).getVisibility());
        assertEquals("di@example.org", prefs().getString("latest_email", null));
    }
}
