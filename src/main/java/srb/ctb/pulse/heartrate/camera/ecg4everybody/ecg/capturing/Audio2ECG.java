/*
 * Turns microphone audio into one or two ECG traces by tracking where narrow high-frequency tones
 * sit in the spectrum and how far they drift from an expected bin. A capture thread reads 48 kHz
 * mono PCM into a shared ring buffer, and a processing thread takes 120 new samples per frame.
 * From each frame it derives an autocorrelation spectrum, votes on peaks to decide between one
 * channel, two channels or no device, and in a channel state turns the frame's interpolated peak
 * offset into one ECG sample, so output runs at 400 samples per second. State, expected bins and
 * the force flag live in the singleton and change through Notifiers detection callbacks and the
 * public force methods. startCapturing must build the capture thread before the processing thread,
 * because the capture thread may replace the static buffer that processing is handed.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.capturing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.analysis.solvers.LaguerreSolver;
import org.apache.commons.math3.complex.Complex;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.em.EM_MMG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Filters;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FFT;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;
import Jama.Matrix;

/**
 * one, two or none audio channel, defines 1 or 2 dimensional data sequence
 */
public class Audio2ECG implements Notifiers.DeviceDetectedListener {
    /**
     * Log tag shared by every class in this file, including the ring buffer's own TAG.
     */
    private static final String CTB = "CTB";
    /**
     * Length of one device-detection voting window; at 400 frames per second about 1200 frames
     * vote before each decision.
     */
    private static final long DEVICE_DETECTION_PERIOD_MS = 3000;
    /**
     * FFT length; with 48000 Hz and integer division each bin spans 48000/512 = 93 Hz, so bin 209
     * is about 19.4 kHz.
     */
    private static final int N_FFT = 512;
    /**
     * New samples per processing frame: 48000/120 gives 400 frames, and so 400 ECG samples, per
     * second. Each FFT input is the previous 120 samples followed by these 120, zero-padded to
     * 512.
     */
    private static final int FFT_READ_STEP = 120;
    /**
     * Sample rate used for capture, for the resonator designs and for the bin width.
     */
    private static final int FS = 48000;
    /**
     * Ring shared by the capture thread (writer) and the processing thread (reader); 2*FS shorts
     * hold two seconds, and CaptureMicTh swaps in a larger ring when one device block is more than
     * a sixth of this capacity.
     */
    private static CircularBufferShorts buffer = new CircularBufferShorts(2 * FS);
    /**
     * Non-null only while running; isRecording reports on the capture thread, and stopCapturing
     * nulls both fields so a later start builds fresh threads.
     */
    private static CaptureMicTh capturingTh;
    private static Audio2ECGProcessing processingTh;
    /**
     * Eager singleton; its constructor registers with Notifiers, so detection results reach
     * onDeviceDetected as soon as the class is loaded.
     */
    private static Audio2ECG instance = new Audio2ECG();
    /**
     * Multiplies each finished chunk after its variance has been measured, so the variance limit
     * of 33 applies to unscaled values.
     */
    private double ecgGain = 10;
    /**
     * Selects the processing branch: I_CH and II_CH produce ECG samples, while NO_DEVICE runs
     * neither branch and emits nothing.
     */
    private State state = State.NO_DEVICE;
    /**
     * Set by the force methods; while true the processing thread skips deviceDetection, so its own
     * detection does not replace the forced state. resetDeviceDetected clears it.
     */
    private boolean forceState = false;
    /**
     * Expected FFT bins of the low and high tone. The processing loop replaces any value outside
     * its search range, including the -1 set on reset, with the bin of 15200 Hz or 19500 Hz, which
     * is 163 or 209.
     */
    public int beanL = 170;
    public int beanH = 210;
    /**
     * Preloaded with 170 and 210 as their whole history, so their first outputs sit near twice
     * that value rather than near zero.
     */
    private BrumFilt400Hz brFiltI = new BrumFilt400Hz(beanL);
    private BrumFilt400Hz brFiltII = new BrumFilt400Hz(beanH);
    /**
     * rp and rz are the pole and zero radii of the resonators; rpz is the pole radius of the notch
     * sections, whose zeros are placed on the unit circle.
     */
    private double rp = 0.989;
    private double rz = 0.7;
    private double rpz = 0.2;
    /**
     * At 20000 Hz: omega = 2π·20000/48000 = 2.618 and cos = -0.866, so a1 = 1.713 and a2 = 0.978.
     * Only process_ and reset are called on rezI and rezII below, and process_ passes samples
     * through unchanged.
     */
    private RezonatorZeroPole rezI = new RezonatorZeroPole(20000d, FS, rp, rz);
    private RezonatorZeroPole rezII = new RezonatorZeroPole(15500d, FS, rp, rz);
    /**
     * Zero radius 1 puts a null at 15500 Hz for zeroII and at 20000 Hz for zeroI; the high-tone
     * path uses zeroII and the low-tone path uses zeroI, so each nulls a frequency inside the
     * other path's search range.
     */
    private RezonatorZeroPole zeroII = new RezonatorZeroPole(15500d, FS, rpz, 1);
    private RezonatorZeroPole zeroI = new RezonatorZeroPole(20000d, FS, rpz, 1);

    /**
     * Ten-coefficient IIR for the high-tone path; the first array is the feedback set a, with a[0]
     * = 1, and the second is the feedforward set b, in the order IIRDb(a, b) takes them.
     */
    private IIRDb hp18k = new IIRDb(new double[]{
            1.0, 4.485558730572, 9.611329660947,
            12.63335178996, 11.11118589671, 6.734447289178,
            2.799271089752, 0.7666586741182, 0.1251795783785,
            0.009262649703515}, new double[]{
            3.454510205236e-05, -0.0003109059184713, 0.001243623673885,
            -0.002901788572398, 0.004352682858598, -0.004352682858598,
            0.002901788572398, -0.001243623673885, 0.0003109059184713,
            -3.454510205236e-05});
    /**
     * Ten-coefficient IIR for the low-tone path of the two-channel branch, with the same a-then-b
     * order.
     */
    private IIRDb lp16k = new IIRDb(new double[]{
            1.0, 3.436567608364, 6.118183834775,
            6.886787271324, 5.313295946333, 2.871095539355,
            1.078279277963, 0.2696226400649, 0.04055174781687,
            0.002784425422782}, new double[]{
            0.05276790681918, 0.4749111613726, 1.89964464549,
            4.432504172811, 6.648756259217, 6.648756259217,
            4.432504172811, 1.89964464549, 0.4749111613726,
            0.05276790681918});

    /**
     * 25 symmetric taps, so the oldest-first order used inside SGF does not matter; such a filter
     * delays its output by 12 samples, which is 30 ms at 400 samples per second.
     */
    private double[] sgfCoeffs = new double[]{-253., -138., -33., 62.,
            147., 222., 287., 343., 387., 422., 447., 462., 467., 462.,
            447., 422., 387., 343., 287., 222., 147., 62., -33., -138.,
            -253};
    private int sgfScale = 5175; // must be according to the SGF coefficients
    private SGF sgfI = new SGF(sgfCoeffs, sgfScale);
    private SGF sgfII = new SGF(sgfCoeffs, sgfScale);
    /**
     * Fifth-order IIR (six a and six b values, a[0] = 1) applied to each ECG sample at 400 Hz. The
     * one-channel branch calls process_, which passes samples through; the two-channel branch
     * filters with it.
     */
    private double[] aNf = new double[]{1.00000, -2.97542, 3.80602,
            -2.54525, 0.88113, -0.12543};
    private double[] bNf = new double[]{0.0012826, 0.0064129, 0.0128258,
            0.0128258, 0.0064129, 0.0012826};
    private IIRDb nfI = new IIRDb(aNf, bNf);
    private IIRDb nfII = new IIRDb(aNf, bNf);
    /**
     * A block of 2^11 = 2048 samples per mean estimate.
     */
    private AvgRemove avgRemoveI = new AvgRemove(11);
    private AvgRemove avgRemoveII = new AvgRemove(11);
    private Decimate4 decimateI = new Decimate4();
    private Decimate4 decimateII = new Decimate4();

    /**
     * Chooses, as each ECG sample is produced, between the full smoothing chain and the bare
     * BrumFilt400Hz step.
     */
    private boolean filter = true;

    public static Audio2ECG getInstance() {
        return instance;
    }

    private Audio2ECG() {
        // Registration happens once, when the static instance is created, so this one object
        // receives every device-detected notification.
        Notifiers.getInstance().addDeviceDetectedListener(this);
    }

