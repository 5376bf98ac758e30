/*
 * Estimates an age from a PPG signal sampled at fs = 100 Hz. processAgeByPPG smooths the samples
 * with Savitzky–Golay weights and differentiates them four times. It then walks the signal in
 * half-cycle steps derived from the heart rate, and in each cycle finds the second-derivative
 * peak, the minimum after it and up to three later extrema. From these it computes one estimate
 * and appends it to ages, which keeps growing across calls until reset. getAge returns the rounded
 * mean of the middle half of the sorted estimates, and getAgesStr lists them all. The filter
 * buffers are fields that are reused between calls when the input length stays the same.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.util.Log;

import java.util.Arrays;
import java.util.Vector;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class AgeByPPG {
    private static final String TAG = "CTB";
    /**
     * Half-windows of symmetric smoothing weights: index 0 weights the centre sample and index k
     * weights both neighbours at distance k, so n entries span 2n-1 samples (9 entries give the
     * 17-point window).
     */
    public static double[] sgSmoothCoef17 = {43, 42, 39, 34, 27, 18, 7, -6, -21};

    public static double[] sgSmoothCoef19 = {269, 264, 249, 224, 189, 144, 89, 24, -51, -136};
    public static double[] sgSmoothCoef21 = {329, 324, 309, 284, 249, 204, 149, 84, 9, -76, -171};

    /**
     * Derivative weights for antisymmetric windows; index 0 is unused because derSg starts at j =
     * 1, and 8 entries span 15 samples.
     */
    public static double[] sgDerCoeff9 = {0, 126, 193, 142, -86};
    public static double[] sgDerCoeff11 = {0, 296, 503, 532, 294, -300};
    public static double[] sgDerCoeff13 = {0, 832, 1489, 1796, 1578, 660, -1133};
    public static double[] sgDerCoeff15 = {0, 7506, 13843, 17842, 18334, 14150, 4121, -12922};


    /**
     * Sampling rate in samples per second; with hr = 75 one cycle is 6000 / 75 = 80 samples.
     */
    private int fs = 100;
    private double[] ppg;
    private double[] ppg_f;
    private double[] der1;
    private double[] der2;
    private double[] der3;
    private double[] der4;
    private Vector<Double> ages = new Vector<Double>();


    /**
     * With no estimates the result is 0. With 8 estimates, sorted indices 2 to 5 are summed and
     * divided by 4, giving their mean; with 3, indices 0 and 1 are summed and divided by 2.
     */
    public int getAge() {
        int size = ages.size();

        double m[] = new double[size];
        for(int i=0; i<size; i++)
            m[i] = ages.get(i).doubleValue();

        Arrays.sort(m);

        double res = 0f;
        for (int i = (m.length / 4); i < ((3 * m.length) / 4); i++) {
            res += m[i];
        }


        // sum of the middle half of the sorted estimates, divided by the number summed (at least 1)
        return (int) Math.round(res / Math.max(1, (3 * size) / 4 - size / 4));
    }

    public void reset() {
        ages.clear();
    }

    /**
     * Each estimate is rounded and followed by ", ", including the last; with no estimates the
     * result is an empty string.
     */
    public String getAgesStr() {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < ages.size(); i++) {
            sb.append(Math.round(ages.get(i).doubleValue()));
            sb.append(", ");
        }

        return sb.toString();
    }

    public void processAgeByPPG(double ppgData[], int hr) {
        int leftPivot, rightPivot;

        try {
            Log.d(TAG, "processAgeByPPG hr: " + hr);
            Log.d(TAG, Util.logArrayRound(ppgData, 0, ppgData.length, 1f));

            // smSg and derSg write only interior indices, so reused buffers are zeroed first;
            // otherwise the edge entries would keep values from the previous call.
            if (ppg_f != null && ppg_f.length == ppgData.length) {
                for (int i = 0; i < ppgData.length; i++) {
                    ppg_f[i] = der1[i] = der2[i] = der3[i] = der4[i] = 0f;
                }
            } else {
                ppg_f = new double[ppgData.length];
                der1 = new double[ppgData.length];
                der2 = new double[ppgData.length];
                der3 = new double[ppgData.length];
                der4 = new double[ppgData.length];
            }

            smSg(ppgData, sgSmoothCoef19, ppg_f, 500f);

            derSg(ppg_f, sgDerCoeff15, der1, 50000f);
            derSg(der1, sgDerCoeff15, der2, 50000f);
            derSg(der2, sgDerCoeff15, der3, 90000f);
            derSg(der3, sgDerCoeff15, der4, 80000f);

            // hr = 75 gives 80 samples per cycle and a half cycle of 40; hr = 0 divides by zero in
            // float, rounds to Integer.MAX_VALUE and skips the loop, so no estimate is added.
            int cycleLength = (Math.round(60 * fs / (float) hr));
            int halfCycleLength = cycleLength >> 1;

            int lastTakenIndex = 0;
            // set anew for each alpha peak; -1 while no minimum is found
            int minIndex = 0;
            int takenDown = 0;
            double acc;

            // Windows span [pivot - half, pivot + half) and move by half a cycle, so neighbouring
            // windows overlap; pivots start one cycle in and stop one cycle before the end.
            for (int pivot = cycleLength; pivot < ppgData.length - cycleLength; ) {
                leftPivot = -halfCycleLength;
                rightPivot = halfCycleLength;

                // Only positive der2 values count as an alpha peak. With none in the window,
                // maxIndex stays 0 and the window is skipped.
                int maxIndex = 0;
                double maxVal = 0f;
                acc = 0;
                takenDown = 0;

                for (int i = leftPivot; i < rightPivot; i++) {
                    if (der2[pivot + i] > maxVal) {
                        maxVal = der2[pivot + i];
                        maxIndex = pivot + i;
                    }

                    // find the alpha-peak - max of der2
                }

                // the search window is a whole cycle wide, so the same alpha peak can be found twice;
                // each peak is taken only once
                if (maxIndex > 0 && lastTakenIndex != maxIndex) {

                    System.out.println("a " + (maxIndex) + ": " + (Math.round(maxVal)));

                    // minimum of der2 after the alpha peak, where der3 turns from negative to positive
                    minIndex = -1;
                    // The search covers a quarter cycle after the peak. The der3 sign test looks
                    // two samples each side, and the exact minimum is then taken from
                    // der2[i-3..i+2].
                    for (int i = maxIndex; i < maxIndex + (halfCycleLength / 2); i++) {
                        if (der3[i - 2] <= 0 && der3[i - 1] <= 0 && der3[i + 1] >= 0 && der3[i + 2] >= 0) {
                            minIndex = i;
                            maxVal = der2[i];

                            for (int j = i - 3; j < i + 3; j++) {
                                if (der2[j] < maxVal) {
                                    maxVal = der2[j];
                                    minIndex = j;
                                }
                            }

                            System.out.println("b " + (minIndex) + ": " + (Math.round(maxVal)) + "  " +
                                    (Math.round(der2[minIndex - 1])) + " " + (Math.round(der2[minIndex])) + " " + (Math.round(der2[minIndex + 1])));
                            break;
                        }
                    }
                    // a cycle without that minimum gives no estimate
                    if (minIndex < 0) {
                        pivot += halfCycleLength;
                        continue;
                    }

                    // sum up to three further extrema of der2 after that minimum
                    for (int i = minIndex + 3; i < maxIndex + halfCycleLength * 1.5 && i < cycleLength * 3 / 4 + maxIndex && takenDown < 3; i++) {

                        if (der3[i - 2] >= 0 && der3[i - 1] >= 0 && der3[i + 1] <= 0 && der3[i + 2] <= 0) {

                            int maxIndex2 = i;
                            maxVal = der2[maxIndex2];

                            for (int j = i - 3; j < i + 3; j++) {
                                if (der2[j] > maxVal) {
                                    maxVal = der2[j];
                                    maxIndex2 = j;
                                }
                            }
                            System.out.println(takenDown + " max " + (maxIndex2) + ": " + (Math.round(maxVal)) +
                                    "  \t" + (Math.round(der2[maxIndex2 - 1])) + " " + (Math.round(der2[maxIndex2])) +
                                    " " + (Math.round(der2[maxIndex2 + 1])));

                            acc += der2[maxIndex2];
                            takenDown++;
                            // Jumping past the refined extremum keeps it from being counted twice;
                            // with the loop's i++, the scan resumes three samples after it.
                            i = maxIndex2 + 2;
                        } else if (der3[i - 2] <= 0 && der3[i - 1] <= 0 && der3[i + 1] >= 0 && der3[i + 2] >= 0) {
                            int maxIndex2 = i;
                            maxVal = der2[maxIndex2];

                            for (int j = i - 3; j < i + 3; j++) {
                                if (der2[j] < maxVal) {
                                    maxVal = der2[j];
                                    maxIndex2 = j;
                                }
                            }
                            System.out.println(takenDown + " min " + (maxIndex2) + ": " + (Math.round(maxVal)) +
                                    "  \t" + (Math.round(der2[maxIndex2 - 1])) + " " + (Math.round(der2[maxIndex2])) +
                                    " " + (Math.round(der2[maxIndex2 + 1])));

                            acc += der2[maxIndex2];
                            takenDown++;
                            i = maxIndex2 + 2;
                        }
                    }


                    // Prints four alternative formulas for comparison; only the last one is
                    // stored.
                    System.err.println("Age =  \t" + (Math.round(96 - (Math.abs(der2[minIndex] / der2[maxIndex]) * 67.7))) + " \t" + (Math.round((der2[minIndex] / der2[maxIndex] + 1.026) / 0.008)) +
                            " \t" + (Math.round((der2[minIndex] - acc) * 45.5 / der2[maxIndex] + 65.9)) + " \t" + (Math.round(((der2[minIndex] - acc) / der2[maxIndex] + 1.515) / 0.023)));

                    // Example: with der2 at the peak = 100, at the minimum = -80 and acc = -20,
                    // (-80 + 20) / 100 = -0.6, and (-0.6 + 1.515) / 0.023 ≈ 39.8.
                    ages.add((((der2[minIndex] - acc) / der2[maxIndex] + 1.515) / 0.023));

                    lastTakenIndex = maxIndex;
                }

                pivot += halfCycleLength;
            }
        } catch (Exception ex) {
            // Any exception, for example an index beyond the array near the end of the signal, is
            // logged, and estimates added before it are kept.
            Log.w(TAG, "erroe age analysis: " + ex.getMessage(), ex);
        }
    }


    // Savitzky-Golay smoothing with symmetric coefficients
    public static void smSg(double[] in, double[] cfs, double[] out, double cfSum) {
        int i, j;
        for (i = cfs.length; i < (in.length - cfs.length); i++) {
            out[i] = cfs[0] * in[i];
            for (j = 1; j < cfs.length; j++) {
                out[i] += cfs[j] * (in[i + j] + in[i - j]);
            }
            out[i] /= cfSum;
        }
    }

    // Savitzky-Golay first derivative with antisymmetric coefficients
    public static void derSg(double[] in, double[] cfs, double[] out, double cfSum) {
        int i, j;
        for (i = cfs.length; i < (in.length - cfs.length); i++) {
            out[i] = 0f;
            for (j = 1; j < cfs.length; j++) {
                out[i] += cfs[j] * (in[i + j] - in[i - j]);
            }
            out[i] /= cfSum;
        }
    }
}
