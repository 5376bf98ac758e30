package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.tompkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QRSDetector2Test {
    @Test
    public void findsEachBeatOfA75BpmTrainAtItsPosition() {
        // 100 Hz, a narrow pulse every 80 samples (75 bpm), peaks at 40, 120, 200 ...; the one at
        // 1640 is below the threshold and must come from the search-back
        QRSDetector2 det = new QRSDetector2(new QRSDetectorParameters(100));
        List<Integer> beats = new ArrayList<>();
        for (int i = 0; i < 3000; i++) {
            int d = i % 80 - 40;
            int m = det.QRSDet((int) ((i / 80 == 20 ? 250 : 1000) * Math.exp(-d * d / 18.0)));
            if (m > 0)
                beats.add(i - m);
        }
        assertTrue(beats.get(0) < 1000);
        for (int b : beats)
            assertEquals(40, (b % 80 + 80) % 80, 2);
        assertEquals((2960 - beats.get(0)) / 80 + 1, beats.size()); // every later beat, once
    }
}
