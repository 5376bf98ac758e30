/*
 * Robolectric tests of the Home screen, driven through the app's activity from AppTest. Each test
 * seeds recordings with record, which builds 40 alternating intervals with ReportTest.alternating
 * and beats, stores them with seed, and returns the row id. It then starts the app, enters Home as
 * a guest and checks labels, history cards, dialogs and private fields read by reflection. The
 * card helpers lay the RecyclerView out at a fixed size so that view holders exist before they are
 * read. The HRVAnalysis singleton is reset before every test so that scores do not leak between
 * tests. The database tests build older schemas under the app's database name before DbHandler
 * first opens it.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.achartengine.model.TimeSeries;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static srb.ctb.pulse.heartrate.camera.ecg4everybody.report.ReportTest.alternating;
import static srb.ctb.pulse.heartrate.camera.ecg4everybody.report.ReportTest.beats;
import static srb.ctb.pulse.heartrate.camera.ecg4everybody.report.ReportTest.seed;
import static srb.ctb.pulse.heartrate.camera.ecg4everybody.report.ReportTest.setOffline;

/** Home: the last record's summary and scores, the history list, progress over time. */
public class HomeTest extends AppTest {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    static final long DAY = 86_400_000L;

    @Before
    public void resetAnalysis() {
        // The singleton outlives a single test in the same JVM, so analysis state from an earlier
        // test would otherwise change the scores shown.
        HRVAnalysis.getInstance().reset();
    }

    /** A Resting or Exercising record of 40 beats at mean +- d ms, days ago. */
    static long record(double days, int mean, int d, String activity) {
        // The start lies one hour plus days * DAY before now, so even days = 0 gives a past
        // record; for example, days 1.5 puts it 37 hours back. The interval mean sets the heart
        // rate: 800 ms gives 60000 / 800 = 75 bpm.
        return seed(beats(System.currentTimeMillis() - 3_600_000L - (long) (days * DAY), alternating(40, mean, d)), activity);
    }

