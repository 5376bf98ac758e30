/*
 * Provides filters for a sampled signal in two styles: static methods that rework a whole array in
 * place or into an output array the caller passes in, and small classes whose process method takes
 * one sample per call and keeps its history in fields between calls. Each streaming object owns
 * its own delay line, so one instance serves one signal and its samples must arrive in order;
 * reset or init clears that history where a class offers it. dcRem links the two styles by running
 * an IIRDb over an array. Coefficients are either set inside a class (IIRDb, BPBut,
 * RezonatorZeroPole) or passed in, as the Savitzky-Golay tables at the end are passed to smSg and
 * derSg.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Static filter classes and array routines; the nested classes do not depend on each other except
 * BpFilt, which chains an LpFilt into an HpFilt.
 */
public class Filters {
    /**
     * IIR filter in direct form with numerator b and denominator a
     */
    public static class  IIRDb {
        /**
         * Chooses which coefficient table the single-argument constructor loads.
         */
        public static enum FILT_TYPE { LP, HP, BP};
        /**
         * Denominator coefficients; process skips a[0] and does not divide by it, so every table
         * must already have a[0] equal to 1.
         */
        double[] a;
        double[] b;
        /**
         * xp[i] holds x[n - i] and yp[i] holds y[n - i] once process has shifted them, so each
         * history is as long as its coefficient array.
         */
        double[] xp;
        double[] yp;
        /**
         * Loads the low-pass table.
         */
        public IIRDb() {
            initLP();
            // The histories are sized only after the table is chosen, because their lengths follow
            // the coefficient counts.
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
         * Switching on a null ft throws a NullPointerException before any array is built.
         */
        public IIRDb(FILT_TYPE ft) {
            switch(ft) {
                case LP:
                    initLP();
                    break;
                case HP:
                    initHP();
                    break;
                case BP:
                    initBP();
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
         * Pass-through with the same signature as process; it neither reads nor changes the
         * histories.
         */
        public double process_(double x) {
            return x;
        }

        /**
         * The arrays are kept by reference, so changing them later changes this filter.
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

        /**
         * Direct form I: y[n] = sum over i of b[i]·x[n - i] minus sum over i ≥ 1 of a[i]·y[n - i].
         * With b = {0.5, 0.5}, a = {1, -0.5} and inputs 2 then 2, the outputs are 1, then 0.5·2 +
         * 0.5·2 + 0.5·1 = 2.5.
         */
        public double process(double x) {
            double y = 0;
            shArr(xp);
            xp[0] = x;
            for (int i = 0; i < b.length; i++) {
                y = y + b[i] * xp[i];
            }
            // yp is shifted only after the feed-forward sum, and the loop below starts at 1
            // because yp[0] was just cleared and receives y only at the end.
            shArr(yp);
            for (int i = 1; i < a.length; i++) {
                y = y - a[i] * yp[i];
            }
            yp[0] = y;
            return y;
        }

        /**
         * Sets both histories to zero, so the next output depends only on the new inputs.
         */
        public void reset() {
            for (int i = 0; i < xp.length; i++) {
                xp[i] = 0;
            }
            for (int i = 0; i < yp.length; i++) {
                yp[i] = 0;
            }
        }
		/**
		 * Sets both input and output histories to first; this is a settled state for a constant
		 * input equal to first only when the filter's DC gain is 1.
		 */
		public void reset(double first) {
            for (int i = 0; i < xp.length; i++) {
                xp[i] = first;
            }
            for (int i = 0; i < yp.length; i++) {
                yp[i] = first;
            }
		}

        // shifts the history by one place, the newest slot is cleared
        private void shArr(double[] a) {
            // Runs from the end backwards so that each value is copied before its slot is
            // overwritten.
            for (int i = a.length - 2; i >= 0; i--) {
                a[i + 1] = a[i];
            }
            a[0] = 0;
        }

        /**
         * The table is stored scaled; the loop below multiplies a by 100, so a[0] becomes 0.01·100
         * = 1, and b by 1e-07.
         */
        public void initLP() {
            a = new double[] { 0.01, -0.090136156881788, 0.370819572160148,
                    -0.918895085620609, 1.523624536737891, -1.774632274216307,
                    1.481354098540447, -0.886061049520952, 0.372124647117735,
                    -0.104493309473966, 0.017654486056717,
                    -0.001359461235153 };
            b = new double[] { 0.001789141833953,
                    0.019680560173484, 0.09840280086742,
                    0.29520840260226, 0.59041680520452,
                    0.826583527286328, 0.826583527286328,
                    0.59041680520452, 0.29520840260226,
                    0.09840280086742, 0.019680560173484,
                    0.001789141833953 };
            // The loop bound comes from b but also indexes a, which works because both tables have
            // 12 entries.
            for (int i = 0; i < b.length; i++) {
                b[i] = b[i] * 1e-07;
                a[i] = a[i] * 100.0;
            }
        }

        /**
         * Same denominator as the recursion in filterHPBut; the numerator equals that method's
         * binomial numerator times its first entry.
         */
        public void initHP() {
            a = new double[] { 1, -8.8190835127268, 34.5690024855578,
                    -79.04771838484, 116.2059752387251, -113.8933402658664,
                    74.4215661202146, -31.2633472199804, 7.6614419611125,
                    -0.8344964221963 };
            b = new double[] { 0.9135077570532, -8.2215698134785,
                    32.8862792539139, -76.7346515924658, 115.1019773886987,
                    -115.1019773886987, 76.7346515924658, -32.8862792539139,
                    8.2215698134785, -0.9135077570532
            };
        }

        /**
         * Order-18 table with a[0] already 1; the odd numerator entries are zero and the numerator
         * sums to zero, so a constant input decays to zero.
         */
        private void initBP() {
            a = new double[]{1, -13.3042368822682, 83.7715441351906, -331.9632656134265,
                             928.3843211594365, -1947.0050466660928, 3174.9119330129915,
                             -4117.6370239837415, 4306.952245015847, -3661.1711092227524,
                             2535.614976974589, -1427.4439537621668, 648.3672835115503,
                             -234.3874498704725, 65.9512738229951, -13.9364656382601,
                             2.0825439014704, -0.1963613830706, 0.0087914881801};
            b = new double[]{3.73265558000000e-05, 0, -0.000335939001900000, 0, 
                0.00134375600760000, 0, -0.00313543068430000, 0, 0.00470314602650000,
                0, -0.00470314602650000, 0, 0.00313543068430000, 0,-0.00134375600760000,
                0, 0.000335939001900000, 0, -3.73265558000000e-05};

        }
    }

    /**
     * Scales samples by 0.0001, removes their mean, then runs a ninth-order recursion, writing the
     * output back into samples; xv and yv start at zero on every call.
     */
    public static void filterHPBut(float[] samples) {
        float xv[] = new float[10];
        float yv[] = new float[10];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) ((0.0001) * samples[i]);
        }
        double mean = 0;
        for (int i = 0; i < samples.length; i++) {
            mean += samples[i];
        }
        // An empty array makes mean 0/0, but the loops after it then do nothing.
        mean = mean / samples.length;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) (samples[i] - mean);
        }
        for (int i = 0; i < samples.length; i++) {
            xv[0] = xv[1];
            xv[1] = xv[2];
            xv[2] = xv[3];
            xv[3] = xv[4];
            xv[4] = xv[5];
            xv[5] = xv[6];
            xv[6] = xv[7];
            xv[7] = xv[8];
            xv[8] = xv[9];
            // The total input scaling is 0.0001 times 1/10000, that is 1e-08.
            xv[9] = samples[i] / 10000.0f;
            yv[0] = yv[1];
            yv[1] = yv[2];
            yv[2] = yv[3];
            yv[3] = yv[4];
            yv[4] = yv[5];
            yv[5] = yv[6];
            yv[6] = yv[7];
            yv[7] = yv[8];
            yv[8] = yv[9];
            // Numerator 1, -9, 36, -84, 126, -126, 84, -36, 9, -1 from the newest sample back,
            // which is (1 - z^-1)^9; the y terms are the negated denominator of the HP table in
            // IIRDb, oldest first.
            yv[9] = ((xv[9] - xv[0]) + (9 * (xv[1] - xv[8])) + (36 * (xv[7] - xv[2]))
                    + (84 * (xv[3] - xv[6])) + (126 * (xv[5] - xv[4])))
                    + (0.83449644f * yv[0])
                    + (-7.661442f * yv[1])
                    + (31.263348f * yv[2])
                    + (-74.42157f * yv[3])
                    + (113.89334f * yv[4])
                    + (-116.20598f * yv[5])
                    + (79.04772f * yv[6])
                    + (-34.569004f * yv[7])
                    + (8.819083f * yv[8]);
            samples[i] = yv[9];
        }

    }

    /**
     * Savitzky-Golay smoothing with symmetric half coefficients b (centre first)
     */
    public static void smSg(float[] m, int[] b, float[] X, double b_scal) {

        int k;
        // b holds the centre coefficient and one side, so the window spans 2·b.length - 1 samples;
        // outputs exist only for b.length ≤ i < m.length - b.length, and the other entries of X
        // keep their values.
        for (int i = b.length; i < m.length - b.length; i++) {
            X[i] = b[0] * m[i];
            for (k = 1; k < b.length; k++) {
                X[i] = X[i] + b[k] * (m[i + k] + m[i - k]);
            }
            // For unity gain on a constant signal, b_scal must be b[0] plus twice the other
            // entries, e.g. 43 + 2·140 = 323 for sgSmoothCoef17.
            X[i] = (float) (X[i] / b_scal);
        }

    }

    /**
     * Savitzky-Golay derivative with antisymmetric half coefficients b
     */
    public static void derSg(double[] m, int[] b, double[] X, double b_scal) {
        // b[0] is ignored, which fits the derivative tables whose first entry is 0. A ramp m[i] =
        // i gives the sum of 2k·b[k], e.g. 1188 for sgDerCoeff9, before dividing by b_scal.
        for (int i = b.length; i < m.length - b.length; i++) {
            // Also stops X from being written past X.length - b.length when X is shorter than m.
            if(i<X.length-b.length){
                X[i] = 0; 
                for (int k = 1; k < b.length; k++) {
                    X[i] = X[i] + b[k] * (m[i + k] - m[i - k]);
                }
                X[i] = X[i] / b_scal;
            }
        }
    }

    /**
     * simple first difference
     */
    public static void derSmp(double[] in_seq, double[] out_seq) {
        // out_seq[0] is not written, and a shorter out_seq just limits how many differences are
        // stored.
        for (int i = 1; i < in_seq.length; i++) {
            if(i<out_seq.length){
                out_seq[i] = in_seq[i] - in_seq[i-1];
            }
        }
    }

    /**
     * Runs y[i] = x[i] + 2·y[i - 1] - y[i - 2] from i = 2, so out_seq[0] and out_seq[1] act as
     * starting values taken from whatever the caller left there; x[0] and x[1] are not used.
     */
    public static void zpf(double[] in_seq, double[] out_seq, double filt_coeff) {
        for (int i = 2; i < in_seq.length; i++) {
            out_seq[i] = (in_seq[i] + 2 * out_seq[i - 1] - out_seq[i - 2]);
        }
        // The scaling covers in_seq.length entries, including the two starting values.
        if (filt_coeff != 1.0) {
            for (int i = 0; i < in_seq.length; i++) {
                out_seq[i] = out_seq[i] * filt_coeff;
            }
        }
    }

    /**
     * removes a sliding mean of win_size samples
     */
    public static void maRem(double[] in_seq, double[] out_seq, int win_size) {
        double sum = 0.0;
        int half = win_size >> 1;
        for (int k = 0; k < win_size; k++) {
            sum += in_seq[k];
        }
        // The window for output i is in[i - half .. i - half + win_size - 1]. For example,
        // win_size 4 gives out[2] = in[2] - mean(in[0..3]). The first half and last win_size - half
        // outputs are not written, and in_seq needs at least win_size values.
        for (int i = half; i < in_seq.length - win_size + half; i++) {
            out_seq[i] = in_seq[i] - sum / win_size;
            // Slides the window by adding the entry that enters and removing the one that leaves:
            // with win_size 4, at i = 2 it adds in[4] and drops in[0], giving in[1..4] for i = 3.
            sum = sum + in_seq[i - half + win_size] - in_seq[i - half];
        }

    }

    /**
     * Iterates over out_seq.length, so in_seq needs at least that many values; the filter's
     * history after the call holds the end of this signal.
     */
    public static void dcRem(double[] in_seq, double[] out_seq, IIRDb db) {
// filter state is cleared before each new signal
        db.reset();
        for (int i = 0; i < out_seq.length; i++) {
            out_seq[i] = db.process(in_seq[i]);
        }

    }

    /**
     * linearly maps the values so that the maximum becomes a and the minimum becomes b
     */
    public static void scaleValues(double[] dd, double a, double b) {
        // With values 2..6, a = 1 and b = -1: fc = 2/4 = 0.5 and i0a = 1 - 3 = -2, so 2 maps to
        // -1, 4 to 0 and 6 to 1.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < dd.length; i++) {
            if (dd[i] > max) {
                max = dd[i];
            }
            if (dd[i] < min) {
                min = dd[i];
            }
        }
        double dv = max - min;
        double wv = a - b;
        double fc = wv / dv;
        double i0a = a - fc * max;
        for (int i = 0; i < dd.length; i++) {
            dd[i] = fc * dd[i] + i0a;
        }
    }

    /**
     * subtracts the mean of data[be..en) from that range
     */
    public static void avgRemove(double[] data, int be, int en) {
        // be is inclusive and en exclusive; entries outside the range are left unchanged.
        double s = 0;
        for (int i = be; i < en; i++) {
            s += data[i];
        }
        s = s / (en - be);
        for (int i = be; i < en; i++) {
            data[i] -= s;
        }
    }

    /**
     * moving sum of the last 4 values
     */
    public static class MA4 {
        /**
         * b1 is the oldest of the four stored inputs and b4 the newest; sum is their total.
         */
        int sum;
        int b1;
        int b2;
        int b3;
        int b4;

        /**
         * Inputs 1, 2, 3, 4, 5 return 1, 3, 6, 10, 14: the first three results add up fewer values
         * because the stored slots start at zero.
         */
        public int process(int in) { // performs moving sum calculation 
            sum = sum - b1 + in;    // subtracts the oldest element
            b1 = this.b2;
            this.b2 = this.b3;
            this.b3 = this.b4;
            this.b4 = in;
            return sum;
        }

        public void reset() { // clears moving sum
            sum = 0;
            b1 = 0;
            this.b2 = 0;
            this.b3 = 0;
            this.b4 = 0;
        }
    }

    /**
     *  moving sum of the last 3 values
     */
    public static class MA3L {
        /**
         * Same scheme with three slots: b1 oldest, b3 newest.
         */
        long sum;
        long b1;
        long b2;
        long b3;

        public long process(long in) {                         // performs moving sum calculation 
            sum = sum - b1 + in; // subtracts the oldest element
            b1 = this.b2;
            this.b2 = this.b3;
            this.b3 = in;
            return sum;
        }

        public void reset() {       // clears moving sum
            sum = 0;
            b1 = 0;
            this.b2 = 0;
            this.b3 = 0;
        }
    }

    /**
     * moving sum of the last 4 values
     */
    public static class MA4L {
        long sum;
        long b1;
        long b2;
        long b3;
        long b4;

        public long process(long in) {                         // performs moving sum calculation 
            sum = sum - b1 + in; // subtracts the oldest element
            b1 = this.b2;
            this.b2 = this.b3;
            this.b3 = this.b4;
            this.b4 = in;
            return sum;
        }

        public void reset() { // clears moving sum
            sum = 0;
            b1 = 0;
            this.b2 = 0;
            this.b3 = 0;
            this.b4 = 0;
        }
    }

    /**
     * class for averaging 10 elements
     */
    public static class MA10L {
        /**
         * Ten slots, b1 oldest and b10 newest, with sum holding their exact total.
         */
        long sum;
        long b1;
        long b2;
        long b3;
        long b4;
        long b5;
        long b6;
        long b7;
        long b8;
        long b9;
        long b10;

        public long process(long in) { // performs moving sum calculation 
            sum = sum - b1 + in;     // subtracts the oldest element
            b1 = this.b2;
            this.b2 = this.b3;
            this.b3 = this.b4;
            this.b4 = this.b5;
            this.b5 = this.b6;
            this.b6 = this.b7;
            this.b7 = this.b8;
            this.b8 = this.b9;
            this.b9 = this.b10;
            this.b10 = in;
            // Long division rounds toward zero and always divides by 10, even before ten inputs
            // arrive: a first input of 25 returns 2.
            return sum / 10;
        }

        public void reset() { // clears moving average
            sum = 0;
            b1 = 0;
            this.b2 = 0;
            this.b3 = 0;
            this.b4 = 0;
            this.b5 = 0;
            this.b6 = 0;
            this.b7 = 0;
            this.b8 = 0;
            this.b9 = 0;
            this.b10 = 0;
        }
    }

    /**
     * moving average over the last period values
     */
    public static class MovingAverage {
        /**
         * The queue holds at most period values in arrival order; sum is their running total.
         */
        private final Queue<Double> window = new LinkedList<Double>();
        private final int period;
        private double sum;

        public MovingAverage(int period) {
            this.period = period;
        }

        public int getLength() {
            return period;
        }

        public void newNum(double num) {
            sum += num;
            window.add(num);
            // The oldest value is dropped only after the new one is added, so the average covers
            // the last period inputs once that many have arrived.
            if (window.size() > period) {
                sum -= window.remove();
            }
        }

        public double getAvg() {                                                         //returns moving average
            if (window.isEmpty()) {
                return 0; // technically the average is undefined
            }
            // Before the window fills, it divides by the count received so far, so inputs 2 and 4
            // with period 10 give 3.
            return sum / window.size();
        }

        public void reset() {                                                    //clears moving average
            window.clear();
            sum = 0;
        }

    }

    /**
     * moving sum over the last buff.length values
     */
    public static class MoovingAvg {
        /**
         * buff[0] is the oldest value and acc the running sum of buff; process returns this sum,
         * not an average.
         */
        double acc;
        double buff[];

        public MoovingAvg(int length) {
            buff = new double[length];
        }

        public double process_(double in) {
            return in;
        }

        public double process(double in) {
            // The oldest value leaves the sum before the shift pushes it out; each call copies
            // length - 1 entries.
            acc = acc - buff[0];
            for (int i = 0; i < buff.length - 1; i++) {
                buff[i] = buff[i + 1];
            }
            acc = acc + in;
            buff[buff.length - 1] = in; //calculates moving sum

            return acc;
        }
    }

    /**
     * mean absolute value of the signal, recalculated once per block of samples
     */
    public static class CheckSignal {
        /**
         * len is 2^bitaLen, so the mean comes from a right shift rather than a division.
         */
        private int /*uL_t*/ len;          //number of samples per block
        private int curr;
        private long /*uL2_t*/ acc;      //sum of absolute values
        private int okDeviation;            //acceptable signal deviation
        /**
         * Stays at Integer.MAX_VALUE until the first full block has been seen.
         */
        private int /*uL_t*/ var = Integer.MAX_VALUE;    //mean absolute value of the last block
        private int bitaLen = 7; // 128 points
        
        public CheckSignal(int bitaLen_) {
            bitaLen = bitaLen_; // log2 of the block length
            // With bitaLen 7 a block is 128 samples; the field's default of 7 is always replaced
            // here.
            len = 1 << bitaLen;
        }

        public int getVar() {
            return var;
        }

        public void process(int adcRes) {  //monitor ADC, calculate mean of the last block
            acc += Math.abs(adcRes);  //accumulates absolute values
            if (++curr >= len) {
                // The shift rounds down: 128 samples of absolute value 5 give acc 640, and 640 >>
                // 7 = 5.
                var = (int /*uL_t*/) (acc >> bitaLen);
                curr = 0;
                acc = 0;
            }
        }

        public void process(float f) {  //monitor ADC, calculate mean of the last block
            // The compound assignment converts the sum back to long, so fractional parts are
            // dropped as they accumulate.
            acc += Math.abs(f);  //accumulates absolute values
            if (++curr >= len) {
                var = (int /*uL_t*/) (acc >> bitaLen);
                curr = 0;
                acc = 0;
            }
        }

        public void process(double d) {  //monitor ADC, calculate mean of the last block
            acc += Math.abs(d);  //accumulates absolute values
            if (++curr >= len) {
                var = (int /*uL_t*/) (acc >> bitaLen);
                curr = 0;
                acc = 0;
            }
        }
    }

    /**
     * Infinite impulse response filter,
     * 
     */
    public static class RezonatorZeroPole {
        /*
         * numerator, denominator, a-s are denominator, b-s are numerator, a0 = 1
         */
        double a1;
        double a2;
        double b1;
        double b2;
        //previous iterations, sample and result
        double xPree;
        double xPre;
        double yPree;
        double yPre;
        double x;
        double y;
        double fr;
        double fs;
        double rp;
        double rz;

        /**
         * The coefficients are computed once here; the stored fr, fs, rp and rz are not read again
         * by process.
         */
        public RezonatorZeroPole(double fr_, double fs_, double rp_, double rz_) {
            fr = fr_;
            fs = fs_;
            rp = rp_;
            rz = rz_;
            calcFilt(fr_, fs_, rp_, rz_);
        }

        public double process_(double f) {
            return f;
        }

        public float process_(float f) {
            return f;
        }

        /**
         * Places a pole pair at radius rP and a zero pair at radius rZ at the same angle w; fr 1
         * and fs 30 give w = 2π/30 ≈ 0.209. The output stays bounded only for rP below 1.
         */
        private void calcFilt(double f, double fs, double rP, double rZ) {
            double w = 2 * Math.PI * f / fs;
            a1 = -2 * rP * Math.cos(w);
            a2 = rP * rP;
            b1 = -2 * rZ * Math.cos(w);
            b2 = rZ * rZ;
        }

// calculates one filter iteration
        public double process(double in) {
            // y[n] = x[n] + b1·x[n-1] + b2·x[n-2] - a1·y[n-1] - a2·y[n-2], with the leading
            // numerator and denominator coefficients both 1.
            double out = in + b1 * xPre + b2 * xPree
                    - a1 * yPre - a2 * yPree;
            yPree = yPre;
            yPre = out;
            xPree = xPre;
            xPre = in;
            return out;
        }

// calculates one filter iteration, the stored output is rounded to float
        public float process(float in) {
            // Shares its history with the double overload, so mixing the two on one instance
            // continues the same filter.
            float out = (float) (in + b1 * xPre + b2 * xPree
                    - a1 * yPre - a2 * yPree);
            yPree = yPre;
            yPre = out;
            xPree = xPre;
            xPre = in;
            return out;
        }

        @Override
        public String toString() {
            // Prints the coefficients with the implied leading 1, first as a pair of lists and
            // then as a and b array assignments.
            return "b, a = [" + 1 + " " + b1 + " " + b2 + "], [" + 1 + " " + a1 + " " + a2 + "]"
                    + " \r\na = [1 " + a1 + " " + a2 + "]; \r\nb = [1 " + b1 + " " + b2 + "];";
        }

        public double getA1() {
            return a1;
        }

        public double getA2() {
            return a2;
        }

        public double getB1() {
            return b1;
        }

        public double getB2() {
            return b2;
        }
    }

    /**
     * DC blocker: y[n] = x[n] - x[n - 1] + a * y[n - 1]
     */
    public static class DCRemove {
        /**
         * smpPre is the previous input and resPre the previous output; a sets how slowly the
         * output recovers after a step.
         */
        private float smpPre;
        private float resPre;
        private boolean init = true;
        private float a = 0.83f;

        public DCRemove() {
        }

        public DCRemove(float f) {
            a = f;
        }

        /**
         * init stays true, so the first process call replaces _smpPre with that sample while
         * _resPre carries over.
         */
        public DCRemove(float a_, float _smpPre, float _resPre) {
            a = a_;
            smpPre = _smpPre;
            resPre = _resPre;
        }

        public void init() {
            init = true;
        }

        /**
         * A step from 0 to 1 with a = 0.83 gives 1, 0.83, 0.6889, ..., and a constant input gives
         * 0 once resPre has decayed.
         */
        public float process(float sample) {
            float rez = 0;
            // Copying the first sample into smpPre stops the jump from the stored value from
            // showing up as a spike; the output then equals a·resPre.
            if (init) {
                smpPre = sample;
                init = false;
            }
            rez = sample - smpPre + a * resPre;
            resPre = rez;
            smpPre = sample;
            return rez;
        }
    }

    /**
     * 
     * Basic derivative filter
     * dest[n] = src[n] - src[n - 1].
     */
    public static class Deriv1 {
        /**
         * init is false until the first sample, which is then used as its own predecessor, so the
         * first output is 0.
         */
        private int pre;
        private boolean init = false;

        public int process(int sample) {
            if (!init) {
                init = true;
                pre = sample;
            }
            int dest = sample - pre;
            pre = sample;
            return dest;
        }

        public void reset() {
            init = false;
        }
    }

    /**
     * x1 and x2 hold the last two inputs, x1 the newer.
     */
    public static class Deriv1_3 {
        private int x1;
        private int x2;
        private boolean init = false;

        /**
         *  3-point difference
         *  dest[n] = src[n] - src[n - 2].
         */
        public int process(int sample) {
            // Inputs 1, 4, 9 return 0, 3 and 8: the first fills both slots and the next ones
            // subtract the value two steps back.
            if (!init) {
                init = true;
                x1 = sample;
                x2 = x1;
            }
            int dest = sample - x2;
            x2 = x1;
            x1 = sample;
            return dest;
        }

        public void reset() {
            init = false;
        }
    }
    /*
     * 5-point first derivative dest[n] = src[n - 4] - 8 * src[n - 3]
     * + 8 * src[n - 1] - src[n].
     */

    public static class Deriv1_5 {
        /**
         * _1 to _4 hold the last four inputs, _1 the newest; they start at zero, so the first four
         * outputs mix in those zeros.
         */
        private int _1;
        private int _2;
        private int _3;
        private int _4;

        public int process(int sample) {
            int _4_ = _4;
            int _3_ = _3;
            int _1_ = _1;
            _4 = _3;
            _3 = _2;
            _2 = _1_;
            _1 = sample;

            // The old values are read into locals before the shift; a ramp x[k] = k then gives
            // (n-4) - 8(n-3) + 8(n-1) - n = 12, i.e. twelve times the slope, centred two samples
            // back.
            int dest = _4_ - (_3_ << 3) + (_1_ << 3) - sample;

            return dest;
        }

        public void reset() {
            _1 = _2 = _3 = _4 = 0;
        }
    }

    /**
     * Same five-point difference with double state and multiplication by 8 instead of a shift.
     */
    public static class Deriv1_5_double {
        private double _1;
        private double _2;
        private double _3;
        private double _4;

        public double process(double sample) {
            double _4_ = _4;
            double _3_ = _3;
            double _1_ = _1;
            _4 = _3;
            _3 = _2;
            _2 = _1_;
            _1 = sample;

            double dest = _4_ - (_3_ * 8) + (_1_ * 8) - sample;

            return dest;
        }

        public void reset() {
            _1 = _2 = _3 = _4 = 0;
        }
    }

    /**
     * exponential baseline (DC) estimator
     */
    public static class BaseLineSubstr {
        /**
         * prev holds the running estimate; a is the weight of each new sample, so larger values
         * follow the signal faster.
         */
        double prev = 0;
        double a = 0.1;
        double DC = 0;

        public BaseLineSubstr(double lc) {
            a = lc;
        }

        public BaseLineSubstr(double lc, double startDC) {
            a = lc;
            prev = startDC;
        }

        /**
         * returns the estimation of the DC
         * @param greyVal original signal to be processed
         * @return DC estimation
         */
        public double getDCEstimate(double greyVal) {
            // The estimate is stored and returned; with a = 0.1, prev 0 and input 10, it returns
            // 1.
            return prev = a * greyVal + (1 - a) * prev;
        }

        /**
         * Returns estimate minus input, the negated detrended value: the same step gives 1 - 10 =
         * -9. It updates the same prev as getDCEstimate, so one sample should go through only one
         * of the two.
         */
        public double getDCRemoved(double greyVal) {
            prev = a * greyVal + (1 - a) * prev;
            return prev - greyVal;
        }

        /**
         * Clears the estimate to zero, not to the startDC given to the constructor.
         */
        public void init() {
            prev = 0;
        }
    }

    /**
     * negates the input, -1 * x
     */
    public static class MinusFilt {

        public MinusFilt() {
        }

        public int process(int sample) {
            return -sample;
        }
    }

    // Savitzky-Golay half coefficients, centre value first
    public static int[] sgSmoothCoef17 = {43, 42, 39, 34, 27, 18, 7, -6, -21};
    /**
     * Centre-first half tables of symmetric smoothing windows; their b_scal for smSg is b[0] +
     * 2·(rest), e.g. 269 + 2·996 = 2261 for the 19-point table.
     */
    public static int[] sgSmoothCoef19 = {269, 264, 249, 224, 189, 144, 89, 24, -51, -136};
    public static int[] sgSmoothCoef21 = {329, 324, 309, 284, 249, 204, 149, 84, 9, -76, -171};
    /**
     * Derivative half tables for derSg; the leading 0 is the centre weight, which derSg skips.
     */
    public static int[] sgDerCoeff9 = {0, 126, 193, 142, -86};
    public static int[] sgDerCoeff11 = {0, 296, 503, 532, 294, -300};
    public static int[] sgDerCoeff13 = {0, 832, 1489, 1796, 1578, 660, -1133};
    public static int[] sgDerCoeff15 = {0, 7506, 13843, 17842, 18334, 14150, 4121, -12922};

