/*
 * Starts from the home screen as a guest and opens the settings fragment through the drawer. One
 * test picks an analysis duration in the list dialog. It then starts a PPG recording from home and
 * checks that the round progress bar takes that duration as its maximum. The other test opens the
 * tools screen in SettingsActivity and uses its buttons: clearing logs, and inviting to a group
 * without and then with a group name. The helpers chooseInDrawer and clickPreference click real
 * rows, then idle so that posted UI work runs before the next lookup.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.SettingsActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.FragmentPPG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.LogFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the settings screen from the drawer, a setting reaching the capture screen, SettingsActivity's buttons. */
public class SettingsTest extends AppTest {

    /**
     * These are row positions in the drawer list; setUp relies on 9 leaving SettingsFragment as
     * the current fragment, which clickPreference casts to.
     */
    private static final int SETTINGS = 9, HOME = 1;

    @Before
    public void setUp() {
        // Permissions and a mounted external storage are set before homeAsGuest starts the app, so
        // the app sees them from its first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        homeAsGuest();
        chooseInDrawer(SETTINGS);
    }

    @Test
    public void analysisDurationReachesCaptureScreen() {
        clickPreference("autoAnalysisDuration");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = choice.getListView();
        // Index 1 is the list's second choice, which the test expects to be stored as the string
        // "15"; performItemClick needs a row view, so one is built from the adapter.
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
        idle();
        assertEquals("15", prefs().getString("autoAnalysisDuration", null));

        // Back home, the record button opens a dialog whose recordPPG choice shows FragmentPPG;
        // the analysis progress bar there must have the stored 15 as its maximum.
        chooseInDrawer(HOME);
        activity.findViewById(R.id.fab_record).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordPPG).performClick();
        idle();
        assertTrue(currentFragment() instanceof FragmentPPG);
        assertEquals(15, ((ProgressBar) activity.findViewById(R.id.analysisProgressRound)).getMax());
    }

    @Test
    public void toolsClearLogsAndInvite() {
        // Writing one line and closing the file leaves exactly one log file, so the clear button
        // below must report 1 deletion and leave 0 files.
        LogFile log = new LogFile("tester");
        log.commitToFileNL("ppg");
        log.closeECGFile();
        assertEquals(1, new LogFile(null).getLogsFiles().length);

        clickPreference("settings_tools");
        // The tools preference starts SettingsActivity instead of opening inside the fragment;
        // Robolectric only records that intent, so the activity is built from it by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity tools = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ListView list = tools.getListView();
        PreferenceScreen toolsScreen = (PreferenceScreen) tools.findPreference("settings_tools");
        ListAdapter items = list.getAdapter();
        // The nested PreferenceScreen shows its dialog only when its own row in the ListView is
        // clicked, so the loop finds that row by identity with the preference.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == toolsScreen) list.performItemClick(items.getView(i, null, list), i, i);
        }
        idle();
        Dialog buttons = toolsScreen.getDialog();

        buttons.findViewById(R.id.clearLogsBtn).performClick();
        assertEquals("deleted: 1 files", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new LogFile(null).getLogsFiles().length);

        // With no user_code the invite button only shows a toast and starts nothing; once
        // user_code is "Runners" it starts an activity whose EXTRA_INTENT carries invite text
        // naming that group.
        buttons.findViewById(R.id.inviteShareGroup).performClick();
        assertEquals("Please specify Group Name, than invite people to the group", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tools).getNextStartedActivity());

        prefs().edit().putString("user_code", "Runners").commit();
        buttons.findViewById(R.id.inviteShareGroup).performClick();
        Intent invite = shadowOf(tools).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith("This is invite to the group: \"Runners\""));
    }

    /**
     * Opens the drawer, clicks the row at pos, and idles so the chosen screen is in place before
     * the caller looks for its views.
     */
    private void chooseInDrawer(int pos) {
        activity.openDrawer();
        idle();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        idle();
    }

    /** Taps the settings screen's row of the preference with this key. */
    private void clickPreference(String key) {
        SettingsFragment settings = (SettingsFragment) currentFragment();
        RecyclerView list = settings.getListView();
        // The preference adapter maps the key to its row; scrolling there first makes RecyclerView
        // bind a holder for it, since findViewHolderForAdapterPosition returns null for rows not
        // laid out.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }
}
