package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing;

import android.util.Log;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class ECGProces implements Notifiers.ECG2ChRawDataListener {
    private final static String CTB = "CTB";
    /**
     * Sampling rate in Hz, read by the constructor and the static buffers at class load. At 400 Hz
     * each window holds 3200 samples and msStep is 2.5 ms.
     */
    private static int fs = 400;
    private final static int SHIFT_TIME_SEC = 3;
    private final static int PROCESS_BUFF_LEN_SEC = 8;
    private int currInBuf;
    private double [] tempData;
    /**
     * Hand-off buffer shared with ProcessTask. process fills it and the task clones it in its
     * field initializer, both on the caller's thread.
     */
    private static double [] tempDataTsk = new double[fs*PROCESS_BUFF_LEN_SEC];
    /**
     * Detection signal written only inside ProcessTask.run and shared by all tasks. Tasks never
     * overlap because the executor runs them one at a time.
     */
    private static double [] derivTempDataTsk = new double[fs*PROCESS_BUFF_LEN_SEC];
    private double msStep;
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock time in ms of tempData[0], moved forward on each shift.
     */
    private long startBuffTS;
    private long startCapturing; // when recording started
    private DoubleArray ecgI;
    private DoubleArray ecgII;
    private static ECGProces instance = new ECGProces();
    private static int gainUploadData = 100;
    private ECGProces(){
        msStep = 1000.0 / fs;
        tempData = new double[fs * PROCESS_BUFF_LEN_SEC];
        currInBuf = 0;
        startBuffTS = 0;
        startCapturing = 0;
        // Starting room for 30 s per lead; DoubleArray grows past that.
        ecgI = new DoubleArray(fs*30);
        ecgII = new DoubleArray(fs*30);
        Notifiers.getInstance().addECG2ChRawDataListener(this);
    };
    public static ECGProces getInstance(){
        return instance;
    }

    public void process(double v) {
        try {
            tempData[currInBuf++] = v;
            // The window is handed off once currInBuf reaches length - 1 (3199 at 400 Hz), not
            // after every slot has been written.
            if (currInBuf < (tempData.length - 1)) {
                return;
            }
            for (int i=0; i<tempData.length; i++) {
                // The copy goes into the static task buffer; each task takes its own copy of it when
                // built. The single-thread executor runs tasks one at a time in the order they were
                // submitted.
                tempDataTsk[i] = tempData[i];
            }
            // The task's field initializers take their snapshot of the buffer and of startBuffTS
            // here, before the shift below changes them.
            executor.execute(new ProcessTask());
            // Dropping 3 s leaves 5 s of overlap, so 3199 - 1200 = 1999 samples are kept at 400
            // Hz, and the next task starts after 1200 new samples.
            shiftTempData(fs * SHIFT_TIME_SEC);
        } catch (Exception ex) {
            Log.w(CTB, "error process:" + ex.getMessage(), ex);
        }
    }
    private void shiftTempData(int shiftSamp){
        // No shift happens until onECG has set a start timestamp, unless the buffer holds no more
        // than shiftSamp samples.
        if (startBuffTS == 0 && currInBuf > shiftSamp) {
            return;
        }
        for (int i=0; i<currInBuf-shiftSamp; i++){
            tempData[i] = tempData[i+shiftSamp];
        }
        // The start time moves forward by the dropped duration, 1200 * 2.5 = 3000 ms.
        startBuffTS = (long) (startBuffTS + msStep*shiftSamp);
        currInBuf -= shiftSamp;
    }
    public void reset(){
        currInBuf = 0;
        // A zero start time makes the next onECG stamp a new recording start. Tasks already queued
        // on the executor still run.
        startCapturing = startBuffTS = 0;
        ecgI.clear();
        ecgII.clear();
        HRVAnalysis.getInstance().reset();

    }
    private class ProcessTask implements Runnable {
        // Taken when the task is built, before process shifts the buffer and its start time.
        private final double[] tempDataTsk = ECGProces.tempDataTsk.clone();
        private final long startBuffTS = ECGProces.this.startBuffTS;

        @Override
        public void run() {
            // The window mean is removed so that slopes are measured on a zero-centred signal.
            double avg = 0;
            for (int i=0; i<tempDataTsk.length; i++) {
                avg += tempDataTsk[i];
            }
            avg /= tempDataTsk.length;
            for (int i=0; i<tempDataTsk.length; i++) {
                tempDataTsk[i] -= avg;
                derivTempDataTsk[i] = 0;
            }

            // N is the number of samples in 50 ms, which is 20 at 400 Hz. Loop bounds of 2N keep
            // both slope reads inside the array.
            int N = (int) Math.round(50.0 / msStep);
            for (int i=N*2; i<tempDataTsk.length-N*2; i++) {
                double n = 0;
                double d = 0;
                for (int ii=1; ii<=N; ii++) {
                    // With N = 20 this is a weighted slope over samples i-11 to i+8, measured
                    // against sample i-11. The second loop does the same over i+11 to i+30, so s0
                    // looks before sample i and s1 after it.
                    n += ii * (tempDataTsk[Math.round(ii + i - (N/2) - 1 - 1)] - tempDataTsk[Math.round(i-(N/2)-1)]);
                    d += ii*ii;
                }
                double s0 = n / d;
                n = 0;
                d = 0;
                for (int ii=1; ii<=N; ii++) {
                    n += ii * (tempDataTsk[Math.round(ii + i + (N/2) + 1 - 1)] - tempDataTsk[Math.round(i+(N/2)+1)]);
                    d += ii*ii;
                }
                double s1 = n / d;
                double s = s0*s1;
                // slopes of opposite sign before and after the sample mark a peak
                if (s < 0){
                    // The stored value equals (s0*s1)^2. It is positive wherever the two slopes
                    // disagree and stays 0 elsewhere.
                    derivTempDataTsk[i] = s*s0*s1;
                }
            }
            Vector<Integer> peaks = new Vector<>();
            // About 967 ms, 386 samples at 400 Hz. A candidate must be no smaller than every
            // sample within 193 on either side; equal values still count.
            int mWindow = (int) (967 / msStep);
            int mWindowHalf = mWindow /2;

            for (int i=mWindowHalf; i<derivTempDataTsk.length - mWindowHalf; i++) {
                boolean max = true;
                for (int ii=1; ii<=mWindowHalf; ii++){
                    if ( (derivTempDataTsk[i] < derivTempDataTsk[i+ii]) ||
                         (derivTempDataTsk[i] < derivTempDataTsk[i-ii]))
                    {
                        max = false;
                        break;
                    }
                }
                if (max) {
                    peaks.add(i);
                }
            }
            // At least 3 candidates are needed so one value remains after the smallest and largest
            // are dropped.
            if (peaks.size() < 3) {
                Log.w(CTB, "fiew ECG peaks: "+ Arrays.toString(peaks.toArray()));
                return;
            }
            double [] peaksA = new double[peaks.size()];
            for (int i=0; i<peaksA.length; i++){
                int peakIdx = peaks.get(i);
                peaksA[i] = derivTempDataTsk[peakIdx];
            }
            Arrays.sort(peaksA);
            double avgPeak = 0;
            // Trimmed mean, for example: sorted values [1, 4, 5, 6, 20] give (4+5+6)/3 = 5, then 5
            // * 0.67 = 3.35 as the beat threshold.
            for (int i=1; i<peaksA.length-1; i++){
                avgPeak +=  peaksA[i];
            }
            avgPeak = avgPeak / (peaksA.length - 2);
            avgPeak *= 0.67;

            // Samples under a tenth of the threshold are set to zero.
            for (int i=0; i<derivTempDataTsk.length; i++) {
                if (derivTempDataTsk[i] < 0.10*avgPeak) {
                    derivTempDataTsk[i] = 0;
                }
            }
            Log.d(CTB, "TH: "+ avgPeak + " peaks: "+Arrays.toString(peaksA) + " at: "+Arrays.toString(peaks.toArray()));

            peaks.clear();
            // Each run of consecutive samples above the threshold yields one beat, placed at the
            // index of the run's largest value. The inner loop advances i past the run.
            for (int i=0; i<derivTempDataTsk.length; i++) {
                boolean newBeat = false;
                if (derivTempDataTsk[i] > avgPeak) {
                    newBeat = true;
                }
                int startBeatIdx = i;
                double maxBeat = 0;
                while(derivTempDataTsk[i] > avgPeak && i < derivTempDataTsk.length) {
                    if (derivTempDataTsk[i] > maxBeat) {
                        maxBeat = derivTempDataTsk[i];
                        startBeatIdx = i;
                    }
                    i++;
                }
                if (newBeat) {
                    peaks.add(startBeatIdx);
                }
            }
            // Four beats give three RR intervals, the fewest the middle-three average below can
            // use.
            if (peaks.size() < 4) {
                Log.w(CTB, "few ECG peaks post: "+ Arrays.toString(peaks.toArray()));
                return;
            }
            int [] rr =  new int[peaks.size() - 1];
            for (int i=0; i <rr.length; i++) {
                rr[i] = peaks.get(i+1) - peaks.get(i);
            }
            Arrays.sort(rr);
            // Mean of the three sorted intervals around the middle. With exactly 3 intervals that
            // is indices 0, 1 and 2.
            int rrth = (rr[rr.length/2-1] + rr[rr.length/2] + rr[rr.length/2+1])/3;
            // The integer division comes first. For rrth = 320 samples, 60000/320 = 187, then
            // 187/2.5 = 74.8, which rounds to 75 bpm.
            int HR = (int) Math.round((60000/rrth)/msStep);
            Log.d(CTB, "rr th: "+rrth + " hr: "+HR);
            Notifiers.getInstance().notifyAllHRListeners(HR);
            for (int i=0; i<peaks.size(); i++) {
                // Beat times are startBuffTS plus index * msStep ms. Beats inside the 5 s shared
                // with the next window may be reported again by the next task.
                Notifiers.getInstance().notifyAllHBListeners(Math.round(startBuffTS + peaks.get(i)*msStep));
            }
        }
    }

    @Override
    public void onECG(double[] ecgI, double[] ecgII, int len) {
        //timestamp of begin capturing,
        if (startCapturing == 0) {
            startBuffTS = startCapturing = (long)(System.currentTimeMillis() - len*msStep);
        }
        for (int i=0; i<len; i++) {
            ECGProces.getInstance().process(ecgI[i]);
        }

        for (int i=0; i<len; i++) {
            this.ecgI.add(ecgI[i]);
        }
        if (ecgII != null) {
            for (int i=0; i<len; i++) {
                this.ecgII.add(ecgII[i]);
            }
        }
    }

    public long getStartRecordingTs(){
        return startCapturing;
    }
    public void setStartRecordingTs(long ts){
        startCapturing = ts;
    }
    public int getFS() {
        return fs;
    }
    public void setFS(int _fs) {
        // Changes the rate reported by getFS and getEcgJson. msStep and the buffer sizes set at
        // construction are not recomputed.
        fs = _fs;
    }
    public void setEcgI(double [] samples)
    {
        ecgI.clear();
        for (int i=0; i<samples.length; i++) {
            ecgI.add(samples[i]);
        }
    }
    public void setEcgII(double [] samples)
    {
        ecgII.clear();
        for (int i=0; i<samples.length; i++) {
            ecgII.add(samples[i]);
        }
    }
    /**
     * Returns a new array holding only the used samples.
     */
    public double [] getECGI()
    {
        return ecgI.getData();
    }
    public double [] getECGII()
    {
        return ecgII.getData();
    }
    public int getLength() {
        return ecgI.length();
    }


    /**
     * Growable buffer of doubles. len counts the used slots, and clear resets it without releasing
     * the allocated array.
     */
    public static class DoubleArray {
        private double [] arr;
        private int len;

        public DoubleArray(int sizeAlloc) {
            arr = new double[sizeAlloc];
        }
        /**
         * Returns the backing array itself, including slots past length().
         */
        public double [] getInternalarray(){
            return arr;
        }
        public int length() {
            return len;
        }
        public int capacity() {
            return arr.length;
        }
        public void add(double v){
            if (len >= arr.length) {
                // When the array is full its capacity doubles, e.g. 12000 to 24000.
                double [] tempArr = new double[len*2];
                for (int i=0; i<len; i++) {
                    tempArr[i] = arr[i];
                }
                arr = tempArr;
                arr[len++] = v;
            } else {
                arr[len++] = v;
            }
        }
        public double [] getData(){
            double [] ret;
            ret = new double[len];
            for (int i=0; i<ret.length; i++){
                ret[i] = arr[i];
            }
            return ret;
        }
        public void clear(){
            len = 0;
        }
    }
    /**
     * Returns null when nothing is recorded or when any exception is thrown. Each lead goes
     * through Util.removeAvgGain2Int with scale 100.
     */
    public JSONObject getEcgJson(){
        try {
            if (ecgI.length() == 0 && ecgII.length() == 0) {
                return null;
            }
            JSONObject ret = new JSONObject();
            JSONArray ecgI_js;
            JSONArray ecgII_js;

            ret.put("fs", fs);
            ret.put("start_ts", startCapturing);
            ret.put("scale", gainUploadData);
            if (ecgI.length() > 0) {
                int [] ecg_i =  Util.removeAvgGain2Int(ecgI.getData(), gainUploadData);
                ecgI_js = new JSONArray();
                for (int i=0; i<ecg_i.length; i++) {
                    ecgI_js.put(ecg_i[i]);
                }
                ret.put("ecgI", ecgI_js);
            }
            // Lead II is written only when its length matches lead I.
            if (ecgII.length() > 0 && ecgII.length() == ecgI.length()) {
                int [] ecg_ii =  Util.removeAvgGain2Int(ecgII.getData(), gainUploadData);
                ecgII_js = new JSONArray();
                for (int i=0; i<ecg_ii.length; i++) {
                    ecgII_js.put(ecg_ii[i]);
                }
                ret.put("ecgII", ecgII_js);
            }
            // smp_cnt is the length of the longer lead.
            ret.put("smp_cnt", Math.max(ecgI.length(), ecgII.length()));
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
