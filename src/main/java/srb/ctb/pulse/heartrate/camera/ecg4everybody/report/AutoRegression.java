package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

/**
 * Autoregressive model of a series and its spectrum. calculateARCoefficients(x, order, removeMean,
 * useBurg): removeMean subtracts the series mean first; useBurg selects Burg's (maximum entropy)
 * estimate, which HRVAnalysis uses on its short RR series, false the Yule-Walker (autocorrelation,
 * Levinson-Durbin) estimate. The coefficients are in prediction form: x[n] ~ sum a[k-1] x[n-k].
 */
public class AutoRegression {

    public static double[] calculateARCoefficients(double[] x, int order, boolean removeMean, boolean useBurg) {
        int n = x.length;
        double mean = 0;
        if (removeMean) {
            for (double v : x)
                mean += v;
            mean /= n;
        }
        double[] f = new double[n], b = new double[n], r = new double[order + 1];
        for (int i = 0; i < n; i++)
            f[i] = b[i] = x[i] - mean;
        for (int j = 0; !useBurg && j <= order; j++)
            for (int i = 0; i + j < n; i++)
                r[j] += f[i] * f[i + j] / n;
        double[] a = new double[order];
        double e = r[0];
        for (int m = 0; m < order; m++) {
            double k;
            if (useBurg) {
                double num = 0, den = 0;
                for (int i = m + 1; i < n; i++) {
                    num += f[i] * b[i - 1];
                    den += f[i] * f[i] + b[i - 1] * b[i - 1];
                }
                k = 2 * num / den;
                for (int i = n - 1; i > m; i--) {
                    double fi = f[i] - k * b[i - 1];
                    b[i] = b[i - 1] - k * f[i];
                    f[i] = fi;
                }
            } else {
                double num = r[m + 1];
                for (int i = 0; i < m; i++)
                    num -= a[i] * r[m - i];
                k = num / e;
                e *= 1 - k * k;
            }
            double[] prev = a.clone();
            for (int i = 0; i < m; i++)
                a[i] = prev[i] - k * prev[m - 1 - i];
            a[m] = k;
        }
        return a;
    }

    /** Spectrum of the model at omega (radians per sample), for unit noise variance. */
    public static double PSD(double[] a, double omega) {
        double re = 1, im = 0;
        for (int k = 1; k <= a.length; k++) {
            re -= a[k - 1] * Math.cos(omega * k);
            im += a[k - 1] * Math.sin(omega * k);
        }
        return 1 / (re * re + im * im);
    }
}
