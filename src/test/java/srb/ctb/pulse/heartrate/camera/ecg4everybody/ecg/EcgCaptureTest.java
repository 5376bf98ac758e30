/*
 * Tests ECG capture from an audio-coupled device and the processing behind it. EcgDevice produces
 * a frequency-modulated tone in real time through ShadowAudioRecord. The fragment's capture then
 * records it, the screen detects the device and shows the pulse, and after the auto-analysis time
 * it offers to save. Other tests feed ECGProces, Audio2ECG2 and the ECG view directly. The capture
 * and breathing singletons and the screen's listeners outlive each test, so stopCapture stops and
 * removes them. within and screen let the tests poll the looper and read what the view draws.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.BreathingMng;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.capturing.Audio2ECG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.capturing.Audio2ECG2;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.graph.ECGViewAnimated6Ch;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.ECGProces;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ECG from the audio-coupled device (drawer ECG_CAPT); its sound reaches the app through the AudioRecord shadow. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class EcgCaptureTest extends AppTest {

    /**
     * The device at the phone's 48 kHz input: a 19.5 kHz carrier, FM-modulated (about 2 bins at the R peak) by an ECG
     * beating at 75 bpm, 3 bpm up and down with breathing. A read returns once its samples are due, as a recording
     * does (the capture loop relies on it).
     */
    static class EcgDevice implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The peak of the generated wave in sample units; 0 gives silence.
         */
        private final double amplitude;
        /**
         * phase is the carrier's running phase in radians; beat is the position within the current
         * heartbeat, from 0 up to 1.
         */
        private double phase, beat;
        /**
         * n counts the samples produced; start is the time of the first read, used for pacing.
         */
        private long n, start;

        EcgDevice(double amplitude) {
            this.amplitude = amplitude;
        }

        @Override
        public int readInShortArray(short[] a, int off, int size, boolean blocking) {
            if (start == 0) start = System.currentTimeMillis();
            for (int i = 0; i < size; i++) {
                // Each sample advances the beat by rate / 60 / 48000, the rate swinging between 72
                // and 78 bpm once every 4 s (0.25 Hz); % 1 wraps into the next beat.
                beat = (beat + (75 + 3 * Math.sin(2 * Math.PI * 0.25 * n++ / 48000)) / 60 / 48000) % 1;
                // A narrow Gaussian peak at 0.3 of the beat plus a smaller, wider one at 0.6.
                double ecg = Math.exp(-Math.pow((beat - 0.3) / 0.015, 2)) + 0.2 * Math.exp(-Math.pow((beat - 0.6) / 0.06, 2));
                // The phase is accumulated rather than computed from time, so the frequency can
                // change without a jump; at the peak the carrier rises by up to 190 Hz.
                phase += 2 * Math.PI * (19500 + 190 * ecg) / 48000;
                a[off + i] = (short) (amplitude * Math.sin(phase));
            }
            try {
                // Sleeps until sample n is due, for example after 24000 samples until 500 ms past
                // the first read, so the reads keep real-time pace.
                Thread.sleep(Math.max(0, start + n * 1000 / 48000 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // The interrupt flag is kept so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    private FragmentECGCapt ecgScreen;

    @After
    public void stopCapture() {
        // Runs for every test; the screen's cleanup below applies only where a screen was opened.
        Audio2ECG.getInstance().stopCapturing();
        if (ecgScreen == null) return; // a case without the app
        BreathingMng.getInstance().stopIt();
        // the listeners the screen registered outlive this test's app
        Notifiers.getInstance().removeRecordingstartedListener(ecgScreen);
        Notifiers.getInstance().removeRecordingFinishedListener(ecgScreen);
        Notifiers.getInstance().removeDeviceDetectedListener(ecgScreen);
        Notifiers.getInstance().removeECG2ChRawDataListener(ecgScreen);
        Notifiers.getInstance().removeHRPPGListener(ecgScreen);
    }

    @Test
    public void fmEcgShowsPulseAndSavesRecord() throws Exception {
        // The recording ends on its own after 15 s and brings up the save dialog.
        prefs().edit().putString("autoAnalysisDuration", "15").commit();
        ECGViewAnimated6Ch graph = openEcgAndRecord(new EcgDevice(12000));
        assertTrue("device detected", within(12, () -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue("pulse", within(12, () -> screen(graph).startsWith("Pulse")));
        String shown = screen(graph);
        // Reads the number after "Pulse: " from the joined texts.
        int pulse = Integer.parseInt(shown.replaceAll("^Pulse: (\\d+) BPM.*", "$1"));
        // Within 2 bpm of the device's mean of 75, with at least one trace line drawn.
        assertTrue(shown, Math.abs(pulse - 75) <= 2 && !shown.endsWith("lines:0"));

        assertTrue("save dialog", within(20, () -> ShadowDialog.getLatestDialog().findViewById(R.id.activityRadioGroup) != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("report", () -> currentFragment() instanceof FragmentReport);
        HRDataDb rec = new DbHandler(activity).getLatestRecord();
        assertTrue("HR " + rec.getHr(), Math.abs(rec.getHr() - 75) <= 2);
        HRDataDb ecg = new DbHandler(activity).getEcgByHrvId(rec.getId());
        // The saved ECG is at 400 samples a second and holds more than 15 s of it, 6000 samples.
        assertEquals(400, ecg.getEcgFs());
        assertTrue(ecg.getEcgI().length > 15 * 400);
        // This is the first record, so the stored last id is 1.
        assertEquals(1, prefs().getInt("lastRecordId", 0));
    }

    @Test
    public void silenceFindsNoDevice() throws Exception {
        ECGViewAnimated6Ch graph = openEcgAndRecord(new EcgDevice(0));
        Dialog detecting = ShadowDialog.getLatestDialog();
        // Runs the looper for 8 s, since the condition never ends the wait early.
        within(8, () -> false);
        assertTrue(detecting.isShowing() && screen(graph).startsWith("Detecting the device.."));
        detecting.findViewById(R.id.btnCancelRecording).performClick();
        waitFor("stop", () -> screen(graph).startsWith("Recording finished."));
        assertFalse(detecting.isShowing());
        // the processing thread, waiting for sound when the stop came, ends too
        waitFor("processing ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Audio2ECGProcessing_")));
    }

    @Test
    public void recordingEndsOnStopWithAFullRingAndOnReadErrors() throws Exception {
        // a source that answers at once fills the ring faster than it is processed
        ECGViewAnimated6Ch graph = openEcgAndRecord(new ShadowAudioRecord.AudioRecordSource() {
        });
        Dialog detecting = ShadowDialog.getLatestDialog();
        // Two seconds of the unpaced source.
        within(2, () -> false);
        detecting.findViewById(R.id.btnCancelRecording).performClick();
        waitFor("stop", () -> screen(graph).startsWith("Recording finished."));

        // a recorder whose every read fails ends the recording by itself
        CountDownLatch finished = new CountDownLatch(1);
        Notifiers.RecordingFinishedListenerI ends = finished::countDown;
        Notifiers.getInstance().addRecordingFinishedListener(ends);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // A new recording starts with the failing source.
        ecgScreen.getView().findViewById(R.id.fab_record).performClick();
        boolean ended = finished.await(10, TimeUnit.SECONDS);
        // Removed before the assert, so a failure does not leave the listener registered.
        Notifiers.getInstance().removeRecordingFinishedListener(ends);
        assertTrue("read errors end the recording", ended);
    }

    @Test
    public void leftEcgScreenIsNoLongerCalledAndListensAgainWhenReopened() throws Exception {
        openEcg(new EcgDevice(0));
        Jobs.drawer(activity, MainActivity.DrawerScreenItems.HOME.getDrawerItemsOrder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its exit ends and it is destroyed
        // This start event would reach the screen that was left if it were still listening.
        Notifiers.getInstance().notifyAllStartedRecording();
        Jobs.drawer(activity, MainActivity.DrawerScreenItems.ECG_CAPT.getDrawerItemsOrder());
        ecgScreen = (FragmentECGCapt) currentFragment();
        Notifiers.getInstance().notifyAllStartedRecording();
        idle();
        // The reopened screen has registered again and shows detection on the start event.
        assertTrue(screen(ecgScreen.getView().findViewById(R.id.ecgviewanim)).startsWith("Detecting the device.."));
    }

    @Test
    public void ecgViewBaselineFollowsChunksOfAnyLength() {
        ECGViewAnimated6Ch view = new ECGViewAnimated6Ch(RuntimeEnvironment.getApplication());
        // A 400 × 300 size so that draw can build the screen data.
        view.layout(0, 0, 400, 300);
        view.draw(new Canvas()); // builds its screen data
        double[] ones = new double[41], twos = new double[41];
        Arrays.fill(ones, 1);
        Arrays.fill(twos, 2);
        // 30 chunks of 41 ones make 1230 samples, then 60 chunks of twos make 2460.
        for (int i = 0; i < 30; i++) view.addECG(ones, ones.length, 1d);
        for (int i = 0; i < 60; i++) view.addECG(twos, twos.length, 1d);
        // baselines every 1025 samples: 1, then (1.8 + 1) / 2 = 1.4, then (2 + 1.4) / 2 = 1.7
        ECGViewAnimated6Ch.ECGData[] shown = view.getScreenData();
        assertEquals(0.3, shown[shown.length - 1].I, 0.05);
    }

    @Test
    public void ecgBeatsAreTimedFromTheirSamples() throws Exception {
        // A synchronized list, since beats may be added from another thread while the test reads
        // it.
        List<Long> beats = new Vector<>();
        Notifiers.HBPPGListener hb = new Notifiers.HBPPGListener() {
            @Override
            public void onHB(long timestamp) {
                beats.add(timestamp);
            }

            @Override
            public void onRR(int rr, int rrSpAvg) {
            }
        };
        Notifiers.getInstance().addHBPPGListener(hb);
        ECGProces ecg = ECGProces.getInstance();
        // Reset so that the recording start and beat detection begin with this data.
        ecg.reset();
        // 8 s at 400 samples/s, a beat every 320 samples (75 bpm), the first at sample 96 (240 ms)
        double[] chunk = new double[100];
        for (int n = 0; n < 3200; n += chunk.length) {
            // A Gaussian 15 samples wide, centred where the sample index mod 320 is 96.
            for (int i = 0; i < chunk.length; i++) chunk[i] = Math.exp(-Math.pow(((n + i) % 320 - 96) / 15.0, 2));
            ecg.onECG(chunk, null, chunk.length);
        }
        within(5, () -> !beats.isEmpty());
        Notifiers.getInstance().removeHBPPGListener(hb);
        // The beat is timed from the recording start: 96 / 400 s = 240 ms, within 40 ms.
        assertEquals(240, beats.get(0) - ecg.getStartRecordingTs(), 40);
    }

    @Test
    public void audio2Ecg2ShowsSilenceAfterSoundAsAFlatSpectrum() throws Exception {
        // 0.1 s of a 19.5 kHz tone, then silence
        short[] sound = new short[48161];
        for (int n = 0; n < 4800; n++) sound[n] = (short) (10000 * Math.sin(2 * Math.PI * 19500 * n / 48000));
        Audio2ECG2.getInstance().processAudioSmps(sound, 0, sound.length);
        double[][] spectra = Audio2ECG2.getInstance().getECGFFT();
        // Rows are frequency bins and columns are windows; the wait ends once the last cell is
        // non-zero.
        waitFor("spectra", () -> spectra[spectra.length - 1][spectra[0].length - 1] != 0);
        // window 100 starts 16000 samples in, in the silence
        for (double[] bin : spectra) assertEquals(spectra[0][100], bin[100], 0);
    }

    /** Runs the main looper until the condition holds or the seconds pass (the device's sound comes in real time). */
    private static boolean within(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, running the main looper each time, until the condition holds or the
        // deadline passes.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        // A final idle before the last check, whose result is returned rather than asserted, so
        // callers can use within just to let time pass.
        idle();
        return condition.getAsBoolean();
    }

    private ECGViewAnimated6Ch openEcgAndRecord(ShadowAudioRecord.AudioRecordSource source) throws InterruptedException {
        openEcg(source);
        return record();
    }

    private void openEcg(ShadowAudioRecord.AudioRecordSource source) {
        // The source is set before the app starts, so the recording reads from it.
        ShadowAudioRecord.setSource(source);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startApp();
        // Opens the ECG screen and confirms its first dialog.
        Jobs.drawer(activity, MainActivity.DrawerScreenItems.ECG_CAPT.getDrawerItemsOrder());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ECGViewAnimated6Ch record() throws InterruptedException {
        ecgScreen = (FragmentECGCapt) currentFragment();
        ecgScreen.getView().findViewById(R.id.fab_record).performClick();
        // the capture thread starts the recording, and the screen then posts its device dialog
        waitFor("device dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btnOneChannelDevice) != null);
        return ecgScreen.getView().findViewById(R.id.ecgviewanim);
    }

    /** What the ECG view draws: its texts, then the number of trace lines. */
    private static String screen(ECGViewAnimated6Ch view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        StringBuilder s = new StringBuilder();
        // Each drawn text is followed by |, then the line count is added; lines:0 means no trace
        // was drawn.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) s.append(drawn.getDrawnTextEvent(i).text).append('|');
        return s + " lines:" + drawn.getLinePaintHistoryCount();
    }
}