// 5-points derivative, result shifted right by 4 (scaled by 1/16)
    private int deriv5ptsScal(int[] cont, int pos) {
        // Needs pos - 2 and pos + 2 within cont; a ramp of slope 4 gives 48 >> 4 = 3, and the
        // arithmetic shift rounds negative sums down.
        return (cont[pos - 2] - (cont[pos - 1] << 3) + (cont[pos + 1] << 3) - cont[pos + 2]) >> 4;
    }

    /**
     * band-pass IIR filter of order 6, integer samples
     */
    public static class BPBut {
        /**
         * The numerator has zeros at odd positions and sums to zero, so a constant input decays to
         * zero.
         */
        private float a[] = {1, -4.115198f, 7.274991f, -7.177416f, 
                4.2093177f, -1.3878847f, 0.1978252f};
        private float b[] = {0.031689342f, 0f, -0.09506803f, 0f, 
            0.09506803f, 0f, -0.031689342f};
        private int x1, x2, x3, x4, x5, x6, x7, x8, x9, x10;
        private int y1, y2, y3, y4, y5, y6, y7, y8, y9, y10;

        public BPBut() {
        }

        public int process(int x) {
            // Only x1..x6 and y1..y6 enter the sum; the output is rounded to int and that rounded
            // value is fed back as y1.
            int yNew = Math.round(b[0] * x + b[1] * x1 + b[2] * x2 + b[3] * x3 + b[4] * x4 + b[5] * x5 + b[6] * x6 
                    - (a[1] * y1 + a[2] * y2 + a[3] * y3 + a[4] * y4 + a[5] * y5 + a[6] * y6));
            // The history shifts from oldest to newest so each slot is copied before it is
            // overwritten.
            x6 = x5;
            x5 = x4;
            x4 = x3;
            x3 = x2;
            x2 = x1;
            x1 = x;
            y6 = y5;
            y5 = y4;
            y4 = y3;
            y3 = y2;
            y2 = y1;
            y1 = yNew;
            return yNew;
        }
    }

    public static class BpFilt {
        /**
         * Each BpFilt owns its two stages, so their histories belong to one signal.
         */
        private HpFilt hp = new HpFilt();
        private LpFilt lp = new LpFilt();

        public int process(int sample) {
            // The low-pass runs first. For a constant c the chain settles at 0.
            return hp.process(lp.process(sample));
        }
    }

    /**
     * integer high-pass: y[n] = 32 * x[n - 16] - (s[n - 1] + x[n] - x[n - 32]), s being the
     * running sum in brackets
     */
    public static class HpFilt {
        /**
         * x1..x32 are the last 32 inputs, x1 the newest; y1 is the running sum from the previous
         * call.
         */
        private int y1, x1, x2, x3, x4, x5, x6, x7, x8, x9, x10;
        private int x11, x12, x13, x14, x15, x16, x17, x18, x19, x20;
        private int x21, x22, x23, x24, x25, x26, x27, x28, x29, x30, x31, x32;

        public HpFilt() {
        }

        public int process(int xNew) {
            // y1 keeps a running sum of the last 32 inputs, and the output is the input of 16
            // samples ago times 32 minus that sum: a constant c gives c·32 - 32c = 0 once 32
            // samples are in. Integer arithmetic keeps the added and removed terms exact, so the
            // state does not drift.
            int yNew = y1 + xNew - x32;
            // x16 is the input 16 samples back, so the output lags the input by that much.
            int hp = 32 * x16 - yNew;

            // Shifts from the oldest slot down so that no value is overwritten before it is
            // copied.
            x32 = x31;
            x31 = x30;
            x30 = x29;
            x29 = x28;
            x28 = x27;
            x27 = x26;
            x26 = x25;
            x25 = x24;
            x24 = x23;
            x23 = x22;
            x22 = x21;
            x21 = x20;
            x20 = x19;
            x19 = x18;
            x18 = x17;
            x17 = x16;
            x16 = x15;
            x15 = x14;
            x14 = x13;
            x13 = x12;
            x12 = x11;
            x11 = x10;
            x10 = x9;
            x9 = x8;
            x8 = x7;
            x7 = x6;
            x6 = x5;
            x5 = x4;
            x4 = x3;
            x3 = x2;
            x2 = x1;
            x1 = xNew;
            y1 = yNew;
            return hp;
        }
    }

    /**
     * integer low-pass: y[n] = 2 * y[n - 1] - y[n - 2] + x[n] - 2 * x[n - 6] + x[n - 12]
     */
    public static class LpFilt {
        /**
         * x1..x12 hold the last twelve inputs, x1 the newest; y1 and y2 the last two outputs.
         */
        private int x1,x2,x3,x4,x5,x6,x7,x8,x9,x10,x11,x12;
        private int y1,y2;

        public LpFilt() {
        }

        public int process(int xNew) {
            // Its impulse response is the triangle 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, so a constant
            // c settles at 36c after twelve samples and outputs lag by five samples.
            int yNew = 2 * y1 - y2 + xNew - 2 * x6 + x12;

            y2 = y1;
            y1 = yNew;
            
            x12 = x11; x11 = x10; x10 = x9; x9 = x8; x8 = x7; x7 = x6; x6 = x5; x5 = x4;
            x4 = x3; x3 = x2; x2 = x1; x1 = xNew;
            return yNew;
        }
    }

    /**
     * integer IIR filter: y[n] = 2 * y[n - 1] - y[n - 2] + x[n] - 2 * x[n - 2] + x[n - 4]
     */
    public static class NF {
        private int x1,x2,x3,x4,x5,x6,x7,x8,x9,x10;
        private int y1,y2;
        
        public NF() {
        }
        
        public int process(int xNew) {
            // Its impulse response is 1, 2, 1, so a constant c settles at 4c after three samples;
            // only x2 and x4 of the stored inputs enter the sum.
            int yNew = 2 * y1 - y2 + xNew - 2 * x2 + x4;
            x10 = x9; x9 = x8; x8 = x7; x7 = x6; x6 = x5; x5 = x4;
            x4 = x3; x3 = x2; x2 = x1; x1 = xNew;
            y2 = y1; y1 = yNew;
            return yNew;
        }

    }
}
