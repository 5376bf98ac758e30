/*
 * Tests the HRV report end to end under Robolectric. Static helpers turn RR intervals into beat
 * times, run them through the HRVAnalysis singleton and store rows through DbHandler. The tests
 * then open the report from Home's history and read its figures, charts and buttons. Since
 * HRVAnalysis is one shared instance, each analyse call replaces the previous result. Network
 * state comes from the connectivity shadow or from Backend.stop(), which decides whether a report
 * uploads or keeps its local analysis.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.FragmentLogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HRV analysis report: its figures, the upload with scores, sharing and crowdsourcing. */
public class ReportTest extends AppTest {

    /**
     * The singleton outlives each test, so its beats, new-record id and crowdsourcing flag are
     * cleared here and nothing leaks from an earlier test.
     */
    @Before
    public void resetAnalysis() {
        HRVAnalysis.getInstance().reset();
        HRVAnalysis.getInstance().setNewRecordId(null);
        HRVAnalysis.getInstance().setOnCwd(0);
    }

    // ---- helpers (HomeTest uses them too) ----

    /** Beat times: start, then one RR interval after another. */
    public static long[] beats(long start, int[] rr) {
        // n intervals need n + 1 beats; for example start 0 and {800, 900} give {0, 800, 1700}.
        long[] t = new long[rr.length + 1];
        t[0] = start;
        for (int i = 0; i < rr.length; i++) t[i + 1] = t[i] + rr[i];
        return t;
    }

    /** n intervals alternating mean - d, mean + d. */
    public static int[] alternating(int n, int mean, int d) {
        int[] rr = new int[n];
        // Even positions get mean - d and odd ones mean + d, so alternating(4, 850, 50) is 800,
        // 900, 800, 900 and every successive difference is 2d.
        for (int i = 0; i < n; i++) rr[i] = mean + (i % 2 == 0 ? -d : d);
        return rr;
    }

    /** Intervals of 1000 ms modulated by 60 ms at hz, for the given seconds. */
    static int[] sine(double hz, int seconds) {
        List<Integer> rr = new ArrayList<>();
        // t moves on by the interval just added, so each interval samples the sine at its own beat
        // time: t = 0 gives 1000, then t = 1000 at 0.1 Hz gives 1000 + 60 sin(0.2 pi) = 1035. The
        // loop ends once the intervals reach the given seconds, so the last one may run past them.
        for (double t = 0; t < seconds * 1000; t += rr.get(rr.size() - 1)) {
            rr.add((int) Math.round(1000 + 60 * Math.sin(2 * Math.PI * hz * t / 1000)));
        }
        return rr.stream().mapToInt(Integer::intValue).toArray();
    }

    static HRVAnalysis analyse(long[] beats) {
        // The returned object is the singleton itself, so a later analyse call overwrites what a
        // caller still holds.
        HRVAnalysis h = HRVAnalysis.getInstance();
        h.reset();
        for (long t : beats) h.onHB(t);
        return h;
    }

    /** Stores a guest recording as the capture screen's save dialog does; returns its row id. */
    public static long seed(long[] beats, String activity) {
        // The row's HR, RMSSD, raw series and start time come from the analysis just run, which
        // stays in the singleton afterwards.
        HRVAnalysis h = analyse(beats);
        return new DbHandler(RuntimeEnvironment.getApplication()).addHRData(new HRDataDb(h.getRsRaw(), h.getStartTS(),
                h.getHR(), h.getRMSSD(), null, activity, null, 10, "user:guest;age:30;gender:1"));
    }

    public static void setOffline() {
        // With no active network the app treats itself as offline, so the report keeps its local
        // analysis and skips the upload.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Home as a guest (Welcome's guest button), then a tap on the newest history card. */
    void openFromHistory() throws InterruptedException {
        // Needs startApp first. The guest button leads to Home, whose card at position 0 is the
        // newest record, so seed must run before this.
        activity.findViewById(R.id.guestBtnWlcm).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.historyCcardListMain);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The wait covers resumed as well as the type, because the report's views are checked
        // right after.
        waitFor("the report", () -> currentFragment() instanceof FragmentReport && currentFragment().isResumed());
    }

    static double cell(String table, String label) {
        // Pattern.quote is needed because labels such as "HR [BPM]" hold regex brackets; the group
        // takes the number in the next cell, so "HR [BPM]</td><td>60<" yields 60.
        Matcher m = Pattern.compile(Pattern.quote(label) + "</td><td>([-\\d.]+)<").matcher(table);
        assertTrue(label + " in " + table, m.find());
        return Double.parseDouble(m.group(1));
    }

