/*
 * Fits an order-11 autoregressive model to a noisy 0.25 Hz oscillation sampled at 4 Hz, once with
 * Burg and once without, and checks that the model's spectrum peaks at that frequency.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class AutoRegressionTest {
    @Test
    public void psdPeaksAtTheSinusoid() {
        // RR-like series at 4 Hz: 800 ms mean, a 0.25 Hz oscillation and noise
        Random rnd = new Random(1);
        double[] x = new double[240];
        for (int i = 0; i < x.length; i++)
            x[i] = 800 + 40 * Math.sin(2 * Math.PI * 0.25 * i / 4) + 10 * rnd.nextGaussian();
        for (boolean burg : new boolean[]{true, false}) {
            // The clone gives each run its own copy, so nothing the call does to its array can
            // reach the second run; at 4 Hz, 0.25 Hz lands on bin 0.25 * 128 = 32.
            double[] a = AutoRegression.calculateARCoefficients(x.clone(), 11, true, burg);
            int best = 0;
            for (int i = 1; i < 64; i++) // as HRVAnalysis: omega = i*pi/256, i.e. i/128 Hz
                if (AutoRegression.PSD(a, i * Math.PI / 256) > AutoRegression.PSD(a, best * Math.PI / 256))
                    best = i;
            assertEquals("burg " + burg, 32, best, 1);
        }
    }
}
