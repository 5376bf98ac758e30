/*
 * Turns camera preview frames of a fingertip into pulse readings. Each frame is reduced to a
 * red-channel sum that also drives a debounced finger-on-lens state, and while that state holds,
 * timestamped samples collect in a rolling buffer under the instance lock. Every few seconds one
 * background worker resamples the last 12 s to a 10 ms grid by cubic spline, scores rising slopes,
 * estimates the rate from the spectrum of their autocorrelation, and picks and corrects beat
 * positions with that rate. Rate, rhythm stability and single beats go out through Notifiers;
 * leaving the lens resets all detection state, and inProcessing keeps a second analysis from being
 * queued while one is pending.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.hardware.Camera;
import android.util.Log;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FFT;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

/**
 * Singleton preview callback. The camera thread runs onPreviewFrame and the executor thread runs
 * the analysis chain, both on the same fields; only access to the raw buffer and reset share the
 * instance lock.
 */
public class PPGProcess implements Camera.PreviewCallback {

    private static final String CTB = "CTB";
    private static final String TAG = "CTB";
    /**
     * Samples per second of the resampled signal, matching its 10 ms spline step; it sizes the
     * initial 12 s interpolation buffer.
     */
    private static final int FS = 100;
    /**
     * Upper bound in ms on the mean change between consecutive RR intervals for the rhythm to
     * count as stable.
     */
    private static final int RR_DIFF_IN_WIN_MAX_MS = 200;
    private static final int msStep = 10;

    /**
     * A single worker thread runs queued analyses strictly one after another, so two analyses
     * never overlap.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created with the class and shared by every caller of getInstance.
     */
    private static PPGProcess instance = new PPGProcess();
    private long frTs;
    private long lastProcessSplInterpTime = 0;
    private int ppgInterpLen;
    /**
     * Resampled signal, one value per 10 ms; replaced by a buffer with 10% headroom when a window
     * needs more samples.
     */
    private double ppgInterp[] = new double[12 * FS];
    private int frameWidth;
    private int frameHeight;
    private CameraAutoDisable cameraAutoDisable = null;
    private long firstFrameTs = 0;
    private long frameNumber = 0;
    private int framesInWindow = 0;
    private int fps = 0;
    /**
     * Frame period in ms, recomputed from fps at the end of each 4 s counting window.
     */
    private int frMs = 33;
    private int ppgGraphIndex = 0;
    /**
     * Raw buffer limits: once more than 1620 samples are held, the oldest 540 are dropped, so the
     * 1800 slots are never exceeded; at 30 fps the buffer keeps roughly between 36 s and 54 s of
     * signal.
     */
    private static final int PPG_RAW_SHIFT_CNT = 540;
    private static final int PPG_RAW_SHIFTING_LIMIT = PPG_RAW_SHIFT_CNT * 3;
    private static final int PPG_RAW_CAPACITY = 1800;
    int counterRefreshPPGGraph = 0;
    private static final int PPG_INTERP_BUFF_LEN_MS = 12000;// 12 sec
    private static final int PPG_SHIFT_MS = 3000;// 3 sec
    /**
     * Timestamps in column 0 are strictly increasing; column 1 holds the negated red sums.
     */
    private long[][] ppgRaw = new long[PPG_RAW_CAPACITY][2];//0-ts 1-values

    int currInPpgRaw = 0;
    /**
     * Set on the camera thread when an analysis is queued and cleared by the task at its end;
     * while set, no further analysis is queued.
     */
    private boolean inProcessing = false;
    private boolean stabileSignalByRRDif = false;
    /**
     * Raw timestamp of the first sample in the current window; beat positions counted in 10 ms
     * samples are mapped back to wall time from it.
     */
    private long startPpgInterpTs;
    private int frameSize;
    /**
     * Transform reused by zpfProcessingFFT_HR, replaced together with its two work arrays when a
     * window needs a longer one.
     */
    FFT fftZpfo;
    private double[] reFftZpf;
    private double[] imFftZpf;
    /**
     * Work buffers of zpfProcessingFFT_HR; zpfo4 keeps its final filtered signal, which
     * heartbeatDetectionZPF scans.
     */
    private double[] der = null;
    private double[] zpfo1 = null;
    private double[] zpfo2 = null;
    private double[] zpfo3 = null;
    private double[] zpfo4 = null;
    /**
     * Filter handed to Filters.dcRem in both passes of zpfProcessingFFT_HR.
     */
    Filters.IIRDb dcRemIIR = new Filters.IIRDb(
            new double[] { 1.0, -0.8 },
            new double[] { 1, -0.125, -0.125, -0.125, -0.125, -0.125, -0.125, -0.125, -0.125 });
    private AgeByPPG ageByPPG = new AgeByPPG();
    /**
     * Mean absolute level of the last window handed to HRVAnalysis; reset sets it to
     * Double.MAX_VALUE so the next window is handed over.
     */
    private double prevPPGBuffInterpStd;

    private Filters.IIRDb sgDerivate = new Filters.IIRDb(
            new double[] { 1 },
            new double[] { -86, 142, 193, 126, 0, -126, -193, -142, 86 });

    /**
     * Timestamps of the last two beat candidates, 0 while none; preHbDetTs staying 0 also lets
     * analysis start on a shorter buffer in onPreviewFrame.
     */
    private long preHbDetTs;
    private long preeHbDetTs;

    /**
     * Latest spectral rate per minute that passed the purity test, 0 until one does.
     */
    private int hrByAcorr = 0;
    private int hrByAcorrPurity;
    private FFT fftAc;
    private double rAcData[] ;
    private double iAcData[];
    private FFT fftPostAc;
    private int fftAcorrLen;

    /**
     * Interval derived from the smoothed spectral rate, in ms and in 10 ms samples.
     */
    private int rrByAcorrSmoothedMs = 0;
    private int rrByAcorrSmoothedSmp = 0;
    private int hrByAcorSmoothed = 0;
    private int decW = 1;
    private int decH = 1;

    /**
     * Analysis chain for the worker; each step reads what the one before left in fields:
     * ppgInterp, then tempData, then hrByAcorSmoothed, then peaksInTempData.
     */
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            interpolate();

            highlightPeaksInPPGInterpolatedRisingSlope();

            // The returned rate is not used here; the next step reads the smoothed field, which
            // stays 0 until two estimates have passed the purity test, and processPeaksTempData
            // then falls back to 83.
            getHRbyAcor();
            processPeaksTempData(hrByAcorSmoothed);

            processHeartbeats();

