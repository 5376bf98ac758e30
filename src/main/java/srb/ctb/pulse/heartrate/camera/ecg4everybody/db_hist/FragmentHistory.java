/*
 * Shows the stored heart-rate records for a chosen time window and activity as a time chart of HR
 * and rMSSD and as a swipeable card list, and sums up the trend with a linear regression.
 * onCreateView builds the views once, reads the window length and activity from the default shared
 * preferences, and registers for report-added notifications. Spinner changes, the date picker and
 * each new report all lead to loadDb, which refills the shared record list, both chart series and
 * the adapter, then runs the trend calculation and the dialogs. Deleting a card removes the row
 * from the database, both lists and the matching chart point together. Tapping a chart point or a
 * card hands that record to HRVAnalysis.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.commons.math3.stat.regression.SimpleRegression;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

/**
 * The fragment itself is the listener for the toolbar start/stop button, the activity spinner and
 * the report-added notifications, so each of these lands in a method of this class.
 */
public class FragmentHistory extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,Notifiers.AddedReportToDbListenerI {

    private static final String TAG = "CTB";


    private View fr_view;
    private Spinner choseActivityHist;

    private DbHandler db       = null;
    private HRHistoryAdapter hrHistAdapter;
    private LinearLayout chartContainer;
    private GraphicalView histGraph;

    private RecyclerView recList;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    /**
     * Static, so it is shared by every instance of the fragment; it holds the last query result,
     * and the code treats index 0 as the newest record and the last index as the oldest. Card
     * positions in the adapter match positions here, which removeAt and the card click rely on.
     */
    private static List<HRDataDb> hrs;
    /**
     * Both series are filled in lockstep and skip the same records, so they always have equal
     * length and the same index refers to the same record in each; their indices need not match
     * hrs.
     */
    private TimeSeries hrSeries  = new TimeSeries("HR");
    private TimeSeries rmssdSeries = new TimeSeries("rMSSD");

    /**
     * Window length in milliseconds, counted back from now: 30 days is 2,592,000,000 ms.
     * onCreateView replaces it with the stored "historyLength" preference.
     */
    private long showTime             = 30*24*60*60*1000L; // default show 1 month
    private String showActivity;
    /**
     * Set only by calculateSlopes; showSnackBarForOveralProgress does nothing while it is false.
     */
    private boolean increaseValid      = false;
    private double  hrIncrease;
    private double hrvIncrease;
    /**
     * Records with HR at or below 40 or at or above 190 are left out of the chart only; the list
     * and the regression still use them. MAX_HR is also the chart's Y-axis maximum.
     */
    private static final double MIN_HR       = 40;
    private static final double MAX_HR       = 190;

    /**
     * Minimum span between oldest and newest record for a trend: 259,200,000 ms.
     */
    private static final long THREE_DAYS    = 24*60*60*1000*3L;

    private Snackbar progressSnackbar = null;

    /**
     * Start date picked by the user; it starts at the moment the fragment is created, so its time
     * of day is kept when only the date is changed.
     */
    final Calendar myCalendar = Calendar.getInstance();


