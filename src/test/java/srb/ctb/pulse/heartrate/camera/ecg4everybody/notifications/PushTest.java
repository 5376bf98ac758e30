/*
 * Robolectric tests of push handling. push turns key/value pairs into a RemoteMessage, passes it
 * straight to MyFirebaseMessagingService and returns the notification with id 23. homeAsGuest then
 * opens Home, and each test follows the dialog there to a report or to the groups page.
 * Jobs.resetSingletons runs before each test so that state from other tests does not carry over.
 * The Config shadow replaces the groups WebView with PostingWebView, which records the data posted
 * to it.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.crowdsourcing.WebPagesTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.group.FragmentGroups;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.ReportTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push posts notification 23 and leaves flags in the preferences; Home then shows the matching dialog. */
@org.robolectric.annotation.Config(shadows = WebPagesTest.PostingWebView.class)
public class PushTest extends AppTest {

    @Before
    public void reset() {
        Jobs.resetSingletons();
    }

    private static Notification push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments come in key, value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        // setupService creates the service through its lifecycle, and the message is handed to
        // onMessageReceived directly.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(b.build());
        // Null if no notification with id 23 was posted.
        return shadowOf(notifications()).getNotification(23);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A stored recording of n 900/1100 ms intervals (60 bpm), uploaded as record csId. */
    private static void uploaded(int n, String csId) {
        // Intervals of 900 and 1100 ms average 1000 ms, so 60 bpm.
        long row = ReportTest.seed(ReportTest.beats(System.currentTimeMillis() - 3_600_000L, ReportTest.alternating(n, 1000, 100)), "Resting");
        // Links the stored row to the crowdsourcing id, which a push's data field names.
        new DbHandler(RuntimeEnvironment.getApplication()).updateCsDataId(row, csId);
    }

    @Test
    public void crowdsourcingPushShowsDialogAndOpensTheRecord() throws Exception {
        uploaded(40, "7");
        uploaded(8, "8"); // 7.2 s: too short for a report
        // The data value "7" selects the first, long enough recording.
        Notification n = push("action", "cwd", "data", "7", "title", "New comment", "message", "Nice record");
        assertEquals("New comment", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nice record", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(prefs().getBoolean("hasCwdNotification", false));

        homeAsGuest();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New comment", shadowOf(d).getTitle().toString());
        assertEquals("Nice record", ((TextView) shadowOf(d).getView()).getText().toString());
        // Showing the dialog also cancels the notification and removes the flag.
        assertNull(shadowOf(notifications()).getNotification(23));
        assertFalse(prefs().contains("hasCwdNotification"));
        assertEquals("See record", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the report", () -> currentFragment() instanceof FragmentReport && currentFragment().isResumed());
        assertEquals("HR: 60 BPM", ((TextView) activity.findViewById(R.id.labelStatHr)).getText().toString());

        // the short record: the report sends the user back to Home at once (Home's view still leaving with its exit animation)
        push("action", "cwd", "data", "8", "title", "Short one", "message", "?");
        // Going back from the report to Home lets Home show the dialog for the second push.
        activity.onBackPressed();
        idle();
        // The button is found by its text.
        Jobs.button("See record").performClick();
        idle();
        // Real time passes so that work on other threads can finish before the fragment is
        // checked.
        Thread.sleep(300); // nor does an upload's answer bring the report back
        idle();
        assertTrue(currentFragment() instanceof FragmentHome);
        assertEquals("There was an error processing your record, please try again later or contact support", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupPushesOpenGroups() {
        // The flag is set first so that the test can show a groups push clears it.
        prefs().edit().putBoolean("hasCwdNotification", true).commit();
        push("action", "groups", "action_destination", "admin_call", "title", "Call from runners",
                "data", "{\"group_id\":\"5\",\"called_username\":\"mika\",\"group_name\":\"runners\",\"admin_username\":\"boss\"}");
        assertFalse("not a crowdsourcing push", prefs().contains("hasCwdNotification"));
        homeAsGuest();
        Jobs.button("Accept call").performClick();
        idle();
        assertTrue(currentFragment() instanceof FragmentGroups);
        WebPagesTest.PostingWebView web = Shadow.extract(activity.findViewById(R.id.groupsWebview));
        // The posted form data ends with the fields taken from the push's JSON data.
        assertTrue(web.posts.get(0), web.posts.get(0).endsWith("&call_by_admin_group_id=5&called_username=mika&group_name=runners&admin_username=boss"));

        push("action", "groups", "action_destination", "message", "title", "Runners", "message", "Training at 6");
        Jobs.drawer(activity, 1); // Home
        Jobs.button("View groups").performClick();
        idle();
        assertTrue(currentFragment() instanceof FragmentGroups);
        // Home removes the stored action once it has been handled.
        assertFalse(prefs().contains("action"));
    }
}
