/*
 * Shows the home screen of a heart-rate app: a header with the latest HR, HRV, baseline and
 * scores, a swipeable history list, and a time chart of HR and rMSSD inside a dialog. onCreateView
 * builds the view once and caches it. The activity spinner and the date picker set showActivity
 * and showTime, and loadDb reads the matching records into the static hrs list, the adapter's copy
 * and the two chart series, then calculateSlopes fits linear trends and reports progress. The
 * header reads cached values from default SharedPreferences, falls back to the newest database
 * record, and fetches scores over the network. onResume also handles pending notification flags
 * and group-join links, and tapping a row, a chart point or a notified record replays that record
 * into the HRVAnalysis singleton through doAnalysisFor.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONObject;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.ECGProces;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.UploadHRVParams;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class FragmentHome extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, Notifiers.AddedReportToDbListenerI {

    /**
     * Swipe handler for the history list: a left or right swipe asks the adapter to delete that
     * row, and dragging is turned off.
     */
    public static class HistoryRecordTouchHelper extends ItemTouchHelper.SimpleCallback {

        private HRHistoryAdapter adapter = null;

        public HistoryRecordTouchHelper(HRHistoryAdapter adapter) {
            // Drag flags of 0 turn off reordering, so only horizontal swipes are reported.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false rejects every move, so rows never change order.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // removeAt only opens a confirmation dialog; if the user cancels, its
            // notifyDataSetChanged draws the swiped row back.
            adapter.removeAt(viewHolder.getAdapterPosition());
        }
    }


    private static final String TAG = "CTB";
    /**
     * Root view, kept across onCreateView calls so the whole screen is built only once per
     * fragment instance.
     */
    private View frView = null;
    /**
     * Content of the progress chart dialog; it holds the chart container and the progress message
     * label.
     */
    private View graphContent = null;
    private HRHistoryAdapter hrHistAdapter;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private RecyclerView recList = null;
    private ImageButton drawerMenuWhite = null;
    private LinearLayout chartContainer = null;
    /**
     * Tapping this header area starts a new capture, as the record button does.
     */
    RelativeLayout statsContent = null;
    TextView labelLastHr = null;
    TextView labelLastHrv = null;
    TextView labelLastBaseline = null;
    TextView labelHrScore = null;
    TextView labelHrvScore = null;
    ProgressBar progressHr = null;
    ProgressBar progressHrv = null;
    ProgressBar progressBaseline = null;
    /**
     * Created in onCreateView; loadDb and removeAt use it, so it must exist before the spinner
     * first reports a selection.
     */
    private DbHandler db = null;
    private Spinner choseActivityHist = null;
    private GraphicalView histGraph = null;


    /**
     * Exclusive bounds for plotting: a record with HR 40 or 190 is left off the chart but still
     * listed. 190 is also the Y axis maximum.
     */
    private static final double MIN_HR = 40, MAX_HR = 190;
    /**
     * Span of history to load, in milliseconds. The 1000L literal keeps the product in long,
     * because 30 days is 2,592,000,000 ms, which exceeds the int range.
     */
    private long showTime = (1000L * 60 * 60 * 24 * 30); //30 days
    /**
     * Activity filter passed to the database query; it is set from the spinner's value array and
     * is "All" by default.
     */
    private String showActivity = null;

    /**
     * True only after calculateSlopes has fitted both trends; showSnackBarForOveralProgress does
     * nothing while it is false.
     */
    private boolean increaseValid = false;
    /**
     * Fitted change over the analysed span, rounded to whole bpm and whole ms.
     */
    private double hrIncrease, hrvIncrease;

    private Snackbar progressSnackbar = null;

    private Session session = null;

    /**
     * loadDb always adds points to these two series together, so one point index addresses the
     * same record in both. The chart click and removeAt rely on this.
     */
    private TimeSeries hrSeries = new TimeSeries("HR");
    private TimeSeries rmssdSeries = new TimeSeries("rMSSD");

    /**
     * Static, so the loaded records are shared by every instance of this fragment. The adapter
     * holds a separate copy in the same order.
     */
    private static List<HRDataDb> hrs = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the adapter, chart and listeners built the first time. The
        // view must be detached from its old parent before it can be returned.
        if (frView != null) {
            ViewGroup parent = (ViewGroup) frView.getParent();
            if (parent != null) {
                parent.endViewTransition(frView); // a view removed with an exit animation keeps its parent until the animation ends
                parent.removeView(frView);
            }


            return frView;
        }
        frView = inflater.inflate(R.layout.home_screen_main, container, false);
        // Inflated without a parent because it becomes the content of dialogChart, not part of the
        // screen.
        graphContent = LayoutInflater.from(getContext()).inflate(R.layout.progress_chart_dlg, null);
        frView.findViewById(R.id.fab_record).setOnClickListener(this);

        chartContainer = (LinearLayout) graphContent.findViewById(R.id.historyGraphLinLayout);

        // Built once here; the progress button only calls show on it.
        dialogChart = new AlertDialog.Builder(getContext())
                .setView(graphContent)
                .setPositiveButton("Ok, got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Sets the enter and exit animation style of the chart dialog's window.
        dialogChart.getWindow().getAttributes().windowAnimations = R.style.FinishDialog;

        // For a logged-in user, refreshes age and gender in the session from the stored user id,
        // which is -1 when absent.
        if (PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("userLogged", false) == true)
            Session.getInstance().updateAgeAndGender(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("userIdLogged", -1));


        labelLastHr = (TextView) frView.findViewById(R.id.labelStatHr);
        progressHr = (ProgressBar) frView.findViewById(R.id.progressBarHrStats);
        labelLastHrv = (TextView) frView.findViewById(R.id.labelStatHrv);
        progressHrv = (ProgressBar) frView.findViewById(R.id.progressBarHrvStats);
        labelLastBaseline = (TextView) frView.findViewById(R.id.labelStatBaseline);
        progressBaseline = (ProgressBar) frView.findViewById(R.id.progressBarBaselineStats);
        labelHrScore = (TextView) frView.findViewById(R.id.labelStatHrScore);
        labelHrvScore = (TextView) frView.findViewById(R.id.labelStatHrvScore);

        recList = (RecyclerView) frView.findViewById(R.id.historyCcardListMain);
        recyclerLayoutManager = new LinearLayoutManager(getActivity());
        recList.setLayoutManager(recyclerLayoutManager);

        statsContent = (RelativeLayout) frView.findViewById(R.id.kompletanStatsContent);
        statsContent.setOnClickListener(this);

        btnShowProgress = (Button) frView.findViewById(R.id.btnShowProgress);
        btnShowProgress.setOnClickListener(this);

        recList = (RecyclerView) frView.findViewById(R.id.historyCcardListMain);
        recyclerLayoutManager = new LinearLayoutManager(getActivity());
        recList.setLayoutManager(recyclerLayoutManager);

        // A new handler is made each time the view is created, and the view itself is created only
        // once per instance.
        db = new DbHandler(getContext());
        // Starts with an empty list; loadDb fills it later through update.
        hrHistAdapter = new HRHistoryAdapter(null);
        recList.setAdapter(hrHistAdapter);


        // Attaching the swipe callback lets a horizontal swipe delete a row after confirmation.
        HistoryRecordTouchHelper touchHelper = new HistoryRecordTouchHelper(hrHistAdapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recList);


        choseActivityHist = (Spinner) frView.findViewById(R.id.activityChoice);
        choseActivityHist.setOnItemSelectedListener(this);

        // Stored as a string of milliseconds. updateLabel writes the span back to the chosen date,
        // and the 30-day default applies when nothing is stored.
        showTime = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("historyLength", (1000L * 60 * 60 * 24 * 30) + ""));
        // Restores the activity filter that onItemSelected saved.
        showActivity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("showActivityInHist", "All");
        // Restores the saved spinner position, or position 5 when none is stored. No step in this
        // method calls loadDb; the listener set above loads the history once the spinner reports
        // its selection.
        choseActivityHist.setSelection(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("showActivityInHistOrd", 5));

        // The chart must exist before any loadDb call, because loadDb invalidates histGraph.
        initGraph();

        // Each report saved to the database then reaches onAddedReportToDb, which reloads the
        // history.
        Notifiers.getInstance().addAddedReportToDbListener(this);

        edittext = (EditText) frView.findViewById(R.id.dateRecord);
        // Stores the picked date in myCalendar, which keeps its time of day, and reloads the
        // history from that date.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
                loadDb();
            }
        };

        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the picker while the activity is finishing; an exception while showing it
                // is only logged.
                if (((Activity) getContext()).isFinishing() == false) {
                    try {
                        new DatePickerDialog(getContext(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    } catch (Exception ex) {
                        Log.d(TAG, "error calendar " + ex.getMessage(), ex);
                    }
                }
            }
        });


        // Shows the last chosen date as updateLabel stored it: only the formatted date, without
        // the label prefix.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("historyLengthDate", null) != null)
            edittext.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("historyLengthDate", null));

        drawerMenuWhite = (ImageButton) frView.findViewById(R.id.drawerMenuWhite);
        drawerMenuWhite.setOnClickListener(this);

        frView.findViewById(R.id.infoBtn).setOnClickListener(this);

        // The greeting uses the session mail, or Guest when none is set.
        String welcomeMsg = Session.getInstance().getMail() == null ? "Guest" : Session.getInstance().getMail();
        Snackbar.make(frView, "Welcome back " + welcomeMsg, Snackbar.LENGTH_LONG).show();
        // Writes every default SharedPreferences key and value to the debug log.
        listAllSharedPrefs();

        return frView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().hide();

        // Locks the screen to portrait while this fragment is resumed. The bars are zeroed so that
        // fillHeaderLastRecord animates them up from empty.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressHr.setProgress(0);
        progressHrv.setProgress(0);
        progressBaseline.setProgress(0);

        // The header is filled only after the first layout pass. The listener removes itself, so
        // it runs once per resume.
        progressBaseline.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions use the
                // deprecated name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    progressBaseline.getViewTreeObserver().removeOnGlobalLayoutListener(
                            this);
                } else {
                    progressBaseline.getViewTreeObserver().removeGlobalOnLayoutListener(
                            this);
                }
                fillHeaderLastRecord();
            }
        });

        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.VISIBLE);
        // Returns at once after the first build, because histGraph is already set.
        initGraph();


        // Each check reads its flags from default SharedPreferences and shows at most one dialog.
        checkCWDNotification();
        checkGroupNotification();

        // A link that opened the activity may carry a join query parameter, which checkJoinGroup
        // handles.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        Uri linkData = intent.getData();
        Log.d(TAG, "groups add: " + action + " " + action + " linkData:" + linkData);
        checkJoinGroup(linkData);
        // Clearing the data stops the same link from opening the join dialog again on the next
        // resume.
        getActivity().getIntent().setData(null);
    }

    /**
     * Does nothing unless the link has a join parameter. Otherwise it opens a non-cancelable
     * dialog that asks for a username and posts the join request.
     */
    private void checkJoinGroup(Uri linkData) {
        if (linkData == null)
            return;
        if (linkData.getQueryParameter("join") == null)
            return;
        AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());

        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dlg_join_group, null);
        b1.setView(layout);
        final AlertDialog dlg = b1.create();
        dlg.setCancelable(false);
        dlg.show();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditText e = (EditText) dlg.findViewById(R.id.usernameJoin);
                e.requestFocus();
                // The 800 ms delay gives the dialog time to appear before the soft keyboard is
                // forced open for the username field.
                e.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }, 800);
            }
        });


        dlg.findViewById(R.id.btnCancelJoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.btnJoin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only username only sets an error on the field and sends
                // nothing.
                if (((EditText) dlg.findViewById(R.id.usernameJoin)).getText().toString().trim().length() == 0) {
                    ((EditText) dlg.findViewById(R.id.usernameJoin)).setError(getString(R.string.empty_username_join_error));
                } else {
                    // All values are form-encoded. If the session lacks either a mail or a
                    // password, the request identifies the device by the stored app_id (0 when
                    // absent); otherwise it sends the email and password.
                    String params = "join=" + formEncode(linkData.getQueryParameter("join"))
                            + "&username=" + formEncode(((EditText) dlg.findViewById(R.id.usernameJoin)).getText().toString())
                            + (Session.getInstance().getMail() == null || Session.getInstance().getPassword() == null ? "&appid=" + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("app_id", 0) :
                            "&email=" + formEncode(Session.getInstance().getMail()) +
                                    "&pass=" + formEncode(Session.getInstance().getPassword()));


                    // the request data holds the password, so only the group is logged
                    Log.d(TAG, "joinData: join=" + linkData.getQueryParameter("join"));

                    // Runs the POST asynchronously; doThis receives the response body as a string.
                    new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted() {
                        @Override
                        public void doThis(String s) {
                            Log.d(TAG, "join result: " + s);
                            try {
                                JSONObject jo = new JSONObject(s);
                                // A JSON reply with an error key shows that text on the username
                                // field and keeps the dialog open. Any other JSON reply shows the
                                // success label and closes the dialog after 1000 ms. A reply that
                                // is not JSON is only printed.
                                if (jo.has("error")) {
                                    ((EditText) dlg.findViewById(R.id.usernameJoin)).setError(jo.getString("error"));
                                } else {
                                    Log.d(TAG, "success join " + s);
                                    TextView lab = (TextView) dlg.findViewById(R.id.lab_successfullyJoined);
                                    lab.setVisibility(View.VISIBLE);
                                    lab.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    dlg.dismiss();
                                                }
                                            }, 1000
                                    );
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }).execute("https://service.example/service/groups.php", params);
                }


            }
        });

    }

    /**
     * Encodes a value for a form-urlencoded body in UTF-8; for example, a space becomes + and @
     * becomes %40. UTF-8 is always available in Java, so the checked exception is wrapped as
     * unchecked.
     */
    public static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Shows the stored notification as a dialog once: the flag is removed after the dialog is
     * shown, so the next resume skips it.
     */
    private void checkCWDNotification() {
        Log.d(TAG, "checkCWDNotification " + PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("hasCwdNotification", false));
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("hasCwdNotification", false))
            return;
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(23);
        // The notification with id 23 is cancelled first. The dialog's title and message come from
        // the title and message keys, with fallbacks when they are absent.
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(getContext());
        b.setTitle(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("title", "Crowdsourcing notification"));
        TextView t = new TextView(getContext());
        t.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("message", " "));
        b.setView(t);
        b.setPositiveButton("See record", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Log.i(TAG, "see record: " + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("data", "123456") + " ");
                    DbHandler dbHandler = new DbHandler(getContext());
                    // The data key is parsed as an int and looked up with getHRDataDbByCsID. A
                    // missing record, a non-numeric value or a failing analysis is swallowed, and
                    // the dialog still closes.
                    HRDataDb hrData = dbHandler.getHRDataDbByCsID(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("data", "123456")));
                    doAnalysisFor(hrData);
                } catch (Exception exc) {
                }
                dialog.dismiss();

            }
        });
        b.show();

        // commit writes synchronously, so the flag is gone before this resume finishes.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("hasCwdNotification").commit();
    }

    /**
     * Handles a pending groups action left in preferences. A message destination gets a cancelable
     * dialog that leads to the groups screen; an admin_call destination gets a non-cancelable one
     * with Accept and Cancel.
     */
    private void checkGroupNotification() {
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getString("action", "").equals("groups"))
            return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setCancelable(true);
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(23);
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("action_destination", "").equals("message")) {
            // The message keys are cleared as soon as the dialog is built, so that dialog appears
            // only once.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("action").apply();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("action_destination").apply();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("message").apply();
            alertDialog.setTitle("New Group Message");
            alertDialog.setPositiveButton("View groups", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).selectItem(MainActivity.DrawerScreenItems.GROUPS);
                    dialog.dismiss();

                }
            });
        } else if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("action_destination", "").equals("admin_call")) {
            alertDialog.setTitle(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("title", "Call"));
            // Not cancelable, so the call must be answered with one of the two buttons. Only
            // Cancel clears the stored keys.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("Accept call", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).selectItem(MainActivity.DrawerScreenItems.GROUPS);
                    dialog.dismiss();

                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("action").apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("action_destination").apply();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("message").apply();

                    dialog.dismiss();
                }
            });

        }


        alertDialog.show();
    }

    private void listAllSharedPrefs() {
        Log.d(TAG, "SharedPreferences content:");
        Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(getContext()).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Log.d(TAG, "SharedPreferences Key = " + entry.getKey() + ", Value = " + entry.getValue());
        }
        Log.d(TAG, "End SharedPreferences content");
    }

    /**
     * Fills the header from cached preference values, falls back to the newest database record,
     * and fetches scores online when none are cached.
     */
    private void fillHeaderLastRecord() {
        resetSummary();
        String hr = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("lastRecordHr", null);
        String hrv = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("lastRecordHrv", null);
        Log.d(TAG, "fillHeaderLastRecord sharedPref: " + hr + " " + hrv);
        HRDataDb latestRecord = null;
        // A record counts only when its HR is above 15; otherwise hr and hrv stay null.
        if (hr == null || hrv == null) {
            DbHandler dbHandler = new DbHandler(getContext());
            latestRecord = dbHandler.getLatestRecord();
            if (latestRecord != null && latestRecord.getHr() > 15) {
                hr = Integer.toString(latestRecord.getHr());
                hrv = Integer.toString(latestRecord.getRMSSD());
            }
        }

        // With no HR at all, the no-data dialog appears until the user confirms it once. After
        // that, the method carries on with null values, which fillLabs shows as --.
        if (hr == null && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("first_show_no_data", true) == true) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(getResources().getString(R.string.noDataTitle));
            b.setMessage(getResources().getString(R.string.noDataHistoryMessage));
            b.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("first_show_no_data", false).commit();
                }
            });
            b.show();
            return;
        }

        // Caches the values so the next resume skips the database lookup.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordHr", hr).commit();
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordHrv", hrv).commit();

        // -1 means no baseline. A cached value that does not parse, such as the -- written by
        // doAnalysisFor, throws inside the try and leaves baseLine at -1. Without a cached value,
        // the baseline is computed from latestRecord, which is only set when hr or hrv was
        // missing.
        String baseLinePerc = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("lastRecordBaseline", null);
        int baseLine = -1;
        try {
            if (baseLinePerc != null)
                baseLine = Integer.parseInt(baseLinePerc);
            else if (latestRecord != null) {
                baseLine = HRVAnalysis.getInstance().getBaseLinePerc(latestRecord.getHr(), latestRecord.getRMSSD(), latestRecord.getActivity());
                baseLinePerc = Integer.toString(baseLine);
            }
        } catch (Exception ex) {
        }

        // Only a known baseline animates the bar and is cached.
        if (baseLine > -1) {
            labelLastBaseline.setText(baseLinePerc != null ? "Baseline: " + baseLinePerc + " %" : "-- %");
            ObjectAnimator.ofInt(progressBaseline, "progress", Integer.parseInt(baseLinePerc != null ? baseLinePerc : "0")).setDuration(500).start();
            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordBaseline", Integer.toString(baseLine)).commit();
        }
        // The score arguments are null, so both score labels show -- until the branch below fills
        // them.
        fillLabs(hr, null, hrv, null, baseLine > -1 ? baseLinePerc : null);
        int hrScore = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("lastHrScore", -1);
        int hrvScore = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("lastHrvScore", -1);
        Log.d(TAG, "fillHeaderLastRecord sharedPref score: " + hrScore + " " + hrvScore);
        // Scores are cached as ints, with -1 meaning missing, and doAnalysisFor resets both to -1.
        // A request is made only when latestRecord was loaded above; with cached HR and HRV,
        // missing scores stay at --.
        if (hrScore < 0 || hrvScore < 0) {
            if (latestRecord != null) {
                if (Util.checkInternet(getContext())) {
                    HRVAnalysis.getInstance().setActivity(latestRecord.getActivity());
                    // Age defaults to 30. Gender is sent as 0 when the stored value is 0 and as 1
                    // otherwise. Activity is getActivityInt minus one, taken after the record's
                    // activity is set on HRVAnalysis.
                    String urlScoring = "https://service.example/service/scoring.php?age=" + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("age", "30") +
                            "&gender=" + (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gender", "0").equalsIgnoreCase("0") ? 0 : 1) +
                            "&hr=" + latestRecord.getHr() + "&hrv=" + latestRecord.getRMSSD() +
                            "&activity=" + (HRVAnalysis.getInstance().getActivityInt() - 1) +
                            "&format=json";
                    new Util.HttpGETAsyncTask(new Util.OnHTTPRequestExecuted() {
                        @Override
                        public void doThis(String s) {
                            try {
                                // Gson maps the JSON body onto ScoringResult. Both scores are
                                // rounded, shown, animated and cached, so later resumes skip the
                                // request. A parse failure is only logged.
                                Util.ScoringResult sc = new Gson().fromJson(s, Util.ScoringResult.class);
                                if (sc != null) {
                                    labelHrScore.setText(Math.round(sc.score_hr) + " %");
                                    labelHrvScore.setText(Math.round(sc.score_hrv) + " %");
                                    ObjectAnimator.ofInt(progressHr, "progress", Math.round(sc.score_hr)).setDuration(500).start();
                                    ObjectAnimator.ofInt(progressHrv, "progress", Math.round(sc.score_hrv)).setDuration(500).start();
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrScore", Math.round(sc.score_hr)).commit();
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrvScore", Math.round(sc.score_hrv)).commit();
                                }
                            } catch (Exception ex) {
                                Log.w(TAG, "error on scoring result: " + ex.getMessage(), ex);
                            }
                        }
                    }).execute(urlScoring);
                } else
                    Log.w(TAG, "no net to get scoring");
            }
        } else {
            // Cached scores are shown directly, with no request.
            labelHrScore.setText(hrScore + " %");
            labelHrvScore.setText(hrvScore + " %");
            ObjectAnimator.ofInt(progressHr, "progress", hrScore).setDuration(500).start();
            ObjectAnimator.ofInt(progressHrv, "progress", hrvScore).setDuration(500).start();
        }
    }

    /**
     * Writes the five header labels, showing -- for each null value.
     */
    private void fillLabs(String hr, String hrScore, String hrv, String hrvScore, String baseline) {
        labelLastHr.setText(" HR: " + (hr == null ? "--" : hr) + " BPM");
        labelHrScore.setText((hrScore == null ? "--" : hrScore) + " %");
        labelLastHrv.setText("HRV: " + (hrv == null ? "--" : hrv) + " ms");
        labelHrvScore.setText((hrvScore == null ? "--" : hrvScore) + " %");
        labelLastBaseline.setText("Baseline: " + (baseline == null ? "--" : baseline) + " %");

    }

    /**
     * Returns every header label to -- and every bar to zero before fresh values are filled in.
     */
    private void resetSummary() {
        labelLastHr.setText("HR: -- BPM");
        labelHrScore.setText("-- %");
        labelLastHrv.setText("HRV:  -- ms");
        labelHrvScore.setText("-- %");
        labelLastBaseline.setText("Baseline: -- %");
        progressBaseline.setProgress(0);
        progressHr.setProgress(0);
        progressHrv.setProgress(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dispatches taps from the views registered in onCreateView. The progress button opens the
     * chart dialog, the record button and the stats header both start a capture, and the other two
     * open the drawer or the info dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShowProgress: {
                initGraph();
                dialogChart.show();
                break;
            }
            case R.id.fab_record:
            case R.id.kompletanStatsContent: {
                MainActivity.getInstance().processCapturing();
                break;
            }

            case R.id.drawerMenuWhite: {
                MainActivity.getInstance().toggleDrawer();
                break;
            }
            case R.id.infoBtn: {
                showInfoSummary();
                break;
            }
        }
    }

    /**
     * Date field that opens the picker and shows the chosen start of the history.
     */
    EditText edittext = null;
    /**
     * Start date of the history. The picker sets only year, month and day, so the time of day
     * stays as it was when the fragment was created.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * Shows and stores the chosen date, then turns it into a span in milliseconds back from now.
     * Example: a date ten days ago at the same time of day gives 864,000,000 ms; a future date
     * gives a negative span.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        edittext.setText("Show records from: " + sdf.format(myCalendar.getTime()));
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("historyLengthDate", sdf.format(myCalendar.getTime())).commit();
        long diff = Calendar.getInstance().getTimeInMillis() - myCalendar.getTimeInMillis();
        TimeUnit.MILLISECONDS.toDays(diff);
        showTime = diff;
        // Stored as a string because onCreateView reads historyLength with getString.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("historyLength", String.valueOf(diff)).commit();
        loadDb();
    }

    /**
     * Queries the records for showTime and showActivity, rebuilds both chart series from them,
     * copies them into the adapter and recomputes the trends. histGraph must already be built.
     */
    private void loadDb() {
        hrs = db.getLatestHRData(showTime, showActivity);
        if (hrs != null) {
            hrSeries.clear();
            rmssdSeries.clear();
            int ind = 0;// points are added for the records with an in-range heart rate
            while (ind < hrs.size()) {
                // The bounds are exclusive, so only HR from 41 to 189 is plotted. The list can
                // therefore hold records with no chart point, and list positions need not match
                // series indices.
                if (hrs.get(ind).getHr() > MIN_HR && hrs.get(ind).getHr() < MAX_HR) {
                    hrSeries.add(new Date(hrs.get(ind).getTimestamp()), hrs.get(ind).getHr());
                    rmssdSeries.add(new Date(hrs.get(ind).getTimestamp()), hrs.get(ind).getRMSSD());
                }
                ind++;
            }
        }
        // postInvalidate schedules a redraw of the chart now that its series have changed.
        histGraph.postInvalidate();
        // The adapter copies hrs instead of keeping the reference, which is why removeAt removes
        // from both lists.
        hrHistAdapter.update(hrs);
        calculateSlopes();
    }

    /**
     * Fits straight lines to HR and rMSSD against time over the non-exercising records, stores the
     * change across the span in hrIncrease and hrvIncrease, then reports it. At least four records
     * are required.
     */
    private void calculateSlopes() {

        if (hrs == null || hrs.size() <= 3) {
            increaseValid = false;
            return;
        }

        // Any exception inside this block is swallowed, and increaseValid keeps its previous
        // value.
        try {

            // skip leading and trailing exercising records
            int i;
            // i stops at the first record from the front whose activity is not exercising; last
            // stops at the first such record from the back.
            for (i = 0; i < hrs.size() && hrs.get(i).getActivity().equalsIgnoreCase("exercising") == true; i++) {

            }
            int last = hrs.size() - 1;
            while (last > 0 && hrs.get(last).getActivity().equalsIgnoreCase("exercising") == true)
                last--;

            // The regression's x values are offsets in ms from the record at last.
            long start = hrs.get(last).getTimestamp();
            // The span from the record at last to the record at i. Three days is 259,200,000 ms,
            // and any span up to that, including a negative one, ends the calculation with
            // increaseValid false.
            long diff = hrs.get(i).getTimestamp() - hrs.get(last).getTimestamp();
            if (diff <= 1000 * 60 * 60 * 24 * 3) {
                increaseValid = false; //poptrebno bar toliko podataka tako da se dodje do progesa
                if (isAdded() == true)
                    Snackbar.make(frView, getString(R.string.historyToShort), Snackbar.LENGTH_LONG).show();
                return;
            }
            SimpleRegression prediktor = new SimpleRegression();
            SimpleRegression hrvPrediktor = new SimpleRegression();
            for (i = 0; i < hrs.size(); i++) {
                // Records with no activity are included, and exercising records at any position
                // are left out of both fits.
                if (hrs.get(i).getActivity() == null || hrs.get(i).getActivity().equalsIgnoreCase("exercising") == false) {
                    prediktor.addData(hrs.get(i).getTimestamp() - start, hrs.get(i).getHr());
                    hrvPrediktor.addData(hrs.get(i).getTimestamp() - start, hrs.get(i).getRMSSD());
                }
            }
            // The slope per ms times the span gives the change over the whole span. Example: a
            // slope of -0.000000002 bpm per ms over ten days (864,000,000 ms) gives -1.728, which
            // rounds to -2.
            hrIncrease = prediktor.getSlope() * diff;
            hrIncrease = Math.round(hrIncrease);
            hrvIncrease = hrvPrediktor.getSlope() * diff;
            hrvIncrease = Math.round(hrvIncrease);
            increaseValid = true;
            // The result is posted only when the stored app_id is above 0, and the response is
            // ignored.
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("app_id", -1) > 0) {
                new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted() {
                    @Override
                    public void doThis(String s) {

                    }
                }).execute("https://service.example/service/userprogress.php", "hr_progress=" + hrIncrease + "&hrv_progress=" + hrvIncrease + "&id=" + PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("app_id", -1) + "&start_ts=" + start + "&duration=" + diff);
            }

            showSnackBarForOveralProgress(diff);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the time chart for the chart dialog: red circles for HR and blue diamonds for rMSSD
     * on a shared Y axis from 0 to MAX_HR, with panning and zooming only along time.
     */
    private void initGraph() {
        if (histGraph != null) return; // built once; loadDb refills its series in place

        XYMultipleSeriesDataset multiDataset = new XYMultipleSeriesDataset();
        // Series are added in the same order as their renderers, which pairs HR with red and rMSSD
        // with blue.
        multiDataset.addSeries(hrSeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(Color.RED);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(true);
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

        multiRenderer.setChartTitle("Heart Rate / rMSSD");
        multiRenderer.setXTitle("Recording date");
        multiRenderer.setYTitle("[BPM] / [ms]");
        multiRenderer.setYAxisMax(MAX_HR);
        multiRenderer.setYAxisMin(0);
        multiRenderer.setZoomButtonsVisible(true);
        // Only the X axis pans and zooms; the Y range stays fixed at 0 to 190.
        multiRenderer.setPanEnabled(true, false);
        multiRenderer.setZoomEnabled(true, false);
        // Alpha 0 makes the margins transparent.
        multiRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
        multiRenderer.setPointSize(7f);
        multiRenderer.setAxesColor(Color.DKGRAY);
        multiRenderer.setBackgroundColor(Color.WHITE);
        multiRenderer.setApplyBackgroundColor(true);
        multiRenderer.setChartTitleTextSize(this.getContext().getResources().getDimension(R.dimen.graph_chart_text_size));
        multiRenderer.setAxisTitleTextSize(this.getContext().getResources().getDimension(R.dimen.graph_axis_title_text_size));
        multiRenderer.setLabelsTextSize(this.getContext().getResources().getDimension(R.dimen.graph_labels_text_size));
        multiRenderer.setMargins(new int[]{0, this.getContext().getResources().getDimensionPixelOffset(R.dimen.graph_margin_left), 0, this.getContext().getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)});
        multiRenderer.addSeriesRenderer(renderer);

        multiDataset.addSeries(rmssdSeries);

        renderer = new XYSeriesRenderer();
        renderer.setColor(Color.BLUE);
        renderer.setPointStyle(PointStyle.DIAMOND);
        renderer.setFillPoints(true);
        multiRenderer.addSeriesRenderer(renderer);

        // In the date pattern, '' is a literal apostrophe, so the axis labels show the year as two
        // digits after an apostrophe.
        histGraph = ChartFactory.getTimeChartView(getContext(), multiDataset, multiRenderer, "dd.MM.''yy.");
        // Turns on point selection, which the click listener below reads.
        multiRenderer.setClickEnabled(true);
        histGraph.setOnClickListener(new View.OnClickListener() {

            // Finds the loaded record with exactly this timestamp and loads it into HRVAnalysis;
            // nothing happens when no record matches.
            private void goToAnalysisFor(long ts) {
                HRDataDb hrData = getHRDbFor(ts);
                if (hrData == null)
                    return;

                HRVAnalysis.getInstance().setFromDB(hrData);
            }

            @Override
            public void onClick(View view) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.''yy. HH:mm:ss");
                SeriesSelection seriesSelection = histGraph.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    // X values are the record timestamps stored as doubles, so casting back gives
                    // the exact ms value for the lookup.
                    goToAnalysisFor((long) seriesSelection.getXValue());
                    int point = seriesSelection.getPointIndex();
                    long ts = (long) seriesSelection.getXValue();
                    String dateformatml = sdf.format(new Date(ts));
                    // The point index is read from both series, which works because loadDb adds
                    // points to them in pairs.
                    Snackbar.make(getView(), (int) hrSeries.getY(point) + " [BPM]  " + (int) rmssdSeries.getY(point) + " [ms] on " + dateformatml, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        // The chart goes into the dialog content, not into the screen.
        chartContainer.addView(histGraph);

        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.VISIBLE);
    }

    /**
     * Linear search of hrs for the first record with exactly this timestamp. Returns null when hrs
     * is null or no record matches.
     */
    private HRDataDb getHRDbFor(long ts) {
        for (int i = 0; hrs != null && i < hrs.size(); i++)
            if (hrs.get(i).getTimestamp() == ts)
                return hrs.get(i);
        return null;
    }

    private Button btnShowProgress = null;
    private AlertDialog dialogChart = null;
    /**
     * Progress text kept for the More dialog; showSnackBarForOveralProgress builds it.
     */
    private String messageHistoryProgress = "";

    /**
     * Chooses the snackbar's colour and text from the rounded trends and writes a longer summary
     * into the chart dialog. Falling HR and rising HRV count as improvement, and each needs a
     * change of at least 1.
     */
    private void showSnackBarForOveralProgress(long duration) {
        if (increaseValid == false) {
            return;
        }
        StringBuffer msg = new StringBuffer();
        // Example: hrIncrease -3 with hrvIncrease 0 skips the first branch and matches the second,
        // HR improved. The fourth branch is reached only when HR is above -1 and HRV below 1, so
        // it fires for HR of at least 1 or HRV of at most -1. A pair of 0 and 0 falls through to
        // not changed.
        if (hrIncrease <= -1.0 && hrvIncrease >= 1.0) {
            progressSnackbar = Util.ColoredSnackbar.confirm(Snackbar.make(frView, msg.append("HR and HRV are improved, congrats"), Snackbar.LENGTH_INDEFINITE));

        } else if (hrIncrease <= -1.0 && hrvIncrease < 1.0) {
            progressSnackbar = Util.ColoredSnackbar.warning(Snackbar.make(frView, msg.append("HR improved, HRV not improved"), Snackbar.LENGTH_INDEFINITE));

        } else if (hrIncrease > -1.0 && hrvIncrease >= 1.0) {
            progressSnackbar = Util.ColoredSnackbar.warning(Snackbar.make(frView, msg.append("HRV improved, HR not improved"), Snackbar.LENGTH_INDEFINITE));

        } else if (hrIncrease >= 1.0 || hrvIncrease <= -1.0) {
            progressSnackbar = Util.ColoredSnackbar.alert(Snackbar.make(frView, msg.append("HR and HRV are downgraded"), Snackbar.LENGTH_INDEFINITE));
        } else
            progressSnackbar = Util.ColoredSnackbar.info(Snackbar.make(frView, msg.append("HR and HRV are not changed"), Snackbar.LENGTH_INDEFINITE));
        // Days come from integer division by 86,400,000 ms, so 10.9 days shows as 10. Each measure
        // reads not changed when its rounded size is 0.
        messageHistoryProgress = "\r\nDuring " + (duration / 86400000) + " days your: \r\n\r\n" +
                "  \u2022 Pulse is " + (Math.round(Math.abs(hrIncrease)) > 0 ? (hrIncrease < 0 ? "improved" : "downgraded") + " by " + Math.round(Math.abs(hrIncrease)) + " bpm" : "not changed") +
                "\r\n\r\n  \u2022 HRV is " + (Math.round(Math.abs(hrvIncrease)) > 0 ? ((hrvIncrease > 0 ? "improved" : "downgraded") + " for " + Math.round(Math.abs(hrvIncrease)) + " ms") : "not changed") + "\r\n"
        ;
        TextView message = ((TextView) graphContent.findViewById(R.id.messageProgress));
        message.setText(messageHistoryProgress);
        if (progressSnackbar != null) {
            // More dismisses the snackbar, clears the reference and opens a dialog with the full
            // message.
            progressSnackbar.setAction("More", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog a = new AlertDialog.Builder(getContext()).create();
                    a.setTitle("HR & HRV Progress");
                    a.setMessage(messageHistoryProgress);
                    a.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.gotit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            a.dismiss();
                        }
                    });
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                    a.show();
                }
            });
            // The indefinite snackbar is shown only while the fragment is attached.
            if (isAdded())
                progressSnackbar.show();
        }
    }

    /**
     * List adapter over its own copy of the records. update replaces the copy, and removeAt, after
     * confirmation, deletes a record from the database, both lists and the chart.
     */
    private class HRHistoryAdapter extends RecyclerView.Adapter<HRHistoryAdapter.HRHistoryViewHolder> {


        public class HRHistoryViewHolder extends RecyclerView.ViewHolder {
            protected TextView ts, hr, rmssd;
            protected ImageView cwdIndicator, ecgIndicator;

            public HRHistoryViewHolder(View v) {
                super(v);
                ts = (TextView) v.findViewById(R.id.ts);
                hr = (TextView) v.findViewById(R.id.hr);
                rmssd = (TextView) v.findViewById(R.id.rmssd);
                cwdIndicator = (ImageView) v.findViewById(R.id.cwdIndicator);
                ecgIndicator = (ImageView) v.findViewById(R.id.ecgIndicator);

                // A tap loads the record into the analysis. Positions index the static hrs, which
                // matches the adapter's copy because loadDb passes hrs to update.
                // getAdapterPosition returns -1 while a layout is pending, and then the first
                // record is used.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.setSelected(true);
                            if (getAdapterPosition() >= 0)
                                doAnalysisFor(hrs.get(getAdapterPosition()));
                            else
                                doAnalysisFor(hrs.get(0));
                        } catch (Exception ex) {
                            Log.w(TAG, "error onClick: " + ex.getMessage(), ex);
                        }

                    }
                });

                // A long press asks to delete the row, as a swipe does.
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.setSelected(true);
                        removeAt(getAdapterPosition());
                        return true;
                    }
                });
            }
        }

        private List<HRDataDb> hrHistList;

        /**
         * A null argument is replaced by an empty list, so the field starts non-null.
         */
        public HRHistoryAdapter(List<HRDataDb> hrHistList) {
            if (hrHistList != null)
                this.hrHistList = hrHistList;
            else
                this.hrHistList = new ArrayList<HRDataDb>();
        }

        /**
         * Copies the given records into the held list instead of keeping the caller's reference.
         */
        public void update(List<HRDataDb> hrHistList) {
            this.hrHistList.clear();
            this.hrHistList.addAll(hrHistList);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.hrHistList.size();
        }

        @Override
        public void onBindViewHolder(HRHistoryViewHolder r, int i) {
            HRDataDb hrd = this.hrHistList.get(i);
            r.hr.setText(String.valueOf(hrd.getHr()));
            r.ts.setText(HRDataDb.DATE_FORMATTER.format(hrd.getTimestamp()));
            r.rmssd.setText(String.valueOf(hrd.getRMSSD()));
            // Each icon shows only for a positive value; for example, a record with ECG sampling
            // rate 0 gets no ECG icon.
            if (hrd.getCwdIndicator() > 0)
                r.cwdIndicator.setVisibility(View.VISIBLE);
            else
                r.cwdIndicator.setVisibility(View.GONE);
            if (hrd.getEcgFs() > 0)
                r.ecgIndicator.setVisibility(View.VISIBLE);
            else
                r.ecgIndicator.setVisibility(View.GONE);


        }

        @Override
        public HRHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.hr_hist_card_layout, viewGroup, false);


            return new HRHistoryViewHolder(itemView);
        }

        /**
         * position is captured when the dialog opens and is used for hrs, for the held list and
         * for the notification. Both lists must still be in the same order when Delete is tapped.
         */
        public void removeAt(final int position) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle("Delete record?");
            b.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        // Deletes the record from the database by id before touching the lists;
                        // any failure shows Error delete record.
                        db.removeHRDataById(hrs.get(position).getId());
                        long removedTs = hrs.remove(position).getTimestamp();
                        hrHistList.remove(position);

                        notifyItemRemoved(position);

                        // Removes only the first chart point with the removed timestamp, at the
                        // same index in both series. A record that was out of the plot range has
                        // no point, and the chart stays unchanged.
                        for (int i = 0; i < hrSeries.getItemCount(); i++)
                            if ((long) hrSeries.getX(i) == removedTs) {
                                hrSeries.remove(i);
                                rmssdSeries.remove(i);
                                break;
                            }

                        // repaint redraws the chart with the shortened series.
                        histGraph.repaint();


                        Snackbar.make(MainActivity.getInstance().findViewById(R.id.toolbar), "Record deleted", Snackbar.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Snackbar.make(MainActivity.getInstance().findViewById(R.id.toolbar), "Error delete record", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
            b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Redrawing every row brings back a row that was swiped away before
                    // cancelling.
                    notifyDataSetChanged();
                }
            });
            AlertDialog d = b.create();
            // A failure to show the dialog is only printed.
            try {
                d.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves the spinner position and the matching value from historyActivityArrayVal, then reloads
     * the history for that activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putInt("showActivityInHistOrd", position)
                .commit();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("showActivityInHist", getResources().getStringArray(R.array.historyActivityArrayVal)[position])
                .commit();
        // Read back from preferences, so showActivity matches the stored value.
        showActivity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("showActivityInHist", "All");

        loadDb();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void updateGraphs(final String hr, final String hrv, final String ts) {
    }

    /**
     * Shows the chart, list and list layout containers. Any exception, for example when getView
     * returns null, is swallowed.
     */
    private void showViews() {
        try {
            getView().findViewById(R.id.historyGraphLinLayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.historyListLinLayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }
    }

    /**
     * Hides the same three containers and swallows errors the same way.
     */
    private void hideViews() {
        try {
            getView().findViewById(R.id.historyGraphLinLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.historyListLinLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.listLayout).setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * Acts only while the fragment is visible. With no records, it hides the content, resets the
     * stored activity filter to All and offers to start a capture. Otherwise it shows the content
     * and a help dialog, until the user ticks the checkbox.
     */
    private void showDLGS() {
        if (isVisible() == false)
            return;
        if (hrs != null && hrs.size() != 0) {
            showViews();
        } else {
            hideViews();
            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("showActivityInHist", "All").commit();

            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(getResources().getString(R.string.noDataTitle));
            b.setMessage(getResources().getString(R.string.noDataHistoryMessage));
            b.setPositiveButton(R.string.noDataButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MainActivity.getInstance().processCapturing();
                }
            });
            b.show();
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowHistoryHelp", true) == true) {
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.history_help_dlg, null);
            final CheckBox userCheck = (CheckBox) layout.findViewById(R.id.dlgHistoryhelpShowAgainCheck_box);

            AlertDialog.Builder b1 = new AlertDialog.Builder(getContext()).setTitle("Managing History").setView(layout).setPositiveButton("Ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ticking the box stores false, so the help is not shown again.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ShowHistoryHelp", !userCheck.isChecked()).commit();
                    dialog.dismiss();
                }
            });
            b1.show();
        }
    }


    // loads a stored record into the analysis, then uploads it or opens the analysis screen
    private boolean doAnalysisFor(HRDataDb hrdbRecord) {
        if (hrdbRecord == null)
            return false;


        // reset clears the previous analysis before the record's fields are copied in.
        HRVAnalysis.getInstance().reset();

        HRVAnalysis.getInstance().setFromDB(true);
        HRVAnalysis.getInstance().setCsDataId(hrdbRecord.getCsDataId());
        HRVAnalysis.getInstance().setHappiness(hrdbRecord.getHappynes());
        HRVAnalysis.getInstance().setActivity(hrdbRecord.getActivity());
        HRVAnalysis.getInstance().setHRDBId(hrdbRecord.getId());
        HRVAnalysis.getInstance().setNote(hrdbRecord.getNote());

        // Replays the raw RR intervals in stored order through onHB, so HR, rMSSD and the baseline
        // are recomputed rather than read from the record. A null array replays nothing.
        long rs[] = hrdbRecord.getRRsRaw();
        for (int i = 0; rs != null && i < rs.length; i++) {
            HRVAnalysis.getInstance().onHB(rs[i]);
        }

        HRVAnalysis.getInstance().calculateBaseline();

        //show stats in header
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordHr", String.valueOf(HRVAnalysis.getInstance().getHR())).commit();
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordHrv", String.valueOf(HRVAnalysis.getInstance().getRMSSD())).commit();
        // The baseline is stored as -- when negative, which fillHeaderLastRecord cannot parse, so
        // no baseline is shown. The next two lines mark both scores as missing with -1.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordBaseline", String.valueOf(HRVAnalysis.getInstance().getBaseLinePerc() >= 0 ? HRVAnalysis.getInstance().getBaseLinePerc() : "--")).commit();
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrScore", -1).commit();
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrvScore", -1).commit();

        // Without internet, the analysis screen opens directly.
        if (Util.checkInternet(getContext()) == true) {

            // With no data id, the record is uploaded, together with its ECG when one is stored
            // for it.
            if (HRVAnalysis.getInstance().getCsDataId() == null) {
                HRDataDb ecgRecord = new DbHandler(getContext()).getEcgByHrvId(hrdbRecord.getId());
                Log.d(TAG, "ecg from Db: " + ecgRecord);
                if (ecgRecord != null) {
                    Log.d(TAG, "ecgDb: " + ecgRecord.getEcg_additional_note() + " ecgI:" + (ecgRecord.getEcgI() != null ? ecgRecord.getEcgI().length : "null") + " ecgII: " + (ecgRecord.getEcgII() != null ? ecgRecord.getEcgII().length : "null"));
                    // ECGProces is reset before the stored leads, sampling rate and start time are
                    // set.
                    ECGProces.getInstance().reset();
                    ECGProces.getInstance().setEcgI(ecgRecord.getEcgI());
                    ECGProces.getInstance().setEcgII(ecgRecord.getEcgII());
                    ECGProces.getInstance().setFS(ecgRecord.getEcgFs());
                    ECGProces.getInstance().setStartRecordingTs(ecgRecord.getEcgStartTs());
                }
                UploadHRVParams uploader = new UploadHRVParams(HRVAnalysis.getInstance());
                uploader.upload(false);
            } else if (HRVAnalysis.getInstance().getCsDataId() != null && HRVAnalysis.getInstance().getCsDataId().trim().length() > 0 && StringUtils.isNumeric(HRVAnalysis.getInstance().getCsDataId()) && Long.parseLong(HRVAnalysis.getInstance().getCsDataId()) > Integer.MAX_VALUE) {
                UploadHRVParams uploader = new UploadHRVParams(HRVAnalysis.getInstance());
                uploader.upload(true);
            } else if (HRVAnalysis.getInstance().getCsDataId() != null && HRVAnalysis.getInstance().getCsDataId().trim().length() > 0 && Long.parseLong(HRVAnalysis.getInstance().getCsDataId()) < Integer.MAX_VALUE) {
                ((MainActivity) getActivity()).selectItem(MainActivity.DrawerScreenItems.ANALYSIS);
            }
        } else {
            ((MainActivity) getActivity()).selectItem(MainActivity.DrawerScreenItems.ANALYSIS);
        }

        // Returns true for any non-null record, whichever branch ran.
        return true;
    }

    @Override
    public void onAddedReportToDb(long dbId) {
        // Reloads the list, the chart and the trends after a new report is stored.
        loadDb();
    }


    /**
     * Shows an info dialog whose HTML comes from a string resource, with one version for online
     * use and another for offline.
     */
    private void showInfoSummary() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        WebView webView = new WebView(getContext());

        if (Util.checkInternet(getContext()) == true) {
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }

            // Uses cached content when present and the network otherwise; DOM storage and the app
            // cache are turned on for the page.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the page may mix http and https content.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // loadData receives HTML text, not a URL, and the mime type declares UTF-8.
            webView.loadData(getText(R.string.infoSummaryHomeHtml).toString(), "text/html; charset=utf-8", "UTF-8");
        } else
            webView.loadData(getText(R.string.infoSummaryHomeHtmlNoNet).toString(), "text/html; charset=utf-8", "UTF-8");
        b.setView(webView);


        b.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }

            }
        });
        AlertDialog a = b.create();

        a.show();
    }
}