    static XYSeries series(Fragment report, String name) throws Exception {
        java.lang.reflect.Field f = FragmentReport.class.getDeclaredField(name);
        f.setAccessible(true);
        return (XYSeries) f.get(report);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- rules ----

    @Test
    public void hrvFiguresForKnownIntervals() {
        // 800/900 ms alternating: mean 850 ms (70 bpm), every successive difference 100 ms
        HRVAnalysis h = analyse(beats(0, alternating(40, 850, 50)));
        // 60000 / 850 is about 70.6, and the report shows it as 70. Every value sits 50 ms from
        // the mean, so SDNN is 50, and every successive difference is 100, so RMSSD is 100.
        assertEquals(70, h.getHR());
        assertEquals(100, h.getPNN50());
        assertEquals(100, h.getRMSSD(), 3);
        assertEquals(50, h.getSTD(), 2);
        assertEquals(h.getRMSSD() / Math.sqrt(2), h.getSD1(), 1.5);
        // SD2 squared is 2 SDNN^2 - SD1^2 = 2 * 2500 - 5000 = 0.
        assertTrue("SD2 of a pure alternation is ~0: " + h.getSD2(), h.getSD2() < 6);

        // 980, 1000, 1020, 1000 ...: AMo 50 % at Mo 1 s, triangle 960..1040 (TINN 80 ms): SI 50 / (2 * 1 * 0.08)
        int[] rr = new int[40];
        // The four-value cycle makes 1000 ms the mode, with half of all intervals.
        for (int i = 0; i < rr.length; i++) rr[i] = new int[] {980, 1000, 1020, 1000}[i % 4];
        h = analyse(beats(0, rr));
        assertEquals(60, h.getHR());
        // TINN and the stress index are only asserted after this call; 50 / (2 * 1 * 0.08) = 312.5
        // is shown as 313.
        h.getHRVIndex(20, 500, 1500);
        assertEquals(80, h.getTINN());
        assertEquals(313, h.getStressIndex());

        // a 0.1 Hz (LF) and a 0.3 Hz (HF) rhythm: LF/HF and the AR spectrum's peak (bin = f * 128)
        h = analyse(beats(0, sine(0.1, 128)));
        // Kept as a number, because the next analyse call replaces the singleton's state.
        double lf128 = h.getLF();
        assertTrue("LF/HF " + h.getLFHF(), h.getLFHF() > 10);
        // The AR bins are spaced 1/128 Hz apart, so 0.1 Hz is bin 12.8, about 13, and 0.3 Hz is
        // bin 38.4, about 38.
        assertEquals(13, peak(h.getARArr()), 1);
        h = analyse(beats(0, sine(0.3, 128)));
        assertTrue("LF/HF " + h.getLFHF(), h.getLFHF() < 0.1);
        assertEquals(38, peak(h.getARArr()), 1);
        // the same steady rhythm over 192 s has the same LF power; the graphs posted with an upload leave the PSD as it was
        h = analyse(beats(0, sine(0.1, 192)));
        assertEquals(lf128, h.getLF(), lf128 * 0.15);
        // The copy is taken before getGraphsArray, so a change made in place to the PSD array
        // would show up as a mismatch.
        double[] psd = h.getPSDArr().clone();
        h.getGraphsArray();
        assertArrayEquals(psd, h.getPSDArr(), 0);

        // three Excellent figures are Excellent, three Athlete ones Athlete (HR at 30, male; RMSSD; SDNN)
        assertEquals(Classification.Types.Excellent, Classification.clasify(58, 30, 75, 70, true));
        assertEquals(Classification.Types.Athlete, Classification.clasify(50, 30, 90, 90, true));
        assertEquals(Classification.Types.Excellent, Classification.classifyHRV(30, 75, 70, true));
        // a woman of 70 at 65 bpm: Good, between Excellent (60-64) and Above average (69-72)
        assertEquals(Classification.Types.Good, Classification.classifyRHR(65, 70, false));
    }

    static int peak(double[] a) {
        // Strict > keeps the first index of a tied maximum; an empty array returns 0.
        int m = 0;
        for (int i = 1; i < a.length; i++) if (a[i] > a[m]) m = i;
        return m;
    }

    // ---- job 1: the report of a stored recording ----

    @Test
    public void reportShowsTheFiguresOfAStoredRecording() throws Exception {
        startApp();
        int[] rr = sine(0.1, 130);
        // Dated an hour back so the record is a finished past one.
        seed(beats(System.currentTimeMillis() - 3_600_000L, rr), "Resting");
        setOffline();
        openFromHistory();

        // 1000 +- 60 ms at 0.1 Hz: 60 bpm, SDNN 60/sqrt2 = 42, RMSSD 2*60*sin(0.1 pi)/sqrt2 = 26, no difference of 50 ms,
        // SD1 = RMSSD/sqrt2, SD2 = sqrt(2 SDNN^2 - SD1^2), nearly all power in LF (the app trims 8-10 % of extremes)
        String table = shadowOf((WebView) activity.findViewById(R.id.analysisDetailsWv)).getLastLoadDataWithBaseURL().data;
        assertEquals(60, cell(table, "HR [BPM]"), 0);
        assertEquals(26, cell(table, "RMSSD [ms]"), 3);
        assertEquals(42, cell(table, "SDNN [ms]"), 5);
        assertEquals(0, cell(table, "pNN50 [%]"), 0);
        assertEquals(cell(table, "RMSSD [ms]") / Math.sqrt(2), cell(table, "SD1 [ms]"), 1.5);
        assertEquals(Math.sqrt(2 * Math.pow(cell(table, "SDNN [ms]"), 2) - Math.pow(cell(table, "SD1 [ms]"), 2)), cell(table, "SD2 [ms]"), 2);
        assertTrue(table, cell(table, "LF/HF") > 10);
        assertTrue(table, table.contains("Activity</td><td>Resting<") && table.contains("Gender</td><td>male<"));
        assertEquals("HR: 60 BPM", text(R.id.labelStatHr));
        assertEquals("HRV: " + (int) cell(table, "RMSSD [ms]") + " ms", text(R.id.labelStatHrv));
        // a man of 28 (the defaults): 60 bpm Excellent (4), RMSSD 26 Room for Improvement (1), SDNN 42 Normal (2): Normal, 3 of 6 stars
        assertEquals("Overal score: Normal Heart Rate score: Excellent Heart Rate Variability score: Normal",
                text(R.id.summaryReportTxt).replaceAll("\\s+", " ").trim());
        assertEquals(3, ((RatingBar) activity.findViewById(R.id.overalReportRattingBar)).getProgress());
        // The hint about recording longer stays hidden for this 130 s recording.
        assertEquals(View.GONE, activity.findViewById(R.id.longerRecordintTV).getVisibility());

        // charts: HR at 4 Hz around 60 bpm, Poincare and histogram of every interval, both spectra peaking at 0.1 Hz
        Fragment report = currentFragment();
        XYSeries hr = series(report, "rrSer");
        // HR resampled at 4 Hz over about 130 s gives some 520 points, and 400 leaves room for
        // edge trimming.
        assertTrue(hr.getItemCount() > 400);
        for (int i = 0; i < hr.getItemCount(); i++) assertEquals(60, hr.getY(i), 5);
        // Each Poincare point pairs an interval with the next one, so n intervals give n - 1
        // points.
        assertEquals(rr.length - 1, series(report, "scaterSer").getItemCount());
        double bars = 0;
        for (int i = 0; i < series(report, "barSer").getItemCount(); i++) bars += series(report, "barSer").getY(i);
        // The histogram bars count every interval exactly once.
        assertEquals(rr.length, bars, 0);
        for (String spectrum : new String[] {"psdSer", "arSer"}) {
            XYSeries s = series(report, spectrum);
            int top = 0;
            for (int i = 0; i < s.getItemCount(); i++) if (s.getY(i) > s.getY(top)) top = i;
            assertEquals(spectrum, 0.1, s.getX(top), 0.01);
        }

        // back Home and the record again: each chart holder shows one chart, the one the report keeps drawing
        activity.onBackPressed();
        idle();
        ((RecyclerView) activity.findViewById(R.id.historyCcardListMain)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The same fragment instance must come back, so its chart fields can be compared with the
        // views on screen.
        waitFor("the report again", () -> currentFragment() == report && report.isResumed());
        for (String[] g : new String[][] {{"rrGraph", "rrGraphLinLayout"}, {"psdGraph", "psdGraphLinLayout"}, {"arGraph", "arGraphLinLayout"},
                {"scatterGraph", "scatterGraphLinLayout"}, {"barRRGraph", "barRRGraphLinLayout"}}) {
            // Layout ids are looked up by name at runtime so that one loop can check all five
            // holders.
            android.view.ViewGroup holder = activity.findViewById(activity.getResources().getIdentifier(g[1], "id", activity.getPackageName()));
            assertEquals(g[0], 1, holder.getChildCount());
            java.lang.reflect.Field f = FragmentReport.class.getDeclaredField(g[0]);
            f.setAccessible(true);
            // The identity check proves that reopening reuses the drawn chart and does not stack a
            // second one.
            assertTrue(g[0], f.get(report) == holder.getChildAt(0));
        }
    }

    // ---- job 2: save while online, upload, scores ----

    @Test
    public void savedRecordingIsUploadedAndScored() throws Exception {
        // The capture screen is opened below, and it needs the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startApp();
        activity.findViewById(R.id.guestBtnWlcm).performClick();
        idle();
        // a finished, unsaved recording: opening the capture screen offers to save it
        HRVAnalysis.getInstance().reset();
        // Beats started a minute ago leave the singleton holding a finished recording that was
        // never saved, and the capture screen reacts to it.
        for (long t : beats(System.currentTimeMillis() - 60_000L, alternating(40, 850, 50))) HRVAnalysis.getInstance().onHB(t);
        activity.findViewById(R.id.fab_record).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordPPG).performClick();
        idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.ageGuest)).setText("30");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // guest, Male (default)
        // The HRV score turns into a percentage only once the upload's scores have arrived, so the
        // wait ends after the upload.
        waitFor("the scores", () -> currentFragment() instanceof FragmentReport && text(R.id.labelStatHrvScore).matches("\\d+ %"));

