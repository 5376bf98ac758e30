/*
 * Estimates the period of a signal window and turns it into a frequency. The difference for each
 * lag is normalised by its running mean into yinBuffer. The first lag whose value drops below 0.20
 * is walked down to its local minimum. A parabola through that minimum and its neighbours then
 * refines the lag.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

/**
 * YIN fundamental-frequency estimator (de Cheveigné and Kawahara, 2002): cumulative mean
 * normalised difference over half the buffer, absolute threshold, parabolic interpolation.
 */
public class Yin {
    private static final float THRESHOLD = 0.20f;
    private final float sampleRate;
    /**
     * Half the window: both the lags and the summed stretch span this many samples.
     */
    private final float[] yinBuffer;

    public Yin(float sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        yinBuffer = new float[bufferSize / 2];
    }

    /** Analyses buffer[0 .. bufferSize); the pitch is in Hz, -1 when none is found. */
    public PitchDetectionResult getPitch(float[] buffer) {
        int w = yinBuffer.length;
        yinBuffer[0] = 1;
        double sum = 0;
        for (int tau = 1; tau < w; tau++) {
            double d = 0;
            for (int i = 0; i < w; i++) {
                // buffer must hold at least bufferSize samples; the largest index read is (w - 1)
                // + (w - 1).
                double delta = buffer[i] - buffer[i + tau];
                d += delta * delta;
            }
            sum += d;
            // Each lag's difference is divided by the mean difference so far; a signal flat up to
            // here gives 1 instead of a division by zero.
            yinBuffer[tau] = sum == 0 ? 1 : (float) (d * tau / sum);
        }
        int tau = 2;
        while (tau < w && yinBuffer[tau] >= THRESHOLD)
            tau++;
        PitchDetectionResult r = new PitchDetectionResult();
        // No lag dips below the threshold: the result keeps pitch -1 and probability 0.
        if (tau == w)
            return r;
        while (tau + 1 < w && yinBuffer[tau + 1] < yinBuffer[tau])
            tau++;
        double best = tau;
        if (tau + 1 < w) {
            double s0 = yinBuffer[tau - 1], s1 = yinBuffer[tau], s2 = yinBuffer[tau + 1];
            double den = 2 * (2 * s1 - s2 - s0);
            if (den != 0)
                best += (s2 - s0) / den;
        }
        // At 30 samples per second a lag of 25 gives 1.2 Hz.
        r.pitch = (float) (sampleRate / best);
        r.probability = 1 - yinBuffer[tau];
        return r;
    }

    public static class PitchDetectionResult {
        private float pitch = -1;
        private float probability;

        public float getPitch() {
            return pitch;
        }

        public float getProbability() {
            return probability;
        }
    }
}
