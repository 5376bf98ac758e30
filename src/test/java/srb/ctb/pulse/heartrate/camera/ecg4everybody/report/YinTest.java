/*
 * Checks Yin on 550 samples of a sine with 1.3 cycles per 100 samples: it expects pitch 1.3 with
 * probability above 0.9, then pitch -1 for an all-zero buffer, and the second call must leave the
 * first result unchanged.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class YinTest {
    @Test
    public void findsSineFrequencyAndNoneOnFlatSignal() {
        Yin yin = new Yin(100, 280);
        float[] buf = new float[550];
        for (int i = 0; i < buf.length; i++)
            buf[i] = (float) Math.sin(2 * Math.PI * 1.3 * i / 100);
        Yin.PitchDetectionResult r = yin.getPitch(buf);
        assertEquals(1.3, r.getPitch(), 0.01);
        assertTrue(r.getProbability() > 0.9);
        assertEquals(-1, yin.getPitch(new float[550]).getPitch(), 0);
        assertEquals(1.3, r.getPitch(), 0.01); // an earlier result is not overwritten
    }
}