            // Cleared last so the camera thread cannot queue another run while this one is still
            // working.
            inProcessing = false;
        }
    };

    /**
     * Finger-on-lens thresholds: mean red per pixel on a 0..255 scale, and green plus blue as a
     * percentage of red.
     */
    private static final int MIN_R_LEVEL_SCALE_TO_255 = 40;
    private static final int MIN_RATIO_R_TO_GB = 60;
    /**
     * Debounce state for the finger-on-lens decision; each start time marks the first frame of an
     * unbroken qualifying or failing run, 0 while no run is open.
     */
    private boolean inRed = false;
    private long inRedstartTs = 0;
    private long notInRedstartTs = 0;

    Filters.MA3L ppgMoovAvg = new Filters.MA3L();
    Filters.IIRDb ppgBt = new Filters.IIRDb(
            new double[] { 1.0, -8.504541132562183, 32.634774797760684, -74.43766449377226, 111.79706980244019,
                    -115.54876885508075, 83.24500309066195, -41.281363579940546, 13.486455196316827,
                    -2.621083278278949, 0.230118452517199 },

            new double[] { 0.00029868452906279, 0.0, -0.00149342264531395, 0.0, 0.00298684529062791, 0.0,
                    -0.00298684529062791, 0.0, 0.00149342264531395, 0.0, -0.00029868452906279 });

    /**
     * Private so the object behind getInstance is the only one.
     */
    private PPGProcess() {
    }

    public static PPGProcess getInstance() {
        return instance;
    }

    /**
     * Camera-thread entry for each frame; the red sum is taken and the buffer handed back to the
     * camera before any early return, so the camera always gets its buffer again.
     */
    @Override
    public void onPreviewFrame(byte[] frame, Camera cam) {
        // A null frame is handed back and otherwise ignored.
        if (frame == null)
        {
            cam.addCallbackBuffer(frame);
            return;
        }
        frameNumber++;
        long curTs = System.currentTimeMillis();
        //negative raw sensor value
        long rSum = - (decodeYUV420SPtoSum(frame));
        cam.addCallbackBuffer(frame);

        // Near-zero sums, such as from a dark frame, are dropped before any setup, storage or fps
        // counting.
        if (rSum > -100 && rSum < 100) {
            return;
        }
        // The first usable frame after start or reset only sets up camera control and announces
        // capturing; it is neither stored nor counted towards fps.
        if (firstFrameTs == 0) {
            firstFrameTs = System.currentTimeMillis();

            inRedstartTs = 0;
            inRed = false;
            try {
                cameraAutoDisable = new CameraAutoDisable(cam.getParameters(), cam);
                cameraAutoDisable.enableAutoAdjustCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Notifiers.getInstance().notifyAllStartedCapturing();
            cam.addCallbackBuffer(frame);
            return;
        }
        // Samples are stored only while the finger is judged to be on the lens.
        if (inRed) {
            // The worker's interpolate reads the buffer under the same lock.
            synchronized (this) {
                // A frame in the same millisecond as the last stored one is dropped, which keeps
                // stored timestamps strictly increasing.
                if (currInPpgRaw == 0 || ppgRaw[currInPpgRaw - 1][0] < curTs) {
                    ppgRaw[currInPpgRaw][0] = curTs;
                    currInPpgRaw++;
                    ppgRaw[currInPpgRaw - 1][1] = rSum;
                }

                // Example: when the 1621st sample arrives, entries 540..1620 move to 0..1080 and
                // 1081 samples remain.
                if (currInPpgRaw > PPG_RAW_SHIFTING_LIMIT) {
                    for (int k = PPG_RAW_SHIFT_CNT; k < currInPpgRaw; k++) {
                        ppgRaw[k - PPG_RAW_SHIFT_CNT][0] = ppgRaw[k][0];
                        ppgRaw[k - PPG_RAW_SHIFT_CNT][1] = ppgRaw[k][1];
                    }
                    currInPpgRaw -= PPG_RAW_SHIFT_CNT;
                }
            }

            // Milliseconds since the newest sample of the previous analysis.
            long last12SecDif = curTs - lastProcessSplInterpTime;
            // Queue an analysis when none is pending, more than 3 s have passed, and the buffer
            // spans over 12 s, or over 8.4 s while no beat has been seen yet. The buffer holds at
            // least one sample here, since the first sample while in red is always stored.
            if (!inProcessing && last12SecDif > PPG_SHIFT_MS
                    && (ppgRaw[currInPpgRaw - 1][0] - ppgRaw[0][0] > PPG_INTERP_BUFF_LEN_MS
                    || (preHbDetTs == 0 && ppgRaw[currInPpgRaw - 1][0] - ppgRaw[0][0] > PPG_INTERP_BUFF_LEN_MS * 0.7))) {
                inProcessing = true;
                // The analysis window is measured back 12 s from this timestamp.
                lastProcessSplInterpTime = ppgRaw[currInPpgRaw - 1][0];

                executor.execute(task);
            }
        }

        // fps is counted over 4 s windows; the very first window starts its count at 2.
        if (frTs == 0) {
            frTs = curTs;
            framesInWindow = 1;
        }
        framesInWindow++;

        if (frTs > 0 && curTs - frTs >= 4000) {
            // Shifting right by 2 divides by the 4 s window: for example 121 frames give 30 fps
            // and a frame period of 33 ms.
            fps = framesInWindow >> 2;
            framesInWindow = 0;
            Notifiers.getInstance().notifyAllFRListeners(fps);
            Log.i(CTB, "fps: " + fps);

            frTs = System.currentTimeMillis();

            frMs = Math.round(1000f / fps);
        }

        try {
            // The live graph keeps about 121 points; once the index passes 120 the oldest point is
            // removed before each add, and values are scaled down by 100.
            if (ppgGraphIndex++ > 120) {
                FragmentPPG.ppgSer.remove(0);
            }
            FragmentPPG.ppgSer.add(ppgGraphIndex, rSum / 100.0);

            // Axis limits and the redraw are posted only on every seventh frame.
            counterRefreshPPGGraph = ++counterRefreshPPGGraph % 7;
            if (counterRefreshPPGGraph == 0) {
                FragmentPPG.ppgMultipleSerRenderer.setXAxisMin(ppgGraphIndex - 120);
                FragmentPPG.ppgMultipleSerRenderer.setXAxisMax(ppgGraphIndex);
                FragmentPPG.ppgGraph.postInvalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker under the instance lock, so the camera thread cannot append to or shift
     * ppgRaw meanwhile. Builds ppgInterp as about 12 s of zero-mean signal on a 10 ms grid and
     * sets ppgInterpLen and startPpgInterpTs for the steps that follow.
     */
    private synchronized void interpolate() {
        //get data for cubic spline interpolation
        int processStartIndex = currInPpgRaw - 2;
        // Walks back from the second-newest sample until one lies at least 12 s before the trigger
        // timestamp, stopping at index 10 at the latest; the newest stored sample stays out of the
        // window.
        while (processStartIndex > 10) {
            processStartIndex--;
            if (lastProcessSplInterpTime - ppgRaw[processStartIndex][0] >= PPG_INTERP_BUFF_LEN_MS) {
                break;
            }
        }
        startPpgInterpTs = ppgRaw[processStartIndex][0];

        // The window holds stored samples processStartIndex up to currInPpgRaw - 2.
        double time[] = new double[currInPpgRaw - 1 - processStartIndex];
        double sRawRead[] = new double[time.length];
        //copy samples
        for (int k = 0; k < time.length; k++) {
            time[k] = ppgRaw[k + processStartIndex][0] - startPpgInterpTs;
            sRawRead[k] = ppgRaw[k + processStartIndex][1];
        }
        //spread the samples evenly over the captured time span
        double dt = time[time.length - 1] / time.length;
        for (int k = 1; k < time.length; k++) {
            time[k] = k * dt;
        }

        //remove offset
        double avg = 0;
        for (int k = 0; k < sRawRead.length; k++) {
            avg += sRawRead[k];
        }
        avg /= sRawRead.length;
        for (int k = 0; k < sRawRead.length; k++) {
            sRawRead[k] -= avg;
        }

        //normalize amplitude by mean absolute value
        double sumRCubicInd = 0;
        for (int k = 0; k < sRawRead.length; k++) {
            sumRCubicInd += Math.abs(sRawRead[k]);
        }
        sumRCubicInd /= sRawRead.length;
        for (int k = 0; k < sRawRead.length; k++) {
            sRawRead[k] *= 1000 / sumRCubicInd;
        }

        //resample by cubic spline interpolation in 10 ms steps
        UnivariateFunction spline;
        SplineInterpolator si = new SplineInterpolator();
        // The commons-math spline needs at least three points with strictly increasing times,
        // which the even spacing above provides.
        spline = si.interpolate(time, sRawRead);

        // Example: a last time of 11967 ms gives 1195; the loop below fills indexes 0..1193, so
        // ppgInterpLen - 1 samples are valid and every sample time stays inside the spline's
        // range.
        ppgInterpLen = (int) (time[time.length - 1] / 10.0) - 1;
        if (ppgInterp.length < ppgInterpLen) {
            ppgInterp = new double[(int) (ppgInterpLen * 1.1)];
        }

        //finally calculate samples
        double tinterp = 0;
        for (int k = 0; k < ppgInterpLen - 1; k++) {
            tinterp = k * 10;
            ppgInterp[k] = spline.value(tinterp);
        }

        Log.d(CTB, "ppgInterpBefore Filt: ");

        //normalized spline for HRV analysis
        if (sumRCubicInd < prevPPGBuffInterpStd || HRVAnalysis.getInstance().getPpg() == null) {
            Log.i(CTB, "setPpg std: " + sumRCubicInd + "  prev std: " + prevPPGBuffInterpStd);
            HRVAnalysis.getInstance().setPpg(ppgInterp, ppgInterpLen - 1);
            prevPPGBuffInterpStd = sumRCubicInd;
        }

        // Removes the small offset the spline resampling leaves, so later steps work on a
        // zero-mean signal.
        double total = 0;
        for (int k = 0; k < ppgInterpLen - 1; k++) {
            total += ppgInterp[k];
        }
        total /= ppgInterpLen - 1;
        for (int k = 0; k < ppgInterpLen - 1; k++) {
            ppgInterp[k] -= total;
        }

        Log.i(CTB, "task processStartIndex: " + processStartIndex + " currInPpgRaw:" + currInPpgRaw + " ppgInterpLen: " + ppgInterpLen);
        Log.i(CTB, "ppgInterp: ");
    }

    /**
     * Per-sample beat scores from the highlight step, later pruned in place by
     * processPeaksTempData; sized with 10% headroom over ppgInterpLen and zero outside the scored
     * range.
     */
    private float[] tempData = null;
    private float[] tempDataAvgProcessing = null;
    /**
     * Beat indexes into tempData in 10 ms units, ascending.
     */
    private Vector<Integer> peaksInTempData = new Vector<Integer>();
    /**
     * Refined beat positions in samples, with fractional parts.
     */
    private Vector<Float> rsInBuff = new Vector<Float>();
    private RRHistory rrHistory = new RRHistory();
    private int smoothedHR = 0;
    /**
     * Weight of the newest rate in the exponential average smoothedHR.
     */
    private float smoothingFactor = 37f / 100f;

    /**
     * Scores each sample by how steeply the signal rises both in the 120 ms before it and the 120
     * ms after it, then keeps only scores above a running local level; the result replaces
     * tempData. Indexes below 31 and from ppgInterpLen - 31 upward end as 0.
     */
    private void highlightPeaksInPPGInterpolatedRisingSlope() {
        if (tempData == null || tempData.length < ppgInterpLen) {
            tempData = new float[(int) (ppgInterpLen * 1.1)];
            tempDataAvgProcessing = new float[(int) (ppgInterpLen * 1.1)];
        }

        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = 0;
            tempDataAvgProcessing[k] = 0;
        }
        Log.d(CTB, "ppgInterp len:" + ppgInterpLen);

        //leave safelly from filter padding
        final int SLOPE_LEN = 6;
        // The bounds keep every read inside the valid samples: k - 12 is at least 1 and k + 12 is
        // at most ppgInterpLen - 2.
        for (int k = SLOPE_LEN * 2 + 1; k < ppgInterpLen - 2 * SLOPE_LEN - 1; k++) {
            tempData[k] = 0f;
            double sl1 = 0;
            double sl2 = 0;
            //slopes centered before and after the sample
            int before = k - SLOPE_LEN;
            int after = k + SLOPE_LEN;
            // Each sum weighs the difference j samples either side by j, a least-squares style
            // slope estimate over 6 samples each way.
            for (int j = 1; j < SLOPE_LEN + 1; j++) {
                sl1 += (j * ppgInterp[before + j] - j * ppgInterp[before - j]);
                sl2 += (j * ppgInterp[after + j] - j * ppgInterp[after - j]);
            }
            // Only samples with a rising signal on both sides score; dividing by 6^5 = 7776 keeps
            // the product of two slope sums in a moderate range.
            if (sl1 > 0 && sl2 > 0) {
                tempData[k] = (float) (sl1 * sl2) / (float) (SLOPE_LEN * SLOPE_LEN * SLOPE_LEN * SLOPE_LEN * SLOPE_LEN);
            }
        }

        //sliding sum over 30 samples
        double sum = 0;
        for (int k = 60; k < 90; k++) {
            sum += tempData[k];
        }

        for (int k = 31; k < ppgInterpLen - 30 - 1; k++) {
            sum = sum + tempData[k + 30] - tempData[k - 30];
            // A score survives only when positive and above the running sum divided by 30, which
            // removes small slopes between beats.
            if (tempData[k] > 0 && tempData[k] > sum / 30) {
                tempDataAvgProcessing[k] = tempData[k];
            }
        }

        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = tempDataAvgProcessing[k];
        }
    }

    /**
     * Mirror of the rising-slope scoring for troughs: a sample scores when the signal falls before
     * it and rises after it, over 7 samples each way, scaled by 7^5 = 16807, with the same
     * running-level pruning.
     */
    private void highlightMinsInPPGInterpolatedBySlope() {
        if (tempData == null || tempData.length < ppgInterpLen) {
            tempData = new float[(int) (ppgInterpLen * 1.1)];
            tempDataAvgProcessing = new float[(int) (ppgInterpLen * 1.1)];
        }

        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = 0;
            tempDataAvgProcessing[k] = 0;
        }
        Log.d(CTB, "ppgInterp len:" + ppgInterpLen);

        //leave safelly from filter padding
        final int SLOPE_LEN = 7;
        for (int k = SLOPE_LEN * 2 + 1; k < ppgInterpLen - 2 * SLOPE_LEN - 1; k++) {
            tempData[k] = 0;
            double sl1 = 0;
            double sl2 = 0;
            //slopes centered before and after the sample
            int before = k - SLOPE_LEN;
            int after = k + SLOPE_LEN;
            for (int j = 1; j < SLOPE_LEN + 1; j++) {
                sl1 += (j * ppgInterp[before + j] - j * ppgInterp[before - j]);
                sl2 += (j * ppgInterp[after + j] - j * ppgInterp[after - j]);
            }
            if (sl1 < 0 && sl2 > 0) {
                tempData[k] = (float) (-sl1 * sl2) / (float) (SLOPE_LEN * SLOPE_LEN * SLOPE_LEN * SLOPE_LEN * SLOPE_LEN);
            }
        }

        //sliding sum over 30 samples
        double sum = 0;
        for (int k = 60; k < 90; k++) {
            sum += tempData[k];
        }

        for (int k = 31; k < ppgInterpLen - 30 - 1; k++) {
            sum = sum + tempData[k + 30] - tempData[k - 30];
            if (tempData[k] > 0 && tempData[k] > sum / 30) {
                tempDataAvgProcessing[k] = tempData[k];
            }
        }

        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = tempDataAvgProcessing[k];
        }
    }

    /**
     * Marks samples more than 10% above a 60-sample (600 ms) sliding mean with their excess over
     * it. It first shifts ppgInterp up in place so its minimum is 0, which makes the ratio test
     * point one way; any later reader of ppgInterp sees the shifted signal.
     */
    private void highlightPeaksInPPGInterpolatedAvgThreshold() {
        if (tempData == null || tempData.length < ppgInterpLen) {
            tempData = new float[(int) (ppgInterpLen * 1.1)];
        }

        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = 0;
        }

        double min = Util.getMin(ppgInterp, 0, ppgInterpLen);
        if (min < 0) {
            for (int k = 0; k < ppgInterpLen; k++) {
                ppgInterp[k] -= min;
            }
        }
        Log.i(CTB, "ppgInterp bp: ");
        // The first window sum covers 59 samples; each step then adds the sample 30 ahead and
        // drops the one 30 behind.
        double total = 0;
        for (int k = 0; k < 59; k++) {
            total += ppgInterp[k];
        }
        for (int k = 30; k < ppgInterpLen - 30; k++) {
            total = total + ppgInterp[k + 30] - ppgInterp[k - 30];
            double avg = total / 60;

            if (ppgInterp[k] > avg * 1.1 && ppgInterp[k] - avg > 0) {
                tempData[k] = (float) (ppgInterp[k] - avg);
            }
        }
    }

    /**
     * Marks troughs: for each run of samples below 1.1 times a 60-sample sliding mean, the depth
     * of its lowest sample under the mean is written at that sample's index, clamped at 0. A run
     * still open when the loop ends writes nothing. The result is logged.
     */
    public void highlightMinsInPPGInterpolatedAvgThreshold() {
        if (tempData == null || tempData.length < ppgInterpLen) {
            tempData = new float[(int) (ppgInterpLen * 1.1)];
        }

        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = 0;
        }
        Log.d(CTB, "ppgInterp len:" + ppgInterpLen);

        double total = 0;
        for (int k = 0; k < 60; k++) {
            total += ppgInterp[k];
        }
        double max = Double.MIN_VALUE;
        for (int k = 30; k < ppgInterpLen - 30; k++) {
            if (ppgInterp[k] > max) {
                max = ppgInterp[k];
            }
        }

        //mark the depth of the lowest sample of each run below the sliding average
        boolean belowAvg = false;
        // minId and min follow the lowest sample of the current run; both restart at the run's
        // first sample.
        int minId = 0;
        double min = Double.MAX_VALUE;
        for (int k = 30; k < ppgInterpLen - 30; k++) {
            total = total + ppgInterp[k + 30] - ppgInterp[k - 30];
            double avg = total / 60;
            double limit = avg * 1.1;
            if (ppgInterp[k] < limit && !belowAvg) {
                belowAvg = true;
                minId = k;
                min = Double.MAX_VALUE;
            } else if (ppgInterp[k] >= limit && belowAvg) {
                tempData[minId] = (float) (avg - ppgInterp[minId]);
                if (tempData[minId] < 0) {
                    tempData[minId] = 0;
                }
                belowAvg = false;
            }
            if (ppgInterp[k] < min) {
                min = ppgInterp[k];
                minId = k;
            }
        }
        Log.d(CTB, "tempData");
        Util.longLog(CTB, Util.logArrayRound(tempData, 0, ppgInterpLen, 1.0));
    }

    /**
     * Alternate rate estimate from the filtered derivative of ppgInterp: zpfo4 ends as the
     * filtered signal, and its autocorrelation spectrum gives the rate. With purity above 83 it
     * updates the same rate fields as getHRbyAcor and also sets rrByAcorrSmoothedSmp, which
     * heartbeatDetectionZPF needs. Any exception is logged and the method returns.
     */
    private void zpfProcessingFFT_HR() {
        try {
            if (der == null || der.length < ppgInterpLen)
                der = new double[(int) (ppgInterpLen * 1.1d)];
            for (int k = 0; k < der.length; k++) {
                der[k] = 0;
            }
            if (zpfo1 == null || zpfo1.length < ppgInterpLen)
                zpfo1 = new double[(int) (ppgInterpLen * 1.1d)];
            for (int k = 0; k < zpfo1.length; k++) {
                zpfo1[k] = 0;
            }
            if (zpfo2 == null || zpfo2.length < ppgInterpLen)
                zpfo2 = new double[(int) (ppgInterpLen * 1.1d)];
            for (int k = 0; k < zpfo2.length; k++) {
                zpfo2[k] = 0;
            }
            if (zpfo3 == null || zpfo3.length < ppgInterpLen)
                zpfo3 = new double[(int) (ppgInterpLen * 1.1d)];
            for (int k = 0; k < zpfo2.length; k++) {
                zpfo3[k] = 0;
            }
            if (zpfo4 == null || zpfo4.length < ppgInterpLen)
                zpfo4 = new double[(int) (ppgInterpLen * 1.1d)];
            for (int k = 0; k < zpfo4.length; k++) {
                zpfo4[k] = 0;
            }

            // The transform is at least twice the window, rounded to a power of two, so the zero
            // padding keeps the autocorrelation free of wrap-around.
            if (fftZpfo == null || fftZpfo.getN() < ppgInterpLen * 2) {
                fftZpfo = new FFT(Util.nextPowerOf2(ppgInterpLen * 2));
                reFftZpf = new double[fftZpfo.getN()];
                imFftZpf = new double[fftZpfo.getN()];
            }
            double re[] = reFftZpf;
            double im[] = imFftZpf;
            for (int k = 0; k < re.length; k++) {
                im[k] = 0;
                re[k] = 0;
            }

            // Chain: sample derivative, Filters.zpf, Filters.maRem with 100, DC removal with
            // dcRemIIR, then the same three again with another zpf parameter; each maRem result is
            // copied back before dcRem reads it.
            Filters.derSmp(ppgInterp, der);
            Filters.zpf(der, zpfo1, 0.001);

            Filters.maRem(zpfo1, zpfo2, 100);
            for (int k = 0; k < zpfo1.length; k++) {
                zpfo1[k] = zpfo2[k];
            }
            Filters.dcRem(zpfo1, zpfo2, dcRemIIR);
            Filters.zpf(zpfo2, zpfo3, 1.0);

            Filters.maRem(zpfo3, zpfo4, 100);
            for (int k = 0; k < zpfo1.length; k++) {
                zpfo3[k] = zpfo4[k];
            }
            Filters.dcRem(zpfo3, zpfo4, dcRemIIR);

            // Mean removal skips 50 samples at each end, then the values go through
            // Filters.scaleValues with bounds 100 and -100.
            Filters.avgRemove(zpfo4, 50, zpfo4.length - 50);
            Filters.scaleValues(zpfo4, 100.0, -100.0);

            for (int k = 0; k < zpfo4.length && k < re.length; k++)
                re[k] = zpfo4[k];

            fftZpfo.fft(re, im);
            //power spectrum
            for (int k = 0; k < re.length; k++) {
                re[k] = (re[k] * re[k] + im[k] * im[k]) / fftZpfo.getN();
                im[k] = 0;
            }

            fftZpfo.ifft(re, im);
            // Swapping halves moves lag 0 to the middle of the array before the second transform.
            int half = fftZpfo.getN() >> 1;
            for (int k = 0; k < half; k++)
                im[k] = re[k + half];
            for (int k = half; k < re.length; k++)
                im[k] = re[k - half];

            for (int k = 0; k < re.length; k++) {
                re[k] = im[k];
                im[k] = 0;
            }
            fftZpfo.fft(re, im);
            for (int k = 0; k < re.length; k++) {
                re[k] = (re[k] * re[k] + im[k] * im[k]) / fftZpfo.getN() / fftZpfo.getN();
            }

            int maxInd = 0;
            double max = 0;
            // Peak search skips bins below 5 and runs up to a quarter of the transform; bin k
            // stands for k × 100 / N Hz, since samples are 10 ms apart.
            for (int k = 5; k < re.length >> 2; k++) {
                if (re[k] > max) {
                    max = re[k];
                    maxInd = k;
                }
            }

            double total = 0;
            for (int k = 1; k < re.length >> 2; k++) {
                total += re[k];
            }

            // Purity is the peak and its two neighbours as a percentage of the rest of bins 1 to
            // N/4; for example 30 against a rest of 5 gives 600.
            double purity = re[maxInd] + re[maxInd - 1] + re[maxInd + 1];
            total -= purity;
            if (!(total > 0))
                total = 0.001d;//avoid x/0
            hrByAcorrPurity = (int) Math.round((purity / total) * 100);
            int hr = 0;
            if (hrByAcorrPurity > 83) {
                // Parabolic interpolation through the three bins gives the fractional offset of
                // the peak; offsets outside ±1.1 fall back to the integer bin.
                double den = (re[maxInd - 1] - re[maxInd + 1]) * 0.5d;
                double div = (re[maxInd - 1] - re[maxInd] * 2.0 + re[maxInd + 1]);
                den /= div;
                double res = 0;
                if (den > -1.1 && den < 1.1)
                    res = maxInd + den;
                else
                    res = maxInd;

                // Example: N = 4096 and res = 49.15 give 6000 × 49.15 / 4096, about 72 per minute.
                hr = (int) (Math.round(60.0f / fftZpfo.getN() * res * 100));

                if (hrByAcorr == 0) {
                    hrByAcorSmoothed = hr;
                    hrByAcorr = hr;

                } else {
                    // The smoothed value mixes the previous raw estimate and the new one 60/40, so
                    // 70 and 80 give 74.
                    hrByAcorSmoothed = Math.round(
                            hrByAcorr * 0.6f + hr * 0.4f);
                }
                hrByAcorr = hr;
                rrByAcorrSmoothedMs = 60000 / (hrByAcorSmoothed <= 0 ? hr : hrByAcorSmoothed);

                // Ten ms per sample: 74 per minute gives 810 ms and 81 samples.
                rrByAcorrSmoothedSmp = rrByAcorrSmoothedMs / 10;
                Notifiers.getInstance().notifyAllHRListeners(hrByAcorr);
            }

            Log.d(CTB, "zpfo4 hr:" + hr + " indMax:" + maxInd + " purity:" + hrByAcorrPurity);
        } catch (Exception e) {
            Log.e(CTB, "error zpfProcessingFFT_HR: " + e.getMessage() + " ppgInterpLen:" + ppgInterpLen, e);
        }
    }

    /**
     * Finds beats in zpfo4 as the maximum of each run above a running mean, with windows sized by
     * the interval from zpfProcessingFFT_HR; it stores refined positions in rsInBuff and feeds
     * each interval in ms to rrHistory. Returns at once while no interval has been set.
     */
    private void heartbeatDetectionZPF() {
        if (rrByAcorrSmoothedSmp <= 0) {
            return;
        }
        final int SLIDING_MEAN = rrByAcorrSmoothedSmp / 2;

        double sum = 0;
        for (int k = 0; k < 0 + rrByAcorrSmoothedSmp; k++) {
            sum += zpfo4[k];
        }

        rsInBuff.clear();
        for (int k = rrByAcorrSmoothedSmp; k < zpfo4.length - rrByAcorrSmoothedSmp; k++) {
            double mean = sum / rrByAcorrSmoothedSmp;

            sum = sum + zpfo4[k + SLIDING_MEAN] - zpfo4[k - SLIDING_MEAN];

            // The peak is searched only after k; the scan then jumps past the whole run, so one
            // run gives one beat.
            if (zpfo4[k] > mean) {
                int maxK = k;
                double max = -Integer.MAX_VALUE;
                int l = 1;
                while (k + l < zpfo4.length - rrByAcorrSmoothedSmp && zpfo4[k + l] > mean) {
                    if (zpfo4[k + l] > max) {
                        max = zpfo4[k + l];
                        maxK = k + l;
                    }
                    l++;
                }
                double left = zpfo4[maxK - 1];
                double mid = zpfo4[maxK];
                double right = zpfo4[maxK + 1];
                // Parabolic refinement around the run's maximum, in samples.
                rsInBuff.add((float) (maxK + (left - right) * 0.5 / (left - 2.0 * mid + right)));

                if (rsInBuff.size() > 1)
                    rrHistory.add((int) ((rsInBuff.get(rsInBuff.size() - 1) - rsInBuff.get(rsInBuff.size() - 2)) * 10));

                k += l;
            }
        }
    }

    /**
     * Same beat-reporting loop as the end of processHeartbeats, run over the current rsInBuff.
     */
    private void notifyingHeartBeats() {
        for (int k = 1; k < rsInBuff.size() - 2; k++) {
            long hbTs = startPpgInterpTs
                    + Math.round(rsInBuff.get(k) * 10.0f);

            if (preHbDetTs == 0) {
                preHbDetTs = hbTs;
            } else if (preeHbDetTs == 0) {
                preeHbDetTs = preHbDetTs;
                preHbDetTs = hbTs;
            } else if (hbTs > preHbDetTs + 330) {//skip peaks closer than 330 ms
                int rr1 = (int) (preHbDetTs - preeHbDetTs);
                int rr2 = (int) (hbTs - preHbDetTs);

                if (rrHistory.avg() > 0) {//wait for history
                    //check beats dif
                    if (Util.relDif(rrHistory.avg(), rr1) < 55
                            && Util.relDif(rrHistory.avg(), rr2) < 55) {
                        Notifiers.getInstance().notifyAllHBListenersRR(rr1, rr2);
                        Notifiers.getInstance().notifyAllHBListeners(hbTs);
                    }
                } else {
                    Log.w(CTB, "rrHistory reject: " + rrHistory.avg()
                            + " " + rr1 + " " + rr2 + " "
                            + Util.relDif(rrHistory.avg(), rr1));
                }
                preeHbDetTs = preHbDetTs;
                preHbDetTs = hbTs;
            }
        }
    }

    /**
     * Passes the resampled window and the smoothed spectral rate to AgeByPPG and logs its result.
     */
    private void processAge() {

        ageByPPG.processAgeByPPG(ppgInterp,hrByAcorSmoothed);
        Log.d(CTB, "age: " + ageByPPG.getAge()+" "+ ageByPPG.getAgesStr());
    }

    /**
     * Estimates the rate from tempData's beat scores: they are log-compressed and normalized,
     * autocorrelated by zero-padded FFT, windowed and transformed again, and the strongest bin in
     * 12..69 gives the rate. With purity above 71 it updates hrByAcorr, hrByAcorSmoothed and
     * rrByAcorrSmoothedMs; the raw rate is returned either way, or -1 when no bin is found or on
     * any exception.
     */
    private int getHRbyAcor() {
        try {
            if (rAcData == null || rAcData.length < ppgInterpLen * 1.1 * 2.0) {
                // Example: ppgInterpLen 1195 needs 2629 points, rounded up below to 4096; room for
                // at least 2.2 windows keeps the circular autocorrelation from wrapping.
                int minLenFFT = (int) (ppgInterpLen * 1.1f * 2.0f);
                Log.i(CTB, "minLenFFT: " + minLenFFT);
                //round up to the next power of two
                int fftLen = minLenFFT - 1;
                fftLen |= fftLen >> 1;
                fftLen |= fftLen >> 2;
                fftLen |= fftLen >> 4;
                fftLen |= fftLen >> 8;
                fftLen |= fftLen >> 16;
                fftLen++;
                rAcData = new double[fftLen];
                iAcData = new double[fftLen];
                fftAc = new FFT(fftLen);
                fftAcorrLen = fftLen;
                fftPostAc = new FFT(fftLen);
                Log.i(CTB, "fft len: " + fftLen);
            }
            // Every bin is cleared so the padding beyond ppgInterpLen is zero.
            for (int k = 0; k < iAcData.length; k++) {
                iAcData[k] = 0;
                rAcData[k] = 0;
            }

            //mean and mean absolute deviation of highlighted samples
            double sum = 0;
            int cnt = 0;
            for (int k = 0; k < ppgInterpLen; k++) {
                if (tempData[k] > 0) {
                    sum += tempData[k];
                    cnt++;
                }
            }
            double mean = sum / cnt;
            double dev = 0;
            for (int k = 0; k < ppgInterpLen; k++) {
                if (tempData[k] > 0) {
                    dev += Math.abs(tempData[k] - mean);
                }
            }
            dev /= cnt;

            //log-compressed normalized peaks
            for (int k = 0; k < ppgInterpLen; k++) {
                if (tempData[k] > 0) {
                    // Scores are scaled so one equal to the mean deviation becomes 10, then mapped
                    // to 100 × ln; 10 gives about 230 and anything at or below 1 becomes 0, which
                    // flattens very tall peaks.
                    rAcData[k] = tempData[k] * 10.0f / dev;
                    if (rAcData[k] > 1) {
                        rAcData[k] = Math.log(rAcData[k]) * 100;
                    } else {
                        rAcData[k] = 0;
                    }
                }
            }

            // Zero mean and a mean absolute value of 10 over the window make the spectrum
            // independent of signal level.
            double total = 0;
            for (int k = 0; k < ppgInterpLen; k++) {
                total += rAcData[k];
            }
            total /= ppgInterpLen;
            for (int k = 0; k < ppgInterpLen; k++) {
                rAcData[k] -= total;
            }
            double absAvg = 0;
            for (int k = 0; k < ppgInterpLen; k++) {
                absAvg += Math.abs(rAcData[k]);
            }
            absAvg /= ppgInterpLen;
            for (int k = 0; k < ppgInterpLen; k++) {
                rAcData[k] *= 10.0 / absAvg;
            }
            Log.i(CTB, "acc in: ");

            //autocorrelation by power spectrum
            fftAc.fft(rAcData, iAcData);
            for (int k = 0; k < iAcData.length; k++) {
                // Dividing by N² and transforming back gives the autocorrelation; the halves are
                // then swapped so lag 0 sits mid-array.
                rAcData[k] = (rAcData[k] * rAcData[k] + iAcData[k] * iAcData[k]) / (iAcData.length * iAcData.length);
                iAcData[k] = 0;
            }
            fftAc.ifft(rAcData, iAcData);
            int half = fftAc.getN() >> 1;
            for (int k = 0; k < half; k++) {
                iAcData[k] = rAcData[k + half];
            }
            for (int k = half; k < rAcData.length; k++) {
                iAcData[k] = rAcData[k - half];
            }
            for (int k = 0; k < rAcData.length; k++) {
                rAcData[k] = iAcData[k];
                iAcData[k] = 0;
            }
            // Mean removal and a Blackman window before the second transform reduce leakage at the
            // edges of the autocorrelation.
            Util.removeAvg(rAcData, 0, 0);
            fftAc.blackmanWindowing(rAcData, rAcData.length);
            fftAc.fft(rAcData, iAcData);
            for (int k = 0; k < iAcData.length; k++) {
                rAcData[k] = rAcData[k] * rAcData[k] + iAcData[k] * iAcData[k];
                iAcData[k] = 0;
            }

            double max = 0;
            int maxInd = 0;
            // Bin k stands for k × 100 / N Hz; with N = 4096 the search covers about 18 to 101 per
            // minute, with N = 2048 about 35 to 202.
            for (int k = 12; k < 70; k++) {
                if (rAcData[k] > max) {
                    max = rAcData[k];
                    maxInd = k;
                }
            }
            //prefer a strong local peak near half of the found frequency
            if (maxInd > 35) {
                for (int k = maxInd - 10; k > 12; k--) {
                    if (rAcData[k] > rAcData[maxInd] * 0.27
                            && rAcData[k] >= rAcData[k - 1]
                            && rAcData[k] >= rAcData[k - 2]
                            && rAcData[k] >= rAcData[k - 3]
                            && rAcData[k] >= rAcData[k + 1]
                            && rAcData[k] >= rAcData[k + 2]
                            && rAcData[k] >= rAcData[k + 3]
                            && k > maxInd / 2 - 5 && k < maxInd / 2 + 5) {
                        Log.w(CTB, "lower peak: " + k + " max: " + maxInd);
                        Log.w(CTB, Util.logArrayRound(rAcData, 0, rAcData.length, 0.1));
                        maxInd = k;
                    }
                }
            }

            int hr;
            if (maxInd <= 0) {
                hr = -1;
            } else {
                // Parabolic interpolation; offsets beyond ±0.51 fall back to the integer bin.
                double delta = (rAcData[maxInd - 1] - rAcData[maxInd + 1]) * 0.5
                        / (rAcData[maxInd - 1] - rAcData[maxInd] * 2.0 + rAcData[maxInd + 1]);
                double peakPos;
                if (delta > -0.51 && delta < 0.51) {
                    peakPos = delta + maxInd;
                } else {
                    peakPos = maxInd;
                }
                // Example: N = 4096 and a peak at 49.15 give about 72 per minute.
                hr = (int) Math.round(60.0f / fftAcorrLen * peakPos * 100.0);
            }
            Log.i(CTB, "acorr: ");

            // Purity is the power of the first four harmonics, three bins each, plus the bins two
            // away from the fundamental, as a percentage of bins 0..69.
            double acSum = 0;
            for (int k = 0; k < 70; k++) {
                acSum += rAcData[k];
            }
            double harmonics = 0;
            for (int harmonic = 1; harmonic <= 4; harmonic++) {
                int id = harmonic * maxInd;
                harmonics += rAcData[id] + rAcData[id + 1] + rAcData[id - 1];
            }
            hrByAcorrPurity = (int) Math.round((harmonics + (rAcData[maxInd + 2] + rAcData[maxInd - 2])) * 100.0 / acSum);
            // The first accepted estimate only sets hrByAcorr, leaving hrByAcorSmoothed at 0 so
            // the interval comes from the raw rate; later ones mix the previous raw rate and the
            // new one 60/40, so 70 and 80 give 74 and 810 ms.
            if (hrByAcorrPurity > 71) {
                if (hrByAcorr == 0) {
                    hrByAcorr = hr;
                } else {
                    hrByAcorSmoothed = Math.round(hrByAcorr * 0.6f + hr * 0.4f);
                }
                hrByAcorr = hr;
                rrByAcorrSmoothedMs = 60000 / (hrByAcorSmoothed <= 0 ? hr : hrByAcorSmoothed);
            }
            Log.i(CTB, "ACorr HR: " + hr + " indMax: " + maxInd + " Purity:" + hrByAcorrPurity
                    + " HRsmooth: " + hrByAcorSmoothed + " rrAcSmoo: " + rrByAcorrSmoothedMs + " [ms]");
            return hr;
        } catch (Exception e) {
            Log.w(CTB, "err acorr: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Edits peaksInTempData toward a regular rhythm of rr samples: first it removes beats that are
     * too close, then inserts beats into gaps that are too wide, restarting each scan after every
     * change. It does nothing with fewer than three beats or rr under 30 samples (300 ms).
     */
    private void correctPeakDetection(int rr) {
        if (peaksInTempData.size() < 3 || rr < 30) {
            Log.w(CTB, "short peaksInTempData for correction" + " rr: " + rr + " rrs: "
                    + Arrays.toString(peaksInTempData.toArray()));
            return;
        }
        Log.i(CTB, "correctPeakDetection rr: " + rr);
        rrcorr:
        for (boolean check = true; check;) {
            check = false;
            // Each beat's cost is the sum of |interval - rr| over its two neighbouring intervals.
            int[] distToRRMean = new int[peaksInTempData.size()];
            for (int k = 1; k < peaksInTempData.size(); k++) {
                int ret = Math
                        .abs(peaksInTempData.get(k)
                                - peaksInTempData.get(k - 1) - rr);
                distToRRMean[k - 1] += ret;
                distToRRMean[k] += ret;
            }
            int discardPeakId = -1;
            // Checked pairs start with beats 1 and 2 and end before the last beat; rr 80 flags
            // intervals under 52 samples. Of the two beats, the one with the larger cost goes,
            // beat k - 1 on a tie.
            for (int k = 2; k < peaksInTempData.size() - 1; k++) {
                double interval = peaksInTempData.get(k) - peaksInTempData.get(k - 1);
                if (interval < 0.65 * rr) {
                    if (distToRRMean[k] > distToRRMean[k - 1]) {
                        discardPeakId = k;
                    } else {
                        discardPeakId = k - 1;
                    }
                    peaksInTempData.remove(discardPeakId);
                    check = true;

                    continue rrcorr;
                }
            }
        }
        addcorr:
        for (boolean check = true; check;) {
            check = false;

            // Example: rr 80 flags gaps over 132 samples.
            for (int k = 0; k < peaksInTempData.size() - 1; k++) {
                int gap = peaksInTempData.get(k + 1) - peaksInTempData.get(k);
                if (gap > rr * 1.65) {
                    check = true;
                    Log.w(CTB, "add HB: " + k + " " + gap + " " + rr + " " + Arrays.toString(peaksInTempData.toArray()));
                    //insert a beat at the largest local peak between the two
                    float max = 0;
                    int maxTid = (peaksInTempData.get(k) + peaksInTempData
                            .get(k + 1)) / 2;
                    // Only local maxima of tempData at least 20 samples from both beats count;
                    // with none, the midpoint is inserted.
                    for (int t = peaksInTempData.get(k) + 20; t < peaksInTempData
                            .get(k + 1) - 20; t++) {
                        if (tempData[t] < tempData[t - 1]
                                || tempData[t] < tempData[t + 1]) {
                            continue;
                        }
                        if (tempData[t] > max) {
                            max = tempData[t];
                            maxTid = t;
                        }
                    }
                    if (max == 0) {
                        Log.w(CTB, "blind adding heartbeat at: " + maxTid);
                    }
                    peaksInTempData.add(k + 1, maxTid);
                    Log.w(CTB, "added HB: " + k + " " + gap + " " + rr + " peak: "+maxTid + Arrays.toString(peaksInTempData.toArray()));
                    continue addcorr;
                }
            }
        }
    }

    /**
     * Turns tempData into beat indexes: local maxima within half a beat period become candidates,
     * their values set a threshold by clustering, very tall peaks are zeroed, and the highest
     * sample of each run above the threshold becomes one beat in peaksInTempData. A rate outside
     * 30..190 falls back to 83.
     */
    private void processPeaksTempData(int hr) {
        if (hr < 30 || hr > 190) {
            Log.w(CTB, "unexpected hr: " + hr);
            hr = 83;
        }

        peaksInTempData.clear();
        // Half the beat period in 10 ms samples: 75 per minute gives 800 ms, 80 samples, so 40;
        // the fallback 83 gives 36.
        int peakResolution = ((60 * 1000) / hr) / 10 / 2;
        for (int k = peakResolution; k < tempData.length - peakResolution; k++) {
            boolean notSmaller = false;
            if (tempData[k] != 0) {
                notSmaller = true;
                for (int l = 1; l <= peakResolution; l++) {
                    if (tempData[k] < tempData[k + l]) {
                        notSmaller = false;
                        break;
                    }
                    if (tempData[k] < tempData[k - l]) {
                        notSmaller = false;
                        break;
                    }
                }
            }
            if (notSmaller) {
                peaksInTempData.add(k);
            }
        }

        // With fewer than three candidates it stops and leaves them in peaksInTempData, which
        // processHeartbeats then rejects.
        if (peaksInTempData.size() < 3) {
            Log.w(CTB, "five beats start " + Arrays
                    .toString(peaksInTempData.toArray()));
            return;
        }

        //now there should be highlighted peaks only, so save them and remove rest
        float arr[] = new float[peaksInTempData.size()];
        for (int k = 0; k < arr.length; k++) {
            arr[k] = tempData[peaksInTempData.get(k)];
        }
        Arrays.sort(arr);

        //calculate threshold by clustering with different don't care factor
        Clustering clustr = new Clustering((int) Util.getVar(arr));
        for (int k = 0; k < arr.length; k++) {
            clustr.add((int) arr[k]);
        }

        // The threshold is half the average of the most populated cluster, by integer division.
        int th = clustr.getDominantAvg() / 2;
        Log.i(CTB, "TH: " + th + " peaks val: " + Arrays.toString(arr) + " chosen: " + clustr.getDominantCluster().inCluster);

        Log.i(CTB, "peaks before TH: " + Arrays
                .toString(peaksInTempData.toArray()));

        //remove enormous peaks
        peaksInTempData.clear();
        {
            int removed = 0;
            boolean check = true;
            do {
                //find the highest
                check = false;
                double max = 0;
                int maxTid = 0;
                for (int k = 0; k < tempData.length; k++) {
                    if (tempData[k] > max) {
                        max = tempData[k];
                        maxTid = k;
                    }
                }
                // A peak over 50 times the threshold has its whole positive run zeroed and the
                // search repeats; with a threshold of 0 every positive run is zeroed this way.
                if (max > 50 * th) {
                    Log.i(CTB, "enorm peak: " + Math.round(max) + " greater than" +
                            " TH: " + Math.round(max / (double) th) + "x" +
                            " peak id: " + maxTid);
                    check = true;
                    removed++;
                    int tidDown = maxTid;
                    do {
                        // Runs end at the first non-positive score; tempData is 0 near both ends,
                        // so these walks stay inside the array.
                        tidDown--;
                    } while (tempData[tidDown] > 0);
                    int tidUp = maxTid;
                    do {
                        tidUp++;
                    } while (tempData[tidUp] > 0);

                    for (int k = tidDown; k < tidUp; k++) {
                        tempData[k] = 0;
                    }
                }
            } while (check);
            if(removed>0){
                Log.i(CTB, "tempData after removed : " + removed + " peaks");
                Util.longLog(CTB, Util.logArrayRound(tempData, 0, ppgInterpLen, 1.0));
            }
        }

        //second step, only highlighted are pushed, below TH shall be removed
        for (int k = 0; k < tempData.length - 1; k++) {
            // Each run starting above th and going on while above 0.1 × th gives one beat at its
            // highest sample; the outer k++ then also skips the sample that ended the run.
            if (tempData[k] > th) {
                int maxPeakId = k;
                float max = 0;
                do {
                    if (tempData[k] > max) {
                        max = tempData[k];
                        maxPeakId = k;
                    }
                    k++;
                } while (tempData[k] > 0.1 * th && k < tempData.length - 1);
                peaksInTempData.add(maxPeakId);

                //only one peak per run above 0.1*th
            }
        }

        Log.i(CTB, "peaks after  TH: " + Arrays
                .toString(peaksInTempData.toArray()));
    }

    /**
     * Derives the rate from clustered beat intervals, corrects the beats with it, refines their
     * positions, judges rhythm stability and publishes rate and beats through Notifiers. Returns
     * the rate, or -1 when too few beats remain, the rate is out of range or the rhythm turns
     * unstable.
     */
    private int processHeartbeats() {
        if (peaksInTempData.size() < 4) {
            Log.w(CTB, "five beats after TH: " + Arrays.toString( peaksInTempData.toArray()));
            return -1;
        }

        // Default tolerance of 13 samples: an interval joins the first cluster whose running
        // average is within 130 ms of it.
        Clustering clustr = new Clustering();
        for (int k = 0; k < peaksInTempData.size() - 1; k++) {
            clustr.add(peaksInTempData.get(k + 1) - peaksInTempData.get(k));
        }
        Log.i(CTB, "domCluster: " + clustr.getDominantCluster().inCluster.toString() + " avg: "
                + clustr.getDominantAvg());
        int rr = clustr.getDominantAvg();
        // Intervals are in 10 ms samples, so rr 80 gives 75 per minute.
        int hr = Math.round(60000f / rr / 10.0f);
        Log.i(CTB,"rr by clust: "+rr+" hist: "+rrHistory.avg() / 10+" smHr: "+ smoothedHR +" sm: "+
                (smoothedHR > 0 ? Math.round(60000f / smoothedHR) : rrHistory.avg())+" HrClust: "+hr);
        if (rrHistory.avg() > 0) {
            // Averages three intervals in samples: the clustered one, the history mean in ms over
            // 10, and 6000 / smoothedHR or else the history again; 80, 82 and 80 give 80.
            int corrRr = (rr
                    + rrHistory.avg() / 10 + (smoothedHR > 0 ? Math
                    .round(6000f / smoothedHR) : (rrHistory.avg() / 10))) / 3;
            correctPeakDetection(corrRr);
        } else {
            correctPeakDetection(rr);
        }
        // Correction can remove beats, so the count is checked again.
        if (peaksInTempData.size() < 4) {
            Log.w(CTB, "removed many hb: " + Arrays.toString(peaksInTempData.toArray()));
            return -1;
        }
        //recluster corrected peaks
        clustr.reset();
        for (int k = 0; k < peaksInTempData.size() - 1; k++) {
            clustr.add(peaksInTempData.get(k + 1) - peaksInTempData.get(k));
        }
        // The clusterer keeps its default tolerance of 13 across reset.
        rr = clustr.getDominantAvg();
        hr = Math.round(60000f / rr / 10.0f);

        Clustering.Cluster dom = clustr.getDominantCluster();
        Log.i(CTB, "HR post corr: " + hr + " peaksInTempData: " + Arrays.toString(peaksInTempData.toArray()));
        // Intervals of the dominant cluster enter the history in ms.
        for (int k = 0; dom != null && k < dom.inCluster.size(); k++) {
            rrHistory.add(dom.inCluster.get(k) * 10);
        }

        //finetune readed peaks
        rsInBuff.clear();
        for (int k = 0; k < peaksInTempData.size(); k++) {
            int t = peaksInTempData.get(k);
            // Each beat moves to the highest sample in [t - 10, t + 10) that tops its four
            // neighbours each way, later ties winning. The condition l > 5 ends the scan at once
            // when t - 10 is at most 5, leaving that beat where it was.
            if (t > 5 && t < tempData.length - 5) {
                double max = 0;
                int maxTid = peaksInTempData.get(k);
                t -= 10;
                for (int l = t; l < t + 20 && l > 5; l++) {
                    if (l >= tempData.length - 5)
                        break;
                    if (tempData[l] >= tempData[l - 1]
                            && tempData[l] >= tempData[l - 2]
                            && tempData[l] >= tempData[l - 3]
                            && tempData[l] >= tempData[l - 4]
                            && tempData[l] >= tempData[l + 1]
                            && tempData[l] >= tempData[l + 2]
                            && tempData[l] >= tempData[l + 3]
                            && tempData[l] >= tempData[l + 4]

                            && tempData[l] >= max) {
                        max = tempData[l];
                        maxTid = l;
                    }
                }
                peaksInTempData.set(k, maxTid);

                //parabolic interpolation of the peak position
                float alpha = tempData[maxTid - 1];
                float beta = tempData[maxTid];
                float gamma = tempData[maxTid + 1];
                // Offsets beyond ±0.51 are clamped to ±0.5, and NaN or infinite ones from a flat
                // top become 0.
                float peak_p = (alpha - gamma) * 0.5f / (alpha - 2.0f * beta + gamma);
                if (peak_p > 0.5 || peak_p < -0.5) {
                    Log.w(CTB, "interp error: " + peak_p + " abg:" + alpha + " " + beta + " " + gamma + " " + (beta > alpha) + " " + (beta > gamma));
                }
                if (peak_p > 0.51) {
                    peak_p = 0.5f;
                }
                if (peak_p < -0.51) {
                    peak_p = -0.5f;
                }
                if (Float.isNaN(peak_p) || Float.isInfinite(peak_p)) {
                    peak_p = 0f;
                }

                rsInBuff.add(maxTid + peak_p);
            }
        }
        Log.i(CTB, "rsInBuff: " + Arrays.toString(rsInBuff.toArray()));

        if (rsInBuff.size() <= 3) {
            Log.w(CTB, "fiew hbs rsInBuff.size: " + rsInBuff.size() + " " + rsInBuff);
            return -1;
        }
        //rr variability
        int rrDif = 0;
        // Mean absolute change between consecutive intervals in samples, times 10 for ms, over
        // beats 1 to size - 2. The compound add truncates the sum to int at each step; with four
        // beats nothing is compared and rrDif stays 0.
        int cnt = 0;
        for (int k = 1; k < rsInBuff.size() - 3; k++) {
            float tmp = (rsInBuff.get(k + 1) - rsInBuff.get(k));
            tmp -= (rsInBuff.get(k + 2) - rsInBuff.get(k + 1));
            rrDif += Math.abs(tmp);
            cnt++;
        }
        // Example: changes of 2, 3 and 1 samples give 6 × 10 / 3 = 20 ms.
        rrDif = (rrDif * 10) / (cnt <= 0 ? 1 : cnt);
        Log.i(CTB, "rr.Dif: " + rrDif + " ms");

        if (hr < 30 || hr > 220) {
            Log.w(CTB, "hr out of expected: " + hr);
            return -1;
        }

        int smHR = 0;
        // Once the history holds more than eight intervals its rate is used; before that, a raw
        // rate between 40 and 100 is reported directly.
        if (rrHistory.getHrAvg() > 0) {
            smHR = rrHistory.getHrAvg();
        } else if (hr > 40 && hr < 100) {
            Notifiers.getInstance().notifyAllHRListeners(hr);
        }
        if (smHR > 0) {
            // Mixed and reported only when the two rates differ by under 20% of the smaller; 72
            // and 76 differ by 5.6% and report 74.
            double diffVsMin = Math.abs(hr - smHR) * 100.0 / Math.min(smHR, hr);
            if (diffVsMin < 20) {
                smHR = (smHR + hr) / 2;
                Notifiers.getInstance().notifyAllHRListeners(smHR);
            }
        }

        // Exponential average: 70 then 80 gives 0.63 × 70 + 0.37 × 80, about 74.
        if (smoothedHR == 0) {
            smoothedHR = hr;
        } else {
            smoothedHR = Math
                    .round((1 - smoothingFactor) * smoothedHR + smoothingFactor
                            * hr);
        }

        //stable signal notifications
        if (stabileSignalByRRDif == false && rrDif <= RR_DIFF_IN_WIN_MAX_MS && hrByAcorrPurity > 70) {
            stabileSignalByRRDif = true;
            Notifiers.getInstance().notifyAllStabileSignalListener();
            Log.i(CTB, "Stable Signal by RR diff: " + rsInBuff);
        } else if (stabileSignalByRRDif == true && rrDif > RR_DIFF_IN_WIN_MAX_MS) {
            stabileSignalByRRDif = false;
            Notifiers.getInstance().notifyAllInstabileSignalListener();
            Log.i(CTB, "Instable Signal: " + rsInBuff);
            return -1;
        }

        //let notify heart beats
        for (int k = 1; k < rsInBuff.size() - 2; k++) {
            long hbTs = startPpgInterpTs
                    + Math.round(rsInBuff.get(k) * 10.0f);

            if (preHbDetTs == 0) {
                preHbDetTs = hbTs;
            } else if (preeHbDetTs == 0) {
                preeHbDetTs = preHbDetTs;
                preHbDetTs = hbTs;
            } else if (hbTs > preHbDetTs + 330) {//skip peaks closer than 330 ms
                int rr1 = (int) (preHbDetTs - preeHbDetTs);
                int rr2 = (int) (hbTs - preHbDetTs);

                // A report needs a full history and both intervals within 55 by Util.relDif of its
                // mean.
                if (rrHistory.avg() > 0) {//wait for history
                    //check beats dif
                    if (Util.relDif(rrHistory.avg(), rr1) < 55
                            && Util.relDif(rrHistory.avg(), rr2) < 55) {
                        Notifiers.getInstance().notifyAllHBListenersRR(rr1, rr2);
                        Notifiers.getInstance().notifyAllHBListeners(hbTs);
                    }
                } else {
                    Log.w(CTB, "rrHistory reject: " + rrHistory.avg()
                            + " " + rr1 + " " + rr2 + " "
                            + Util.relDif(rrHistory.avg(), rr1));
                }
                preeHbDetTs = preHbDetTs;
                preHbDetTs = hbTs;
            }
        }
        return hr;
    }

    /**
     * Called on the camera thread when the finger leaves the lens; the lock makes it wait for a
     * running interpolate. Clearing firstFrameTs makes the next usable frame redo camera setup,
     * and Double.MAX_VALUE sends the next window to HRVAnalysis. Graph counters, fps, tempData and
     * the beat lists are left as they are.
     */
    public synchronized void reset() {
        hrByAcorSmoothed = 0;
        hrByAcorrPurity = 0;
        rrByAcorrSmoothedSmp = 0;
        rrByAcorrSmoothedMs = 0;
        hrByAcorr = 0;
        currInPpgRaw = 0;
        lastProcessSplInterpTime = frTs = preeHbDetTs = preHbDetTs = inRedstartTs = firstFrameTs = frameNumber = 0;
        prevPPGBuffInterpStd = Double.MAX_VALUE;
        inProcessing = stabileSignalByRRDif = inRed = false;
        rrHistory.reset();
        smoothedHR = 0;
        cameraAutoDisable = null;
        ageByPPG.reset();
    }

    /**
     * Must receive the preview size before frames arrive; decodeYUV420SPtoSum reads frameWidth ×
     * frameHeight luma bytes and then the chroma block starting at frameSize.
     */
    public void setWidthHeight(int width,int height){
        frameWidth = width;
        frameHeight = height;
        decW = width/33;
        decH = height/33;
        decH = 2;
        decW = 2;
        frameSize = frameWidth * frameHeight;
    }

    /**
     * Sums red, and green plus blue, over every pixel of a frame laid out as a full luma plane
     * followed by interleaved V and U bytes at half resolution in both directions. It also
     * advances the debounced finger-on-lens state and returns the red sum.
     */
    public long decodeYUV420SPtoSum(byte[] yuv420sp) {
        long rSum = 0;
        long gbSum = 0;

        int i = 0 ;
        for (int j = 0; j < frameHeight; j++) {
            // Two luma rows share one chroma row, so row j reads chroma row j / 2.
            int uvp = frameSize + (j >> 1) * frameWidth;
            int u = 0;
            int v = 0;
            for (i = 0; i < frameWidth; i++) {

                int y = (0xff & yuv420sp[i + j * frameWidth]) - 16;
                if (y < 0)
                    y = 0;
                // Each V,U pair serves two neighbouring pixels, so it is read on even columns
                // only.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // Fixed-point conversion with a scale of 1024: clamping to 0..262143 and shifting
                // right by 10 yields 0..255.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r = Math.max(0, Math.min(r, 262143));
                g = Math.max(0, Math.min(g, 262143));
                b = Math.max(0, Math.min(b, 262143));

                rSum += (r >> 10) & 0xff;
                gbSum += ((g >> 10) & 0xff) + ((b >> 10) & 0xff);
            }
        }
        if( inRed == false) {
            // Green plus blue as a percentage of red; red 1,000,000 with green plus blue 500,000
            // gives 50, below the limit of 60.
            float finalRatio = (gbSum * 100.0f) / (rSum) ;
            // Entering red needs green plus blue below 60% of red and a mean red level above 40
            // per pixel. The state switches on a qualifying frame more than 2300 ms after the
            // first one of an unbroken run.
            if (finalRatio < MIN_RATIO_R_TO_GB && rSum / frameSize > MIN_R_LEVEL_SCALE_TO_255) {
                // The first qualifying frame of a run only records its time and fixes focus, or
                // starts focusing when setFocusFix returns false.
                if (inRedstartTs == 0) {
                    inRedstartTs = System.currentTimeMillis();
                    Log.i(CTB, "in red start: " + ((float) rSum / frameSize) + " " + finalRatio);

                    if (cameraAutoDisable != null && !cameraAutoDisable.setFocusFix()) {
                        cameraAutoDisable.startFocus();
                    }
                } else if (inRedstartTs > 0 && System.currentTimeMillis() - inRedstartTs > 2300) {
                    inRed = true;
                    Notifiers.getInstance().notifyAllInRedNotifier();
                    Log.i(CTB, "inRed true");

                    // Automatic adjustment is switched off only when the camera reports it is
                    // focused.
                    if (cameraAutoDisable != null && cameraAutoDisable.isAutoFocused()) {
                        cameraAutoDisable.disableAutoAdjustmentCamera();
                    }

                    notInRedstartTs = 0;
                }
                // Returning here keeps a qualifying frame away from the leave-red check below in
                // the same call.
                return rSum;
            }
            inRedstartTs = 0; // the settling period starts again with the next red frame
        }
        if( inRed == true ) {
            float finalRatio = (gbSum * 100.0f) / (rSum);
            // Leaving red needs a failing frame more than 500 ms after the first failing one of an
            // unbroken run. It then restores automatic camera control and resets all detection
            // state.
            if (finalRatio >= MIN_RATIO_R_TO_GB || rSum / frameSize < MIN_R_LEVEL_SCALE_TO_255) {
                if (notInRedstartTs == 0) {
                    notInRedstartTs = System.currentTimeMillis();
                } else if (notInRedstartTs > 0 && System.currentTimeMillis() - notInRedstartTs > 500) {
                    inRedstartTs = 0;
                    notInRedstartTs = 0;
                    inRed = false;
                    Notifiers.getInstance().notifyAllNotInRedNotifier();

                    if (cameraAutoDisable != null) {
                        cameraAutoDisable.enableAutoAdjustCamera();
                    }

                    inRedstartTs = 0;
                    // reset also drops cameraAutoDisable after automatic control was restored, so
                    // the next usable frame repeats the first-frame setup.
                    reset();
                    Log.i(CTB, "inRed false");
                }
            } else
                notInRedstartTs = 0; // a red frame again: a later glitch gets its own 500 ms
        }
        return rSum;
    }

    public void resetPPGGraphCounters() {
        ppgGraphIndex = 0;
        counterRefreshPPGGraph = 0;
    }

    /**
     * Returns the live buffer itself, which the camera thread shifts and writes under the instance
     * lock; only the first getPpgRawLen entries hold samples.
     */
    public long[][] getPpgRaw() {
        return ppgRaw;
    }

    public int getPpgRawLen() {
        return currInPpgRaw;
    }

    public boolean isInRed() {
        return inRed;
    }

    /**
     * One-pass grouping of integers: each value joins the first cluster whose truncated average
     * lies strictly within CLUSTER_DIFF of it, otherwise it starts a new cluster, so results
     * depend on the order of adds.
     */
    private class Clustering {
        private int CLUSTER_DIFF = 13;

        public Clustering() {
        }

        public Clustering(int clusterDiff) {
            CLUSTER_DIFF = clusterDiff;
        }

        Vector<Cluster> clusters = new Vector<Clustering.Cluster>();

        public void add(int v) {
            boolean newCluster = true;
            for (int k = 0; k < clusters.size(); k++) {
                if (Math.abs(clusters.get(k).avg() - v) < CLUSTER_DIFF) {
                    newCluster = false;
                    clusters.get(k).inCluster.add(v);
                    break;
                }
            }
            if (newCluster) {
                clusters.add(new Cluster(v));
            }
        }

        /**
         * Average of the largest cluster, ties going to the one created first; -1 when nothing was
         * added.
         */
        public int getDominantAvg() {
            if (clusters.size() == 0)
                return -1;
            int maxInd = 0;
            int cnt = 0;
            for (int k = 0; k < clusters.size(); k++) {
                if (clusters.get(k).inCluster.size() > cnt) {
                    cnt = clusters.get(k).inCluster.size();
                    maxInd = k;
                }
            }
            return clusters.get(maxInd).avg();
        }

        public Cluster getDominantCluster() {
            if (clusters.size() == 0)
                return null;
            int maxInd = 0;
            int cnt = 0;
            for (int k = 0; k < clusters.size(); k++) {
                if (clusters.get(k).inCluster.size() > cnt) {
                    cnt = clusters.get(k).inCluster.size();
                    maxInd = k;
                }
            }
            return clusters.get(maxInd);
        }

        public void reset() {
            clusters.clear();
        }

        private class Cluster {
            Vector<Integer> inCluster = new Vector<Integer>();

            public Cluster(int v) {
                inCluster.add(v);
            }

            /**
             * Integer average, truncated toward zero.
             */
            public int avg() {
                int avg = 0;
                for (int k = 0; k < inCluster.size(); k++)
                    avg += inCluster.get(k);
                avg /= inCluster.size();
                return avg;
            }
        }
    }

    /**
     * Running mean of the last eight intervals in ms, kept as a shift register plus a sum updated
     * on each add.
     */
    private class RRHistory {
        private int capacity = 8;
        private int rrs[] = new int[capacity];
        private int acc = 0;
        private int cnt = 0;

        public void add(int rr) {
            // Subtracting the slot about to fall out keeps acc equal to the sum of all eight
            // slots; before eight adds the empty slots count as 0.
            acc -= rrs[0];
            acc += rr;

            for (int k = 0; k < capacity - 1; k++) {
                rrs[k] = rrs[k + 1];
            }
            rrs[capacity - 1] = rr;
            cnt++;
        }

        /**
         * Valid only from the ninth add on; acc >> 3 divides by 8, so 6400 gives 800 ms.
         */
        public int avg() {
            if (cnt > capacity) {
                return (acc >> 3);
            } else {
                return -1;
            }
        }

        /**
         * Rate per minute from the mean interval: 800 ms gives 75.
         */
        public int getHrAvg() {
            if (cnt > capacity)
                return Math.round(60000f / (acc >> 3));
            else
                return -1;
        }

        public void reset() {
            cnt = 0;
            acc = 0;
            for (int f = 0; f < capacity; f++) {
                rrs[f] = 0;
            }
        }
    }
}
