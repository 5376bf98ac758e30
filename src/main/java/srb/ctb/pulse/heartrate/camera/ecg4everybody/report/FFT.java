/*
 * Radix-2 complex FFT of a fixed power-of-two length n, plus window functions to apply before it.
 * The constructor fixes n, the stage count m, the twiddle tables and a Hamming table. fft
 * transforms x (real part) and y (imaginary part) in place, and ifft reuses it by conjugation. The
 * window methods other than hamming build their table for zerosNo samples on first use and rebuild
 * it only when zerosNo changes.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

public class FFT { // short for Fast Fourier Transform
    float TWOPI = (float) (2 * Math.PI);
    int n, m;
    double[] cos;
    double[] sin;
    double[] hamming;

    public int getN() {
        return n;
    }

    public FFT(int n) {
        this.n = n;
        // For n = 1000 the log is about 9.97, so m becomes 9; 1 << 9 = 512 differs from n and the
        // check below throws.
        this.m = (int) (Math.log(n) / Math.log(2));

        // Make sure n is a power of 2
        if (n != (1 << m))
            throw new RuntimeException("FFT length must be power of 2");

        // precompute tables
        cos = new double[n / 2];
        sin = new double[n / 2];

        // Only half the circle is needed: entry i holds e^(-j2πi/n), and the negative sign makes
        // fft a forward transform.
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }
        hamming = new double[n];

        // The n - 1 denominator makes the window symmetric, so hamming[0] and hamming[n-1] both
        // equal 0.07672.
        for (int i = 0; i < n; i++) {
            hamming[i] = 0.53836 - 0.46164 * Math.cos(TWOPI * i
                    / (n - 1));
        }
    }

    /**
     * x and y must each be at least n long; they are overwritten with the unscaled transform.
     */
    public void fft(double[] x, double[] y) {
        int i, j, k, n1, n2, a;
        double c, s, t1, t2;

        // Bit-reverse
        j = 0;
        n2 = n / 2;
        // j tracks the bit reversal of i by adding 1 from the top bit down. For n = 8 it runs 4,
        // 2, 6, 1, 5, 3, and the i < j test swaps each pair only once.
        for (i = 1; i < n - 1; i++) {
            n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 /= 2;
            }
            j = j + n1;

            if (i < j) {
                t1 = x[i];
                x[i] = x[j];
                x[j] = t1;
                t1 = y[i];
                y[i] = y[j];
                y[j] = t1;
            }
        }
        // FFT
        n1 = 0;
        n2 = 1;

        // Stage i merges transforms of length n1 = 2^i into length n2. The twiddle index a steps
        // by n / n2, so for n = 8 at the last stage it takes 0, 1, 2, 3.
        for (i = 0; i < m; i++) {
            n1 = n2;
            n2 = n2 + n2;
            a = 0;

            for (j = 0; j < n1; j++) {
                c = cos[a];
                s = sin[a];
                a += 1 << (m - i - 1);

                for (k = j; k < n; k = k + n2) {
                    // The butterfly writes the sum and the difference back into the same two
                    // slots, so no extra buffer is needed.
                    t1 = c * x[k + n1] - s * y[k + n1];
                    t2 = s * x[k + n1] + c * y[k + n1];
                    x[k + n1] = x[k] - t1;
                    y[k + n1] = y[k] - t2;
                    x[k] = x[k] + t1;
                    y[k] = y[k] + t2;
                }
            }
        }
    }

    double[] bhn = null;

    /**
     * The table was built for length n, so sineArray must be no longer than n.
     */
    public void hamming(double[] sineArray) {
        for (int i = 0; i < sineArray.length; i++) {
            sineArray[i] *= hamming[i];
        }
    }

    /**
     * Scales the first zerosNo samples and zeroes the rest; zerosNo must not exceed the array
     * length.
     */
    public void bhnWindowing(double[] sineArray, int zerosNo) {
        if (bhn == null || bhn.length != zerosNo) {
            bhn = new double[zerosNo];
            for (int i = 0; i < zerosNo; i++) {
                bhn[i] = 1 - (0.355768 + 0.487396
                        * Math.cos(TWOPI / zerosNo * i) + 0.144232
                        * Math.cos(TWOPI * 2 / zerosNo * i) + 0.012604
                        * Math.cos(TWOPI * 3 / zerosNo * i));// 4 element
            }
        }
        for (int i = 0; i < zerosNo; i++) {
            sineArray[i] *= bhn[i];
        }

        for (int i = zerosNo; i < sineArray.length; i++) {
            sineArray[i] = 0;
        }
    }

    private double[] blackman = null;

    public void blackmanWindowing(double[] sineArray, int zerosNo) {
        if (blackman == null || blackman.length != zerosNo) {
            blackman = new double[zerosNo];
            for (int i = 0; i < zerosNo; i++) {
                blackman[i] = 0.42659 - 0.49656
                        * Math.cos(2 * Math.PI / zerosNo * i) + Math.cos(2 * Math.PI
                        / zerosNo * i) * 0.076849;
            }
        }
        for (int i = 0; i < zerosNo; i++) {
            sineArray[i] *= blackman[i];
        }

        for (int i = zerosNo; i < sineArray.length; i++) {
            sineArray[i] = 0;
        }
    }

    private double[] blackmanHaris = null;

    /**
     * Unlike the other cached windows, this one leaves the samples from zerosNo onward unchanged.
     */
    public void blackmanHarisWindowing(double[] sineArray, int zerosNo) {
        if (blackmanHaris == null || blackmanHaris.length != zerosNo) {
            blackmanHaris = new double[zerosNo];
            for (int i = 0; i < zerosNo; i++) {
                blackmanHaris[i] = 0.35875 - 0.48829
                        * Math.cos(2 * Math.PI / zerosNo * i) + 0.14128
                        * Math.cos(4 * Math.PI / zerosNo * i) - 0.01168
                        * Math.cos(6 * Math.PI / zerosNo * i);
            }
        }
        for (int i = 0; i < zerosNo; i++) {
            sineArray[i] *= blackmanHaris[i];
        }
    }

    double[] harisNutall = null;
    double[] harisNutallKernel = new double[]{0.3635819, 0.4891775, 0.1365995, 0.0106411};

    public void harisNutallWindowing(double[] sineArray, int zerosNo) {
        if (harisNutall == null || harisNutall.length != zerosNo) {
            harisNutall = new double[zerosNo];
            for (int i = 0; i < zerosNo; i++) {
                harisNutall[i] = harisNutallKernel[0] - harisNutallKernel[1]
                        * Math.cos(2 * Math.PI / zerosNo * i) + harisNutallKernel[2]
                        * Math.cos(4 * Math.PI / zerosNo * i) - harisNutallKernel[3]
                        * Math.cos(6 * Math.PI / zerosNo * i);
            }
        }
        for (int i = 0; i < zerosNo; i++) {
            sineArray[i] *= harisNutall[i];
        }

        for (int i = zerosNo; i < sineArray.length; i++) {
            sineArray[i] = 0;
        }

    }

    /**
     * Computes conj(fft(conj(X))) / n, so calling fft on the result returns the original input.
     */
    public void ifft(double[] x, double[] y) { // inverse fast fourier transform
        fft(x, changeSignArray(y)); // forward transform of the conjugated input
        changeSignArray(y); // restore the signs
        scaleArray(x, 1. / n);
        scaleArray(y, 1. / n); // scale output by n
    }

    private double[] changeSignArray(double[] x) {
        // to change signs of array
        for (int i = 0; i < x.length; i++)
            x[i] *= -1;
        return x;
    }

    private double[] scaleArray(double[] x, double factor) {
        // to scale the array
        for (int i = 0; i < x.length; i++)
            x[i] *= factor;
        return x;
    }
}
