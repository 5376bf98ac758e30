package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.tompkins;

/** The time spans of the QRS detector, in samples at the given sampling rate. */
public class QRSDetectorParameters {
    final int ms10, ms25, ms80, ms95, ms125, ms200, ms360, ms1000;

    public QRSDetectorParameters(int sampleRate) {
        ms10 = ms(10, sampleRate);
        ms25 = ms(25, sampleRate);
        ms80 = ms(80, sampleRate);
        ms95 = ms(95, sampleRate);
        ms125 = ms(125, sampleRate);
        ms200 = ms(200, sampleRate);
        ms360 = ms(360, sampleRate);
        ms1000 = ms(1000, sampleRate);
    }

    private static int ms(int ms, int sampleRate) {
        return Math.round(ms * sampleRate / 1000f);
    }
}