        HRDataDb row = new DbHandler(activity).getLatestRecord();
        // The first upload to a fresh back end gets id "1", which is written back into the local
        // row.
        assertEquals("1", row.getCsDataId());
        assertEquals(70, row.getHr());
        // The back end's page lists each uploaded field, which is compared with the local row.
        String stored = get("https://pulse-app.example/crowdsourcing/index.php?id=1");
        assertTrue(stored, stored.contains("<td>hr</td><td>70</td>") && stored.contains("<td>gender</td><td>0</td>")
                && stored.contains("<td>rmssd</td><td>" + row.getRMSSD() + "</td>"));
        assertEquals("HR: 70 BPM", text(R.id.labelStatHr));
        // a man of 30: 70 bpm Good (3), RMSSD 102 Athlete (5), SDNN 51 Good (3): Excellent, 5 of 6 stars
        assertTrue(text(R.id.summaryReportTxt).replaceAll("\\s+", " ").trim().startsWith("Overal score: Excellent Heart Rate score: Good"));
        assertEquals(5, ((RatingBar) activity.findViewById(R.id.overalReportRattingBar)).getProgress());
        assertEquals("50 %", text(R.id.labelStatHrScore)); // the only record: the middle of its cohort
        assertEquals("50 %", text(R.id.labelStatHrvScore));

