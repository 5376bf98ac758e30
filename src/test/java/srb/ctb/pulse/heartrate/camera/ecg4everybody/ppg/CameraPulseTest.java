package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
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

    /** A finger that slips off the lens for one frame, and again a second later, stays measured: each slip gets its own 500 ms. */
    @Test
    public void briefSlipsOfTheFingerKeepTheMeasurement() throws Exception {
        byte[] red = new byte[32 * 24 * 3 / 2], grey = red.clone();
        for (int i = 0; i < red.length; i++) {
            red[i] = (byte) (i < 32 * 24 ? 100 : i % 2 == 0 ? 255 : 100);
            grey[i] = (byte) (i < 32 * 24 ? 100 : 128);
        }
        PPGProcess ppg = PPGProcess.getInstance();
        PPGProcesInterpDeriv deriv = PPGProcesInterpDeriv.getInstance();
        ppg.reset();
        deriv.reset();
        ppg.setWidthHeight(32, 24);
        deriv.setWidthHeight(32, 24);
        for (int n = 0; n < 120; n++) {
            // in red after 2.3 s; slips at 2.6 s and 3.6 s
            byte[] frame = n == 80 || n == 110 ? grey : red;
            ppg.decodeYUV420SPtoSum(frame);
            deriv.decodeYUV420SPtoSum(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        Field inRed = PPGProcesInterpDeriv.class.getDeclaredField("inRed");
        inRed.setAccessible(true);
        assertTrue(ppg.isInRed());
        assertTrue((Boolean) inRed.get(deriv));
    }

    /** A camera that keeps its own frame rate: it refuses a fixed 30 fps range. */
    @Implements(Camera.class)
    public static class ShadowOwnRateCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            p.setPreviewFpsRange(10000, 30000);
            return p;
        }

        @Implementation
        protected void setParameters(Camera.Parameters p) {
            int[] fps = new int[2];
            p.getPreviewFpsRange(fps);
            if (fps[0] == 30000)
                throw new RuntimeException("setParameters failed");
            super.setParameters(p);
        }
    }

    /** The camera thread releases the camera when the screen is finishing, and previews at the camera's own rate. */
    @Test
    @Config(shadows = ShadowOwnRateCamera.class)
    public void cameraThreadReleasesOnFinishAndKeepsTheCamerasRate() throws Exception {
        startApp();
        activity.finish();
        CameraPreviewHandlerThread thread = CameraPreviewHandlerThread.getInstance();
        thread.startCameraPreview();
        awaitCameraThread(thread);
        assertTrue(thread.isAlive());
        assertEquals(null, thread.getCamera());

        thread.setSurfaceViewPreview(new SurfaceView(activity));
        thread.startCameraPreview();
        awaitCameraThread(thread);
        assertTrue(thread.isAlive());
        assertTrue(shadowOf(thread.getCamera()).isPreviewing());
        thread.quit();
    }

    /** Waits until the camera thread has run what was posted to it, or has died. */
    private static void awaitCameraThread(CameraPreviewHandlerThread thread) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(done::countDown);
        for (int i = 0; i < 100 && thread.isAlive() && !done.await(50, TimeUnit.MILLISECONDS); i++) ;
    }

    /** The age from the pulse wave: a rounded wave gives no estimate, and three estimates give the mean of the lower two. */
    @Test
    @SuppressWarnings("unchecked")
    public void ageByPulseWave() throws Exception {
        AgeByPPG age = new AgeByPPG();
        double[] wave = new double[1000];
        for (int i = 0; i < wave.length; i++)
            wave[i] = 1000 * Math.sin(2 * Math.PI * i / 80);
        age.processAgeByPPG(wave, 75);
        assertEquals("", age.getAgesStr());
        Field ages = AgeByPPG.class.getDeclaredField("ages");
        ages.setAccessible(true);
        ((Vector<Double>) ages.get(age)).addAll(Arrays.asList(40.0, 42.0, 44.0));
        assertEquals(41, age.getAge());
    }

    /** The baseline filters: a constant level leaves the high-pass at 0, a ramp leaves no rest after its sliding mean. */
    @Test
    public void filtersRemoveTheBaseline() {
        Filters.HpFilt hp = new Filters.HpFilt();
        int y = 0;
        for (int i = 0; i < 64; i++)
            y = hp.process(100);
        assertEquals(0, y);
        double[] ramp = new double[20], out = new double[20];
        for (int i = 0; i < ramp.length; i++)
            ramp[i] = i;
        Filters.maRem(ramp, out, 5);
        for (double v : out)
            assertEquals(0, v, 1e-9);
    }

    /** A listener that leaves when a recording finishes does not keep the next one from hearing it. */
    @Test
    public void listenerLeavingOnFinishLetsTheNextHearIt() {
        Notifiers n = Notifiers.getInstance();
        boolean[] heard = new boolean[1];
        Notifiers.RecordingFinishedListenerI leaving = new Notifiers.RecordingFinishedListenerI() {
            @Override
            public void onRecordingFinished() {
                n.removeRecordingFinishedListener(this);
            }
        };
        Notifiers.RecordingFinishedListenerI staying = () -> heard[0] = true;
        n.addRecordingFinishedListener(leaving);
        n.addRecordingFinishedListener(staying);
        n.notifyAllFinishedRecording();
        n.removeRecordingFinishedListener(staying);
        assertTrue(heard[0]);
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
