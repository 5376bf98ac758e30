/*
 * Checks the breathing guide as the user meets it: the phase labels and timings set by seek bars
 * and presets, the vibration pattern for each phase, the circle's drawn size, and whether the
 * audio track writes sound. A shadowed AudioTrack makes each write take real time and logs it into
 * a shared static list. Trace runs an action, then samples the vibrator pattern, a fresh draw of
 * the circle, and that list on the test thread for a fixed span, timing everything from the inhale
 * buzz. The BreathingMng singleton is stopped after each test.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Breathing exercise (drawer BREATHING): the guide's phases in the circle, the sound and the vibration. */
@Config(shadows = BreathingTest.PlayingAudioTrack.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BreathingTest extends AppTest {

    /** 16-bit stream writes take as long as their sound plays, as on a device; each is noted: time, and 1 if not silent. */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and guarded by its own lock, because the guide's audio thread appends to it while
         * the test thread clears and copies it.
         */
        static final List<long[]> played = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) throws InterruptedException {
            long sound = 0;
            // ORs a flag over the chunk, so a chunk counts as silent only when every sample in it
            // is zero.
            for (int i = off; i < off + size; i++) sound |= data[i] != 0 ? 1 : 0;
            synchronized (played) {
                played.add(new long[]{System.currentTimeMillis(), sound});
            }
            // Blocks for the chunk's play time at 16000 samples a second (1600 shorts sleep 100
            // ms), so the logged times follow the sound as heard.
            Thread.sleep(size * 1000L / 16000);
            return size;
        }
    }

    @After
    public void stopGuide() {
        BreathingMng.getInstance().stopIt();
    }

    /** What the user meets after the action for ms from the next inhale buzz (or for ms when none comes); times in s from it. */
    private class Trace {
        final List<Double> buzzAt = new ArrayList<>();
        final List<Long> buzzLength = new ArrayList<>();
        final List<double[]> circle = new ArrayList<>();
        final List<long[]> sound = new ArrayList<>();
        long t0;

        Trace(View view, Runnable action, int ms) throws InterruptedException {
            ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
            Thread.sleep(300); // the buzz of an earlier restart comes first
            // A buzz is recognised by the pattern array changing identity, so two buzzes with
            // equal lengths still count as separate events.
            long[] last = vibrator.getPattern();
            action.run();
            synchronized (PlayingAudioTrack.played) {
                // Audio written before the action is dropped, so the trace holds only sound from
                // the run under test.
                PlayingAudioTrack.played.clear();
            }
            long start = System.currentTimeMillis();
            // Until the first inhale buzz the window is ms from start; once t0 is set it becomes
            // ms from t0, so the window follows the buzz.
            for (long now = start; t0 == 0 ? now < start + ms : now < t0 + ms; now = System.currentTimeMillis()) {
                if (vibrator.getPattern() != last) {
                    last = vibrator.getPattern();
                    // each seek bar that a preset moves restarts the guide: its burst of inhale buzzes counts from the last
                    if (Arrays.stream(last).sum() == 350 && (t0 == 0 || buzzAt.size() == 1 && now - t0 < 500)) {
                        // A pattern totalling 350 ms marks an inhale; a second one within 500 ms
                        // of a lone first buzz comes from a later restart, so t0 moves to it and
                        // the earlier entries are cleared.
                        t0 = now;
                        buzzAt.clear();
                        buzzLength.clear();
                    }
                    if (t0 != 0) {
                        buzzAt.add((now - t0) / 1000.0);
                        buzzLength.add(Arrays.stream(last).sum());
                    }
                }
                Canvas canvas = new Canvas();
                view.draw(canvas);
                ShadowLegacyCanvas drawn = Shadow.extract(canvas);
                // The size is diameter over the view's shorter side, so 1 means a circle that
                // fills the view; the first drawn circle is taken as the guide's.
                circle.add(new double[]{now, 2 * drawn.getDrawnCircle(0).radius / Math.min(view.getWidth(), view.getHeight())});
                idle();
                // The guide runs on real time, so the loop sleeps 20 ms between samples after
                // running the main looper.
                Thread.sleep(20);
            }
            synchronized (PlayingAudioTrack.played) {
                sound.addAll(PlayingAudioTrack.played);
            }
        }

        /** The circle's size (1 = full) around t. */
        double circle(double t) {
            // Averages the samples within 60 ms of t; getAsDouble throws if none fall there, for
            // example when t lies past the trace's end.
            return circle.stream().filter(c -> Math.abs(c[0] - t0 - 1000 * t) < 60).mapToDouble(c -> c[1]).average().getAsDouble();
        }

        /** Whether the sound plays (1) or is muted (0) through the half second around t. */
        List<Long> sound(double t) {
            // Gives the distinct flags within 250 ms of t: [1] for sound only, [0] for silence
            // only, or both when the window straddles a change.
            return sound.stream().filter(p -> Math.abs(p[0] - t0 - 1000 * t) < 250).map(p -> p[1]).distinct().collect(Collectors.toList());
        }
    }

    @Test
    public void settingsAndPresetsTimeThePhases() throws Exception {
        startApp();
        Jobs.drawer(activity, MainActivity.DrawerScreenItems.BREATHING.getDrawerItemsOrder());
        View screen = currentFragment().getView();
        View circle = screen.findViewById(R.id.breathingView);
        // This click turns vibration on, so Trace can time the phases by their buzzes.
        screen.findViewById(R.id.vibrateSwitch).performClick();
        // first opening: the guide (restarted by the switch) runs the timings that the screen shows
        assertEquals("Inhale: 4 s Hold Breath: 1 s Exhale: 5 s Pause: 0 s", labels(screen));
        // The period is the sum of the phases: 4 + 1 + 5 + 0 s = 10000 ms.
        assertEquals(10000, BreathingMng.getInstance().getBreathingPeriodMS(), 0);
        ((SeekBar) screen.findViewById(R.id.inhaleSeekBar)).setProgress(10);
        ((SeekBar) screen.findViewById(R.id.holdInhSeekBar)).setProgress(15);
        ((SeekBar) screen.findViewById(R.id.exhaleSeekBar)).setProgress(10);
        // The last bar is moved inside the trace, so the restart it causes is the one timed; the
        // three bars set before it restarted the guide earlier.
        Trace trace = new Trace(circle, () -> ((SeekBar) screen.findViewById(R.id.holdExhaleSeekBar)).setProgress(15), 7600);
        assertEquals("Inhale: 2 s Hold Breath: 1.5 s Exhale: 2 s Pause: 1.5 s", labels(screen));
        // inhale, hold, exhale, pause buzzes (their lengths 350, 100, 700, 200 ms), then the next inhale
        assertEquals(Arrays.asList(350L, 100L, 700L, 200L, 350L), trace.buzzLength);
        // These sit near the phase ends 2, 2 + 1.5 = 3.5, 5.5 and 7 s; the asserts allow 0.4 s for
        // buzz latency and the 20 ms sampling.
        double[] due = {0, 2.1, 3.5, 5.6, 7.2};
        for (int i = 0; i < due.length; i++) assertEquals(due[i], trace.buzzAt.get(i), 0.4);
        // Mid-phase samples: half size mid inhale (1 s), full through the hold (2.75 s), half
        // again mid exhale (4.5 s), and near zero in the pause (6.25 s).
        assertEquals(0.5, trace.circle(1), 0.15);
        assertEquals(1, trace.circle(2.75), 0.01);
        assertEquals(0.5, trace.circle(4.5), 0.15);
        assertTrue(trace.circle(6.25) < 0.1);
        // Sound plays while breathing in or out and is silent through both holds.
        assertEquals(Arrays.asList(1L), trace.sound(1));
        assertEquals(Arrays.asList(0L), trace.sound(2.75));
        assertEquals(Arrays.asList(1L), trace.sound(4.5));
        assertEquals(Arrays.asList(0L), trace.sound(6.25));
        // 15 / 4 is integer division, so the expected volume is 3.
        assertEquals(15 / 4, volume());

        // The preset is traced like a seek bar, and its restart starts the timing.
        trace = new Trace(circle, () -> screen.findViewById(R.id.easyBreath).performClick(), 7600);
        assertEquals("Inhale: 3 s Hold Breath: 0 s Exhale: 4 s Pause: 0 s", labels(screen));
        // A period of 3 + 4 = 7 s gives 60 / 7 ≈ 8.6 breaths a minute and 1 / 7 ≈ 0.14 Hz.
        assertEquals("Breathing frequency: 8.6 BPM Breathing period: 7 s \u00a0~f: 0.14 Hz", text(screen, R.id.breathingFreqText) + " " + text(screen, R.id.breathingPeriodText));
        // The zero-second hold and pause give no buzz, so only the inhale, the exhale and the next
        // inhale appear, at 0, about 3 and about 7 s.
        assertEquals(Arrays.asList(350L, 700L, 350L), trace.buzzLength);
        assertEquals(3.0, trace.buzzAt.get(1), 0.4);
        assertEquals(7.2, trace.buzzAt.get(2), 0.4);
    }

    @Test
    public void allGuidesOffStopsTheGuide() throws Exception {
        startApp();
        Jobs.drawer(activity, MainActivity.DrawerScreenItems.BREATHING.getDrawerItemsOrder());
        View screen = currentFragment().getView();
        // The volume is awaited as 3 before the switches change it, so the later 0 shows the
        // effect of the audio switch.
        waitFor("sound at a quarter of the volume", () -> volume() == 15 / 4);
        screen.findViewById(R.id.visualSwitch).performClick();
        Trace trace = new Trace(screen.findViewById(R.id.breathingView), () -> screen.findViewById(R.id.audioSwitch).performClick(), 1500);
        // With no buzz t0 stays 0, so the trace runs 1500 ms from the action; in that time there
        // is no buzz and no written audio.
        assertTrue(trace.buzzAt.isEmpty() && trace.sound.isEmpty());
        // A single distinct size means the circle stays still.
        assertEquals(1, trace.circle.stream().mapToDouble(c -> c[1]).distinct().count());
        assertEquals(0, volume());
    }

    private int volume() {
        return activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String labels(View screen) {
        return text(screen, R.id.inhaleLab) + " " + text(screen, R.id.holdInhLab) + " " + text(screen, R.id.exhaleLab) + " " + text(screen, R.id.holdExhaleLab);
    }
}
