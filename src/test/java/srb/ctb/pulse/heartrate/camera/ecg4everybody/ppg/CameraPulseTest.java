package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;

import backend.Backend;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera pulse (CAPTURING) and HR recovery (RECOVERING): a fingertip on the lit lens as NV21 preview
 * frames. The app times frames by System.currentTimeMillis(); with the app's classes instrumented that
 * is Robolectric's clock, which the finger advances frame by frame.
 */
@Config(instrumentedPackages = "srb.ctb.pulse.heartrate.camera.ecg4everybody")
public class CameraPulseTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        grantCameraAndForgetOldScreens();
    }

    /** The user lets the app use the camera; what earlier tests left in the app's singletons goes. */
    public static void grantCameraAndForgetOldScreens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HRVAnalysis.getInstance().reset();
        HRVAnalysis.getInstance().setInCardioRec(false);
        for (Field f : Notifiers.class.getDeclaredFields()) {
            if (f.getType() == Vector.class) {
                ((Vector<?>) f.get(Notifiers.getInstance())).removeIf(l -> l instanceof Fragment || l instanceof Activity);
            }
        }
    }

    @Test
    public void pulseIsShownSavedAndReported() throws Exception {
        prefs().edit().putString("autoAnalysisDuration", "15").commit();
        startApp();
        activity.findViewById(R.id.startStopToolbarImBtn).performClick();
        idle();
        // a resting pulse of 72 bpm, breathing sways it by 4 bpm
        new Finger(t -> 72 + 4 * Math.sin(t * 2 * Math.PI / 5), true).press(40, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(72, hrShown(), 4);
        assertTrue(series("hrSer").getItemCount() > 0);
        assertTrue(series("rrScatterSer").getItemCount() > 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.activityResting)).setChecked(true);
        saveAsGuest(dialog);
        HRDataDb row = new DbHandler(activity).getLatestRecord();
        assertEquals(72, row.getHr(), 4);
        assertEquals(HRVAnalysis.getInstance().getRMSSD(), row.getRmssd());
        assertTrue(row.getRmssd() > 0);
        assertEquals("Resting", row.getActivity());
        assertEquals(row.getId(), HRVAnalysis.getInstance().getHRDBId());
        assertEquals(row.getHr(), uploaded().get("hr").getAsInt());
    }

    @Test
    public void noFingerNoPulse() throws Exception {
        startApp();
        activity.findViewById(R.id.startStopToolbarImBtn).performClick();
        idle();
        new Finger(t -> 72, false).press(12, () -> false);
        assertFalse(PPGProcess.getInstance().isInRed());
        assertEquals(0, PPGProcess.getInstance().getPpgRawLen());
        assertFalse(label().startsWith("HR:"));
    }

    @Test
    public void recoveryRunsSixtySecondsAndScoresTheFall() throws Exception {
        prefs().edit().putString("autoAnalysisDuration", "15").commit();
        startApp();
        Jobs.drawer(activity, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // from 96 bpm the rate falls by 20 bpm a minute
        new Finger(t -> 96 - 20 * t / 60, true).press(90, () -> ShadowDialog.getLatestDialog().findViewById(R.id.hrvScore) != null);
        assertTrue(HRVAnalysis.getInstance().getLengthMs() > 60000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String score = ((TextView) dialog.findViewById(R.id.hrvScore)).getText().toString();
        assertTrue(score, score.matches("Your HR Recovery is: \\d+ \\[bpm\\]"));
        assertEquals(20, Integer.parseInt(score.replaceAll("\\D", "")), 3);
        saveAsGuest(dialog);
        HRDataDb row = new DbHandler(activity).getLatestRecord();
        assertEquals("Post-Exercising", row.getActivity());
        assertEquals("recovering", row.getNote());
        assertEquals(5, uploaded().get("activity").getAsInt());
        assertEquals(Integer.parseInt(score.replaceAll("\\D", "")), uploaded().get("hr_recovery").getAsInt());
    }

    /** NV21 320x240 preview frames at 30 fps of a lit fingertip whose red falls as each beat fills the skin. */
    public static class Finger {
        static final int W = 320, H = 240, FRAME_MS = 33;
        final byte[] frame = new byte[W * H * 3 / 2];
        final DoubleUnaryOperator bpm;
        final long start = SystemClock.uptimeMillis();
        long last = start;
        double phase;

        /** bpm: the rate at second t from now; red: a finger on the lens, or a dim grey scene. */
        public Finger(DoubleUnaryOperator bpm, boolean red) {
            this.bpm = bpm;
            for (int i = W * H; i < frame.length; i += 2) {
                frame[i] = (byte) (red ? 200 : 128);
                frame[i + 1] = (byte) (red ? 100 : 128);
            }
        }

        /** Frames for at most the given seconds of the app's clock, until the condition holds; the pulse follows that clock. */
        public void press(int seconds, BooleanSupplier until) throws Exception {
            Field f = PPGProcess.class.getDeclaredField("executor");
            f.setAccessible(true);
            ExecutorService processing = (ExecutorService) f.get(null);
            // view animations (the cardio pointer) then take no clock time of their own
            ShadowChoreographer.setPaused(true);
            long end = SystemClock.uptimeMillis() + seconds * 1000L;
            for (long now = last; now < end && !until.getAsBoolean(); now = SystemClock.uptimeMillis()) {
                phase = (phase + (now - last) * bpm.applyAsDouble((now - start) / 1000.0) / 60000) % 1;
                last = now;
                double blood = phase < 0.15 ? phase / 0.15 : (1 - phase) / 0.85;
                Arrays.fill(frame, 0, W * H, (byte) 100);
                Arrays.fill(frame, 0, (int) (blood * W * H / 2), (byte) 90);
                Camera camera = camera();
                if (camera != null) shadowOf(camera).invokePreviewCallback(frame);
                processing.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            }
            ShadowChoreographer.setPaused(false);
            // the frame a paused choreographer still owes (its barrier holds back the main looper's messages)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        }
    }

    static Camera camera() throws Exception {
        Field f = FragmentPPG.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(null);
    }

    /** The guest fills age and sex and presses Analyse; the record is saved, uploaded and its report opens. */
    private void saveAsGuest(AlertDialog dialog) throws Exception {
        ((EditText) dialog.findViewById(R.id.ageGuest)).setText("40");
        ((RadioButton) dialog.findViewById(R.id.radioMale)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the report", () -> currentFragment() instanceof FragmentReport);
    }

    /** The record the back-end stand-in stored last. */
    private static JsonObject uploaded() throws Exception {
        Field recs = Backend.class.getDeclaredField("recs");
        recs.setAccessible(true);
        List<?> list = (List<?>) recs.get(null);
        Object rec = list.get(list.size() - 1);
        Field json = rec.getClass().getDeclaredField("json");
        json.setAccessible(true);
        return (JsonObject) json.get(rec);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.startRecTxt)).getText().toString();
    }

    private int hrShown() {
        String s = label();
        assertTrue(s, s.matches("HR: \\d+ bpm"));
        return Integer.parseInt(s.replaceAll("\\D", ""));
    }

    private XYSeries series(String name) throws Exception {
        Field f = FragmentPPG.class.getDeclaredField(name);
        f.setAccessible(true);
        return (XYSeries) f.get(currentFragment());
    }
}
