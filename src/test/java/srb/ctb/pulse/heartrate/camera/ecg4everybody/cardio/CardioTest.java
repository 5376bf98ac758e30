/*
 * Tests the cardio-zone screen. Setup stores age, resting and maximum rate in the preferences,
 * opens the screen and confirms its first dialog. One test reads the four zone bounds under each
 * formula button. The other records from the camera with a simulated finger whose rate rises, then
 * reads the shown rate and zone.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.cardio;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.CameraPulseTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cardio zones (CARDIO): the zone table for the entered age per formula, and the zone of the rate measured. */
@Config(instrumentedPackages = "srb.ctb.pulse.heartrate.camera.ecg4everybody")
public class CardioTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        CameraPulseTest.grantCameraAndForgetOldScreens();
        // age 40 gives a maximum of 180; a maximum below the resting rate is not taken
        prefs().edit().putString("age", "40").putString("restingHr", "60").putString("maxHr", "50").commit();
        startApp();
        Jobs.drawer(activity, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void zoneTableFollowsAgeAndFormula() {
        // 60, 70, 80 and 90 % of 180 give 108, 126, 144 and 162.
        assertZones("108 126 144 162", "Warm up 60-70% HR Max : 108 - 126");
        activity.findViewById(R.id.formula2).performClick();
        assertEquals("k", prefs().getString("cardioFormula", null));
        // Resting rate plus a share of the 180 − 60 = 120 bpm reserve: 60 + 0.6 × 120 = 132, up to
        // 60 + 0.9 × 120 = 168.
        assertZones("132 144 156 168", "Warm up 60-70% HR Max : 132 - 144");
        activity.findViewById(R.id.formula3).performClick();
        assertZones("140 150 160 170", "Warm up 60-70% HR Max : 140 - 150");
    }

    @Test
    public void captureShowsTheZoneOfTheMeasuredRate() throws Exception {
        activity.findViewById(R.id.startCardioBtn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordPPG).performClick();
        idle();
        TextView hr = activity.findViewById(R.id.startRecTxt), zone = activity.findViewById(R.id.cardioZoneTxt);
        // warming up from 75 to 135 bpm in 30 s: the first rate is below the 60 % zone (108)
        CameraPulseTest.Finger finger = new CameraPulseTest.Finger(t -> Math.min(135, 75 + 2 * t), true);
        finger.press(25, () -> hr.getText().toString().startsWith("HR:"));
        assertTrue(hr.getText().toString(), hrShown(hr) < 108);
        assertEquals("Out of Cardio Zone", zone.getText().toString());
        // Aerobic under the first formula runs from 126 up to 144; the simulated rate reaches 126
        // at 25.5 s.
        finger.press(40, () -> zone.getText().toString().equals("Aerobic"));
        assertEquals("Aerobic", zone.getText().toString());
        assertTrue(hr.getText().toString(), hrShown(hr) >= 126 && hrShown(hr) < 144);
    }

    private static int hrShown(TextView hr) {
        // Drops every non-digit, so "HR: 75 bpm" gives 75.
        return Integer.parseInt(hr.getText().toString().replaceAll("\\D", ""));
    }

    private void assertZones(String zones, String warmUp) {
        // The four bound labels are joined by spaces, and the user's calculation text is checked
        // for the warm-up line.
        assertEquals(zones, text(R.id.cardioGr60) + " " + text(R.id.cardioGr70) + " " + text(R.id.cardioGr80) + " " + text(R.id.cardioGr90));
        assertTrue(text(R.id.calcUser), text(R.id.calcUser).contains(warmUp));
    }
}