    void openHome() {
        // The guest button on the welcome screen leads to Home, and idle runs the main-looper work
        // queued by the click.
        activity.findViewById(R.id.guestBtnWlcm).performClick();
        idle();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.historyCcardListMain);
    }

    /** History card i, the list laid out as on a screen. */
    View card(int i) {
        RecyclerView l = activity.findViewById(R.id.historyCcardListMain);
        // RecyclerView binds view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition finds nothing. The height of 2000 px leaves room for
        // the few cards these tests seed.
        l.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 320, 2000);
        return l.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The HR column of the history cards, top to bottom. */
    List<String> cards() {
        List<String> hr = new ArrayList<>();
        // Each index lays the list out again through card, and each card's HR text is read in
        // adapter order.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) hr.add(((TextView) card(i).findViewById(R.id.hr)).getText().toString());
        return hr;
    }

    static boolean shows(View view, String text) {
        // Depth-first search for a TextView containing the text; isShown is false if the view or
        // any ancestor is not visible, so hidden labels do not match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void withoutRecordsHomeSaysNoData() {
        startApp();
        openHome();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("There are no recordings yet.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // "--" stands for the missing heart rate when no record exists.
        assertEquals("HR: -- BPM", text(R.id.labelStatHr));
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void homeShowsTheLastRecordWithScoresAndBaseline() throws Exception {
        record(3, 800, 30, "Resting");
        record(2, 780, 20, "Resting");
        // The newest record's row id is cast to int for the lookup; its stored RMSSD is compared
        // with the HRV label below.
        HRDataDb last = new DbHandler(RuntimeEnvironment.getApplication()).getHRDataDbByID((int) record(1, 850, 50, "Resting"));
        startApp();
        openHome();
        waitFor("the scores", () -> text(R.id.labelStatHrScore).equals("50 %")); // alone on the back-end: its middle
        // Intervals alternating around 850 ms give about 70 bpm; the leading space is part of the
        // label text.
        assertEquals(" HR: 70 BPM", text(R.id.labelStatHr));
        assertEquals("HRV: " + last.getRMSSD() + " ms", text(R.id.labelStatHrv));
        assertEquals("50 %", text(R.id.labelStatHrvScore));
        // Advances the main looper clock by a second so that delayed updates to the progress bar
        // have run before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progressBarHrStats)).getProgress());
        // its baseline among the Resting records, before any report; the report of it (uploaded first) shows the same
        String baseline = text(R.id.labelStatBaseline);
        assertTrue(baseline, baseline.matches("Baseline: \\d+ %"));

        // Card 0 is the newest record, the one whose summary Home shows.
        card(0).performClick();
        waitFor("the report", () -> currentFragment() instanceof FragmentReport && text(R.id.labelStatHrvScore).matches("\\d+ %"));
        assertEquals(baseline, text(R.id.labelStatBaseline));
        activity.onBackPressed();
        // Home has to set its baseline again after the report closes, so the test waits until it
        // equals the value read earlier.
        waitFor("Home", () -> currentFragment() instanceof FragmentHome && text(R.id.labelStatBaseline).equals(baseline));
        assertEquals(" HR: 70 BPM", text(R.id.labelStatHr));
        assertEquals("50 %", text(R.id.labelStatHrScore));
    }

    @Test
    public void historyFiltersOpensAndDeletes() throws Exception {
        record(9, 600, 20, "Exercising");  // 100 bpm
        record(5, 800, 20, "Resting");     // 75
        record(2, 500, 20, "Exercising");  // 120
        record(1, 1000, 20, "Resting");    // 60
        startApp();
        setOffline();
        openHome();
        // Cards are listed newest first: 1, 2, 5 and 9 days old.
        assertEquals(List.of("60", "120", "75", "100"), cards());

        Spinner activities = activity.findViewById(R.id.activityChoice);
        activities.setSelection(3); // Exercising
        idle();
        assertEquals(List.of("120", "100"), cards());
        activities.setSelection(5); // All
        idle();
        // Selecting All brings back all four records.
        assertEquals(4, cards().size());

        activity.findViewById(R.id.dateRecord).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        // From three days ago, only the records 1 and 2 days old are kept; those 5 and 9 days old
        // drop out.
        from.add(Calendar.DAY_OF_MONTH, -3);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The label formats the chosen date as dd/MM/yyyy in the US locale.
        assertEquals("Show records from: " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(from.getTime()), text(R.id.dateRecord));
        assertEquals(List.of("60", "120"), cards());

        // Card 1 is the 120 bpm Exercising record, the second within the date filter.
        card(1).performClick();
        waitFor("the report", () -> currentFragment() instanceof FragmentReport && currentFragment().isResumed());
        assertEquals("HR: 120 BPM", text(R.id.labelStatHr));
        activity.onBackPressed();
        idle();

        // A long press asks for confirmation; the negative button cancels and leaves the list
        // unchanged.
        card(1).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Cancel
        idle();
        assertEquals(List.of("60", "120"), cards());
        card(1).performLongClick();
        idle();
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", delete.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("60"), cards());
        // Reading every activity back from the database shows that the deletion reached storage:
        // of the four records, three remain and none at 120 bpm.
        List<HRDataDb> stored = new DbHandler(activity).getLatestHRData(0, "All");
        assertEquals(3, stored.size());
        for (HRDataDb r : stored) assertFalse(r.getHr() == 120);
    }

    @Test
    public void progressOverTimeIsShownAndPosted() throws Exception {
        // every 2 days HR 2 bpm lower (80, 78, 76, 74, 72) and RMSSD about 10 ms higher
        int[] means = {750, 769, 789, 810, 833};
        // The records lie 8, 6, 4, 2 and 0 days back; 60000 / 750 = 80 bpm down to 60000 / 833 ≈
        // 72 bpm, and the spread d grows from 10 to 30 ms.
        for (int i = 0; i < means.length; i++) record(8 - 2 * i, means[i], 10 + 5 * i, "Resting");
        startApp();
        openHome();
        waitFor("the progress", () -> shows(activity.getWindow().getDecorView(), "HR and HRV are improved, congrats"));

        activity.findViewById(R.id.btnShowProgress).performClick();
        idle();
        AlertDialog chart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chart.isShowing());
        assertEquals(1, ((ViewGroup) chart.findViewById(R.id.historyGraphLinLayout)).getChildCount()); // one chart, however often Home resumed
        String message = ((TextView) chart.findViewById(R.id.messageProgress)).getText().toString();
        assertTrue(message, message.contains("During 8 days your:") && message.contains("Pulse is improved by 8 bpm")
                && message.contains("HRV is improved for"));
        TimeSeries hr = hrSeries();
        assertEquals(5, hr.getItemCount());
        // Point 0 is the newest record, the one at 72 bpm, so the series runs newest first.
        assertEquals(72, hr.getY(0), 0);

        // Backend keeps what it posted in a private static map, keyed by app id, of field maps.
        Field f = Backend.class.getDeclaredField("progress");
        f.setAccessible(true);
        // The app id is the one the app stored in its preferences.
        Map<String, String> posted = ((Map<Integer, Map<String, String>>) f.get(null)).get(prefs().getInt("app_id", -1));
        // 72 - 80 = -8 bpm over the span.
        assertEquals("-8.0", posted.get("hr_progress"));
        assertTrue(Double.parseDouble(posted.get("hrv_progress")) > 30);
        // The duration is in milliseconds, from the oldest record to the newest, eight days apart.
        assertEquals(8, Long.parseLong(posted.get("duration")) / DAY);
    }

    TimeSeries hrSeries() throws Exception {
        // A private field of FragmentHome, so Home must be the current fragment when this is
        // called.
        Field f = FragmentHome.class.getDeclaredField("hrSeries");
        f.setAccessible(true);
        return (TimeSeries) f.get(currentFragment());
    }

    @Test
    public void graphSkipsOutOfRangeRecordsAndALongPressDeletesTheRecordsOwnPoint() throws Exception {
        record(1, 1000, 20, "Resting");    // 60 bpm
        long ts = System.currentTimeMillis() - 2 * DAY;
        // The row is added directly with heart rate 200 while its beats are 800 ms.
        new DbHandler(RuntimeEnvironment.getApplication()).addHRData(new HRDataDb(beats(ts, alternating(40, 800, 20)), ts,
                200, 40, null, "Resting", null, 10, "user:guest;age:30;gender:1")); // 200 bpm: listed, not drawn
        record(5, 800, 20, "Resting");     // 75
        record(9, 600, 20, "Resting");     // 100
        startApp();
        setOffline();
        openHome();
        assertEquals(List.of("60", "200", "75", "100"), cards());

        // Card 2 is the 75 bpm record, five days old.
        View card = card(2); // a long press as the finger makes it: down, held, up
        long down = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding the touch for a second passes the long-press timeout before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(currentFragment() instanceof FragmentHome); // no click after the long press
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Delete
        idle();
        assertEquals(List.of("60", "200", "100"), cards());
        TimeSeries hr = hrSeries();
        List<Double> drawn = new ArrayList<>();
        for (int i = 0; i < hr.getItemCount(); i++) drawn.add(hr.getY(i));
        // 200 bpm was never drawn and 75 bpm was deleted, which leaves only the 60 and 100 bpm
        // points.
        assertEquals(List.of(60.0, 100.0), drawn);
    }

    @Test
    public void risingHeartRateIsReportedAsDowngraded() throws Exception {
        // every 2 days HR 2 bpm higher (72 ... 80), the same RMSSD
        int[] means = {833, 811, 789, 769, 750};
        // 60000 / 833 ≈ 72 up to 60000 / 750 = 80 bpm, with the spread fixed at 10 ms.
        for (int i = 0; i < means.length; i++) record(8 - 2 * i, means[i], 10, "Resting");
        startApp();
        openHome();
        waitFor("the progress", () -> shows(activity.getWindow().getDecorView(), "HR and HRV are downgraded"));
        activity.findViewById(R.id.btnShowProgress).performClick();
        idle();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageProgress)).getText().toString();
        assertTrue(message, message.contains("Pulse is downgraded by 8 bpm") && message.contains("HRV is not changed"));
    }

    /** A database as an older version of the app left it. */
    static void oldDatabase(int version, String... sql) {
        // The helper creates the database file at the given version and runs the given SQL in
        // onCreate. onUpgrade is empty because the file is always created new here.
        SQLiteOpenHelper old = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "pulse_by_camera", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String s : sql) db.execSQL(s);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database runs onCreate; closing it lets DbHandler then open the same file
        // with its own version.
        old.getWritableDatabase();
        old.close();
    }

    @Test
    public void olderDatabasesOpenAndVersion3KeepsItsRecords() {
        oldDatabase(1, "CREATE TABLE hr_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, time_stamp INTEGER, heart_rate INTEGER)");
        // A positive row id shows that the insert succeeded against the version 1 file.
        assertTrue(record(1, 800, 20, "Resting") > 0); // a version without its migration starts anew

        // Removes the file so that the next helper's onCreate runs on a new database; onCreate
        // runs only when the file does not exist.
        RuntimeEnvironment.getApplication().deleteDatabase("pulse_by_camera");
        oldDatabase(3, "CREATE TABLE hr_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hr_array_blob BLOB, time_stamp INTEGER, "
                        + "heart_rate INTEGER, RMSSD INTEGER, name TEXT, note TEXT, activity TEXT, happyness INTEGER, cs_data_id TEXT)",
                "INSERT INTO hr_records (time_stamp, heart_rate, RMSSD, activity, happyness) VALUES (1000, 70, 40, 'Resting', 5)");
        // Row 1 is the one inserted into the version 3 table, read back through DbHandler.
        HRDataDb kept = new DbHandler(RuntimeEnvironment.getApplication()).getHRDataDbByID(1);
        assertNotNull(kept);
        assertEquals(70, kept.getHr());
        // AUTOINCREMENT goes on after the kept row, so the new id is above 1.
        assertTrue(record(1, 800, 20, "Resting") > 1);
    }

    @Test
    public void baselineSpreadCoversMoreThan100Records() {
        DbHandler db = new DbHandler(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // 150 records one minute apart, with heart rates alternating 60 and 80: mean 70, standard
        // deviation 10.
        for (int i = 0; i < 150; i++) {
            db.addHRData(new HRDataDb(null, now - i * 60_000L, i % 2 == 0 ? 60 : 80, 40, null, "Resting", null, 10, "user:guest;age:30;gender:1"));
        }
        DbHandler.BaseLine b = db.getBaseline("Resting", -1);
        assertEquals(70, b.getAvgHR(), 0.01);
        assertEquals(20, b.getStdHR(), 0.5); // twice the standard deviation of 60, 80, 60, ...
    }

    @Test
    public void progressNeedsMoreThanThreeDays() throws Exception {
        // Four records at 2, 1.5, 1 and 0.5 days back span only 1.5 days.
        for (int i = 0; i < 4; i++) record(2 - 0.5 * i, 800 + 10 * i, 20, "Resting");
        startApp();
        openHome();
        waitFor("the message", () -> shows(activity.getWindow().getDecorView(), "History is shorter than 3 days"));
    }
}