        activity.onBackPressed();
        waitFor("Home", () -> currentFragment() instanceof FragmentHome && text(R.id.labelStatHrScore).equals("50 %"));
        // Home's HR label begins with a space, unlike the report's, and is checked exactly as
        // shown.
        assertEquals(" HR: 70 BPM", text(R.id.labelStatHr));
        assertEquals("HRV: " + row.getRMSSD() + " ms", text(R.id.labelStatHrv));
        assertEquals("50 %", text(R.id.labelStatHrvScore));
    }

    @Test
    public void withTheBackendDownTheReportShowsTheLocalAnalysis() throws Exception {
        startApp();
        long[] beats = beats(System.currentTimeMillis() - 3_600_000L, sine(0.1, 100));
        seed(beats, "Resting");
        // Analysing the same beats again rebuilds the spectrum that the stored row yields, and the
        // copy keeps it apart from later changes to the singleton.
        double[] psd = analyse(beats).getPSDArr().clone();
        Backend.stop();
        openFromHistory();
        // The pause and idle let the failed upload settle before the checks run.
        Thread.sleep(300);
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.graphLinLayout).getVisibility());
        assertEquals("--", text(R.id.labelStatHrScore));
        // A failed upload leaves the row with no back-end id.
        assertNull(new DbHandler(activity).getLatestRecord().getCsDataId());
        // the PSD chart shows the record's spectrum in dB, not one lowered by the uploads' graph arrays
        XYSeries chart = series(currentFragment(), "psdSer");
        for (int i = 0; i < chart.getItemCount(); i++) {
            // The chart's x in Hz times 128 gives the PSD index, so 0.1 Hz maps to 12.8, rounded
            // to 13, and the y value is that power in dB.
            assertEquals(10 * Math.log10(psd[(int) Math.round(chart.getX(i) * 128)]), chart.getY(i), 1e-6);
        }
    }

    // ---- job 6: share ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareWritesPngsAndOffersThem() throws Exception {
        startApp();
        seed(beats(System.currentTimeMillis() - 3_600_000L, sine(0.1, 60)), "Resting");
        setOffline();
        openFromHistory();

        // Without storage permission the first tap only asks for it; the second tap, after the
        // grant, goes on to sharing.
        activity.findViewById(R.id.shareBtn).performClick(); // storage not granted: asked for
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.shareBtn).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.shareAllRadio).performClick();
        View table = activity.findViewById(R.id.analysisDetailsWv); // Robolectric's WebView measures 0x0: give it a size
        table.setRight(320);
        table.setBottom(240);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/png", share.getType());
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Choosing to share all gives three images.
        assertEquals(3, images.size());
        for (Uri image : images) {
            assertEquals(activity.getPackageName() + ".provider", image.getAuthority());
            // the provider's root "ecg4everybody" is the folder ecg4everybody on external storage
            try (InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), image.getPath()))) {
                // Each file must start with the PNG signature bytes 0x89 'P' 'N' 'G'.
                assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(in.readAllBytes(), 4));
            }
        }
    }

    // ---- job 7: crowdsource ----

    @Test
    public void crowdsourceAndUncrowdsource() throws Exception {
        startApp();
        HRVAnalysis h = analyse(beats(System.currentTimeMillis() - 3_600_000L, alternating(40, 850, 50)));
        new DbHandler(activity).addHRData(new HRDataDb(h.getRsRaw(), h.getStartTS(), h.getHR(), h.getRMSSD(), null, "Resting",
                "run & stretch, 100%", 10, "user:guest;age:30;gender:1"));
        openFromHistory(); // online: uploaded first, record 1
        waitFor("the upload", () -> HRVAnalysis.getInstance().getCsDataId() != null);
        assertTrue(get("https://pulse-app.example/crowdsourcing/index.php?id=1").contains("<td>note</td><td>run &amp; stretch, 100%</td>"));
        ImageButton button = activity.findViewById(R.id.crowdsourceBtn);
        waitFor("the crowdsourcing button", () -> button.getVisibility() == View.VISIBLE);
        // This icon marks a record that is not yet crowdsourced.
        assertEquals(R.drawable.crowdsourcing_wh, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick(); // a guest: the dialog offers login first
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in", login.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // without login
        idle();
        Dialog message = ShadowDialog.getLatestDialog();
        ((EditText) message.findViewById(R.id.crowdsourcingTxt)).setText("calm & easy + 5%");
        message.findViewById(R.id.crowdsourcingOkBtn).performClick();
        // Crowdsourcing sets the singleton's flag to 1, the row's indicator to 1 and the icon to
        // uncrowdsourcing.
        waitFor("crowdsourced", () -> HRVAnalysis.getInstance().getOnCwd() == 1);
        assertEquals(R.drawable.uncrowdsourcing_wh, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(1, new DbHandler(activity).getLatestHRData(0, "All").get(0).getCwdIndicator());
        assertTrue(get("https://pulse-app.example/crowdsourcing/index.php").contains("calm &amp; easy + 5%"));

        button.performClick();
        waitFor("uncrowdsourced", () -> HRVAnalysis.getInstance().getOnCwd() == 0);
        assertEquals(R.drawable.crowdsourcing_wh, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Undoing it resets the flag, the stored indicator and the back end's crowdsourced field.
        assertEquals(0, new DbHandler(activity).getLatestHRData(0, "All").get(0).getCwdIndicator());
        assertTrue(get("https://pulse-app.example/crowdsourcing/index.php?id=1").contains("<td>crowdsourced</td><td>no</td>"));

        // the back-end unreachable: the progress closes and the button comes back
        Backend.stop();
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.crowdsourcingOkBtn).performClick();
        // The progress dialog is captured right after the tap, so the wait watches that same
        // instance close.
        Dialog progress = MainActivity.dialog;
        waitFor("the progress closed", () -> !progress.isShowing() && button.getVisibility() == View.VISIBLE);
        // After the failure the flag stays at 0.
        assertEquals(0, HRVAnalysis.getInstance().getOnCwd());

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // log in
        idle();
        // The positive button of the guest dialog opens the login screen.
        assertTrue(currentFragment() instanceof FragmentLogin);
    }
}
