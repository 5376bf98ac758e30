/*
 * Covers jobs that run at start-up or from the drawer, with the app's singletons cleared before
 * each test. One test checks that the app UUID survives restarts. It also checks that the location
 * lookup runs only when online and then not again until its stored timestamp is more than three
 * days old. Others open Help, tap Exit under a security manager that records the exit status, fill
 * the ECG pre-order form, and record a PPG run whose debug log is then shared and cleared from the
 * settings screen.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.FragmentPPG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up side jobs, Help, Exit, the ECG device pre-order and the PPG debug log with its sharing and clearing. */
public class SideJobsTest extends AppTest {

    @Before
    public void reset() {
        Jobs.resetSingletons();
    }

    @Test
    public void uuidKeptAndLocationFetchedEveryThreeDays() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // The real network info is kept in net and the active network is set to null. The first
        // start then has no connection, so it must create the UUID but skip the location lookup.
        shadowOf(cm).setActiveNetworkInfo(null);
        startApp();
        String uuid = prefs().getString("app_uuid", null);
        assertNotNull(uuid);
        assertFalse("offline: no location", prefs().contains("loc_upd_ts"));

        shadowOf(cm).setActiveNetworkInfo(net);
        startApp();
        // The lookup reaches the back-end off the main thread, so the looper is idled repeatedly
        // until loc_upd_ts appears.
        waitFor("location", () -> prefs().contains("loc_upd_ts"));
        assertEquals(uuid, prefs().getString("app_uuid", null));
        // These are the values expected from the back-end started in AppTest, stored together with
        // the timestamp.
        assertEquals("ZZ", prefs().getString("countryCode", null));
        assertEquals("Local network", prefs().getString("country", null));

