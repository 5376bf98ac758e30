/*
 * Streams filtered white noise as the audio cue for breathing guidance, on its own thread. run()
 * opens a 16 kHz mono 16-bit AudioTrack, turns the music stream down to a quarter of its maximum,
 * and keeps filling and writing one buffer until stopPlaying() clears the flag; then it restores
 * the saved volume and releases the track. Each sample is uniform noise passed through
 * movingAvgFilter and then VariableLowPass. Other threads change that filter's smoothing factor
 * and mute state through update(), mute() and unMute() while it plays.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Filters;

public class BreathingAudio extends Thread {
    private static final String CTB = "CTB";
    private int sr = 16000;

    /**
     * The thread calling stopPlaying() writes this and the play loop reads it, so volatile makes
     * the change visible and ends the loop.
     */
    private volatile boolean isRunning = true;

    private double fr1 = 432.0;
    private double fr2 = 432.0 * 2;
    private double fcurr=fr1;

    private double rp = 0.9998;
    private double rz = 0.985;

    private VariableLowPass filt = new VariableLowPass();

    Filters.MoovingAvg movingAvgFilter = new Filters.MoovingAvg(3);

    public void update(float x) {
        filt.update(x);
    }

    public void mute() {
        filt.mute(true);
    }

    public void unMute() {
        filt.mute(false);
    }

    @Override
    public void run() {

        this.setPriority(Thread.MAX_PRIORITY);

        try {
            // Half again the platform minimum, so a short scheduling delay does not starve the
            // track; the same byte count also sizes the sample array.
            int byteBuffLen = Math.round(1.5f * AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, byteBuffLen, AudioTrack.MODE_STREAM);
            short samples[] = new short[byteBuffLen];
            audioTrack.play();
            Log.d(CTB, "starting playing");

            AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(MainActivity.AUDIO_SERVICE);
            int savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer math: with a maximum of 15 the stream goes to 3, since 15/4 rounds down;
            // flag 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (1 * maxVolume / 4), 0);

            while (isRunning) {
                {
                    short maxAmp = 0;
                    short minAmp = 0;
                    for (int i = 0; i < samples.length; i++) {
                        // Noise in [-4500, 4500) is smoothed twice; the low pass keeps updating
                        // its state while muted, so unmuting continues from the current level.
                        samples[i] = filt.process(movingAvgFilter.process_(9000 * (Math.random() - 0.5)));
                        if (samples[i] > maxAmp) maxAmp = samples[i];
                        if (samples[i] < minAmp) minAmp = samples[i];

                    }
                    // In streaming mode this blocks until the track has room, which paces the loop
                    // to the playback rate.
                    audioTrack.write(samples, 0, samples.length);
                }
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            audioTrack.stop();
            audioTrack.release();

            Log.d(CTB, "finished playing");

        } catch (Exception e) {
            Log.w(CTB, "error playing breathing instr: " + e.getMessage(), e);
        }
    }

    /**
     * Must be called from another thread: join() waits for run() to restore the volume and release
     * the track.
     */
    public void stopPlaying() {
        try {
            isRunning = false;
            join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One-pole exponential smoother: a higher alpha follows the input more closely and a lower
     * alpha smooths more; mute only zeros the output.
     */
    public static class VariableLowPass {
        double yPre = 0;
        double alpha = 0.5;

        boolean mute = false;

        public void mute(boolean x) {
            mute = x;
        }

        /**
         * Clamps to [0.15, 0.998]: update(1.2) stores 0.998, update(0.05) stores 0.15, and
         * update(0.5) stores 0.5.
         */
        public void update(double a) {
            if (a >= 1) {
                a = 0.998;
            } else if (a <= 0.15) {
                a = 0.15;
            }

            alpha = a;
        }

        public short process(double x) {

            // exponential smoothing simplest low pass
            double y = yPre = (1f - alpha) * yPre + alpha * x;
            if (!mute) {
                // The gain 1.5 − alpha² rises as smoothing increases: alpha 0.15 gives 1.4775, and
                // alpha 0.998 gives about 0.504.
                y = 1.5 - alpha * alpha;
                y *= yPre;
                return (short) Math.round(y);
            } else {
                return 0;
            }

        }
    }


}
