package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.tompkins;

/**
 * Real-time QRS detector after Hamilton and Tompkins (1986). Filter chain: integer low-pass and
 * high-pass, derivative, absolute value, 80 ms moving-window mean. Rules: a peak is the maximum
 * until the signal halves or 95 ms pass; peaks within 200 ms of a larger one are dropped; a peak
 * above noiseMean + 0.3125 (qrsMean - noiseMean) of the last 8 QRS and noise peaks is a QRS;
 * with no QRS for 1.5 mean RR, the largest noise peak above half the threshold and 360 ms after
 * the last QRS is taken; the first 8 s (and any 8 s without a QRS) learn the threshold.
 */
public class QRSDetector2 {
    private static final int MIN_PEAK_AMP = 7;
    private final QRSDetectorParameters p;
    private final int filterDelay;
    private final int[] lpBuf, hpBuf, dBuf, wBuf;
    private int lpY1, lpY2, hpSum, wSum, lpPtr, hpPtr, dPtr, wPtr;
    private int n, prev, pkMax, pkT, held, heldT;
    private final int[] qrsBuf = new int[8], noiseBuf = new int[8], rrBuf = new int[8];
    private int threshold, lastQRS, sbPeak, sbT, initMax, learnT, learnSec;
    private boolean learning = true;

    public QRSDetector2(QRSDetectorParameters p) {
        this.p = p;
        lpBuf = new int[2 * p.ms25];
        hpBuf = new int[p.ms125];
        dBuf = new int[p.ms10];
        wBuf = new int[p.ms80];
        // group delays of the low-pass, high-pass, derivative and window
        filterDelay = p.ms25 - 1 + (p.ms125 - 1) / 2 + (p.ms10 + p.ms80 - 1) / 2;
    }

    /** Feeds one sample; returns the delay in samples back to a beat detected now, else 0. */
    public int QRSDet(int datum) {
        int x = filter(datum);
        n++;
        int pk = 0, t = 0;
        if (x > pkMax && (pkMax > 0 || x > prev)) {
            pkMax = x;
            pkT = n;
        } else if (pkMax > 0 && (n - pkT > p.ms95 || x < pkMax / 2)) {
            pk = pkMax;
            t = pkT;
            pkMax = 0;
        }
        prev = x;
        if (pk > held) {
            held = pk;
            heldT = t;
        }
        if (learning) {
            if (held > 0 && n - heldT >= p.ms200) {
                initMax = Math.max(initMax, held);
                held = 0;
            }
            if (n - learnT >= p.ms1000) {
                push(qrsBuf, initMax);
                initMax = 0;
                learnT = n;
                if (++learnSec == 8) {
                    learning = false;
                    java.util.Arrays.fill(noiseBuf, 0);
                    java.util.Arrays.fill(rrBuf, p.ms1000);
                    threshold = threshold();
                    lastQRS = n;
                    sbPeak = 0;
                }
            }
            return 0;
        }
        if (held > 0 && n - heldT >= p.ms200) {
            pk = held;
            t = heldT;
            held = 0;
            if (pk > threshold && pk >= MIN_PEAK_AMP)
                return beat(pk, t);
            push(noiseBuf, pk);
            threshold = threshold();
            if (pk > threshold / 2 && t - lastQRS >= p.ms360 && pk > sbPeak) {
                sbPeak = pk;
                sbT = t;
            }
        }
        if (sbPeak > 0 && n - lastQRS > mean(rrBuf) * 3 / 2)
            return beat(sbPeak, sbT);
        if (n - lastQRS > 8 * p.ms1000) {
            learning = true;
            learnT = n;
            learnSec = 0;
        }
        return 0;
    }

    private int beat(int pk, int t) {
        push(qrsBuf, pk);
        push(rrBuf, t - lastQRS);
        threshold = threshold();
        lastQRS = t;
        sbPeak = 0;
        return n - t + filterDelay;
    }

    private int threshold() {
        int noise = mean(noiseBuf);
        return noise + (mean(qrsBuf) - noise) * 5 / 16;
    }

    private static void push(int[] buf, int v) {
        System.arraycopy(buf, 0, buf, 1, buf.length - 1);
        buf[0] = v;
    }

    private static int mean(int[] buf) {
        int s = 0;
        for (int v : buf)
            s += v;
        return s / buf.length;
    }

    private int filter(int x) {
        // low-pass: y = 2y1 - y2 + x - 2x[n-L/2] + x[n-L], gain (L/2)^2
        int l = lpBuf.length, half = l / 2;
        int y = 2 * lpY1 - lpY2 + x - 2 * lpBuf[(lpPtr + half) % l] + lpBuf[lpPtr];
        lpY2 = lpY1;
        lpY1 = y;
        lpBuf[lpPtr] = x;
        lpPtr = (lpPtr + 1) % l;
        x = y / (half * half);
        // high-pass: the middle sample minus the mean of the last H samples
        int h = hpBuf.length;
        hpSum += x - hpBuf[hpPtr];
        hpBuf[hpPtr] = x;
        hpPtr = (hpPtr + 1) % h;
        x = hpBuf[(hpPtr + h / 2) % h] - hpSum / h;
        // derivative, absolute value, moving-window mean
        int d = Math.abs(x - dBuf[dPtr]);
        dBuf[dPtr] = x;
        dPtr = (dPtr + 1) % dBuf.length;
        wSum += d - wBuf[wPtr];
        wBuf[wPtr] = d;
        wPtr = (wPtr + 1) % wBuf.length;
        return Math.min(wSum / wBuf.length, 32000);
    }
}
