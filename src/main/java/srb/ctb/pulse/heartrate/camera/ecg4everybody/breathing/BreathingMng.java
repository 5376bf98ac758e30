/*
 * Paces a repeating inhale, hold, exhale and pause cycle and drives three cues from it: the circle
 * in a BreathingView, the smoothing and mute state of a BreathingAudio thread, and vibration
 * pulses. One shared instance holds all the state. startIt() first stops any running cycle,
 * reloads the four phase lengths from preferences, starts a fresh audio thread if audio is
 * enabled, fetches or drops the vibrator, then schedules a Timer task every stepMs. On the timer
 * thread, that task reads currTime to fire phase-boundary vibrations, advances it one step, and
 * updates view and audio for the phase it lands in. stopIt() cancels the timer and stops the
 * audio.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class BreathingMng {
    private static final String TAG = "CTB";

    private static DecimalFormat oneDecimalFormatter = new DecimalFormat("#.#");

    /**
     * Built when the static instance is created during class initialization, so
     * MainActivity.getInstance() must already return an activity; startIt() replaces this or sets
     * it to null.
     */
    Vibrator vibrator = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

    private static BreathingMng instance = new BreathingMng();
    private BreathingView breathingView;
    private BreathingAudio breathingAudio;
    private Context context;
    private Timer timer;
    private long stepMs;
    private long currTime;

    /**
     * Each waveform alternates off and on times in milliseconds, starting with a zero delay:
     * inhale is three 50 ms pulses 100 ms apart, exhale three 100 ms pulses 200 ms apart.
     */
    private long[] patternInhale = new long[]{0, 50, 100, 50, 100, 50};
    private long[] patternExhale = new long[]{0, 100, 200, 100, 200, 100};
    /**
     * Hold and pause are each a single pulse, of 100 ms and 200 ms.
     */
    private long[] patternHold = new long[]{0, 100};
    private long[] patternPause = new long[]{0, 200};

    private VibrationEffect patternInhaleVibrEff;
    private VibrationEffect patternExhaleVibrEff;
    private VibrationEffect patternHoldVibrEff;
    private VibrationEffect patternPauseVibrEff;
    /**
     * Stays null below API 26, where only the raw long[] vibrate overload is called.
     */
    private AudioAttributes audioAttributes = null;


    /**
     * Phase lengths in milliseconds; initFromPrefs() overwrites them on every start.
     */
    private int inhale = 3000;
    private int holdInhale = 2000;
    private int exhale = 3000;
    private int pause = 2000;

    public static BreathingMng getInstance() {
        return instance;
    }

    private BreathingMng() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            patternInhaleVibrEff = VibrationEffect.createWaveform(patternInhale, -1);
            patternExhaleVibrEff = VibrationEffect.createWaveform(patternExhale, -1);
            patternHoldVibrEff = VibrationEffect.createWaveform(patternHold, -1);
            patternPauseVibrEff = VibrationEffect.createWaveform(patternPause, -1);

            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
        }
    }

    public void setBreathingView(BreathingView breathingView) {
        this.breathingView = breathingView;
    }

    public void setBreathingAudio(BreathingAudio breathingAudio) {
        this.breathingAudio = breathingAudio;
    }

    public void setInhaleMs(int ms) {
        inhale = ms;
    }

    public void setHoldInhaleMs(int ms) {
        holdInhale = ms;
    }

    public void setExhaleMs(int ms) {
        exhale = ms;
    }

    public void setPauseMs(int ms) {
        pause = ms;
    }

    public int getInhaleMs() {
        return inhale;
    }

    public int getHoldInhaleMs() {
        return holdInhale;
    }

    public int getExhaleMs() {
        return exhale;
    }

    public int getPauseMs() {
        return pause;
    }

    /**
     * Seconds with at most one decimal, joined by colons: 4000, 1000, 5000 and 0 ms give
     * "4:1:5:0", and 3500 ms would show as "3.5".
     */
    public String getPattern() {
        return oneDecimalFormatter.format(inhale / 1000d) + ":" + oneDecimalFormatter.format(holdInhale / 1000d) + ":" + oneDecimalFormatter.format(exhale / 1000d) + ":" + oneDecimalFormatter.format(pause / 1000d);
    }

    /**
     * Float division, so a 10000 ms period yields 6.0, and a zero period yields Infinity rather
     * than throwing.
     */
    public float getBreathingFrequencyBPM(){
        return 1000 * 60 / getBreathingPeriodMS();
    }

    public float getBreathingPeriodMS(){
        return inhale + holdInhale + exhale + pause;
    }

    /**
     * Preferences store tenths of a second, hence the factor 100: the defaults 40, 10, 50 and 0
     * give 4000, 1000, 5000 and 0 ms. The pause is read from the key "holdExhale".
     */
    private void initFromPrefs() {
        setInhaleMs(100 * PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("inhale", 40));
        setHoldInhaleMs(100 * PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("holdInhale", 10));
        setExhaleMs(100 * PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("exhale", 50));
        setPauseMs(100 * PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("holdExhale", 0));
    }

    /**
     * Keeps the context, then starts the same way as startIt(long).
     */
    public void startIt(long stepMs, Context context) {
        this.context = context;
        this.startIt(stepMs);
    }


    public void startIt(long stepMs) {
        // With the visual, audio and vibration cues all switched off (visual defaults to on), any
        // running cycle is stopped and nothing is scheduled.
        if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("breathingInstructions", true) &&
                !PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("breathingInstructionsAudio", false) &&
                !PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("breathingInstructionsVibration", false)) {
            stopIt();
            return;
        }


        // Stopping first means the old task is no longer scheduled and the old noise thread has
        // exited before new ones start.
        stopIt();
        initFromPrefs();
        timer = new Timer();
        // Every start begins at the top of an inhale.
        currTime = 0;
        this.stepMs = stepMs;

        if (PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("breathingInstructionsAudio", false)) {
            if (breathingAudio != null) breathingAudio.stopPlaying();
            // A new audio thread is created for each start, because a finished Thread cannot be
            // started again.
            breathingAudio = new BreathingAudio();
            breathingAudio.start();
        }

        if (PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("breathingInstructionsVibration", false)) {
            vibrator = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            // A null vibrator is how the task skips all vibration.
            vibrator = null;
        }

        Log.d(TAG, "startIt breathing vibr: " + vibrator + " audio: " + (breathingAudio != null) + " stepMs:" + stepMs);

        // The first run is immediate, then runs repeat every stepMs with fixed delay; the
        // vibration checks use currTime before this tick's increment.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (vibrator != null) {
                    // With a positive stepMs, currTime is 0 only on the first tick and on the tick
                    // after a wrap, so the inhale pulses mark each cycle start.
                    if (currTime == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(patternInhaleVibrEff, audioAttributes);
                        } else {
                            vibrator.vibrate(patternInhale, -1);
                        }
                    }
                    // Fires on the one tick whose step crosses the end of the hold: with 4000 +
                    // 1000 ms and stepMs 300, currTime 4800 qualifies because 4800 ≤ 5000 < 5100.
                    if ((currTime + stepMs > inhale + holdInhale) && (currTime <= inhale + holdInhale)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(patternExhaleVibrEff, audioAttributes);
                        } else {
                            vibrator.vibrate(patternExhale, -1);
                        }
                    }
                    // Only holds longer than one second get a pulse, on the first step after the
                    // inhale: inhale 4000 and stepMs 300 give (13 + 1) × 300 = 4200.
                    if (holdInhale > 1000 && currTime == (inhale / stepMs + 1) * stepMs) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(patternHoldVibrEff, audioAttributes);
                        } else {
                            vibrator.vibrate(patternHold, -1);
                        }
                    }
                    // The same rule applies to pauses longer than one second, counted from the end
                    // of the exhale.
                    if (pause > 1000 && currTime == ((inhale + holdInhale + exhale) / stepMs + 1) * stepMs) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(patternPauseVibrEff, audioAttributes);
                        } else {
                            vibrator.vibrate(patternPause, -1);
                        }
                    }
                }

                // The phase choice below uses the advanced time, so view and audio run one step
                // ahead of the vibration checks.
                currTime += stepMs;

                // Wraps only once currTime passes the full period, and that tick updates nothing:
                // with a 10000 ms period and stepMs 100, 10000 is still handled as pause, and
                // 10100 resets to 0.
                if (currTime > inhale + holdInhale + exhale + pause) {
                    currTime = 0;
                } else if (currTime > 0 && currTime < inhale) {

                    if (breathingView != null) {
                        breathingView.update((float) currTime / (float) inhale, Color.GRAY);
                    }
                    if (breathingAudio != null) {
                        // Alpha grows linearly from 0.15 toward 1 over the inhale, so the noise
                        // gets brighter; currTime 2000 of a 4000 ms inhale gives 0.575.
                        breathingAudio.update(currTime * 0.85f / (float) inhale + 0.15f);
                        breathingAudio.unMute();
                    }

                } else if (currTime >= inhale && currTime < inhale + holdInhale) {
                    if (breathingView != null) {
                        // Full-size circle with the solid shader, and silent audio for the hold.
                        breathingView.update(1, Color.LTGRAY);
                        breathingView.updateColor(Color.parseColor("#6ac6f0"));
                    }
                    if (breathingAudio != null) {
                        breathingAudio.mute();
                    }
                } else if (currTime >= inhale + holdInhale && currTime < inhale + holdInhale + exhale) {

                    if (breathingView != null) {
                        // The circle shrinks and alpha falls from 1 toward 0.15: with inhale 4000,
                        // hold 1000 and exhale 5000, currTime 7500 gives 0.5 for the view and
                        // 0.575 for the audio.
                        breathingView.update(1f - (float) (currTime - inhale - holdInhale) / (float) (exhale), Color.GRAY);
                    }
                    if (breathingAudio != null) {
                        breathingAudio.update(1f - (currTime - inhale - holdInhale) * 0.85f / (float) exhale);
                        breathingAudio.unMute();
                    }

                } else
                    if (currTime >= inhale + holdInhale + exhale) {
                    if (breathingView != null) {
                        breathingView.updateColor(Color.parseColor("#6ac6f0"));
                    }
                    if (breathingAudio != null) {
                        breathingAudio.mute();
                    }
                }
            }
        }, 0, this.stepMs);
    }

    /**
     * Does nothing when no cycle runs; the join in stopPlaying() blocks the caller until the audio
     * thread has restored the volume and released the track.
     */
    public void stopIt() {
        if (timer != null) {
            Log.d(TAG, "stopIt Breathing");
            try {
                timer.cancel();
                timer = null;
            } catch (Exception ex) {
                //do nothing
            }

        }
        if (breathingAudio != null) {
            breathingAudio.stopPlaying();
            breathingAudio = null;
        }
    }
}
