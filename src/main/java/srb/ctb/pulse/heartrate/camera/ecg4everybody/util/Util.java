/*
 * Static helpers for the rest of the app. Network calls run on AsyncTask: request does the
 * blocking GET or form POST off the UI thread. onPostExecute then hands the text, empty on any
 * failure, to a callback on the UI thread; manageWebAppId uses this to store the server's id once.
 * Small model classes turn server JSON and sync records into app objects. The numeric helpers work
 * in place or by index over ranges resolved by end(); int and float variants copy into double
 * arrays and delegate.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Scanner;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;

/**
 * Shared helpers. Array ranges are [start, end); an end of 0 or less means the array's end.
 */
public class Util {
    private static final String CTB = "CTB";

    /**
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static final SimpleDateFormat TIME_FORMAT_MYSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public interface OnHTTPRequestExecuted {
        void doThis(String result);
    }

    public interface TaskForDialog {
        void doThis(View view);
    }

    /** Delivers the response text, or "" when the request fails, to doThis on the UI thread. */
    abstract static class HttpTask extends AsyncTask<String, Void, String> {
        /**
         * May be null, and then the result is dropped.
         */
        private final OnHTTPRequestExecuted onDone;

        HttpTask(OnHTTPRequestExecuted onDone) {
            this.onDone = onDone;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the text from doInBackground.
            if (onDone != null) onDone.doThis(result);
        }
    }

    /** execute(url, body): posts the ready-made form body as it is. */
    public static class HttpPostAsyncTask extends HttpTask {
        public HttpPostAsyncTask(OnHTTPRequestExecuted onDone) {
            super(onDone);
        }

        @Override
        protected String doInBackground(String... p) {
            // p[0] is the URL and p[1] the form body.
            return request(p[0], p[1]);
        }
    }

    /** execute(url) */
    public static class HttpGETAsyncTask extends HttpTask {
        public HttpGETAsyncTask(OnHTTPRequestExecuted onDone) {
            super(onDone);
        }

        @Override
        protected String doInBackground(String... p) {
            // A null body makes request send a GET.
            return request(p[0], null);
        }
    }