    /**
     * Listener callback from Notifiers. It copies the detected state and bins, which the
     * processing thread reads on its next frame and range-checks before use; a -1 bin, as sent for
     * a single channel, is replaced there by the default bin.
     */
    @Override
    public void onDeviceDetected(State state, int beanL, int beanH) {
        this.state = state;
        this.beanL = beanL;
        this.beanH = beanH;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Each thread is created only when its field is null, so repeated calls do not start
     * duplicates. The finishing flag is cleared first so that a ring left finishing by
     * stopCapturing accepts reads and writes again. If the capture thread cannot be built, the
     * method returns before starting processing.
     */
    public void startCapturing() {

        Log.d(CTB, "startCapturing " + capturingTh + " " + processingTh);
        buffer.finishing(false);
        if (capturingTh == null) {
            try {
                capturingTh = new CaptureMicTh(FS, buffer);
                capturingTh.start();
                // Detection restarts from NO_DEVICE with both bins at -1 each time a capture
                // thread starts.
                resetDeviceDetected();
            } catch (Exception e) {
                Log.w(CTB, e.getMessage());
                return;
            }
        }
        if (processingTh == null) {
            // Reads the static buffer only now, after CaptureMicTh may have replaced it, so both
            // threads share one ring.
            processingTh = new Audio2ECGProcessing(FS, buffer, N_FFT, FFT_READ_STEP);
            processingTh.start();
        }
    }

    public void stopCapturing() {
        // Setting finishing first wakes any thread blocked in wait() inside the ring, so the stop
        // flags set below can take effect.
        buffer.finishing(true);
        if (capturingTh != null) {
            capturingTh.stopRec();
            capturingTh = null;
        }

        if (processingTh != null) {
            processingTh.stopProcessing();
            // The interrupt also breaks a wait() inside the ring; the exception is caught there
            // and the finishing check then returns.
            processingTh.interrupt();
            processingTh = null;
        }
        buffer.finishing(true);
    }

    /**
     * Bins of -1 fall outside every search range, so the processing loop falls back to 163 and
     * 209. SpectralDistribution.reset also sets the state to NO_DEVICE and makes its next update
     * re-initialise.
     */
    public void resetDeviceDetected() {
        state = State.NO_DEVICE;
        beanH = beanL = -1;
        forceState = false;
        SpectralDistribution.getInstance().reset();
    }

    public boolean isRecording() {
        return capturingTh != null;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    private void setBroomFilters(int beanL, int beanH) {
        if (beanL > 0 && brFiltI == null) {
            brFiltI = new BrumFilt400Hz(beanL);
        }
        if (beanH > 0 && brFiltII == null) {
            brFiltII = new BrumFilt400Hz(beanL);
        }
    }

    /**
     * Sets forceState, which stops the processing loop's deviceDetection from changing the state
     * until resetDeviceDetected runs.
     */
    public void forceSingleChannel() {
        state = State.I_CH;
        forceState = true;
    }

    public void forceTwoChannels() {
        state = State.II_CH;
        forceState = true;
    }

    public void clearSamples() {
        // The local copy keeps the check and the write on one object even if stopCapturing nulls
        // the static field in between. Resetting currEcgInd drops the partly filled chunk, so the
        // next notification holds 100 fresh samples.
        Audio2ECGProcessing processingTh = Audio2ECG.processingTh;
        if (processingTh != null) {
            processingTh.currEcgInd = 0;
        }
    }

    /**
     * least squares estimation of autoregressive coefficients of the given order
     */
    private static double[] calcLeastSquare(double[] signal, int order) throws Exception {
        int length = signal.length;
        double[] corr = new double[order];
        double[][] corrMatrix = new double[order][order];
        // Normal equations for the one-step prediction signal[n+1] ≈ Σ coeffs[j]·signal[n−j]. n
        // runs from order−1 to length−2, exactly length−order terms, which is the divisor below;
        // for example length 10 and order 2 give n = 1..8, eight terms.
        for (int n = order - 1; n < length - 1; n++) {
            for (int j = 0; j < order; j++) {
                corr[j] += signal[n + 1] * signal[n - j];
                // Only the upper triangle is accumulated; the next loop divides it and mirrors it
                // into the lower half.
                for (int k = j; k < order; k++) {
                    corrMatrix[j][k] += signal[n - j] * signal[n - k];
                }
            }
        }
        for (int j = 0; j < order; j++) {
            corr[j] /= length - order;
            for (int k = j; k < order; k++) {
                corrMatrix[j][k] /= length - order;
                corrMatrix[k][j] = corrMatrix[j][k];
            }
        }
        Matrix matrix = new Matrix(corrMatrix);
        Matrix rhs = new Matrix(order, 1);
        for (int j = 0; j < order; j++) {
            rhs.set(j, 0, corr[j]);
        }
        double[] coeffs;
        // Jama throws a RuntimeException for a singular matrix; the caller then receives null.
        try {
            coeffs = matrix.solve(rhs).getRowPackedCopy();
        } catch (RuntimeException e) {
            System.out.println("Matrix is singular");
            coeffs = null;
        }
        return coeffs;
    }

    /**
     * Fits AR coefficients and forms the polynomial 1 − c0·x − c1·x² − …, lowest power first as
     * LaguerreSolver takes it. Roots with an angle between 0.5 and about 3.1 rad become
     * (magnitude, frequency) pairs, with frequency fs·angle/6.28; for example angle 1.57 at 48000
     * Hz gives 12000 Hz.
     */
    public static void ARAnalysis(double[] signal, int order, int fs) {
        double[] coeffs;
        try {
            coeffs = calcLeastSquare(signal, order);
        } catch (Exception e) {
            e.printStackTrace();
            coeffs = null;
        }
        double[] poly = new double[coeffs.length + 1];
        poly[0] = 1.0;
        for (int j = 0; j < coeffs.length; j++) {
            poly[j + 1] = -coeffs[j];
        }
        Complex[] roots = new LaguerreSolver().solveAllComplex(poly, 0.0);
        // Counts the roots inside the angle window to size the pole table.
        int polesNo = 0;
        for (int j = 0; j < roots.length; j++) {
            if (roots[j].getArgument() > 0.5 && roots[j].getArgument() < 3.1) {
                polesNo++;
            }
        }
        // magnitude and frequency of each pole
        double[][] poles = new double[polesNo][2];
        int p = 0;
        // p < polesNo keeps the fill within the counted size.
        for (int j = 0; j < roots.length && p < polesNo; j++) {
            if (roots[j].getArgument() > 0.5 && roots[j].getArgument() < 3.12) {
                poles[p][0] = roots[j].abs();
                poles[p][1] = fs * roots[j].getArgument() / 6.28;
                p++;
            }
        }
        // sort poles by distance of their magnitude from the unit circle
        for (int j = 0; j < polesNo; j++) {
            for (int k = j + 1; k < polesNo; k++) {
                if (Math.abs(poles[j][0] - 1.0) > Math.abs(poles[k][0] - 1.0)) {
                    double tmp = poles[k][0];
                    poles[k][0] = poles[j][0];
                    poles[j][0] = tmp;
                    tmp = poles[k][1];
                    poles[k][1] = poles[j][1];
                    poles[j][1] = tmp;
                }
            }
        }
        for (int j = 0; j < polesNo; j++) {
        }
    }

    /**
     * index of the highest local maximum in the range, -1 if none
     */
    public static int getMax(double[] data, int from, int to) {
        // Out-of-range bounds fall back to 1 and length−1 so that i−1 and i+1 stay inside the
        // array. For example {0,3,1,5,2} with from 1 and to 4 checks i = 1..3 and returns 3.
        if (from <= 0 || from >= data.length) {
            from = 1;
        }
        if (to <= 0 || to >= data.length) {
            to = data.length - 1;
        }
        int maxInd = -1;
        // Double.MIN_VALUE is the smallest positive double, so only local maxima above zero can be
        // chosen; all-zero or negative data yields -1.
        double maxVal = Double.MIN_VALUE;
        for (int i = from; i < to; i++) {
            if (data[i] >= data[i - 1] && data[i] >= data[i + 1] && data[i] > maxVal) {
                maxVal = data[i];
                maxInd = i;
            }
        }
        return maxInd;
    }

    /**
     * averages spectra over a period and detects the channel peaks and their purity
     */
    public static class SpectralDistribution {
        private static SpectralDistribution instance = new SpectralDistribution();
        private int nFFT = N_FFT;
        private int movAvgOrd = 6;
        /**
         * Half-length arrays: distributionCurr accumulates the frames and distribution holds their
         * average once per period. Only bins from 40% of the length upward are filled.
         */
        private double[] distributionCurr = new double[nFFT >> 1];
        private double[] distribution = new double[nFFT >> 1];
        /**
         * 0 means not initialised: update then calls init, and reset sets it back to 0.
         */
        private long lastNotifyDistribution = 0;
        private long SPECTRAL_DISTRIBUTION_PERIOD_MS = 3000;
        /**
         * Thresholds for update's state decision: one channel needs one purity above 15 and the
         * other below 5; two channels need both above 5.
         */
        private static final int PEAK_DIFF_TH = 5;
        private static final int PURITY_TH = 5;
        private Filters.MoovingAvg movAvg = new Filters.MoovingAvg(movAvgOrd);
        private int distribIterNo;
        private double avgDistribution;
        private double devDistribution;
        private double medDistribution;
        private double madDistribution;
        /**
         * Bins of the lower-frequency (I) and higher-frequency (II) averaged peaks, set to -1 by
         * init until peaks are found.
         */
        int peakIndI, peakIndII;
        int peakIndIpre, peakIndIIpre;
        int purityOverall;
        int purityII, purityI;
        /**
         * Ring of 420 (bin, value) rows with two rows written per update, so it covers the last
         * 210 updates before wrapping.
         */
        double[][] in = new double[420][2];
        EM_MMG em = new EM_MMG(2);

        private SpectralDistribution() {
        }

        public static SpectralDistribution getInstance() {
            return instance;
        }


        /**
         * Sizes both arrays to half the spectrum length, so the first spectrum after a reset
         * defines the layout. Starting the clock here makes the first period end 3000 ms later.
         */
        private void init(int nFFT) {
            this.nFFT = nFFT;
            this.distributionCurr = new double[nFFT >> 1];
            this.distribution = new double[nFFT >> 1];
            lastNotifyDistribution = System.currentTimeMillis();
            peakIndIIpre = peakIndIpre = peakIndII = peakIndI = -1;
            purityOverall = purityII = purityI = 0;
        }

        public int getPeakIndI() {
            return peakIndI;
        }

        public int getPeakIndII() {
            return peakIndII;
        }

        public int getPurityI() {
            return purityI;
        }

        public int getPurityII() {
            return purityII;
        }

        public int getPurityIandII() {
            return purityOverall;
        }

        public double getAvgDistribution() {
            return avgDistribution;
        }

        public double getDevDistribution() {
            return devDistribution;
        }

        /**
         * Adds one spectrum to a running sum. Once more than 3000 ms have passed since the last
         * report, it averages the sum, locates one or two peaks, measures how far each stands
         * above a robust floor and notifies a device state. Spectra must keep one length between
         * resets, because init runs only when the clock is 0.
         */
        public void update(double[] spectrum) {
            if (lastNotifyDistribution == 0) {
                init(spectrum.length);
            }

            // find index of peaks for EM training
            int ind1 = 0,  ind2 = 0;
            double val1 = 0, val2 = 0;
            for (int i = spectrum.length / 4; i < spectrum.length / 2 - 5 ; i++) {
                if (spectrum[i] >= spectrum[i - 1] && spectrum[i] >= spectrum[i - 2] && spectrum[i] >= spectrum[i - 3] && spectrum[i] >= spectrum[i - 4] && spectrum[i] >= spectrum[i - 5]
                        &&  spectrum[i] >= spectrum[i + 1] && spectrum[i] >= spectrum [i + 2] && spectrum[i] >= spectrum[i + 3] && spectrum[i] >= spectrum[i + 4] && spectrum[i] >= spectrum[i + 5]) {
                    if (spectrum[i] > val1 && spectrum[i] > val2) {
                        double valtmp = val1;
                        val1 = spectrum[i];
                        val2 = valtmp;
                        ind2 = ind1;
                        ind1 = i;
                    } else if (spectrum[i] > val2) {
                        val2 = spectrum[i];
                        ind2 = i;
                    }
                }
            }
            // Orders the pair by bin while keeping the values matched: afterwards ind1 is the
            // lower bin with value val2, and ind2 the higher with value val1, which is how the
            // rows below pair them. With no peak found, both indices stay 0.
            if (ind1 > ind2) {
                int indtmp = ind2;
                ind2 = ind1;
                ind1 = indtmp;
            } else {
                double valtmp = val1;
                val1 = val2;
                val2 = valtmp;
            }
            in[distribIterNo * 2 % in.length][0] = ind1;
            in[distribIterNo * 2 % in.length][1] = val2;
            in[(distribIterNo * 2 + 1) % in.length][0] = ind2;
            in[(distribIterNo * 2 + 1) % in.length][1] = val1;

            // Sums only bins from 40% of the half-length array upward, for example from bin 102
            // when the array has 256 entries.
            for (int i = (int) (distributionCurr.length * 0.4); i < distributionCurr.length; i++) {
                distributionCurr[i] += spectrum[i];
            }

            distribIterNo++;
            if (System.currentTimeMillis() - lastNotifyDistribution > SPECTRAL_DISTRIBUTION_PERIOD_MS) {
                long t = System.currentTimeMillis();
                // EM starts from two components centred at bins 160 and 210 with equal weights,
                // and it is refitted on the whole ring each period.
                double[][] initialMeans = {{160, 1}, {210, 1}};
                double[][][] initialSigma = new double[2][2][2];
                for (int i = 0; i < initialSigma.length; i++) {
                    initialSigma[i] = new double[][]{{10, 0.5}, {0.5, 10}};
                }
                StringBuffer sb = new StringBuffer("in:\r\n");
                for (int i = 0; i < in.length; i++) {
                    sb.append(in[i][0]);
                    sb.append('\t');
                    sb.append(in[i][1]);
                    sb.append("\r\n");
                }
                Log.d(CTB, "in: " + sb.toString());
                em.calc(in, new double[]{0.5, 0.5}, initialMeans, initialSigma);
                Log.d(CTB, "Em train in: " + (System.currentTimeMillis() - t) + "ms len:" + in.length);
                Log.d(CTB, "EM: " + em);
                // With fewer than three frames in the period, the method returns before resetting
                // lastNotifyDistribution, so the next update tries again with more frames.
                if (distribIterNo < 3) {
                    return;
                }
                for (int i = (int) (distributionCurr.length * 0.4); i < distributionCurr.length; i++) {
                    distribution[i] = distributionCurr[i] / distribIterNo;
                    distributionCurr[i] = 0;
                }
                distribIterNo = 0;

                // Finds the highest peak first, then searches for a second peak about 14 bins or
                // more away on each side, and the stronger side wins. peakIndI ends as the lower
                // bin and peakIndII as the higher; if neither side has a peak, peakIndII keeps its
                // previous value.
                peakIndI = Audio2ECG.getMax(distribution, (int) (distribution.length * 0.4), distribution.length);
                int maxInd = peakIndI;
                int lowerInd = Audio2ECG.getMax(distribution, (int) (distribution.length * 0.4), peakIndI - 14);
                int upperInd = Audio2ECG.getMax(distribution, peakIndI + 14, distribution.length);
                if (lowerInd > 0 || upperInd > 0) {
                    if (lowerInd > 0 && upperInd > 0) {
                        if (distribution[lowerInd] > distribution[upperInd]) {
                            peakIndII = peakIndI;
                            peakIndI = lowerInd;
                        } else {
                            peakIndII = upperInd;
                        }
                    } else if (lowerInd > 0) {
                        peakIndII = peakIndI;
                        peakIndI = lowerInd;
                    } else {
                        peakIndII = upperInd;
                    }
                }

                // Mean over bins at least 3 away from both peaks, so each peak's ±2 neighbourhood
                // is excluded.
                int cnt = 0;
                avgDistribution = 0;
                for (int i = (int) (distributionCurr.length * 0.4); i < distributionCurr.length; i++) {
                    if (i <= peakIndI - 3 || i >= peakIndI + 3) {
                        if (i <= peakIndII - 3 || i >= peakIndII + 3) {
                            avgDistribution += distribution[i];
                            cnt++;
                        }
                    }
                }
                avgDistribution /= cnt;

                cnt = 0;
                devDistribution = 0;
                // Measured against medDistribution as it stands before this round's median is
                // computed below, so reordering these blocks changes devDistribution.
                for (int i = (int) (distributionCurr.length * 0.4); i < distributionCurr.length; i++) {
                    if (i <= peakIndI - 3 || i >= peakIndI + 3) {
                        if (i <= peakIndII - 3 || i >= peakIndII + 3) {
                            devDistribution += Math.abs(medDistribution - distribution[i]);
                            cnt++;
                        }
                    }
                }
                devDistribution /= cnt;

                medDistribution = 0;
                // Median estimate: the top 60% of bins (153 of 256) are sorted, then ranks 30% to
                // 70% are averaged, which is ranks 45 to 107 for 153 values. The same trimmed mean
                // over absolute deviations gives madDistribution.
                double[] distCopy = new double[(int) (distributionCurr.length * 0.6)];

                for (int i = 0; i < distCopy.length; i++) {
                    distCopy[i] = distribution[i + distribution.length - distCopy.length];

                }
                Arrays.sort(distCopy);
                cnt = 0;
                for (int i = (int) (distCopy.length * 0.3); i < distCopy.length * 0.7; i++) {
                    medDistribution += distCopy[i];
                    cnt++;
                }
                medDistribution /= cnt;

                for (int i = 0; i < distCopy.length; i++) {
                    distCopy[i] = Math.abs(distCopy[i] - medDistribution);
                }
                Arrays.sort(distCopy);
                madDistribution = 0;
                cnt = 0;
                for (int i = (int) (distCopy.length * 0.3); i < distCopy.length * 0.7; i++) {
                    madDistribution += distCopy[i];
                    cnt++;
                }
                madDistribution /= cnt;


                // Five-bin sums around each peak (centre plus two neighbours on each side),
                // divided by 5; the loop stops both sums as soon as either peak's window would
                // leave the array.
                double peak1 = 0, peak2 = 0;
                if (peakIndI > 0) {
                    peak1 = distribution[maxInd];
                }
                if (peakIndII > 0) {
                    peak2 = distribution[peakIndII];
                }
                for (int i = 1; i < 3; i++) {
                    int i1 = peakIndI + i;
                    int i2 = peakIndII + i;
                    if (i1 >= distribution.length
                            || peakIndI - i < 0) {
                        break;
                    }
                    if (i2 >= distribution.length
                            || peakIndII - i < 0) {
                        break;
                    }
                    if (peakIndI > 0) {
                        peak1 += distribution[peakIndI + i] + distribution[peakIndI - i];
                    }
                    if (peakIndII > 0) {
                        peak2 += distribution[peakIndII + i] + distribution[peakIndII - i];
                    }
                }
                peak1 /= 5;
                peak2 /= 5;

                // Purity counts how many deviations the three-bin mean at a peak stands above the
                // median, and a peak at bin 100 or below gets -1. For example a mean of 50, a
                // median of 10 and a deviation of 4 give purity 10.
                purityI = peakIndI > 100 ? (int) ((((distribution[peakIndI - 1] + distribution[peakIndI] + distribution[peakIndI + 1]) / 3.) - medDistribution) / devDistribution) : -1;
                purityII = peakIndII > 100 ? (int) ((((distribution[peakIndII - 1] + distribution[peakIndII] + distribution[peakIndII + 1]) / 3.) - medDistribution) / devDistribution) : -1;
                purityOverall = peakIndI > 0 ? (int) ((peak1 + peak2) / devDistribution) : -1;

                Log.d(CTB, "peak-val-pur: "
                        + peakIndI + "-"
                        + (peakIndI > 0 ? Math.round(distribution[peakIndI]) : "--") + "-" + purityI + "; "
                        + peakIndII + "-"
                        + (peakIndII > 0 ? Math.round(distribution[peakIndII]) : "--") + "-" + purityII + ";  ovrlPur:" + purityOverall + "; "
                        + "avg:" + Math.round(avgDistribution) + " "
                        + "dev:" + Math.round(devDistribution) + "; "
                        + "med:" + Math.round(medDistribution) + "; "
                        + "mad:" + Math.round(madDistribution));

                StringBuffer distLog = new StringBuffer();
                for (int i = 0; i < distributionCurr.length; i++) {
                    distLog.append(Math.round(distribution[i] * 100));
                    distLog.append('\t');
                }
                Log.d(CTB, "distribution 100x");
                Log.d(CTB, distLog.toString());

                Notifiers.getInstance().notifyAllSpectralDistributionListener(distribution, null);
                lastNotifyDistribution = System.currentTimeMillis();

                // Branches are tried in order and the first match wins, each notifying only when
                // the state would change. One strong peak with the other weak means one channel;
                // the second branch also reports I_CH, carrying peakIndII as the single bin; both
                // above 5 means two channels; both under 15 means none.
                if (peakIndI > 0 || peakIndII > 0) {
                    if (purityI > PURITY_TH * 3
                            && (purityII < PURITY_TH)
                            && Audio2ECG.getInstance().getState() != Audio2ECG.State.I_CH) {
                        Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.I_CH, peakIndI, -1);

                    } else if (purityII > PURITY_TH * 3
                            && (purityI < PURITY_TH)
                            && Audio2ECG.getInstance().getState() != Audio2ECG.State.I_CH) {
                        Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.I_CH, peakIndII, -1);

                    } else if (purityI > PURITY_TH
                            && purityII > PURITY_TH
                            && Audio2ECG.getInstance().getState() != Audio2ECG.State.II_CH) {
                        Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.II_CH, peakIndI, peakIndII);

                    } else if (purityI < PURITY_TH * 3
                            && purityII < PURITY_TH * 3
                            && Audio2ECG.getInstance().getState() != Audio2ECG.State.NO_DEVICE) {
                        Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.NO_DEVICE, -1, -1);
                    }
                    peakIndIpre = peakIndI;
                    peakIndIIpre = peakIndII;
                }
                Log.d(CTB, "state: " + Audio2ECG.getInstance().getState() + " L:" + Audio2ECG.getInstance().beanL + " H:" + Audio2ECG.getInstance().beanH + " peakIndI:" + peakIndI + " peakIndII:" + peakIndII);
            }
        }

        public double[] getDistrbution() {
            return distribution;
        }

        /**
         * Zeroing the clock makes the next update run init, which clears peaks and purities and
         * restarts the period.
         */
        public void reset() {
            lastNotifyDistribution = 0;
            Audio2ECG.getInstance().setState(State.NO_DEVICE);
        }
    }

    /**
     * averages the last 8 samples and returns every 4th, e.g. fs 48000 becomes 12000
     */
    public static class Decimate4 {
        private long curr = 0;
        private int dcm = 4;
        private double[] buff = new double[8];

        /**
         * Shifts the 8-sample history, newest at buff[0], and averages it, returning that average
         * on every 4th call and null otherwise. From a zero start with a constant input of 2, the
         * 4th call returns 1.0 (four 2s and four 0s) and the 8th returns 2.0.
         */
        public Double decim(double x) {
            for (int i = buff.length - 2; i >= 0; i--) {
                buff[i + 1] = buff[i];
            }
            buff[0] = x;
            double y = 0;
            for (int i = 0; i < buff.length; i++) {
                y += buff[i];
            }
            y /= buff.length;
            if (++curr >= dcm) {
                curr = 0;
                return y;
            }
            return null;
        }
    }

    /**
     * Subtracts a slowly tracked mean: samples are summed in blocks, and after each block the
     * subtracted mean ramps linearly from its old value toward the block average over the next 200
     * calls.
     */
    public static class AvgRemove {
        private long acc = 0;
        int curr = 0;
        /**
         * The block length is 2^ACC_CNT_BYTES samples, and the right shift below divides the sum
         * by it.
         */
        private int ACC_CNT_BYTES = 11;
        private int len = 1 << ACC_CNT_BYTES;
        private float avgCalc;
        private boolean firstEst = true;
        private float avgCurr, avgPre;
        private int adaptAvLen = 200;
        float step = 0.f;

        public AvgRemove() {

        }

        public AvgRemove(int accCntBytes) {
            this.ACC_CNT_BYTES = accCntBytes;
            len = 1 << accCntBytes;
        }

        public void reset() {
            firstEst = true;
            curr = 0;
            avgCurr = 0;
            avgPre = 0;
            acc = 0;
            step = 0;
        }

        /**
         * acc is a long, so the compound assignment truncates the running sum to a whole number on
         * each addition. For example, with avgCurr 0 and a block average of 100, step is 0.5, so
         * 100 calls later 50 is subtracted.
         */
        public double process(double v) {
            acc += v;
            if (this.curr++ >= len) {
                avgCalc = (int) (acc >> ACC_CNT_BYTES);
                this.curr = 0;
                acc = 0;
                step = (avgCalc - avgCurr) / adaptAvLen;
                avgPre = avgCurr;
            }
            // The ramp runs while curr is below 200; after that avgCurr holds at avgPre + 199·step
            // until the next block closes.
            if (this.curr < adaptAvLen) {
                this.avgCurr = this.avgPre + this.step * this.curr;
            }
            return v - this.avgCurr;
        }
    }

    /**
     * One-pole DC blocker y[n] = x[n] − x[n−1] + 0.93·y[n−1]: a unit step from rest gives 1, 0.93,
     * 0.865, … decaying toward 0.
     */
    public static class DCRemoveFilter {
        double xp, yp;
        double alpha = 0.93;

        public double process(double x) {
            double y = (x - xp + alpha * yp);
            yp = y;
            xp = x;
            return y;
        }
    }

    /**
     * second order pole/zero resonator
     */
    public static class RezonatorZeroPole {
        double fs;
        double fr;
        double rp, rz;
        double xPre, xPree, yPre, yPree;
        double a1, a2, b1, b2;

        public RezonatorZeroPole(double resFr, double samplingFr, double rp, double rz) {
            this.fr = resFr;
            this.fs = samplingFr;
            this.rp = rp;
            this.rz = rz;
            calcFilt(fr, fs, rp, rz);
        }

        /**
         * Puts the poles at radius rp and the zeros at radius rz, both at angle 2π·fr/fs, giving
         * H(z) = (1 + b1 z⁻¹ + b2 z⁻²)/(1 + a1 z⁻¹ + a2 z⁻²).
         */
        private void calcFilt(double fr, double fs, double rp, double rz) {
            double omegaR = (2. * Math.PI * fr) / fs;
            a1 = -2 * rp * Math.cos(omegaR);
            a2 = rp * rp;
            b1 = -2 * rz * Math.cos(omegaR);
            b2 = rz * rz;
        }

        /**
         * Pass-through; it leaves the filter's history untouched.
         */
        public double process_(double x) {
            return x;
        }

        public double process(double x) {
            double y = x + b1 * xPre + b2 * xPree - a1 * yPre - a2 * yPree;
            yPree = yPre;
            yPre = y;
            xPree = xPre;
            xPre = x;
            return y;
        }

        @Override
        public String toString() {
            return "b, a = [1 " + b1 + " " + b2 + "], [1 " + a1 + " " + a2 + "] \r\n"
                    + "a = [1 " + a1 + " " + a2 + "]; \r\n"
                    + "b = [1 " + b1 + " " + b2 + "];";
        }

        public void reset() {
            xPre = xPree = yPre = yPree = 0;
        }
    }

    /**
     * Direct-form IIR over arrays a (feedback, with a[0] taken as 1 and never divided out) and b
     * (feedforward); xp and yp hold the input and output history, newest first.
     */
    public static class IIRDb {
        public enum FILT_TYPE {LP, HP}

        double[] xp;
        double[] yp;
        double[] a;
        double[] b;

        public IIRDb() {
            initLP();
            xp = new double[b.length];
            for (int i = 0; i < xp.length; i++) {
                xp[i] = 0;
            }
            yp = new double[a.length];
            for (int i = 0; i < yp.length; i++) {
                yp[i] = 0;
            }
        }

        public IIRDb(FILT_TYPE ft) {
            switch (ft) {
                case LP:
                    initLP();
                    break;
                case HP:
                    initHP();
                    break;
            }

            xp = new double[b.length];
            for (int i = 0; i < xp.length; i++) {
                xp[i] = 0;
            }
            yp = new double[a.length];
            for (int i = 0; i < yp.length; i++) {
                yp[i] = 0;
            }
        }

        /**
         * Keeps the given arrays as they are; two filters built on the same arrays, like nfI and
         * nfII, share coefficients but not history.
         */
        public IIRDb(double[] a, double[] b) {
            this.a = a;
            this.b = b;
            xp = new double[b.length];
            for (int i = 0; i < xp.length; i++) {
                xp[i] = 0;
            }
            yp = new double[a.length];
            for (int i = 0; i < yp.length; i++) {
                yp[i] = 0;
            }
        }

        public void reset() {
            for (int i = 0; i < xp.length; i++) {
                xp[i] = 0;
            }
            for (int i = 0; i < yp.length; i++) {
                yp[i] = 0;
            }
        }

        /**
         * Shifts xp so that xp[i] = x[n−i] and sums b·xp, then shifts yp so that yp[i] = y[n−i]
         * for i ≥ 1 and subtracts a[i]·yp[i] from i = 1. yp[0] is written only after the sum, so
         * the current output does not feed back into itself.
         */
        public double process(double x) {
            shArr(xp);
            xp[0] = x;

            double y = 0;
            for (int i = 0; i < b.length; i++) {
                y += b[i] * xp[i];
            }

            shArr(yp);
            for (int i = 1; i < a.length; i++) {
                y -= a[i] * yp[i];
            }
            yp[0] = y;
            return y;
        }

        /**
         * Moves every entry one place toward the end, dropping the oldest, and zeroes slot 0 for
         * the new value.
         */
        private void shArr(double[] arr) {
            for (int i = arr.length - 2; i >= 0; i--) {
                arr[i + 1] = arr[i];
            }
            arr[0] = 0;
        }

        /**
         * low-pass IIR with 12 coefficients
         */
        public void initLP() {
            a = new double[]{0.01, -0.090136156881788, 0.370819572160148, -0.918895085620609, 1.523624536737891,
                    -1.774632274216307, 1.481354098540447, -0.886061049520952,
                    0.372124647117735, -0.104493309473966, 0.017654486056717, -0.001359461235153};
            b = new double[]{0.001789141833953, 0.019680560173484, 0.09840280086742, 0.29520840260226, 0.59041680520452,
                    0.826583527286328, 0.826583527286328, 0.59041680520452,
                    0.29520840260226, 0.09840280086742, 0.019680560173484, 0.001789141833953};
            // Scales both 12-entry arrays, turning a[0] = 0.01 into the 1 that process assumes and
            // multiplying every b by 1e-7; the loop runs over b.length and relies on a having the
            // same length.
            for (int i = 0; i < b.length; i++) {
                b[i] *= 0.0000001;
                a[i] *= 100;
            }

        }

        /**
         * Both arrays have 14 entries, so the constructor gives each history array 14 slots.
         */
        public void initHP() {
            a = new double[]{1.0, 0.0, 1.756087021207882, 0.0, 1.070182832808694, 0.0,
                    0.279413732753805, 0.0, 0.031268776061715, 0.0, 0.001303666802118, 0.0, 1.326969542e-05, 0.0};
            b = new double[]{0.000505159826578, -0.006567077745518, 0.039402466473109, -0.144475710401401, 0.361189276003502, -0.650140696806304,
                    0.866854262408406,
                    -0.866854262408406, 0.650140696806304, -0.361189276003502, 0.144475710401401, -0.039402466473109,
                    0.006567077745518, -0.000505159826578};
        }

        public double process_(double x) {
            return x;
        }
    }

    /**
     * FIR smoothing filter with integer coefficients divided by scale
     */
    public static class SGF {
        private double[] coeffs;
        private double[] buff;
        private int len;
        private int scale;

        /**
         * Wraps the given coefficient array without copying it, so sgfI and sgfII share sgfCoeffs.
         */
        public SGF(double[] coeffs, int scale) {
            this.coeffs = coeffs;
            this.scale = scale;
            this.buff = new double[coeffs.length];
            this.len = coeffs.length;
        }

        public double processSmp_(double x) {
            return x;
        }

        /**
         * Shifts the history left so that buff[len−1] is the newest sample and buff[0] the oldest,
         * then returns Σ coeffs[i]·buff[i] / scale. The first len−1 outputs still include the
         * zero-filled start.
         */
        public double processSmp(double x) {
            double y = 0;
            for (int i = 0; i < len - 1; i++) {
                buff[i] = buff[i + 1];
            }

            buff[len - 1] = x;
            for (int i = 0; i < len; i++) {
                y += coeffs[i] * buff[i];
            }
            y /= scale;
            return y;
        }
    }

    /**
     * FIR smoothing over the current and last eight samples
     */
    public static class BrumFilt400Hz {
        double xp1, xp2, xp3, xp4, xp5, xp6, xp7, xp8, xp9;
        double scale = 8.;

        /**
         * Fills the history with mu; for example mu 170 and a first input of 0 give (14·170 +
         * 170)/8 = 318.75.
         */
        public BrumFilt400Hz(double mu) {
            xp9 = xp8 = xp7 = xp6 = xp5 = xp4 = xp3 = xp2 = xp1 = mu;
        }

        public double processSmp_(double x) {
            return x;
        }

        public double processSmp(double x) {
            // The weights 1, 2, 2, 2, 2, 2, 2, 2, 1 over the current and last eight inputs sum to
            // 16 and are divided by 8, so a constant input c settles at 2c.
            double y = x
                    + 2 * xp1 + 2 * xp2 + 2 * xp3 + 2 * xp4 + 2 * xp5 + 2 * xp6 + 2 * xp7 + xp8;
            xp9 = xp8;
            xp8 = xp7;
            xp7 = xp6;
            xp6 = xp5;
            xp5 = xp4;
            xp4 = xp3;
            xp3 = xp2;
            xp2 = xp1;
            xp1 = x;
            y /= scale;
            return y;
        }
    }

    /**
     * Producer thread: it opens an AudioRecord, drops three blocks, then copies each block into
     * the ring until stopped or until too many reads fail, and finally reports that recording has
     * finished.
     */
    private class CaptureMicTh extends Thread {
        private short[] recordingArray;
        private CircularBufferShorts circularBuffer;
        private volatile boolean isRecording = true;
        private int fs;
        private int minBufferInBytes;

        /**
         * Throws when the platform reports no usable buffer size; startCapturing catches and logs
         * it.
         */
        public CaptureMicTh(int fs, CircularBufferShorts buffer) throws Exception {
            setName("CaptureMicTh_" + System.currentTimeMillis());
            this.fs = fs;
            this.circularBuffer = buffer;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            minBufferInBytes = AudioRecord.getMinBufferSize(fs, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferInBytes <= 0) {
                throw new Exception("getMinBufferSize failed for " + fs + " CHANNEL_IN_MONO ENCODING_PCM_16BIT returns " + minBufferInBytes);
            }

            // The block holds minBufferInBytes * 2 shorts, four times the minimum in bytes. The
            // AudioRecord below is given one block (length * 2 bytes), and the ring must hold at
            // least six blocks; a larger ring replaces the shared one that processing reads.
            recordingArray = new short[minBufferInBytes * 2];
            if (this.circularBuffer == null || this.circularBuffer.capacity() < recordingArray.length * 6) {
                Log.w(CTB, "new buffer will be created, old capacity: " + circularBuffer.capacity() + " new capacity: " + recordingArray.length * 6);
                Audio2ECG.buffer = this.circularBuffer = new CircularBufferShorts(recordingArray.length * 6);
            }
        }

        /**
         * Clears the loop flag and wakes a write blocked on a full ring, so run can leave its
         * loop.
         */
        public void stopRec() {
            isRecording = false;
            buffer.finishing(true);
        }

        @Override
        public void run() {
            AudioRecord audioRecorder = null;
            // Without RECORD_AUDIO permission no recorder is created, and run returns before any
            // notification.
            if (ActivityCompat.checkSelfPermission(MainActivity.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                try {
                   // Source fallback: VOICE_RECOGNITION first, DEFAULT after any exception, and
                   // MIC only when DEFAULT throws IllegalArgumentException.
                   audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, fs,
                           AudioFormat.CHANNEL_IN_MONO,
                           AudioFormat.ENCODING_PCM_16BIT, recordingArray.length * 2);
                    Log.d(CTB,"VOICE_RECOGNITION AudioRecorder created..");
                } catch (Exception e) {
                    Log.w(CTB, "Error creating VOICE_RECOGNITION AudioRecorder: " + e.getMessage() + " try: AudioSource.MIC", e);
                    try {
                        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, fs,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, recordingArray.length * 2);
                        Log.d(CTB,"DEFAULT AudioRecorder created..");
                    } catch (IllegalArgumentException ee) {
                        Log.w(CTB, "Error creating DEFAULT AudioRecorder: " + ee.getMessage(), ee);
                        try {
                            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, fs,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, recordingArray.length * 2);
                            Log.d(CTB,"MIC AudioRecorder created..");
                        } catch (Exception eee) {
                            Log.w(CTB, "Error creating MIC AudioRecorder : " + eee.getMessage(), eee);
                        }
                    }
                }
            }
            if (audioRecorder == null) {
                return;
            }

            // A failed start clears isRecording, so the read loop is skipped.
            try {
                audioRecorder.startRecording();
            } catch (Exception e) {
                Log.e(CTB, e.getMessage(), e);
                isRecording = false;
            }

            Notifiers.getInstance().notifyAllStartedRecording();

            // repeat reading a few times to drop the first samples
            for (int i = 0; i < 3; i++) {
                audioRecorder.read(recordingArray, 0, recordingArray.length);
            }
            int errCount = 0;
            long cnt = 0;
            // writeAll blocks while the ring lacks room, which paces capture to processing; once
            // finishing is set it returns without writing.
            while (isRecording) {
                try {
                    int read = audioRecorder.read(recordingArray, 0, recordingArray.length);
                    if (read < 0) {
                        throw new Exception("read error " + read);
                    }
                    if (read != recordingArray.length) {
                        Log.w(CTB, "read " + read + " instead " + recordingArray.length);
                    }
                    circularBuffer.writeAll(recordingArray, 0, read);
                    cnt += read;
                } catch (Exception e) {
                    Log.e(CTB, "ERROR onRecordingData: " + e.getMessage(), e);
                    // errCount is never reset, so the loop ends on the sixth failed read in total,
                    // not the sixth in a row.
                    if (errCount++ > 4) {
                        isRecording = false;
                    }
                }
            }
            try {
                if (audioRecorder != null) {
                    if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecorder.stop();
                        audioRecorder.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Notifiers.getInstance().notifyAllFinishedRecording();

            // cnt / fs is whole seconds of audio written; for example 96000 samples log 2 s.
            Log.d(CTB, "finished CaptureMicTh smp:" + cnt + " t:" + cnt / fs + " s");
        }
    }

    /**
     * Consumer thread: each loop takes 120 new samples and builds spectra, runs detection unless
     * the state is forced, and in I_CH or II_CH appends one ECG sample per channel, notifying
     * listeners with each 100-sample chunk.
     */
    private class Audio2ECGProcessing extends Thread {
        private int fs;
        private CircularBufferShorts circularBuffer;
        private int nFFT;
        private FFT fft;
        private int read;
        private double[] re, re_r, re_tmp, re_acorr;
        private double[] im;
        private boolean isProcessing = true;
        private boolean useOldSamples = true;
        private boolean aCorrPerform = true;

        /**
         * Search ranges in Hz; with 93 Hz bins they become bins 184–253 (high) and 143–184 (low).
         */
        int hfLowest = 17200, hfHighest = 23600, lfLowest = 13300, lfHighest = 17200;

        /**
         * Ten-coefficient IIR (a first, a[0] = 1), reset before every use, so each frame and each
         * autocorrelation is filtered from a zero state.
         */
        private IIRDb hp = new IIRDb(new double[]{
                1.0, 2.03607019499, 2.920707401271,
                2.587417431429, 1.702378268194, 0.7836920218214,
                0.2602679681602, 0.0577141180603, 0.007867971248142,
                0.0004912993560732}, new double[]{
                0.000831711998469, -0.007485407986221, 0.02994163194489,
                -0.0698638078714, 0.1047957118071, -0.1047957118071,
                0.0698638078714, -0.02994163194489, 0.007485407986221,
                -0.000831711998469});

        private float rawPeak2[];
        private float[] rawPeak1;

        public Audio2ECGProcessing(int fs, CircularBufferShorts buffer, int nFFT, int read) {
            this.fs = fs;
            this.circularBuffer = buffer;
            this.nFFT = nFFT;
            this.fft = new FFT(nFFT);
            this.read = read;


            re = new double[nFFT];
            re_r = new double[nFFT];
            re_tmp = new double[nFFT];
            re_acorr = new double[nFFT];
            im = new double[nFFT];
            // With aCorrPerform true the width is 48000/512 = 93 Hz by integer division; the index
            // fields derive from it, for example 17200/93 = 184.
            binFrequencyWidth = fs / (aCorrPerform ? nFFT : nFFT >> 1);

            hfLowestInd = hfLowest / binFrequencyWidth;
            hfHighestInd = hfHighest / binFrequencyWidth;
            lfLowestInd = lfLowest / binFrequencyWidth;
            lfHighestInd = lfHighest / binFrequencyWidth;

            setName("Audio2ECGProcessing_" + System.currentTimeMillis());
        }

        @Override
        public void run() {
            // Holds the previous frame's new samples, which are zeros for the very first frame.
            double[] oldSamples = new double[read];
            while (isProcessing) {
                // clearing arrays
                for (int i = 0; i < nFFT; i++) {
                    // re is cleared in full, so bins past 240 are zero padding for the 512-point
                    // FFT. fftIn is the same array as re, so a write through either name changes
                    // both.
                    re[i] = im[i] = 0;
                }
                double[] fftIn = re;

                if (useOldSamples) {
                    for (int i = 0; i < read; i++) {
                        fftIn[i] = oldSamples[i];
                    }
                    // Blocks until more than 120 samples are buffered; once finishing is set it
                    // returns 0 without copying.
                    circularBuffer.readAll(fftIn, read, 2 * read);
                    for (int i = 0; i < read; i++) {
                        oldSamples[i] = fftIn[i + read];
                    }
                    hp.reset();

                    for (int i = 0; i < 2 * read; i++) {
                        fftIn[i] = hp.process(fftIn[i]);
                    }
                    Util.removeAvg(fftIn, 0, 2 * read);
                    Util.scaleLinear(fftIn, 0, 2 * read, -1, 1);
                    if (!aCorrPerform) {
                        fft.harisNutallWindowing(fftIn, 2 * read);
                    }
                } else {
                    circularBuffer.readAll(fftIn, 0, read);
                    hp.reset();
                    for (int i = 0; i < read; i++) {
                        fftIn[i] = hp.process(fftIn[i]);
                    }
                    Util.removeAvg(fftIn, 0, read);
                    Util.scaleLinear(fftIn, 0, read, -1, 1);
                    if (!aCorrPerform) {
                        fft.harisNutallWindowing(fftIn, read);
                    }
                }

                // The power |X|² is written back into re, and im is zeroed for the inverse
                // transform.
                fft.fft(fftIn, im);
                for (int i = 0; i < nFFT; i++) {
                    fftIn[i] = fftIn[i] * fftIn[i] + im[i] * im[i];
                    im[i] = 0.;
                }
                if (aCorrPerform) {
                    // autocorrelation from the power spectrum
                    fft.ifft(fftIn, im);
                    for (int i = 0; i < fftIn.length / 2; i++) {
                        im[i] = fftIn[i + fftIn.length / 2];
                    }
                    for (int i = fftIn.length / 2; i < fftIn.length; i++) {
                        im[i] = fftIn[i - fftIn.length / 2];
                    }
                    for (int i = 0; i < fftIn.length; i++) {
                        fftIn[i] = im[i];
                        im[i] = 0.;
                    }

                    Util.removeAvg(fftIn, 0, 0);
                    Util.scaleLinear(fftIn, 0, 0, -1., 1.);
                    // re_acorr keeps the centred autocorrelation, and both channel branches filter
                    // this copy rather than the raw samples.
                    for (int i = 0; i < re.length; i++) {
                        re_acorr[i] = fftIn[i];
                    }

                    // 2 phase
                    hp.reset();
                    for (int i = 0; i < nFFT; i++) {
                        fftIn[i] = hp.process(fftIn[i]);
                    }
                    fft.harisNutallWindowing(fftIn, fftIn.length);
                    Util.scaleLinear(fftIn, 0, 0, -1., 1.);

                    fft.fft(fftIn, im);
                    for (int i = 0; i < nFFT; i++) {
                        // re_r takes the real FFT part before the next line overwrites re with
                        // power; im keeps the imaginary part, and fCor reads the two together.
                        re_r[i] = re[i];
                        fftIn[i] = fftIn[i] * fftIn[i] + im[i] * im[i];
                    }
                }

                // Rescales the first 256 bins with bounds .001 and 1 before and after the
                // logarithm, giving the log spectrum that detection reads.
                Util.scaleLinear(fftIn, 0, 256, .001, 1);
                for (int i = 0; i < fftIn.length / 2; i++) {
                    fftIn[i] = Math.log(fftIn[i]);
                }
                Util.scaleLinear(fftIn, 0, 256, .001, 1);

                if (!forceState) {
                    deviceDetection(fftIn);
                }

                // Keeps the bins inside their search ranges, so the peak loops below always start
                // from an in-range default.
                if (beanH < hfLowestInd || beanH > hfHighestInd) {
                    Log.w(CTB, "update beanH from: " + beanH + " to:" + (19500 / binFrequencyWidth));
                    beanH = 19500 / binFrequencyWidth;
                }
                if (beanL < lfLowestInd || beanL > lfHighestInd) {
                    Log.w(CTB, "update beanL from: " + beanL + " to:" + (15200 / binFrequencyWidth));
                    beanL = 15200 / binFrequencyWidth;
                }

                // One channel: the centred autocorrelation passes through hp18k and the 15500 Hz
                // null, then is windowed and transformed, and the power of the first 256 bins is
                // kept.
                if (state == Audio2ECG.State.I_CH) {
                    rezI.reset();
                    zeroII.reset();
                    hp18k.reset();
                    for (int i = 0; i < re.length; i++) {
                        re_tmp[i] = rezI.process_(zeroII.process(hp18k.process(re_acorr[i])));
                        im[i] = 0;
                    }
                    fft.harisNutallWindowing(re_tmp, re.length);
                    fft.fft(re_tmp, im);
                    for (int i = 0; i < re.length / 2; i++) {
                        re[i] = re_tmp[i] * re_tmp[i] + im[i] * im[i];
                    }
                    double maxVal = Double.MIN_VALUE;
                    Util.scaleLinear(re, 0, 0, 0.001, 1);

                    // local peak closest to the expected bean
                    int beanMax = beanH;
                    // A candidate must be at least as large as its four lower neighbours and bins
                    // +1, +2 and +4. It wins when its value divided by (distance from beanH + 1)
                    // exceeds maxVal, which then takes the undivided value. With beanH 209, a peak
                    // of 0.8 at 209 wins, and 1.0 at 215 then scores 1.0/7 = 0.14 and loses; with
                    // no candidate, beanMax stays at beanH.
                    for (int i = hfLowestInd; i < hfHighestInd; i++) {
                        if (re[i] < re[i - 1] || re[i] < re[i - 2] || re[i] < re[i - 3] || re[i] < re[i - 4]) {
                            continue;
                        }
                        if (re[i] < re[i + 1] || re[i] < re[i + 2] || re[i] < re[i + 4]) {
                            continue;
                        }
                        if (re[i] / (Math.abs(beanH - i) + 1) > maxVal) {
                            maxVal = re[i];
                            beanMax = i;
                        }
                    }

                    // fractional bin by interpolation of the neighbouring bins
                    double iRatio =  Math.log(re[beanMax + 1] / re[beanMax - 1]);
                    // Gaussian interpolation on the log powers: with neighbours 0.25 and 0.5
                    // around 1.0, x = ln 2 / (2·ln 8) = 0.167 bins toward the higher bin; equal
                    // neighbours give 0.
                    double x = iRatio / ( 2. * (Math.log(re[beanMax] * re[beanMax] / (re[beanMax - 1] * re[beanMax + 1])))) ;

                    // The ECG value is the peak's offset from beanH in bins; nfI.process_ passes
                    // samples through here, so the chain is BrumFilt400Hz then SGF.
                    if (filter) {
                        ecgI[currEcgInd] = sgfI.processSmp(nfI.process_(brFiltI.processSmp(beanMax + x - beanH)));
                    } else {
                        ecgI[currEcgInd] = brFiltI.processSmp_(beanMax + x - beanL);
                    }

                    // Every 100 samples, a quarter second at 400 samples per second, the chunk is
                    // scaled and passed on.
                    if (++currEcgInd >= notifyOnIndex) {
                        // scale and rescale
                      double var =  Util.getVarLike(ecgI, 1, notifyOnIndex);
                        for (int i = 0; i < notifyOnIndex; i++) {
                            ecgI[i] *= ecgGain;
                        }

                        // we filter here signals with variance over threshold (removing artifacts)
                        if (var < 33) {
                            Notifiers.getInstance().notifyAllECG2ChRawDataListenerListener(ecgI, null, notifyOnIndex);
                        }
                        currEcgInd = 0;
                    }

                } else if (state == Audio2ECG.State.II_CH) {
                    // Two channels: the high path (hp18k and the 15500 Hz null) gives fracI near
                    // beanH, and the low path (lp16k and the 20000 Hz null) gives fracOfII near
                    // beanL, each with the one-channel peak rule and interpolation.
                    rezI.reset();
                    rezII.reset();
                    zeroI.reset();
                    zeroII.reset();
                    hp18k.reset();
                    lp16k.reset();
                    int leftI = beanH;
                    for (int i = 0; i < re.length; i++) {
                        re_tmp[i] = rezI.process_(zeroII.process(hp18k.process(re_acorr[i])));
                        im[i] = 0;
                    }
                    fft.harisNutallWindowing(re_tmp, re.length);
                    fft.fft(re_tmp, im);
                    for (int i = 0; i < re.length / 2; i++) {
                        re[i] = re_tmp[i] * re_tmp[i] + im[i] * im[i];
                    }

                    double maxVal = Double.MIN_VALUE;
                    for (int i = hfLowestInd; i < hfHighestInd; i++) {
                        if (re[i] < re[i - 1] || re[i] < re[i - 2] || re[i] < re[i - 3] || re[i] < re[i - 4]) {
                            continue;
                        }
                        if (re[i] < re[i + 1] || re[i] < re[i + 2] || re[i] < re[i + 4]) {
                            continue;
                        }
                        if (re[i] / (Math.abs(beanH - i) + 1) > maxVal) {
                            maxVal = re[i];
                            leftI = i;
                        }
                    }
                    double iRatio =  Math.log(re[leftI + 1] / re[leftI - 1]);
                    double x = iRatio / ( 2. * (Math.log(re[leftI] * re[leftI] / (re[leftI - 1] * re[leftI + 1])))) ;
                    double fracI = (leftI) + 0 + x;

                    for (int i = 0; i < re.length; i++) {
                        re_tmp[i] = zeroI.process(rezII.process_(lp16k.process(re_acorr[i])));
                        im[i] = 0;
                    }
                    fft.harisNutallWindowing(re_tmp, re.length);
                    fft.fft(re_tmp, im);
                    for (int i = 0; i < re.length; i++) {
                        // This power is divided by 512², unlike the high path; the peak
                        // comparisons and the interpolation use ratios within one spectrum, so the
                        // factor does not move the chosen bin.
                        re[i] = (re_tmp[i] * re_tmp[i] + im[i] * im[i]) / re.length / re.length;
                    }
                    maxVal = Double.MIN_VALUE;
                    int rightI = beanL;
                    for (int i = lfLowestInd; i < lfHighestInd; i++) {
                        if (re[i] < re[i - 1] || re[i] < re[i - 2] || re[i] < re[i - 3] || re[i] < re[i - 4]) {
                            continue;
                        }
                        if (re[i] < re[i + 1] || re[i] < re[i + 2] || re[i] < re[i + 4]) {
                            continue;
                        }
                        if (re[i] / (Math.abs(beanL - i) + 1) > maxVal) {
                            maxVal = re[i];
                            rightI = i;
                        }
                    }
                    iRatio =  Math.log(re[rightI + 1] / re[rightI - 1]);
                    double fracOfII = iRatio / ( 2. * (Math.log(re[rightI] * re[rightI] / (re[rightI - 1] * re[rightI + 1])))) ;
                    fracOfII += rightI;


                    if (filter) {
                        ecgI[currEcgInd] = sgfI.processSmp(nfI.process(brFiltI.processSmp(fracI - beanH)));
                        ecgII[currEcgInd] = sgfII.processSmp(nfII.process(brFiltII.processSmp(fracOfII - beanL)));
                    } else {
                        ecgI[currEcgInd] = brFiltI.processSmp(fracI - beanH);
                        ecgII[currEcgInd] = brFiltII.processSmp(fracOfII - beanL);
                    }

                    if (++currEcgInd >= notifyOnIndex) {
                        double var =  Util.getVarLike(ecgI, 1, notifyOnIndex);
                        for (int i = 0; i < notifyOnIndex; i++) {
                            ecgI[i] *= ecgGain;
                            ecgII[i] *= ecgGain;
                        }
                        if (var < 33) {
                            Notifiers.getInstance().notifyAllECG2ChRawDataListenerListener(ecgI, ecgII, notifyOnIndex);
                        }
                        currEcgInd = 0;
                    }
                }
            }

            Log.w(CTB, "finished Audio2ECGProcessing");
        }


        /**
         * frequency correction of a bin from its complex neighbours
         *
         * @param wbr bin index
         * @return correction in bins
         */
        private double fCor(int wbr) {
            Complex m1 = new Complex(re_r[wbr - 1], im[wbr - 1]);
            Complex a = new Complex(re_r[wbr], im[wbr]);
            Complex p1 = new Complex(re_r[wbr + 1], im[wbr + 1]);
            // normalize by the middle bin
            double m1n = (m1.divide(a)).getReal();
            double p1n = (p1.divide(a)).getReal();
            m1n = m1n / (1.0 - m1n);
            p1n = -p1n / (1.0 - p1n);
            return ((m1n + p1n) / 2.0) - corrCorrection(m1n * m1n)
                    + corrCorrection(p1n * p1n);
        }

        /**
         * Returns ¼·ln(3x² + 6x + 1) minus √6/24 times a log term; at x = 0 both logs are ln 1, so
         * the result is 0.
         */
        private double corrCorrection(double x) {
            double q;
            q = Math.log(3.0 * x * x + x * 6.0 + 1.0) * 0.25;
            q -= Math.sqrt(6.0) / 24.
                            * Math.log((x + 1.0
                            - Math.sqrt(0))/ (x + 1.0 + Math.sqrt(0)) );
            return q;
        }
        private int[][] kmeans = new int[30][2];
        private int currKmeans = 0;

        /**
         * Clears the loop flag and wakes a readAll waiting on the ring, so run can notice it.
         */
        public void stopProcessing() {
            isProcessing = false;
            buffer.finishing(true);
        }

        /**
         * Chunk buffers of 1000 entries, of which the first 100 fill each notification; the arrays
         * passed to Notifiers are refilled from index 0 after each chunk.
         */
        private double[] ecgI = new double[1000];
        private double[] ecgII = new double[1000];
        private int notifyOnIndex = 100;
        private int currEcgInd = 0;

        int lfLowestInd, lfHighestInd, hfHighestInd, binFrequencyWidth, hfLowestInd;
        private int[] distPeakInds = null;
        private long startDeviceDetection = 0;

        /**
         * Each frame votes for the strongest low-range and high-range bin when its peak dominates
         * its range. After 3000 ms the vote histogram is judged with the same purity measure, a
         * state is notified if it changed, and the histogram restarts.
         */
        private void deviceDetection(double[] fftFiltered) {
            // look for the peaks in the low and high frequency ranges, distribute instants of using those frequencies
            if (distPeakInds == null || distPeakInds.length != fftFiltered.length / 2) {
                this.distPeakInds = new int[fftFiltered.length / 2];
            }
            if (startDeviceDetection == 0) {
                startDeviceDetection = System.currentTimeMillis();
            }
            int peakLfInd = Util.getMaxPeakInd(fftFiltered, lfLowestInd, lfHighestInd);
            int peakHfInd = Util.getMaxPeakInd(fftFiltered, hfLowestInd, hfHighestInd);
            // totLf and totHf are sums over the whole range. peakLf and peakHf below are sums over
            // the peak and five bins on each side.
            double totLf = Util.getSum(fftFiltered, lfLowestInd, lfHighestInd);
            double totHf = Util.getSum(fftFiltered, hfLowestInd, hfHighestInd);
            double peakLf = 0, peakHf = 0;
            if (peakLfInd > 0) {
                peakLf = fftFiltered[peakLfInd];
            }
            if (peakHfInd > 0) {
                peakHf = fftFiltered[peakHfInd];
            }
            // When either neighbour of a pair lies outside the array, the empty catch skips the
            // whole pair, so a peak near an end sums fewer bins.
            for (int i = 1; i <= 5; i++) {
                try {
                    peakLf += fftFiltered[peakLfInd + i] + fftFiltered[peakLfInd - i];
                } catch (Exception e) {}
                try {
                    peakHf += fftFiltered[peakHfInd + i] + fftFiltered[peakHfInd - i];
                } catch (Exception e) {}
            }

            // Purity compares the peak window with the rest of its range, in percent: a peak
            // window of 60 out of a total of 80 gives round(100·60/20) = 300, and a window holding
            // the whole total gives 1000.
            double purityLf = totLf > peakLf ? Math.round(100.0 * peakLf / (totLf - peakLf)) : 1000;
            double purityHf = totHf > peakHf ? Math.round(100.0 * peakHf / (totHf - peakHf)) : 1000;

            final double PURITY_TH = 100;
            // A frame votes only when its peak window outweighs the rest of the range, meaning
            // purity above 100, and the peak lies strictly inside the range.
            if (purityLf > PURITY_TH) {
                if (peakLfInd > lfLowestInd && peakLfInd < lfHighestInd) {
                    distPeakInds[peakLfInd]++;
                }
            }
            if (purityHf > PURITY_TH) {
                if (peakHfInd > hfLowestInd && peakHfInd < hfHighestInd) {
                    distPeakInds[peakHfInd]++;
                }
            }
            // Slot 0 counts frames in the window and serves as the denominator for the vote shares
            // below.
            distPeakInds[0]++;


            // evaluate distribution of peak indexes, and evaluate final peak presence in every X seconds
            if ((System.currentTimeMillis() - startDeviceDetection) > DEVICE_DETECTION_PERIOD_MS) {
                peakLfInd = Util.getMaxPeakInd(distPeakInds, lfLowestInd, lfHighestInd);
                peakHfInd = Util.getMaxPeakInd(distPeakInds, hfLowestInd, hfHighestInd);
                totLf = Util.getSum(distPeakInds, lfLowestInd, lfHighestInd);
                totHf = Util.getSum(distPeakInds, hfLowestInd, hfHighestInd);
                peakLf = 0;
                peakHf = 0;
                if (peakLfInd > 0) {
                    peakLf = distPeakInds[peakLfInd];
                }
                if (peakHfInd > 0) {
                    peakHf = distPeakInds[peakHfInd];
                }
                for (int i = 1; i <= 5; i++) {
                    try {
                        peakLf += distPeakInds[peakLfInd + i] + distPeakInds[peakLfInd - i];
                    } catch (Exception e) {}
                    try {
                        peakHf += distPeakInds[peakHfInd + i] + distPeakInds[peakHfInd - i];
                    } catch (Exception e) {}
                }

                purityLf = totLf > peakLf ? Math.round(100.0 * peakLf / (totLf - peakLf)) : 1000;
                purityHf = totHf > peakHf ? Math.round(100.0 * peakHf / (totHf - peakHf)) : 1000;

                // With about 1200 frames in a window, the high tone needs more than 540 votes in
                // its ±5 window and a purity above 500. The low tone needs more than 420 votes, a
                // purity above 500, and a purity ratio to the high tone between 0.2 and 7.
                boolean devPresenceLf = peakLfInd > lfLowestInd && peakLfInd < lfHighestInd && purityLf > PURITY_TH * 5
                        && peakLf > distPeakInds[0] * 0.35
                        && (purityLf / purityHf) > 0.2 && (purityLf / purityHf) < 7;
                boolean devPresenceHf = peakHfInd > hfLowestInd && peakHfInd < hfHighestInd && purityHf > PURITY_TH * 5
                        && peakHf > distPeakInds[0] * 0.45;

                // A single channel reports -1 for the low bin and the high peak as beanH; each
                // branch notifies only when the state would change.
                if (devPresenceHf && !devPresenceLf
                        && (Audio2ECG.getInstance().getState() != Audio2ECG.State.I_CH)) {
                    Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.I_CH, -1, peakHfInd);
                    Log.d(CTB, "notifyAllDeviceDetected(Audio2ECG.State.I_CH");
                } else if (devPresenceHf && devPresenceLf
                        && (Audio2ECG.getInstance().getState() != Audio2ECG.State.II_CH)) {
                    Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.II_CH, peakLfInd, peakHfInd);
                    Log.d(CTB, "notifyAllDeviceDetected(Audio2ECG.State.II_CH");
                } else if (!devPresenceHf && !devPresenceLf
                        && (Audio2ECG.getInstance().getState() != Audio2ECG.State.NO_DEVICE)) {
                    Notifiers.getInstance().notifyAllDeviceDetected(Audio2ECG.State.NO_DEVICE, -1, -1);
                    Log.d(CTB, "notifyAllDeviceDetected(Audio2ECG.State.NO_DEVICE");
                }



                Log.d(CTB, "distPeakInds peakLfInd:" + peakLfInd + " peakHfInd:" + peakHfInd
                        + " peakLf:" + peakLf + " peakHf:" + peakHf + " tot:" + distPeakInds[0] + " purityLf:" + purityLf + " purityHf:" + purityHf
                        + " lfPres:" + devPresenceLf + " hfPres:" + devPresenceHf + " currState:" + Audio2ECG.getInstance().getState());
                Log.d(CTB, Util.logArrayRound(distPeakInds, 0, 0, 1));

                // Clears the histogram and zeroes the start time, so the next call opens a new
                // window.
                for (int i = 0; i < distPeakInds.length; i++) {
                    distPeakInds[i] = 0;
                }
                startDeviceDetection = 0;
            }
        }
    }


    private static class KMeans {
        private static KMeans instance = new KMeans();
        public static KMeans getInstance() {
            return instance;
        }
        private Vector<DataPoint> data = new Vector<>();

        public void addDataPoint(int beanVal, double beanFreq) {


        }

        private class DataPoint {
            private int beanVal, beanFreq;
            private DataPoint cluster;
        }

    }

    /**
     * Blocking ring of shorts guarded by its own monitor: writers wait for room, readers wait for
     * data, and each side notifies after moving data. Once finishing is set, every call returns at
     * once without moving data.
     */
    private static class CircularBufferShorts {
        private final static String TAG = "CTB";
        private short[] data;
        boolean finishing = false;

        private int size;
        private int count;
        private int writePos;
        private int readPos;

        public CircularBufferShorts(int size) {
            this.size = size;
            data = new short[size];
            readPos = writePos = 0;
        }

        /**
         * notifyAll releases every waiting reader and writer, which then see the flag and return;
         * clearing the flag wakes no one.
         */
        public synchronized void finishing(boolean finishing) {
            this.finishing = finishing;
            if (finishing) {
                try {
                    notifyAll();
                } catch (Exception e) {
                    Log.w(TAG, "error notifyAll: " + e.getMessage(), e);
                }
                try {
                    notify();
                } catch (Exception e) {
                    Log.w(TAG, "error notifyAll: " + e.getMessage(), e);
                }
            }
        }

        public synchronized void write(short x) {
            if (finishing) {
                notifyAll();
                return;
            }
            // write treats the ring as full one slot early, so capacity() reports size−1.
            while (readPos == (writePos + 1) % size) {
                Log.w(TAG, "Waiting to write th: " + Thread.currentThread().getName() + " " + Thread.currentThread().getId());
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (finishing) {
                    return;
                }
            }

            data[writePos++] = x;
            writePos %= size;
            count++;
            notify();
        }

        public synchronized void writeAll(short[] xx, int start, int end) {
            if (finishing) {
                notify();
                return;
            }
            // Waits until the whole block fits with 3 slots to spare: with size 1000 and count
            // 900, a 100-sample block waits because 1000 > 997.
            while (count + end - start > size - 3) {
                Log.w(TAG, "Waiting to writeAll len: " + (end - start) + " th: " + Thread.currentThread().getName() + "  count:" + count + " capacity:" + size);
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (finishing) {
                    return;
                }
            }
            for(int i = start; i < end; i++) {
                data[writePos] = xx[i];
                writePos = (writePos + 1) % size;
            }
            count += end - start;
            notify();
        }

        public synchronized short read() {
            // Returns 0 when finishing, so a real 0 sample cannot be told apart from a shutdown.
            if (finishing) {
                return 0;
            }
            while (readPos == writePos) {
                Log.d(TAG, "Waiting to read th: " + Thread.currentThread().getName() + " " + Thread.currentThread().getId());
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (finishing) {
                    return 0;
                }
            }
            short tmp = data[readPos++];
            if (readPos == size) {
                readPos = 0;
            }
            count--;
            notify();
            return tmp;
        }

        public synchronized int readAll(double[] dest, int start, int end) {
            if (finishing) {
                return 0;
            }
            // Needs strictly more buffered samples than requested: asking for 120 with exactly 120
            // stored still waits.
            while (readPos == writePos || end - start >= count) {
                try {
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (finishing) {
                    return 0;
                }
            }
            // Samples are widened from short to double as they are copied; the return value is the
            // count copied, or 0 on shutdown, when dest is left untouched.
            int copyLen = end - start;
            for(int i = start; i < end; i++) {
                dest[i] = data[readPos];
                readPos = (readPos + 1) % size;
            }

            count -= copyLen;

            notify();
            return copyLen;
        }

        public synchronized boolean isEmpty() {
            return readPos == writePos;
        }

        public synchronized boolean isFull() {
            return readPos == (writePos + 1) % size;
        }

        public int capacity() {
            return size - 1;
        }

        public int count() {
            return count;
        }

    }

    /**
     * NO_DEVICE, I_CH and II_CH select no ECG output, one channel or two channels in the
     * processing loop.
     */
    public enum State {
        NO_DEVICE,
        I_CH,
        II_CH
    }
}