    EditText edittext= null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so the setup below, including listener registration, runs
        // once per fragment instance.
        if (fr_view != null ) {
            return fr_view;
        }
        // Hidden while the view is set up; initGraph and onResume make it visible again.
        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.GONE);
        fr_view = inflater.inflate(R.layout.fr_history, container, false);
        chartContainer = (LinearLayout) fr_view.findViewById(R.id.historyGraphLinLayout);


        getActivity().findViewById(R.id.startStopToolbarImBtn).setOnClickListener(this);

        recList            = (RecyclerView) fr_view.findViewById(R.id.historyCcardList);
        recyclerLayoutManager = new LinearLayoutManager(getActivity());
        recList.setLayoutManager(recyclerLayoutManager);

        db         = new DbHandler(this.getContext());
        hrHistAdapter = new HRHistoryAdapter(null);
        recList.setAdapter(hrHistAdapter);


        HistoryRecordTouchHelper hrRecTouchHelper = new HistoryRecordTouchHelper(hrHistAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(hrRecTouchHelper);
        itemTouchHelper.attachToRecyclerView(recList);

        choseActivityHist = (Spinner)fr_view.findViewById(R.id.activityChoice);
        choseActivityHist.setOnItemSelectedListener(this);

        // The window length is stored as a string of milliseconds, with 30 days as the default.
        showTime = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("historyLength", 30 * 24 * 60 * 60 * 1000L + ""));
        showActivity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("showActivityInHist", "All");
        // Nothing here calls loadDb directly; the first load comes through onItemSelected when the
        // spinner reports its selection. Ordinal 5 is the default.
        choseActivityHist.setSelection(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("showActivityInHistOrd", 5));

        // Must run after chartContainer is set and before any loadDb, which repaints histGraph.
        initGraph();

        // From now on every report added to the database reloads this screen through
        // onAddedReportToDb.
        Notifiers.getInstance().addAddedReportToDbListener(this);

        edittext = (EditText) fr_view.findViewById(R.id.dateRecord);
        // Only year, month and day are changed; updateLabel turns the picked date into the window
        // length and already reloads, so the following loadDb loads the same data a second time.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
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
                new DatePickerDialog(MainActivity.getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Restores the label text from "historyLengthDate" when that preference is present.
        String f = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("historyLengthDate", null);
        if (f != null) {
            edittext.setText("Show records from: " + f);
        }

        return fr_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_history));
        // Locks the screen to portrait while the fragment is resumed; onPause releases the lock
        // and hides the toolbar button again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.GONE);
        super.onPause();
    }

    /**
     * Turns the picked date into a window length relative to now: a date picked 10 days ago at the
     * same time of day gives 864,000,000 ms. The stored value is that length, not the date, so on
     * a later visit the window starts 10 days before that visit.
     */
    private void updateLabel() {

        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edittext.setText("Show records from: "+sdf.format(myCalendar.getTime()));
        long diff = Calendar.getInstance().getTimeInMillis()-myCalendar.getTimeInMillis();
        long     days = TimeUnit.MILLISECONDS.toDays(diff);
        showTime = diff;
        // commit writes synchronously, so the next onCreateView reads the new length.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("historyLength", showTime + "").commit();
        loadDb();
    }




    /**
     * Queries records newer than showTime for showActivity, refills the chart series, then updates
     * the list, the trend and the dialogs in that order. When the query returns null, the series
     * are not cleared and keep their previous points.
     */
    private void loadDb() {
        hrs =  db.getLatestHRData(showTime, showActivity);
        if (hrs != null) {
            Log.d(TAG, "HRDataDb: " + ((hrs !=null)? hrs.size(): null));

            hrSeries.clear();
            rmssdSeries.clear();
            for (int i = 0; i < hrs.size(); i++) {
                // Out-of-range HR skips both series together, which keeps them index-aligned for
                // the chart click handler.
                if (hrs.get(i).getHr() <= MIN_HR || hrs.get(i).getHr() >= MAX_HR) continue;
                hrSeries.add(new Date(hrs.get(i).getTimestamp()), hrs.get(i).getHr());
                rmssdSeries.add(new Date(hrs.get(i).getTimestamp()), hrs.get(i).getRMSSD());
            }
        }

        // postInvalidate schedules a redraw of the chart with the new series contents.
        histGraph.postInvalidate();

        hrHistAdapter.update(hrs);
        calculateSlopes();
        showDLGS();

    }





    /**
     * Needs at least 4 records spanning more than three days. X is milliseconds since the oldest
     * record, so the slope is change per millisecond and slope times span is the total change over
     * the window; e.g. HR falling steadily from 70 to 64 over 10 days gives slope -6/864,000,000
     * and hrIncrease -6. All records are used, including those hidden from the chart.
     */
    private void calculateSlopes() {

        if (hrs == null || hrs.size() <= 3) {
            increaseValid = false;
            return;
        }
        try {
            long t0          = hrs.get(hrs.size() - 1).getTimestamp();
            long historyDuration = hrs.get(0).getTimestamp() - hrs.get(hrs.size() - 1).getTimestamp();
            if (historyDuration <= THREE_DAYS) {
                increaseValid = false;
                // isAdded guards getString and the snackbar, which need the fragment attached.
                if (isAdded()) Snackbar.make(fr_view, getString(R.string.historyToShort), Snackbar.LENGTH_INDEFINITE).show();
                return;
            }

            SimpleRegression hrCalculatorRegression = new SimpleRegression();
            SimpleRegression rmssdCalculatorRegression = new SimpleRegression();

            for (int i = 0; i < hrs.size(); i++) {
                hrCalculatorRegression.addData(hrs.get(i).getTimestamp() - t0, hrs.get(i).getHr());
                rmssdCalculatorRegression.addData(hrs.get(i).getTimestamp() - t0, hrs.get(i).getRMSSD());
            }

            // Math.round yields whole units, so any nonzero result has a magnitude of at least 1.
            hrIncrease  = Math.round(hrCalculatorRegression.getSlope() * historyDuration);
            hrvIncrease = Math.round(rmssdCalculatorRegression.getSlope() * historyDuration);

            Log.d(TAG, "hrIncrease:" + hrIncrease + "  hrvIncrease:" + hrvIncrease);
            increaseValid = true;
            if (!isAdded()) return;
            showSnackBarForOveralProgress(historyDuration);

        }catch (Exception e) {
            Log.w(TAG, "err calc slpes: "+e.getMessage());
        }

    }



    /**
     * Falling HR and rising HRV count as improvement. Since both values are whole numbers, the ±1
     * thresholds mean any nonzero change counts. Branches are tried in order: HR -3 and HRV +2 is
     * "improved"; HR 0 and HRV -3 fails the first three and hits "downgraded"; both 0 reach "not
     * changed".
     */
    private void showSnackBarForOveralProgress(long historyDuration) {

        if (!increaseValid) return;

        StringBuffer progress = new StringBuffer();
        if (hrIncrease <= -1.0 && hrvIncrease >= 1.0) {
            progress.append("HR and HRV are improved, congrats");
            progressSnackbar = Util.ColoredSnackbar.confirm(Snackbar.make(fr_view, progress, Snackbar.LENGTH_INDEFINITE));

        } else if (hrIncrease <= -1.0 && hrvIncrease < 1.0) {
            progress.append("HR improved, HRV not improved");
            progressSnackbar = Util.ColoredSnackbar.warning(Snackbar.make(fr_view, progress, Snackbar.LENGTH_INDEFINITE));

        } else if (hrIncrease > -1.0 && hrvIncrease >= 1.0) {
            progress.append("HRV improved, HR not improved");
            progressSnackbar = Util.ColoredSnackbar.warning(Snackbar.make(fr_view, progress, Snackbar.LENGTH_INDEFINITE));

        } else if (hrIncrease >= 1.0 || hrvIncrease <= -1.0) {
            progress.append("HR and HRV are downgraded");
            progressSnackbar = Util.ColoredSnackbar.alert(Snackbar.make(fr_view, progress, Snackbar.LENGTH_INDEFINITE));

        } else {
            progress.append("HR and HRV are not changed");
            progressSnackbar = Util.ColoredSnackbar.info(Snackbar.make(fr_view, progress, Snackbar.LENGTH_INDEFINITE));

        }

        // Integer division truncates: a span of 5.9 days reports 5.
        long days = historyDuration / (24 * 60 * 60 * 1000);

        // Signs are read in opposite ways: a negative hrIncrease is an HR improvement, a positive
        // hrvIncrease an HRV improvement. With hrIncrease -4 and hrvIncrease 7 the text says HR
        // improved for 4 bpm and HRV improved for 7 ms.
        final String msg = "During " + days + " days your \r\n\r\n"
                + "\t\u2022 Heart Rate is " + ((Math.round(Math.abs(hrIncrease)) > 0) ? ((hrIncrease < 0) ? "improved":"downgraded") + " for " + Math.round(Math.abs(hrIncrease)) + " bpm" : "not changed")
                + "\r\n\r\n\t\u2022 Heart Rate Variability is " + ((Math.round(Math.abs(hrvIncrease)) > 0) ? ((hrvIncrease > 0) ? "improved" : "downgraded") + " for " + Math.round(Math.abs(hrvIncrease)) + " ms" : "not changed");

        // Guards the result of the ColoredSnackbar call before attaching the "More" action.
        if (progressSnackbar != null) {
            progressSnackbar.setAction("More", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("HR & HRV Progress");
                    alertDialog.setMessage(msg);

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.gotit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });

                    // Dismissing and clearing the field before the dialog opens leaves
                    // onItemSelected nothing to dismiss later.
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                    alertDialog.show();
                }
            });
            progressSnackbar.show();
            Log.d(TAG, "snackbar is not null");
        }
        else {
            Log.w(TAG, "snackbar is null");
        }

    }


    /**
     * Does nothing while the fragment is not visible. With no records it hides the chart and list,
     * resets the stored activity string to "All" (the stored ordinal is not touched) and offers a
     * button that goes to the home screen; otherwise it shows the views and, until the user opts
     * out, the help dialog.
     */
    private void showDLGS() {
        if (!isVisible()) {
            return;
        }
        if (hrs == null || hrs.size() == 0) {
            hideViews();
            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("showActivityInHist", "All").commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.noDataTitle));
            builder.setMessage(getResources().getString(R.string.noDataHistoryMessage));
            builder.setPositiveButton(R.string.noDataButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ((MainActivity)getActivity()).selectItem(MainActivity.DrawerScreenItems.HOME);
                }
            });
            builder.show();
        }
        else {
            showViews();

            // The help dialog appears on every load until the box is ticked; the preference stores
            // the opposite of the tick.
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowHistoryHelp", true)) {
                Log.d(TAG, "ShowHistoryHelp..");
                View checkBoxView = LayoutInflater.from(getContext()).inflate(R.layout.history_help_dlg, null);
                final CheckBox userCheck = (CheckBox) checkBoxView.findViewById(R.id.dlgHistoryhelpShowAgainCheck_box);
                new AlertDialog.Builder(getContext())
                        .setTitle("Managing History")
                        .setView(checkBoxView)
                        .setPositiveButton("Ok, got it", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ShowHistoryHelp", !userCheck.isChecked()).commit();
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

    }


    /**
     * Builds the chart once per fragment instance; the early return keeps a second chart from
     * being added to the container.
     */
    private void initGraph() {
        if (histGraph != null) return;

        if (histGraph != null && histGraph.getParent() != null) {
            Log.d(TAG, "removed view..");
            ((LinearLayout)histGraph.getParent()).removeView(histGraph);
        }

        // Renderers are added in the same order as the series, HR first and rMSSD second, so each
        // series is drawn with the renderer at its position.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(hrSeries);

        XYSeriesRenderer hrSeriesR = new XYSeriesRenderer();
        hrSeriesR.setColor(Color.RED);
        hrSeriesR.setPointStyle(PointStyle.CIRCLE);
        hrSeriesR.setFillPoints(true);


        XYMultipleSeriesRenderer dlgRenderer = new XYMultipleSeriesRenderer();
        dlgRenderer.setChartTitle("Heart Rate / rMSSD");
        dlgRenderer.setXTitle("Recording date");
        dlgRenderer.setYTitle("[BPM] / [ms]");
        dlgRenderer.setYAxisMax(MAX_HR);
        dlgRenderer.setYAxisMin(0);

        dlgRenderer.setZoomButtonsVisible(true);
        // Panning and zooming work only along the time axis; the Y range stays 0 to MAX_HR.
        dlgRenderer.setPanEnabled(true,false);
        dlgRenderer.setZoomEnabled(true,false);


        // Alpha 0 makes the chart margins fully transparent.
        dlgRenderer.setMarginsColor(Color.argb(0,0xFF, 0x00, 0x00));

        dlgRenderer.setPointSize(7.0f);
        dlgRenderer.setAxesColor(Color.DKGRAY);
        dlgRenderer.setBackgroundColor(Color.WHITE);
        dlgRenderer.setApplyBackgroundColor(true);

        dlgRenderer.setChartTitleTextSize(getContext().getResources().getDimension(R.dimen.graph_chart_text_size));
        dlgRenderer.setAxisTitleTextSize(getContext().getResources().getDimension(R.dimen.graph_axis_title_text_size));
        dlgRenderer.setLabelsTextSize(getContext().getResources().getDimension(R.dimen.graph_labels_text_size));
        dlgRenderer.setMargins(new int[]{0, getContext().getResources().getDimensionPixelOffset(R.dimen.graph_margin_left), 0, getContext().getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)});
        dlgRenderer.addSeriesRenderer(hrSeriesR);

        dataset.addSeries(rmssdSeries);
        XYSeriesRenderer rmssdSeriesR = new XYSeriesRenderer();
        rmssdSeriesR.setColor(Color.BLUE);
        rmssdSeriesR.setPointStyle(PointStyle.DIAMOND);
        rmssdSeriesR.setFillPoints(true);
        dlgRenderer.addSeriesRenderer(rmssdSeriesR);

        histGraph = ChartFactory.getTimeChartView(getContext(), dataset, dlgRenderer, "dd.MM.''yy.");
        // Point click handling on the chart
        dlgRenderer.setClickEnabled(true);

        // A chart tap loads the record under the tapped point into HRVAnalysis and shows its HR,
        // rMSSD and time in a snackbar.
        histGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.''yy. HH:mm:ss");
                // Getting information about the selected point
                SeriesSelection seriesSelection = histGraph.getCurrentSeriesAndPoint();
                Log.d(TAG, "onClick.. seriesSelection: " + seriesSelection);
                if(seriesSelection != null) {

                    // The X value is the record's timestamp in milliseconds, which getHRDbFor
                    // matches exactly against hrs.
                    long recordTime =  (long)seriesSelection.getXValue();
                    goToAnalysisFor(recordTime);

                    // The point index is valid for both series because they are built and trimmed
                    // in lockstep.
                    int index = seriesSelection.getPointIndex();

                    long dateMs = (long)  seriesSelection.getXValue();
                    String date = formatter.format(new Date( dateMs));
                    Log.d(TAG, "Snackbar.make onClick graph.. "+((int)hrSeries.getY(index))+" bpm ");
                    Snackbar.make(getView(),((int)hrSeries.getY(index))+" [BPM]  "+((int)rmssdSeries.getY(index))+" [ms] on "+date  , Snackbar.LENGTH_LONG).show();
                }
            }

            private void goToAnalysisFor(long recordTime) {
                HRDataDb recordToAnalyze =  getHRDbFor(recordTime);
                Log.d(TAG, recordTime+". HRDataDb: "+recordToAnalyze);
                if (recordToAnalyze == null) return;

                HRVAnalysis.getInstance().setFromDB(recordToAnalyze);
            }
        });

        chartContainer.addView(histGraph);
        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.VISIBLE);

    }

    /**
     * Linear search for the first record whose timestamp equals recordTime; returns null when none
     * matches or hrs is null.
     */
    private HRDataDb getHRDbFor(long recordTime) {
        for (int i=0; hrs!=null&&i<hrs.size();i++) {
            if (hrs.get(i).getTimestamp() == recordTime) return hrs.get(i);
        }
        return null;
    }

    /**
     * The toolbar button on this screen returns to the home screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startStopToolbarImBtn) {
            MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.HOME);
            return;
        }
    }

    /**
     * Drag directions are 0, so only left and right swipes are handled; a swipe opens the delete
     * confirmation rather than deleting at once.
     */
    public static class HistoryRecordTouchHelper extends ItemTouchHelper.SimpleCallback {
        private HRHistoryAdapter adapter;

        public HistoryRecordTouchHelper(HRHistoryAdapter adapter) {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false refuses any reordering, so card positions stay in line with hrs.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // Remove record on swipe
            adapter.removeAt(viewHolder.getAdapterPosition());
        }

    }


    /**
     * Non-static so it can reach the fragment's context, db, hrs and chart. It keeps its own copy
     * of the records in the same order as hrs, so a position means the same record in both lists.
     */
    private class HRHistoryAdapter extends RecyclerView.Adapter<HRHistoryAdapter.HRHistoryViewHolder>{

        private List<HRDataDb> hrHistList;
        public HRHistoryAdapter(List<HRDataDb> aHrd) {
            if (aHrd != null) {
                this.hrHistList = aHrd;
            }
            else {
                this.hrHistList = new ArrayList<>();
            }
        }

        /**
         * Clears and refills the adapter's own list rather than keeping a reference to hrd, so
         * later changes to hrs do not reach the list directly.
         */
        public void update(List<HRDataDb> hrd){
            hrHistList.clear();
            hrHistList.addAll(hrd);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.hrHistList.size();
        }

        @Override
        public void onBindViewHolder(HRHistoryViewHolder hrHistoryViewHolder, int i) {
            HRDataDb hr = hrHistList.get(i);
            hrHistoryViewHolder.hr.setText(String.valueOf(hr.getHr()));
            hrHistoryViewHolder.ts.setText(HRDataDb.DATE_FORMATTER.format(hr.getTimestamp()));
            hrHistoryViewHolder.rmssd.setText(String.valueOf(hr.getRMSSD()));
        }

        @Override
        public HRHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewTyp) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hr_hist_card_layout, viewGroup, false);
            return  new HRHistoryViewHolder(itemView);
        }

        /**
         * Asks for confirmation; only "Delete" changes anything. Because a swipe has already moved
         * the card off screen, "Cancel" has to redraw the list to bring it back.
         */
        public void removeAt(final int position) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());

            // Change Alert Dialog Title
            adb.setTitle("Delete record?");

            // Change Alert Dialog Positive Button Text and its functionality
            adb.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        Log.d(TAG, "remove at: " + position + " len: " + hrHistList.size() + " " + getItemCount());
                        // The row is deleted from the database first. The in-memory list and the
                        // adapter list are then cut at the same position, and both graph series at
                        // the point with the record's time stamp; any failure is caught below and
                        // reported with a snackbar.
                        db.removeHRDataById(hrs.get(position).getId());
                        long removedTs = hrs.remove(position).getTimestamp();
                        hrHistList.remove(position);
                        notifyItemRemoved(position);
                        // Searched by timestamp, not by position, because the series skip
                        // out-of-range records; when the deleted record was one of those, no point
                        // matches and the chart is unchanged.
                        for (int i = 0; i < hrSeries.getItemCount(); i++)
                            if ((long) hrSeries.getX(i) == removedTs) {
                                hrSeries.remove(i);
                                // The same index is removed from rmssdSeries because both series
                                // hold the same records in the same order.
                                rmssdSeries.remove(i);
                                break;
                            }
                        Log.d(TAG, "removed at: " + position + " hrSeries len: " + hrSeries.getItemCount() + " rmssdSeries len: " + rmssdSeries.getItemCount());
                        histGraph.repaint();
                        Log.d(TAG, "removed at: " + position + " len: " + hrHistList.size() + " " + getItemCount());
                        Snackbar.make(MainActivity.getInstance().findViewById(R.id.toolbar), "Record deleted", Snackbar.LENGTH_SHORT).show();
                    }
                    catch (Exception e){
                        Log.w(TAG, "error remove:"+e.getMessage(), e);
                        Snackbar.make(MainActivity.getInstance().findViewById(R.id.toolbar), "Error delete record", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });

            // Change Alert Dialog Negative Button Text and its functionality
            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Rebinding every row brings back the card that the swipe moved away.
                    notifyDataSetChanged();
                }
            });
            AlertDialog ad = adb.create();
            ad.show();
        }



        /**
         * Holds the three text fields of one card; a tap opens the record in the crowdsourcing
         * screen and a long press asks to delete it.
         */
        public class HRHistoryViewHolder extends RecyclerView.ViewHolder{
            protected TextView ts;
            protected TextView hr;
            protected  TextView rmssd;

            public HRHistoryViewHolder(View aView) {
                super(aView);
                ts = (TextView) aView.findViewById(R.id.ts);
                hr = (TextView) aView.findViewById(R.id.hr);
                rmssd = (TextView) aView.findViewById(R.id.rmssd);
                aView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setSelected(true);
                        // Loads the tapped record into HRVAnalysis before switching to the
                        // crowdsourcing screen.
                        doAnalysisFor(hrs.get(getAdapterPosition()));
                        ((MainActivity) getActivity()).selectItem(MainActivity.DrawerScreenItems.CROWDSOURCING);
                    }

                });

                // A long press goes through the same confirmation dialog as a swipe.
                aView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        view.setSelected(true);
                        removeAt(getAdapterPosition());
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });

            }

        }
    }


    /**
     * Loads the record into HRVAnalysis and uses its csDataId both as the crowdsourcing data id
     * and as the new record id; a null record is ignored.
     */
    private void doAnalysisFor(HRDataDb hrDb) {
        if (hrDb == null) return;

        HRVAnalysis.getInstance().setFromDB(hrDb);

        HRVAnalysis.getInstance().setCsDataId(hrDb.getCsDataId());
        HRVAnalysis.getInstance().setNewRecordId(hrDb.getCsDataId());

    }


    /**
     * Dismisses any trend snackbar so an outdated summary does not stay on screen, stores both the
     * ordinal and the matching value from the same array position (position 5 stores element 5),
     * then reloads with the new activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int posi, long id) {
        if (progressSnackbar != null) progressSnackbar.dismiss();
        Log.d(TAG, "onItemSelected: "+v +" " +posi+" "+id);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showActivityInHistOrd",posi).commit();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("showActivityInHist",  getResources().getStringArray(R.array.historyActivityArrayVal)[posi]).commit();
        showActivity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("showActivityInHist", "All");
        loadDb();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * getView can be null when the fragment has no view; the exception that follows is caught and
     * logged, and the visibility is left as it was.
     */
    private void showViews() {
        try {
            getView().findViewById(R.id.historyGraphLinLayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.historyListLinLayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
        }catch (Exception e) {
            Log.w(TAG, "error showViews: "+e.getMessage());
        }

    }

    /**
     * Same guarding as showViews; the caught exception is logged with the same message text.
     */
    private void hideViews() {
        try {
            getView().findViewById(R.id.historyGraphLinLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.historyListLinLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.listLayout).setVisibility(View.GONE);

        }catch (Exception e){
            Log.w(TAG, "error showViews: "+e.getMessage());
        }

    }

    /**
     * Each report added to the database reloads the whole screen, including the trend and the
     * dialogs.
     */
    @Override
    public void onAddedReportToDb(long id) {
        loadDb();
    }
}