    /**
     * A body switches the request to a form-encoded POST written as UTF-8. Any exception is logged
     * and turns into "", including the IOException getInputStream throws for HTTP error statuses.
     */
    private static String request(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            InputStream in = c.getInputStream();
            // The \A delimiter matches only at the start of input, so one token holds the whole
            // response; an empty response gives "".
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String res = s.hasNext() ? s.next() : "";
            in.close();
            return res;
        } catch (Exception e) {
            Log.w(CTB, "http " + url + ": " + e);
            return "";
        }
    }

    /** The ip-api answer; throws when it is not a successful one. */
    public static class Geo {
        public String countryCode, country, city, lat, lon;

        public Geo(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            // Anything but status "success" is rejected; getString also throws when a key is
            // missing, and coerces numeric lat and lon into text.
            if (!"success".equals(o.optString("status"))) throw new JSONException("status: " + o.optString("status"));
            countryCode = o.getString("countryCode");
            country = o.getString("country");
            city = o.getString("city");
            lat = o.getString("lat");
            lon = o.getString("lon");
        }

        @Override
        public String toString() {
            return countryCode + " " + country + " " + city + " " + lat + "," + lon;
        }
    }

    public static class ScoringResult {
        public float score_hr, score_hrv;
    }

    public static class SyncResponse {
        public SyncRecord[] records;
    }

    /** A record of the sync answer; activity is the uploaded number 1..5. */
    public static class SyncRecord {
        /**
         * activity 1 maps to Resting and 5 to Post-Exercising; values outside 1..5 throw
         * ArrayIndexOutOfBoundsException in toDbData.
         */
        private static final String[] ACTIVITIES = {"Resting", "Low activity", "Pre-exercising", "Exercising", "Post-Exercising"};
        public long id, ts;
        public int hr, rmssd, activity, happiness, cwd;
        public String note;
        public long[] heartbeats_timestamps;

        public HRDataDb toDbData() {
            // The server id goes in as its decimal text.
            return new HRDataDb(0, heartbeats_timestamps, ts, hr, rmssd, null,
                    ACTIVITIES[activity - 1], note, happiness, String.valueOf(id), null, cwd);
        }
    }

    /** Colours a snackbar without showing it. */
    public static class ColoredSnackbar {
        public static Snackbar confirm(Snackbar s) {
            return color(s, 0xFF2E7D32);
        }

        public static Snackbar warning(Snackbar s) {
            return color(s, 0xFFEF6C00);
        }

        public static Snackbar alert(Snackbar s) {
            return color(s, 0xFFC62828);
        }

        public static Snackbar info(Snackbar s) {
            return color(s, 0xFF1565C0);
        }

        private static Snackbar color(Snackbar s, int c) {
            s.getView().setBackgroundColor(c);
            return s;
        }
    }

    public static float dpToPxX(Context c, float dp) {
        // Uses the physical horizontal dpi against the 160 dpi baseline: 10 dp at xdpi 320 gives
        // 20 px.
        return dp * c.getResources().getDisplayMetrics().xdpi / 160f;
    }

    public static float dpToPxY(Context c, float dp) {
        return dp * c.getResources().getDisplayMetrics().ydpi / 160f;
    }

    public static boolean checkInternet(Context c) {
        // No active network gives null and so false.
        NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /** true when granted; otherwise asks for it (the user retries) and gives false. */
    public static boolean checkWritePermission() {
        MainActivity a = MainActivity.getInstance();
        if (ActivityCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    /** The Android release as major.minor, e.g. 4.4 or 15. */
    public static float getOS() {
        // Keeps the leading digits and at most one dot part: 4.4.2 gives 4.4, 15 gives 15; a
        // release without leading digits throws NumberFormatException.
        return Float.parseFloat(Build.VERSION.RELEASE.replaceFirst("^(\\d+(\\.\\d+)?).*", "$1"));
    }

    /**
     * Registers this installation (app_uuid, fb_id) once and keeps the returned id as int pref "app_id".
     * Request: POST MOB_E4E_USER_URL pw=..&action=9&app_uuid=..&firebaseid=.. ; answer: the bare id.
     */
    public static void manageWebAppId(Context c) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        // An id already stored ends the call, so the request is repeated on later calls only until
        // one succeeds.
        if (p.getInt(E4EConstants.KEY_APP_ID_WEB, 0) > 0) return;
        String body = "pw=YOUR_API_PASSWORD&action=9&app_uuid=" + p.getString(E4EConstants.KEY_APP_UUID, "")
                + "&firebaseid=" + p.getString(E4EConstants.FB_ID, "");
        new HttpPostAsyncTask(new OnHTTPRequestExecuted() {
            @Override
            public void doThis(String result) {
                // toInt gives 0 for text it cannot parse, including the "" of a failed request, so
                // nothing is stored and the next call tries again.
                int id = NumberUtils.toInt(result.trim(), 0);
                if (id > 0) p.edit().putInt(E4EConstants.KEY_APP_ID_WEB, id).apply();
            }
        }).execute(E4EConstants.MOB_E4E_USER_URL, body);
    }

    public static void shareTextUrl(Context c, String subject, String text) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        // The subject doubles as the chooser title.
        c.startActivity(Intent.createChooser(i, subject));
    }

    public static boolean isValidEMail(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static void showTwoChiceDialog(Context c, String title, String msg, String yes, String no,
                                          final TaskForDialog onYes, final TaskForDialog onNo, final View view) {
        new AlertDialog.Builder(c).setTitle(title).setMessage(msg)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // onYes must be non-null; onNo may be null, and then the negative button
                        // only closes the dialog.
                        onYes.doThis(view);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        if (onNo != null) onNo.doThis(view);
                    }
                }).show();
    }

    /** Logs text longer than logcat's line limit in pieces. */
    public static void longLog(String tag, String msg) {
        // Pieces of 4000 characters: a 9000-character message logs as 4000, 4000 and 1000.
        for (int i = 0; i < msg.length(); i += 4000) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + 4000)));
        }
    }

    private static int end(int length, int end) {
        return end <= 0 ? length : end;
    }

    private static double[] toDoubles(int[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i];
        return r;
    }

    private static double[] toDoubles(float[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i];
        return r;
    }

    public static String logArrayRound(double[] a, int start, int end, double mul) {
        StringBuilder sb = new StringBuilder();
        for (int i = start, e = end(a.length, end); i < e; i++) {
            // Each value is multiplied before rounding: 1.26 and 2.5 with mul 10 give "13, 25".
            sb.append(i > start ? ", " : "").append(Math.round(a[i] * mul));
        }
        return sb.toString();
    }

    public static String logArrayRound(float[] a, int start, int end, double mul) {
        return logArrayRound(toDoubles(a), start, end, mul);
    }

    public static String logArrayRound(int[] a, int start, int end, double mul) {
        return logArrayRound(toDoubles(a), start, end, mul);
    }

    /** Maps the range linearly onto [lo, hi] (min to lo, max to hi); a flat range becomes lo. */
    public static void scaleLinear(double[] a, int start, int end, double lo, double hi) {
        int e = end(a.length, end);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = start; i < e; i++) {
            min = Math.min(min, a[i]);
            max = Math.max(max, a[i]);
        }
        for (int i = start; i < e; i++) {
            // Example: 2, 4, 6 onto [0, 1] give 0, 0.5, 1.
            a[i] = max == min ? lo : lo + (a[i] - min) * (hi - lo) / (max - min);
        }
    }

    /** Scales the range so that its largest absolute value becomes max. */
    public static void scaleMax(double[] a, int start, int end, double max) {
        int e = end(a.length, end);
        double m = 0;
        for (int i = start; i < e; i++) m = Math.max(m, Math.abs(a[i]));
        // Example: -2 and 1 with max 4 give m = 2 and factor 2, so -4 and 2; an all-zero range is
        // left unchanged.
        for (int i = start; i < e && m > 0; i++) a[i] *= max / m;
    }

    public static void removeAvg(double[] a, int start, int end) {
        int e = end(a.length, end);
        // An empty range changes nothing, since the loop below does not run.
        double avg = getSum(a, start, e) / (e - start);
        for (int i = start; i < e; i++) a[i] -= avg;
    }

    public static void remAvg(double[] a, int start, int end) {
        removeAvg(a, start, end);
    }

    /** Index of the largest value in the range (the first on ties). */
    public static int getMaxInd(double[] a, int from, int to) {
        int ind = from;
        // An empty range returns from; the strict comparison keeps the first index on ties.
        for (int i = from, e = end(a.length, to); i < e; i++) {
            if (a[i] > a[ind]) ind = i;
        }
        return ind;
    }

    public static int getMaxInd(int[] a, int from, int to) {
        return getMaxInd(toDoubles(a), from, to);
    }

    /** Index of the highest positive local maximum in the range, or -1 if there is none. */
    public static int getMaxPeakInd(double[] a, int from, int to) {
        int ind = -1;
        // The end is resolved against length - 1 so a[i + 1] stays in bounds, and a positive to
        // must not exceed length - 1. On a flat top the first sample wins, since only a strictly
        // higher value replaces the best.
        for (int i = Math.max(from, 1), e = end(a.length - 1, to); i < e; i++) {
            if (a[i] >= a[i - 1] && a[i] >= a[i + 1] && a[i] > (ind < 0 ? 0 : a[ind])) ind = i;
        }
        return ind;
    }

    public static int getMaxPeakInd(int[] a, int from, int to) {
        return getMaxPeakInd(toDoubles(a), from, to);
    }

    public static double getSum(double[] a, int from, int to) {
        double s = 0;
        for (int i = from, e = end(a.length, to); i < e; i++) s += a[i];
        return s;
    }

    public static double getSum(int[] a, int from, int to) {
        return getSum(toDoubles(a), from, to);
    }

    public static double getMin(double[] a, int from, int to) {
        double m = Double.MAX_VALUE;
        // An empty range gives Double.MAX_VALUE.
        for (int i = from, e = end(a.length, to); i < e; i++) m = Math.min(m, a[i]);
        return m;
    }

    /** Mean absolute deviation, in the units of the values. */
    public static double getVar(float[] a) {
        double[] v = toDoubles(a);
        double avg = getSum(v, 0, 0) / v.length, s = 0;
        // Example: 1 and 3 have mean 2 and deviations 1 and 1, so the result is 1.
        for (double x : v) s += Math.abs(x - avg);
        return s / v.length;
    }

    /** Mean square of the successive differences a[i] - a[i-1] over the range (from >= 1). */
    public static double getVarLike(double[] a, int from, int to) {
        int e = end(a.length, to);
        double s = 0;
        for (int i = from; i < e; i++) s += (a[i] - a[i - 1]) * (a[i] - a[i - 1]);
        // Example: 1, 3, 4 with from 1 give (4 + 1) / 2 = 2.5.
        return s / (e - from);
    }

    /** Difference in percent of the smaller magnitude; symmetric. */
    public static double relDif(double a, double b) {
        // Example: 90 and 100 give 10 / 90 * 100 = 11.1; a zero input gives Infinity, or NaN when
        // both are zero.
        return 100 * Math.abs(a - b) / Math.min(Math.abs(a), Math.abs(b));
    }

    /** Smallest power of two >= n, for n >= 2. */
    public static int nextPowerOf2(int n) {
        // n = 5 gives 4 << 1 = 8 and n = 8 gives 8; n = 1 would give 0, hence n >= 2.
        return Integer.highestOneBit(n - 1) << 1;
    }

    public static int[] removeAvgGain2Int(double[] a, int gain) {
        double avg = getSum(a, 0, 0) / a.length;
        int[] r = new int[a.length];
        // Example: 1, 2, 3 with gain 10 have mean 2 and give -10, 0, 10.
        for (int i = 0; i < a.length; i++) r[i] = (int) Math.round((a[i] - avg) * gain);
        return r;
    }
}