        // country is overwritten with a marker. A start half a second later must leave kept in
        // place, which shows that no second lookup ran inside the three days.
        prefs().edit().putString("country", "kept").commit();
        startApp();
        Thread.sleep(500);
        idle();
        assertEquals("not again within 3 days", "kept", prefs().getString("country", null));
        // This backdates the timestamp by 3 × 86,400,000 + 60,000 = 259,260,000 ms, one minute
        // past the limit, so the next start must fetch again and write Local network back.
        prefs().edit().putLong("loc_upd_ts", System.currentTimeMillis() - 3 * 86_400_000L - 60_000).commit();
        startApp();
        waitFor("location again", () -> "Local network".equals(prefs().getString("country", null)));
    }

    @Test
    public void helpAndExit() {
        homeAsGuest();
        Jobs.drawer(activity, 8); // Help
        assertTrue(((TextView) view(R.id.html_text)).getText().toString().contains("How to measure"));

        List<Integer> exits = new ArrayList<>();
        // The security manager turns System.exit into a recorded status plus a thrown exception,
        // so Exit cannot end the test JVM. checkPermission is left empty so no other action is
        // refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Jobs.drawer(activity, 10); // Exit
        } finally {
            // The manager is removed in finally, whether or not the exit's exception leaves
            // drawer.
            System.setSecurityManager(null);
        }
        // Exactly one exit, with status 0, must have been requested.
        assertEquals(List.of(0), exits);
    }

    @Test
    public void preorderEcgDevice() throws Exception {
        // A saved latest_email that is not an address is set before start. With it in place, the
        // pre-order button must still report the e-mail error asserted below.
        prefs().edit().putString("latest_email", "not-a-mail").commit();
        homeAsGuest();
        // The location must be stored before the ECG screen opens, since the form's country field
        // is expected to show the looked-up country.
        waitFor("location", () -> prefs().contains("loc_upd_ts"));
        Jobs.drawer(activity, 7); // ECG: the how-to dialog opens on the first visit
        // The form is taken from whichever shown dialog holds preorderLayout, and its root view
        // gives access to that dialog's button and fields.
        View form = Jobs.dialogWith(R.id.preorderLayout).findViewById(R.id.preorderLayout);
        View dlg = form.getRootView();
        dlg.findViewById(R.id.btnPreorder).performClick();
        // The first tap must make the form visible. idleFor moves the main looper's clock 600 ms
        // forward, so delayed work posted by the tap runs before visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, form.getVisibility());
        EditText mail = dlg.findViewById(R.id.preorderEmail);
        assertEquals("Local network", ((EditText) dlg.findViewById(R.id.preorderCountry)).getText().toString());
        // A second tap without a valid address sets the error on the e-mail field instead of
        // sending.
        dlg.findViewById(R.id.btnPreorder).performClick();
        assertEquals("e-mail should be provided", mail.getError());

        mail.setText("jovan+ecg@post.test");
        dlg.findViewById(R.id.btnPreorder).performClick();
        // Sending goes to the back-end off the main thread, so the test waits for the success
        // toast.
        waitFor("sent", () -> "Pre-order sent".equals(ShadowToast.getTextOfLatestToast()));
        // After a send the dialog is either gone from the shown list or no longer showing.
        assertFalse(Jobs.dialogWith(R.id.preorderLayout) != null && Jobs.dialogWith(R.id.preorderLayout).isShowing());
    }

    @Test
    public void ppgDebugLogSharedAndCleared() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putBoolean("debugPPGFile", true).putBoolean("useCamera", true).commit();
        homeAsGuest();
        view(R.id.fab_record).performClick(); // Home: record, the camera opens
        idle();
        // The frame has the 4:2:0 size of a 320×240 preview, 115,200 bytes in all. The first
        // 76,800 brightness bytes are set to 100 and the remaining 38,400 colour bytes to 200.
        byte[] frame = new byte[320 * 240 * 3 / 2]; // a red frame starts the capture
        Arrays.fill(frame, (byte) 100);
        Arrays.fill(frame, 320 * 240, frame.length, (byte) 200);
        // The frame goes to the preview callback set on FragmentPPG's static camera, the way a
        // real preview would deliver it.
        shadowOf((Camera) ReflectionHelpers.getStaticField(FragmentPPG.class, "camera")).invokePreviewCallback(frame);
        idle();
        // Two beats 850 ms apart are fed straight to HRVAnalysis. The log must list 1000 with RR
        // 0, since the first beat has no predecessor, and then 1850 with RR 850.
        HRVAnalysis.getInstance().onHB(1_000);
        HRVAnalysis.getInstance().onHB(1_850);
        view(R.id.fab_record).performClick(); // PPG: stop
        idle();
        // With debugPPGFile on, stopping must have written exactly one log in ecg4everybody/smp
        // under external storage.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "ecg4everybody/smp").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("ecg4everybody_tester_"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text, text.startsWith("ppg\r\n") && text.contains("Heartbeats raw:\r\ntimestamp\tRR\r\n1000\t0\r\n1850\t850\r\n"));
        // With useCamera set, a new record tap must open the camera again at once, so the static
        // camera field is set.
        view(R.id.fab_record).performClick(); // PPG: record again, "Always use camera" opens the camera at once
        idle();
        assertNotNull(ReflectionHelpers.getStaticField(FragmentPPG.class, "camera"));

        Jobs.drawer(activity, 9); // Settings
        ((PreferenceFragmentCompat) currentFragment()).findPreference("settings_tools").performClick();
        // Tapping settings_tools starts SettingsActivity. Its intent is taken from the shadow and
        // used to build that activity.
        Intent toSettings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // pref_buttons is inflated on its own with the settings activity as context, and its
        // buttons are tapped directly.
        View buttons = LayoutInflater.from(settings).inflate(R.layout.pref_buttons, null);
        buttons.findViewById(R.id.shareLogsBtn).performClick();
        // Sharing starts an intent that wraps the share intent in EXTRA_INTENT, and its
        // EXTRA_STREAM holds the file URIs.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URI uses the app's provider authority followed by the log's path under external
        // storage.
        assertEquals("content://srb.ctb.pulse.heartrate.camera.ecg4everybody.provider/ecg4everybody/smp/" + logs[0].getName(), uris.get(0).toString());

        buttons.findViewById(R.id.clearLogsBtn).performClick();
        // Clearing reports the number of deleted files, 1 here. A share tap afterwards finds no
        // logs and shows a toast instead of starting an intent.
        assertEquals("deleted: 1 files", ShadowToast.getTextOfLatestToast());
        buttons.findViewById(R.id.shareLogsBtn).performClick();
        assertEquals("no logs to share", ShadowToast.getTextOfLatestToast());
    }
}
