/*
 * Checks a 64-point FFT on a sine with five cycles, then checks that the inverse transform
 * restores the samples.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {
    @Test
    public void sineGivesItsBinAndIfftReturnsInput() {
        FFT fft = new FFT(64);
        double[] re = new double[64], im = new double[64];
        for (int i = 0; i < 64; i++)
            re[i] = Math.sin(2 * Math.PI * 5 * i / 64);
        double[] in = re.clone();
        fft.fft(re, im);
        // A real unit sine of N samples gives magnitude N/2 = 32 in bin 5 and in its mirror bin 64
        // - 5 = 59.
        for (int k = 0; k < 64; k++)
            assertEquals("bin " + k, k == 5 || k == 59 ? 32 : 0, Math.hypot(re[k], im[k]), 1e-9);
        fft.ifft(re, im);
        assertArrayEquals(in, re, 1e-9);
        assertArrayEquals(new double[64], im, 1e-9);
    }
}
