/*
 * Runs the heart-rate capture screen. It opens the phone camera with the torch on, the highest ISO
 * and the smallest preview size, and feeds preview frames to the PPG processing singletons; for
 * the BLE_HRV source it only prepares the screen and reacts to BLE device events. It registers
 * itself with the Notifiers hub and turns the callbacks into chart points, progress bars, labels
 * and cardio-zone pointer moves on the achartengine graphs. The capturingInProcess flag is shared
 * by onResume, onPause and the capture callbacks, and it keeps a running capture alive across a
 * pause. When the recording ends or a duration threshold is reached, switchToAnalysis stops
 * capture and shows a dialog whose dismissal saves the record to the database, computes a 30-day
 * baseline, and then either uploads the result or opens the analysis screen.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ble.BLEManager;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.BreathingMng;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.BreathingView;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.cardio.FragmentCardio;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.ECGProces;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.LogFile;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.PowerMngAccess;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.UploadHRVParams;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

/**
 * Receives callbacks from the Notifiers hub for frame rate, HR, heartbeats, RR intervals, signal
 * stability, red detection, duration milestones, BLE device events, coherence and HF values. It is
 * also the SurfaceHolder.Callback that initCameraNoNewThread registers on the preview surface, so
 * surfaceChanged is what actually starts the buffered preview on that path.
 */
public class FragmentPPG extends Fragment implements Notifiers.FrameRateListener, Notifiers.HRPPGListener, Notifiers.StabileSignalListener,
        Notifiers.HBPPGListener, Notifiers.StartedProcessingListener, View.OnClickListener, SurfaceHolder.Callback, Notifiers.InRedListener,
        Notifiers.AnalysisDurationNotifier, Notifiers.StartedCapturingListener, Notifiers.BleHRVFoundListenerI,
        Notifiers.CoherenceListenerI, Notifiers.HFListenerI, Notifiers.BLENotifyI {
    private static final String TAG = "CTB";
    /**
     * Log tag used only for the optional raw PPG and heartbeat dumps that onPause writes when the
     * "debugPPGLogcat" preference is on.
     */
    private static final String RAW = "RAW";
    /**
     * Static, so the handler thread, the surface callbacks and closeCamera all reach the same
     * instance; null means no camera is open, and closeCamera sets it back to null after release.
     */
    private static Camera camera;
    public static LogFile logFile;
    public static boolean loging;

    /**
     * Static preview surface and its holder; closeCamera removes this class's callbacks from the
     * holder and sets the holder to null.
     */
    private static SurfaceView preview;
    private static SurfaceHolder previewHolder;

    /**
     * The PPG graph, its series and its renderer are static, so they outlive a recreated fragment;
     * initGraph builds the graph only while it is null, and onResume detaches it from its old
     * parent before adding it again.
     */
    public static GraphicalView ppgGraph;
    /**
     * Public so other classes can reach it; within this class the series is only cleared, by
     * clearPPGSignalRealTimeGr.
     */
    public static XYSeries ppgSer = new XYSeries("Heart rate");
    public static XYMultipleSeriesRenderer ppgMultipleSerRenderer;

    private BreathingView breathingView;
    private BreathingView breathingViewTop;
    /**
     * Preview size chosen by configureCamera or initCameraCallback; initCameraNoNewThread sizes
     * its callback buffers from these, so they must be set before the buffers are allocated.
     */
    private int width;
    private int height;
    private Snackbar recoverySnack;
    /**
     * Created in initCameraCallback and handed to the preview holder; closeCamera removes it and
     * sets it to null.
     */
    SurfaceHolder.Callback surfaceCallback;

    /**
     * Cached inflated layout; onCreateView returns it unchanged on later calls, so the
     * findViewById lookups and listener wiring run once per fragment instance.
     */
    private View frView = null;
    private Dialog dialog = null;
    private ProgressBar progressBar = null;
    private ImageButton startStopBtn = null;
    private View cardioTrackLabPointerLayout = null;
    /**
     * Key into FragmentCardio.getHrPer for the cardio percentages; onResume reloads it from the
     * "cardioFormula" preference, default "b".
     */
    private String cardioFormula = "b";
    /**
     * Seconds of recording after which capture switches to analysis automatically; read from the
     * "autoAnalysisDuration" preference (default "30") and forced to 60 in HR recovery mode. A
     * value of 0 or less hides the analysis progress and turns off the threshold check in onHR.
     */
    private int autoAnalysisSwitch = 0;
    private ProgressBar analysisProgress = null;
    TextView emailLabel = null;
    TextView startLabel = null;
    TextView cardioZoneLabel = null;
    RelativeLayout startRecBtn = null;
    ProgressBar glavniProgress = null;
    private String cardioZone = "Out of Cardio Zone";
    private AlertDialog additionalRecordInfoDlg = null;

    /**
     * Step in milliseconds passed to BreathingMng.startIt for the breathing pacer.
     */
    private int stepMs = 40;
    /**
     * Formats the coherence frequency with at most two decimals and no forced leading zero, e.g.
     * 0.1 becomes ".1" and 1.234 becomes "1.23".
     */
    DecimalFormat coherenceFrequFormatter = new DecimalFormat(".##");
    /**
     * True once disableAutoAdjustmentCamera has locked exposure and white balance;
     * enableAutoAdjustmentCamera does nothing while it is false, and each new capture sets it back
     * to false.
     */
    private boolean disabledAutoAdj = false;
    private int lastFr = 0;
    /**
     * Cardio pointer mapping, set on the first HR value of a cardio recording: the chart width in
     * pixels, the 60% and 100% HR bounds, and the coefficients of the linear map from HR to pixel
     * offset.
     */
    int cardGrW = 0;
    int cardMin = 0;
    int cardMax = 0;
    float scaleCardioGrA = 0;
    float scaleCardioGrB = 0;
    private FloatingActionButton fab_record;
    /**
     * HR thresholds for 60, 70, 80, 90 and 100 percent from FragmentCardio.getHrPer, reloaded on
     * each onResume; checkActiveZone compares each HR against them.
     */
    private int cardioGr60, cardioGr70, cardioGr80, cardioGr90, cardioGr100;
    private ProgressBar coherenceProgress;
    private TextView coherencePercentLabel;
    private TextView coherenceFreqLabel;

    /**
     * True between startProgressDialog and endProgressDialog.
     */
    private boolean shownProgress = false;
    private View cardioGraphPointLayout;
    private View cardioLevelLab;
    private CheckBox logCh;


    private View pointerCardio;
    /**
     * Background looper thread used only by initCamera; the capture path started from onResume
     * opens the camera on the calling thread instead.
     */
    private CameraHandlerThread cameraHandlerThread;


    /**
     * Builds the view once and caches it. The BLE-found, HF and BLE-notify listeners are
     * registered here rather than in onResume, so onPause does not remove them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (frView != null) return frView;
        frView = inflater.inflate(R.layout.home_screen, container, false);
        // The toolbar belongs to the activity layout; this screen hides it, and onResume hides it
        // again after every return.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        startLabel = (TextView) frView.findViewById(R.id.startRecTxt);
        cardioZoneLabel = (TextView) frView.findViewById(R.id.cardioZoneTxt);
        startRecBtn = (RelativeLayout) frView.findViewById(R.id.startRecBtn);
        startRecBtn.setOnClickListener(this);
        glavniProgress = (ProgressBar) frView.findViewById(R.id.progressBarStart);
        // The animated setProgress(int, boolean) exists only from API 24 (N), so older devices use
        // the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            glavniProgress.setProgress(0, true);
        } else {
            glavniProgress.setProgress(0);
        }
        lab1 = (TextView) frView.findViewById(R.id.lab1);
        lab2 = (TextView) frView.findViewById(R.id.lab2);
        logCh = (CheckBox) frView.findViewById(R.id.logCh);
        frView.findViewById(R.id.clearImBtn).setOnClickListener(this);
        // The spinner is looked up in the activity layout, not in frView, so the fragment shares
        // it with the activity.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
        pointerCardio = frView.findViewById(R.id.pointerView);
        cardioLevelLab = frView.findViewById(R.id.cardioLevelLab);
        cardioTrackLabPointerLayout = frView.findViewById(R.id.cardioTrackLabPointerLayout);
        cardioGraphPointLayout = frView.findViewById(R.id.cardioGraphLayout);
        analysisProgress = (ProgressBar) frView.findViewById(R.id.analysisProgressRound);
        breathingView = (BreathingView) frView.findViewById(R.id.breathingView);
        breathingView.setOnClickListener(this);
        breathingViewTop = (BreathingView) frView.findViewById(R.id.breathingViewTop);
        breathingView.setOnClickListener(this);
        // The pacer first draws on the top breathing view; startCapturing and the clear button
        // later move it to the lower breathingView.
        BreathingMng.getInstance().setBreathingView(breathingViewTop);
        fab_record = (FloatingActionButton) frView.findViewById(R.id.fab_record);
        fab_record.setOnClickListener(this);

        Notifiers.getInstance().addBleHRVFoundListener(this);
        coherenceProgress = (ProgressBar) frView.findViewById(R.id.coherenceProgress);
        coherencePercentLabel = (TextView) frView.findViewById(R.id.coherencePercentLabel);
        coherenceFreqLabel = (TextView) frView.findViewById(R.id.coherenceFreqLabel);
        Notifiers.getInstance().addHFListener(this);
        Notifiers.getInstance().addBLENotify(this);

        return frView;
    }

    /**
     * onHR plots only HR values strictly between HR_MIN_GR and HR_MAX_GR, and initGraph uses the
     * same two values as the HR chart's Y range, so a value of 35 or 180 is dropped rather than
     * drawn on the edge.
     */
    private int HR_LEN = 60;
    private int HR_MIN_GR = 35;
    private int HR_MAX_GR = 180;
    private TextView lab1;
    private TextView lab2;
    /**
     * X position in seconds of the last HR point plotted; clearGraphs resets it to 0.
     */
    private float currInGraph = 0;

    /**
     * Locks portrait, then does one of three things: returns when a capture is still running,
     * opens the save dialog when HRVAnalysis holds unsaved data, or resets everything for a fresh
     * recording. A fresh start resets the processors, clears the graphs, registers the listeners
     * and reattaches the charts. It then loads the cardio thresholds, lays out the screen for
     * cardio or normal mode, and starts camera capture when the source is the camera.
     */
    @Override
    public void onResume() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        // A capture that survived a pause is left untouched; the resets below would otherwise
        // throw away the data being recorded.
        if (capturingInProcess) return;

        if (HRVAnalysis.getInstance().hasUnsavedData()) {
            Log.i(TAG, "onResume hasUnsavedData");
            // Skips the dialog when it is already on screen, so resuming while it shows does not
            // stop capture again or stack a second dialog.
            if (additionalRecordInfoDlg == null || !additionalRecordInfoDlg.isShowing()) {
                switchToAnalysis();
            }
            return;

        }


        // All four processors are reset before clearGraphs, so the new graphs start empty and no
        // processor still holds samples from the previous recording.
        PPGProcesInterpDeriv.getInstance().reset();
        HRVAnalysis.getInstance().reset();
        PPGProcess.getInstance().reset();
        ECGProces.getInstance().reset();

        clearGraphs();

        // Registered on each fresh resume and, except for the listeners that onPause keeps,
        // removed again in onPause. HRVAnalysis and PPGProcesInterpDeriv are registered directly
        // as well, so they receive heartbeats and stability events without going through this
        // fragment.
        Notifiers.getInstance().addHRPPGListener(this);
        Notifiers.getInstance().addHBPPGListener(this);
        Notifiers.getInstance().addFrameRateListener(this);
        Notifiers.getInstance().addStabileSignalListener(this);
        Notifiers.getInstance().addStabileSignalListener(PPGProcesInterpDeriv.getInstance());
        Notifiers.getInstance().addStartedProcessingListener(this);
        Notifiers.getInstance().addHBPPGListener(HRVAnalysis.getInstance());
        Notifiers.getInstance().addInRedNotifier(this);
        Notifiers.getInstance().addAnalysisDurationNotifier(this);
        Notifiers.getInstance().addStartedCapturingListener(this);
        Notifiers.getInstance().addCoherenceListener(this);

        // The charts live in fields that outlive the view, and a View can have only one parent, so
        // each chart is detached from its old LinearLayout before initGraph adds it to the new
        // container; adding a child that still has a parent throws IllegalStateException.
        try {
            if (hrGraph != null) {
                if (hrGraph.getParent() != null) {
                    ((LinearLayout) hrGraph.getParent()).removeView(hrGraph);
                }
            }
            if (rrScatterGraph != null) {
                if (rrScatterGraph.getParent() != null) {
                    ((LinearLayout) rrScatterGraph.getParent()).removeView(rrScatterGraph);
                }
            }
            if (hfGraph != null) {
                if (hfGraph.getParent() != null) {
                    ((LinearLayout) hfGraph.getParent()).removeView(hfGraph);
                }
            }
            if (ppgGraph != null) {
                if (ppgGraph.getParent() != null) {
                    ((LinearLayout) ppgGraph.getParent()).removeView(ppgGraph);
                }
            }
            initGraph();
        } catch (Exception e) {
            Log.w(TAG, "error remove view: " + e.getMessage(), e);
        }
        try {
            // The same getHrPer results are also written to the four zone labels; the catch keeps
            // a bad preference or a missing label from stopping the rest of onResume.
            cardioFormula = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("cardioFormula", "b");
            cardioGr60 = FragmentCardio.getHrPer(getActivity(), cardioFormula, 60);
            cardioGr70 = FragmentCardio.getHrPer(getActivity(), cardioFormula, 70);
            cardioGr80 = FragmentCardio.getHrPer(getActivity(), cardioFormula, 80);
            cardioGr90 = FragmentCardio.getHrPer(getActivity(), cardioFormula, 90);
            cardioGr100 = FragmentCardio.getHrPer(getActivity(), cardioFormula, 100);

            ((TextView) getActivity().findViewById(R.id.cardioGr60)).setText(Integer.toString(FragmentCardio.getHrPer(getActivity(), cardioFormula, 60)));
            ((TextView) getActivity().findViewById(R.id.cardioGr70)).setText(Integer.toString(FragmentCardio.getHrPer(getActivity(), cardioFormula, 70)));
            ((TextView) getActivity().findViewById(R.id.cardioGr80)).setText(Integer.toString(FragmentCardio.getHrPer(getActivity(), cardioFormula, 80)));
            ((TextView) getActivity().findViewById(R.id.cardioGr90)).setText(Integer.toString(FragmentCardio.getHrPer(getActivity(), cardioFormula, 90)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cardio mode shrinks the preview strip to 17 dp and adds a 20 dp top margin to its
        // container to leave room for the cardio graph; normal mode uses 35 dp and no margin.
        if (HRVAnalysis.getInstance().isInCardioRec()) {
            Log.i("CTBNEW", "SNIMAMO KAO KARDIO " + cardioGr60 + " " + cardioGr70 + " " + cardioGr80 + " " + cardioGr90);
            invisibleView(cardioTrackLabPointerLayout);
            cardioZoneLabel.setVisibility(View.VISIBLE);
            frView.findViewById(R.id.cardioGraph).setVisibility(View.VISIBLE);

            frView.findViewById(R.id.previewSurfaceView).getLayoutParams().height = (int) convertDpToPixel(17);
            LinearLayout cardioGraphlayout = (LinearLayout) frView.findViewById(R.id.surfaceViewLayout);
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) cardioGraphlayout.getLayoutParams();
            relativeParams.setMargins(0, (int) convertDpToPixel(20), 0, 0);  // left, top, right, bottom
            cardioGraphlayout.setLayoutParams(relativeParams);
        } else {
            goneView(cardioTrackLabPointerLayout);
            frView.findViewById(R.id.cardioGraph).setVisibility(View.GONE);
            cardioZoneLabel.setText("Out of Cardio Zone");
            cardioZoneLabel.setVisibility(View.GONE);
            frView.findViewById(R.id.previewSurfaceView).getLayoutParams().height = (int) convertDpToPixel(35);
            LinearLayout cardioGraphlayout = (LinearLayout) frView.findViewById(R.id.surfaceViewLayout);
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) cardioGraphlayout.getLayoutParams();
            relativeParams.setMargins(0, 0, 0, 0);  // left, top, right, bottom
            cardioGraphlayout.setLayoutParams(relativeParams);
        }
        // Sets the maximum of both progress bars to the auto-analysis duration, or hides them when
        // the duration is 0 or less.
        showAnalysisProgress();
        //openCamera
        if (MainActivity.getInstance().getCapturingSource() == MainActivity.CapturingSource.CAMERA) {
            startCapturing();
        }

        getActivity().findViewById(R.id.hrScatterChartlayout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.howToScrollLayout).setVisibility(View.VISIBLE);

        fab_record.setImageResource(R.drawable.record_round);

        // The lower breathing view follows the "breathingInstructions" preference, which defaults
        // to shown.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("breathingInstructions", true)) {
            breathingView.setVisibility(View.VISIBLE);
        } else {
            breathingView.setVisibility(View.GONE);
        }
        if (HRVAnalysis.getInstance().isInRecoveryHR()) {
            // The recovery help appears until the user ticks its checkbox; the stored flag is the
            // opposite of the checkbox, so ticked means "don't show again".
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowHRRecoveryoHelp", true)) {
                View alertView = LayoutInflater.from(getContext()).inflate(R.layout.universal_help_dlg, null);
                final CheckBox userCheck = (CheckBox) alertView.findViewById(R.id.dlgUniversalHelpShowAgainCheck_box);

                new AlertDialog.Builder(getContext())
                        .setTitle("HR Recovery")
                        .setMessage("Heart Rate Recovery is a strong overall fitness level indicator.\n" +
                                "It is calculated as a difference in HR during excersise and one minute later.\n" +
                                "Good difference values are above 13 [BPM]")
                        .setView(alertView)
                        .setPositiveButton("Ok, got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                                        putBoolean("ShowHRRecoveryoHelp", !userCheck.isChecked()).commit();
                                dialog.dismiss();
                            }
                        }).show();

            }
        }

        frView.findViewById(R.id.clearImBtn).setVisibility(View.GONE);
        if (MainActivity.getInstance().getCapturingSource() == MainActivity.CapturingSource.BLE_HRV) {
            bleCapturingStartPrepareScreen();
        }
    }

    /**
     * Converts dp to pixels as dp * densityDpi / 160, e.g. 17 dp at 480 dpi gives 17 * 3 = 51 px;
     * callers cast the float to int, which truncates any fraction.
     */
    public static float convertDpToPixel(float dp) {
        return dp * (MainActivity.getContext().getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Each zone is a half-open range from one threshold up to the next. For example, with
     * cardioGr70 = 133 and cardioGr80 = 152, an HR of 140 gives "Aerobic" and an HR of exactly 152
     * gives "Anaerobic". Values below the 60% threshold or at or above the 100% threshold give
     * "Out of Cardio Zone".
     */
    public void checkActiveZone(int hr) {
        if (hr >= cardioGr60 && hr < cardioGr70) {
            cardioZoneLabel.setText("Warm Up");
        } else if (hr >= cardioGr70 && hr < cardioGr80) {
            cardioZoneLabel.setText("Aerobic");
        } else if (hr >= cardioGr80 && hr < cardioGr90) {
            cardioZoneLabel.setText("Anaerobic");
        } else if (hr >= cardioGr90 && hr < cardioGr100) {
            cardioZoneLabel.setText("VO2 Max");
        } else {
            cardioZoneLabel.setText("Out of Cardio Zone");
        }
    }

    private void showCardioTracking() {
        visibleView(cardioGraphPointLayout);
        visibleView(cardioTrackLabPointerLayout);
        visibleView(pointerCardio);
    }

    private void hideCardioTracking() {
        goneView(cardioGraphPointLayout);
        goneView(cardioTrackLabPointerLayout);
        goneView(pointerCardio);
    }

    /**
     * Null-tolerant and only writes the visibility when it differs; goneView and invisibleView
     * follow the same pattern with GONE and INVISIBLE.
     */
    private void visibleView(View v) {
        if (v != null) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    private void goneView(View v) {
        if (v != null) {
            if (v.getVisibility() != View.GONE) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void invisibleView(View v) {
        if (v != null) {
            if (v.getVisibility() != View.INVISIBLE) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException if the preference string is not a plain
     * integer. With "30", both bars get a maximum of 30, so the whole seconds onHR feeds them fill
     * the bars exactly when the auto-switch threshold is reached.
     */
    private void showAnalysisProgress() {
        autoAnalysisSwitch = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("autoAnalysisDuration", "30"));

        // HR recovery always measures one minute, whatever the preference says.
        if (HRVAnalysis.getInstance().isInRecoveryHR()) {
            autoAnalysisSwitch = 60;
        }
        if (autoAnalysisSwitch > 0 && analysisProgress != null) {
            analysisProgress.setMax(autoAnalysisSwitch);
            glavniProgress.setMax(autoAnalysisSwitch);
        } else {
            hideAnalysisProgress();
        }
    }

    /**
     * Also resets the main progress to 0 so the next recording starts from an empty bar; the clear
     * button is hidden even when analysisProgress is null.
     */
    private void hideAnalysisProgress() {
        if (analysisProgress != null) {
            analysisProgress.setVisibility(View.GONE);
            glavniProgress.setProgress(0);
        }
        goneView(frView.findViewById(R.id.clearImBtn));
    }

    /**
     * Returns early while capturing so the recording continues in the background. Otherwise it
     * leaves recovery and cardio modes and removes the listeners this fragment added for itself.
     * The InRed, duration, started-capturing and BLE listeners, and the direct registrations of
     * HRVAnalysis and PPGProcesInterpDeriv, are not removed here.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (capturingInProcess) return;

        HRVAnalysis.getInstance().setInRecoveryHR(false);
        HRVAnalysis.getInstance().setInCardioRec(false);
        Notifiers.getInstance().removeHRPPGListener(this);
        Notifiers.getInstance().removeHBPPGListener(this);
        Notifiers.getInstance().removeFrameRateListener(this);
        Notifiers.getInstance().removeStabileSignalListener(this);
        Notifiers.getInstance().removeStartedProcessingListener(this);
        Notifiers.getInstance().removeCoherenceListener(this);
        // Debug dump: each raw PPG sample as time and value, then each heartbeat timestamp with
        // its gap to the previous one, 0 for the first, e.g. beats at 1000 and 1820 log "1820
        // 820".
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("debugPPGLogcat", false)) {
            Log.d(RAW, "ppg raw:");
            for (int i = 0; i < PPGProcesInterpDeriv.getInstance().getPPGRaw().size(); i++) {
                Log.d(RAW, PPGProcesInterpDeriv.getInstance().getPPGRaw().get(i).time + "\t" + PPGProcesInterpDeriv.getInstance().getPPGRaw().get(i).val);
            }
            Log.d(RAW, "HB raw:");
            for (int i = 0; i < HRVAnalysis.getInstance().getRs().size(); i++) {
                Log.d(RAW, new StringBuilder(HRVAnalysis.getInstance().getRs().get(i).toString()).append(" ").append(
                        i > 0 ? (HRVAnalysis.getInstance().getRs().get(i) - HRVAnalysis.getInstance().getRs().get(i - 1)) : 0).toString());
            }
        }

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        analysisProgress.setVisibility(View.GONE);
        glavniProgress.setProgress(0);
        startLabel.setText("Detecting pulse");
        // The screen-dim lock is released 3 s later on a Timer thread rather than at once.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                PowerMngAccess.releaseDoNotDimScreen();
            }
        }, 3000);
        // The breathing pacer stops on every non-capturing pause.
        BreathingMng.getInstance().stopIt();

    }

    /**
     * HandlerThread that is started in its constructor so getLooper() is valid when the Handler is
     * built; openCamera posts its work to that looper, so Camera.open and the setup run off the UI
     * thread and the camera delivers its callbacks to this thread's event loop.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        public CameraHandlerThread(String name) throws InterruptedException {
            super(name);
            start();
            mHandler = new Handler(getLooper());
        }

        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the open, so a failed Camera.open leaves the shared field
                    // null rather than pointing at an old camera.
                    camera = null;
                    try {
                        Log.d(TAG, "opening camera in new thread");
                        camera = Camera.open();
                        try {
                            // Runs on the background thread, so getActivity() must still be
                            // attached when the posted work executes; an exception here is logged
                            // by the inner catch and leaves the camera open without a preview.
                            preview = (SurfaceView) getActivity().findViewById(R.id.previewSurfaceView);

                            previewHolder = preview.getHolder();
                            previewHolder.addCallback(surfaceCallback);
                            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


                            // The display, the frame callback (PPGProcesInterpDeriv, without
                            // buffers) and the parameters are all set before startPreview, so the
                            // first frames already arrive with the torch, ISO and preview size in
                            // place.
                            camera.setPreviewDisplay(previewHolder);
                            camera.setPreviewCallback(PPGProcesInterpDeriv.getInstance());
                            configureCamera();
                            camera.startPreview();


                            Log.d(TAG, "previewHolder: " + previewHolder);
                            Log.d(TAG, "startPreview new th..");
                        } catch (Exception ex) {
                            Log.w(TAG, "error btn start: " + ex.getMessage(), ex);
                        }
                    } catch (Exception ex) {
                        // Releases whatever was opened and interrupts the handler thread, so the
                        // thread does not stay alive after a failed open.
                        Log.w(TAG, "error opening camera in new thread: " + ex.getMessage(), ex);
                        try {
                            camera.release();
                            camera = null;
                        } catch (Exception ex2) {
                            Log.w(TAG, "error release camera in new thread: " + ex.getMessage(), ex);
                        }
                        CameraHandlerThread.this.interrupt();
                    }
                }
            });
        }
    }

    /**
     * Writes a debug file named after the "debugName" preference, default "tester", and returns
     * without writing when there is no write permission. PPG values are shifted so that the
     * smallest becomes 0, e.g. 512, 507 and 520 become 5, 0 and 13. The heartbeats follow, each
     * with its gap to the previous beat.
     */
    private void logDataToFile() {
        if (!Util.checkWritePermission()) {
            return;
        }
        LogFile ecgLogFile = new LogFile("ecg4everybody_" + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("debugName", "tester"));
        ecgLogFile.commitToFile("ppg\r\ntimestamp\tvalue\r\n");
        double minval = Double.MAX_VALUE;
        for (int i = 0; i < PPGProcess.getInstance().getPpgRawLen(); i++) {
            if (PPGProcess.getInstance().getPpgRaw()[i][1] < minval) minval = PPGProcess.getInstance().getPpgRaw()[i][1];
        }
        for (int i = 0; i < PPGProcess.getInstance().getPpgRawLen(); i++) {
            ecgLogFile.commitToFile(PPGProcess.getInstance().getPpgRaw()[i][0] + "\t" + (PPGProcess.getInstance().getPpgRaw()[i][1] - minval) + "\r\n");
        }
        ecgLogFile.commitToFile("\r\n\r\nHeartbeats raw:\r\ntimestamp\tRR\r\n");
        for (int i = 0; i < HRVAnalysis.getInstance().getRs().size(); i++) {
            ecgLogFile.commitToFile(new StringBuilder(HRVAnalysis.getInstance().getRs().get(i).toString()).append("\t").append(
                    i > 0 ? (HRVAnalysis.getInstance().getRs().get(i) - HRVAnalysis.getInstance().getRs().get(i - 1)) : 0).toString());
            ecgLogFile.commitToFile("\r\n");
        }
        ecgLogFile.closeECGFile();
    }

    /**
     * Runs the UI work on the main thread because the callback can come from another thread. The
     * first value replaces the detecting spinner with the bar, e.g. 72 and 0.1 show "72%" and
     * ".1Hz".
     */
    @Override
    public void onCoherence(final int coherence, final double coherenceFreq) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frView.findViewById(R.id.coherenceProgressSpinner).setVisibility(View.INVISIBLE);
                coherenceProgress.setVisibility(View.VISIBLE);
                coherenceProgress.setProgress(coherence);
                coherencePercentLabel.setText(coherence + "%");
                coherenceFreqLabel.setText(coherenceFrequFormatter.format(coherenceFreq) + "Hz");
            }
        });
    }

    /**
     * Appends one (frequency, HF) point per call and repaints when the HF chart exists; with the
     * Poincaré chart selected instead, the point is still stored in hfSer.
     */
    @Override
    public void onHF(double freq, double hf) {
        Log.d(TAG, "onHF:" + freq + " hf:" + hf);
        hfSer.add(freq, hf);
        if (hfGraph != null) {
            hfGraph.repaint();
        } else {
            Log.w(TAG, "hfGraph is NULL");
        }

    }


    /**
     * Shows the wait panel, closes any open camera, schedules the no-dim request for 5 s later,
     * then opens the camera on a fresh handler thread. Frames on this path go to
     * PPGProcesInterpDeriv through the unbuffered callback.
     */
    private void initCamera() {
        startProgressDialog("opening camera..", "");
        if (camera != null) {
            closeCamera();
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                PowerMngAccess.requestDoNotDimScreen(getActivity());
            }
        }, 5000);

        // Each new camera session starts with auto exposure and white balance unlocked.
        disabledAutoAdj = false;
        try {
            Log.d(TAG, "starting CMEARA_TH..");
            cameraHandlerThread = new CameraHandlerThread("CMEARA_TH");
            cameraHandlerThread.openCamera();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "error initCamera : " + e.getMessage(), e);
        }
    }

    /**
     * Sets each PPGProcesInterpDeriv filter from a boolean preference; "minus_filter" and
     * "mov_avg" default to on, and all the others default to off.
     */
    private void enableFilters() {
        PPGProcesInterpDeriv.getInstance().enableDeriv1(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("deriv1Filt", false));
        PPGProcesInterpDeriv.getInstance().enableDeriv1_3(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("deriv13Filt", false));
        PPGProcesInterpDeriv.getInstance().enableDeriv1_5(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("deriv15Filt", false));
        PPGProcesInterpDeriv.getInstance().enableRezonator(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("rezonatorFilt", false));
        PPGProcesInterpDeriv.getInstance().enableDCRemove(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("dceRem", false));
        PPGProcesInterpDeriv.getInstance().enableBaseLineSubstr(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("substrFromDc", false));
        PPGProcesInterpDeriv.getInstance().enableNF(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("nf_filter", false));
        PPGProcesInterpDeriv.getInstance().enableMinusFilter(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("minus_filter", true));
        PPGProcesInterpDeriv.getInstance().enableMA4(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("mov_avg", true));
    }

    /**
     * Synchronous camera setup used by startCapturing. It shows the preview and PPG chart, resets
     * PPGProcess, opens and configures the camera, and registers this fragment on the preview
     * holder. It then queues 39 buffers of width * height * bits-per-pixel / 8 bytes, e.g. 176 x
     * 144 in a 12-bit format gives 38016 bytes each. Frames go to PPGProcess through the buffered
     * callback, so each buffer is reused once the processor hands it back.
     */
    public void initCameraNoNewThread() {
        if (camera != null) {
            closeCamera();
        }
        try {
            frView.findViewById(R.id.previewSurfaceView).setVisibility(View.VISIBLE);
            frView.findViewById(R.id.PPGChartlLayout).setVisibility(View.VISIBLE);
            // Reset before the open so no samples from an earlier session mix with the new frames.
            PPGProcess.getInstance().reset();
            camera = Camera.open();

            // Must run before the buffer loop below, because it sets width and height, which size
            // the buffers.
            configureCamera();

            preview = (SurfaceView) frView.findViewById(R.id.previewSurfaceView);

            previewHolder = preview.getHolder();
            previewHolder.addCallback(this);
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        } catch (Exception ex) {
            Log.w(TAG, "error initCameraNoNewThread: " + ex.getMessage());
        }


        try {
            camera.setPreviewTexture(new SurfaceTexture(0));

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            // If any step from here to startPreview throws, the record button shows the record
            // icon again so the UI does not claim a capture is running.
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallbackWithBuffer(PPGProcess.getInstance());
            Log.d(TAG, "init buff: " + width * height * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8);
            for (int i = 0; i < 39; i++) {
                camera.addCallbackBuffer(new byte[width * height
                        * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8]);
            }
            Thread.sleep(100);
            camera.startPreview();
        } catch (Exception ex) {
            Log.w(TAG, "error start after initCameraNoNewThread: " + ex.getMessage());
            fab_record.setImageResource(R.drawable.record_round);
        }
    }

    /**
     * Reads the current parameters, or shows a snackbar and returns without changes when they
     * cannot be read. It then applies the highest ISO, turns off video stabilization and sets up
     * the torch, picks the preview size with the smallest pixel area and passes it to both PPG
     * processors, and finally writes all parameters back to the camera.
     */
    private void configureCamera() {
        Camera.Parameters prams = null;
        try {
            prams = camera.getParameters();
            Log.d(TAG, "cam prams: " + prams.flatten());
        } catch (Exception e) {
            Snackbar.make(getView(), "Camera not available, try later", Snackbar.LENGTH_LONG).show();
            Log.w(TAG, "error get parameters: " + e.getMessage());
            return;
        }
        setHighestISO(prams);
        disableVideoStab(prams);
        torchFlash(prams);


        // Starting value only: the loop below replaces it with the first supported size, since any
        // area is below Integer.MAX_VALUE, so it survives only when the supported list is empty.
        Camera.Size tmpSize = prams.getPreferredPreviewSizeForVideo();

        // pick the smallest supported preview size
        int area = Integer.MAX_VALUE;
        for (Camera.Size size : prams.getSupportedPreviewSizes()) {
            try {
                // Strict less-than keeps the first size found among equal areas; e.g. from 640 x
                // 480 (307200) and 176 x 144 (25344), 176 x 144 wins.
                if (size.width * size.height < area) {
                    tmpSize = size;
                    area = size.width * size.height;
                }
            } catch (Exception ex) {

            }
        }

        if (tmpSize != null) {
            try {
                prams.setPreviewSize(tmpSize.width, tmpSize.height);
                width = tmpSize.width;
                height = tmpSize.height;
                // Both processors get the size, because either may receive the frames depending on
                // which setup path opened the camera.
                PPGProcesInterpDeriv.getInstance().setWidthHeight(width, height);
                PPGProcess.getInstance().setWidthHeight(width, height);
            } catch (Exception e) {
                Log.w(TAG, "error setPreviewSize: " + e.getMessage());
            }
            Log.d(TAG, "Using width=" + tmpSize.width + " height=" + tmpSize.height);
        }

        camera.setParameters(prams);
        Log.d(TAG, "cam open prams: " + prams.flatten());
    }


    /**
     * Only logs; the preview is started in surfaceChanged, once the surface has a size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated: " + surfaceHolder + " " + surfaceHolder.getSurface());
    }


    /**
     * Starts the buffered preview once the surface exists. The last two arguments are the surface
     * width and height, and they size 15 more callback buffers before configureCamera and
     * startPreview. Nothing happens while the camera or the holder's surface is missing.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.d(TAG, "surfaceChanged : " + ((previewHolder != null) ? previewHolder.getSurface() : "previewHolder is null"));

        try {


            if (camera != null && previewHolder != null && previewHolder.getSurface() != null) { // check for null

                Log.d(TAG, "starting preview..");
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallbackWithBuffer(PPGProcess.getInstance());
                for (int j = 0; j < 15; j++)
                    camera.addCallbackBuffer(new byte[i1 * i2
                            * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8]);
                configureCamera();
                camera.startPreview();

            }
        } catch (Exception ex) {
            Log.w(TAG, "error open camera: " + ex.getMessage(), ex);
        }

    }


    /**
     * The surface is gone, so the camera is fully closed rather than only stopped; the catch keeps
     * a failure in closeCamera from escaping the surface callback.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceDestroyed");
        try {
            closeCamera();
        } catch (Exception ex) {
            Log.w(TAG, "error surfaceDestroyed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Keeps the torch, stabilization and ISO settings, then locks auto exposure and auto white
     * balance where the device supports the locks. Those lock calls exist from API 14
     * (ICE_CREAM_SANDWICH). Sets disabledAutoAdj and passes the parameters to
     * PPGProcesInterpDeriv.updateCameraParams; within this method only setHighestISO calls
     * camera.setParameters.
     */
    private void disableAutoAdjustmentCamera() {
        Log.d(TAG, "disableAutoAdjustmentCamera..");
        try {
            if (camera != null) {
                Camera.Parameters camParams = camera.getParameters();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    torchFlash(camParams);
                    disableVideoStab(camParams);
                    setHighestISO(camParams);
                    if (camParams.isAutoExposureLockSupported()) {
                        camParams.setAutoExposureLock(true);
                    }
                    if (camParams.isAutoWhiteBalanceLockSupported()) {
                        camParams.setAutoWhiteBalanceLock(true);
                    }
                    disabledAutoAdj = true;
                    PPGProcesInterpDeriv.getInstance().updateCameraParams(camParams);
                    Log.d(TAG, "disableAutoAdj: " + camParams.flatten());
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "error disableAutoAdjustmentCamera camera: " + ex.getMessage(), ex);
        }
    }

    /**
     * Clears only the locks that are currently set, reapplies torch, stabilization and ISO, sets
     * exposure compensation through setHighExpos, and resets disabledAutoAdj.
     */
    private void enableAutoAdjustmentCamera() {
        Log.d(TAG, "enableAutoAdjustmentCamer..");
        // This only undoes a previous disableAutoAdjustmentCamera. Without that, there is nothing
        // to unlock.
        if (!disabledAutoAdj) return;
        if (camera == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Camera.Parameters camParams = camera.getParameters();
                if (camParams.isAutoExposureLockSupported()) {
                    if (camParams.getAutoExposureLock()) {
                        camParams.setAutoExposureLock(false);
                    }
                }
                if (camParams.isAutoWhiteBalanceLockSupported()) {
                    if (camParams.getAutoWhiteBalanceLock()) {
                        camParams.setAutoWhiteBalanceLock(false);
                    }
                }
                torchFlash(camParams);
                disableVideoStab(camParams);
                setHighestISO(camParams);
                setHighExpos(camParams);
                disabledAutoAdj = false;
                Log.d(TAG, "enabledAutoAdj: " + camParams.flatten());
            } catch (Exception ex) {
                Log.w(TAG, "error enableAutoAdjustmentCamer camera: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Alternative setup that feeds PPGProcesInterpDeriv through the unbuffered preview callback.
     * With no camera it only shows "Camera not available" and stops. Otherwise it attaches surface
     * callbacks that stop or reattach the camera, turns on the torch when the device reports a
     * flash, picks the smallest preview size, applies the parameters and starts the preview.
     */
    private void initCameraCallback() {
        Log.d(TAG, "initCameraCallback..");
        if (camera == null) {
            startProgressDialog("Camera not available", "Try start later");
            getActivity().setProgressBarIndeterminateVisibility(false);
            return;
        }


        preview = (SurfaceView) getActivity().findViewById(R.id.previewSurfaceView);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Surface callback for this path: destroying the surface stops and releases the camera,
        // and a size change reattaches the display, skipped while the surface is not yet ready.
        surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder arg0) {
                try {
                    camera.stopPreview();
                    camera.release();
                } catch (Exception e) {
                    Log.d("ERROR", "Camera error on surfaceCreated " + e.getMessage(), e);
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {

                if (holder.getSurface() == null) {
                    // preview surface does not exist
                    Log.d(TAG, "surface not ready..");
                    return;
                }

                try {
                    camera.setPreviewDisplay(holder);

                } catch (Exception e) {
                    Log.d("ERROR", "Camera error on surfaceChanged " + e.getMessage());
                }
            }
        };

        try {
            previewHolder.addCallback(surfaceCallback);
            camera.setPreviewCallback(PPGProcesInterpDeriv.getInstance());
            Log.d(TAG, "addCallback setPreviewCallback..");
        } catch (Exception e) {
            Log.w(TAG, "error setPreviewCallback addCallback: " + e.getMessage());
        }

        Camera.Parameters prams = null;
        try {
            prams = camera.getParameters();
        } catch (Exception e) {
            Snackbar.make(getView(), "Camera not available, try later", Snackbar.LENGTH_LONG).show();
            Log.w(TAG, "error get parameters: " + e.getMessage());
            return;
        }

        // Torch is requested only when the package manager reports a camera flash; otherwise the
        // camera runs without extra light.
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            try {
                prams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } catch (Exception e) {
                Log.w(TAG, "error setFlashMode: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "No Flash..");
        }

        // Same smallest-area choice as in configureCamera, but starting from null, so no preview
        // size is set when the supported list is empty; only PPGProcesInterpDeriv is given the
        // size here.
        Camera.Size minSize = null;
        int area = Integer.MAX_VALUE;
        for (Camera.Size size : prams.getSupportedPreviewSizes()) {
            try {
                if (size.width * size.height < area) {
                    minSize = size;
                    area = size.width * size.height;
                }
            } catch (Exception ex) {

            }
        }

        if (minSize != null) {
            try {
                prams.setPreviewSize(minSize.width, minSize.height);
                width = minSize.width;
                height = minSize.height;
                PPGProcesInterpDeriv.getInstance().setWidthHeight(width, height);
            } catch (Exception e) {
                Log.w(TAG, "error setPreviewSize: " + e.getMessage());
            }
            Log.d(TAG, "Using width=" + minSize.width + " height=" + minSize.height);
        }

        Log.d(TAG, "Preview format: " + prams.getPreviewFormat());
        List<Integer> sup = prams.getSupportedPreviewFormats();
        for (int i = 0; i < sup.size(); i++) {
            Log.d(TAG, "supported format: " + sup.get(i));
        }

        Log.d(TAG, "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
        Log.d(TAG, "Build.VERSION.SDK: " + Build.VERSION.SDK);
        Log.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

        try {
            camera.setParameters(prams);
        } catch (Exception e) {
            Log.w(TAG, "error setParameters: " + e.getMessage(), e);
        }

        Log.d(TAG, "preview for 2.1 ssettings..");


        getActivity().findViewById(R.id.previewSurfaceView).setVisibility(View.VISIBLE);
        try {
            Log.d(TAG, "starting preview..");
            camera.startPreview();
        } catch (Exception ex) {
            Log.w(TAG, "error startPreview: " + ex.getMessage());
        }

    }

    /**
     * Stops the breathing pacer even when no camera is open. With a camera it writes the optional
     * debug file, removes both surface callbacks from the holder, detaches the display and both
     * frame callbacks, then stops, releases and nulls the camera. Each step has its own try, so a
     * failure in one still lets the release run.
     */
    public void closeCamera() {
        BreathingMng.getInstance().stopIt();
        if (camera != null) {
            try {
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("debugPPGFile", false)) {
                    logDataToFile();
                }
            } catch (Exception ex) {
                Log.w(TAG, "error logDataToFile: " + ex.getMessage(), ex);
            }
            try {
                if (previewHolder != null) {
                    if (surfaceCallback != null) {
                        previewHolder.removeCallback(surfaceCallback);
                    }
                    // Removes this fragment too, since initCameraNoNewThread registers it on the
                    // same holder.
                    previewHolder.removeCallback(this);
                    surfaceCallback = null;
                    previewHolder = null;
                }
            } catch (Exception ex) {
                Log.w(TAG, "error previewHolder.removeCallback: " + ex.getMessage(), ex);
            }
            try {
                camera.setPreviewDisplay(null);
            } catch (Exception ex) {
                Log.w(TAG, "error camera.setPreviewDisplay: " + ex.getMessage(), ex);
            }
            // Frame callbacks are cleared before stopPreview, so the processors get no more frames
            // once teardown has started.
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }

    @Override
    public void onFPS(int fps) {
        Log.d(TAG, "fps: " + fps);
    }


    /**
     * Plots HR values strictly between 35 and 180 at x equal to the whole seconds since recording
     * start. getLengthMs() is divided as an integer, e.g. 12750 ms gives 12 s. Both progress bars
     * get the same elapsed seconds, and the recording switches to analysis once its length passes
     * autoAnalysisSwitch seconds, e.g. after 30000 ms for 30. All of this runs before the
     * visibility check; only the label and cardio-pointer updates are skipped when the fragment is
     * hidden.
     */
    @Override
    public void onHR(final int hr) {
        Log.d(TAG, "hr: " + hr);
        if (hr > 0) {
            if (hr > HR_MIN_GR && hr < HR_MAX_GR) {
                float seconds = HRVAnalysis.getInstance().getLengthMs() / 1000;
                currInGraph = seconds;
                hrSer.add(seconds, hr);

                hrGraph.repaint();
            }
        }

        if (autoAnalysisSwitch > 0 && analysisProgress != null) {
            int elapsedSec = HRVAnalysis.getInstance().getLengthMs() / 1000;
            Log.i("CTBNEW", "ANALIZA PROCENAT " + elapsedSec);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                analysisProgress.setProgress(elapsedSec, true);
                glavniProgress.setProgress(elapsedSec, true);
            } else {
                analysisProgress.setProgress(elapsedSec);
                glavniProgress.setProgress(elapsedSec);
            }
            if (autoAnalysisSwitch > 0 && HRVAnalysis.getInstance().getLengthMs() > autoAnalysisSwitch * 1000) {
                switchToAnalysis();
            }
        }

        if (!this.isVisible()) return;
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // The first HR value while the how-to panel is showing swaps it for the charts.
                if (frView.findViewById(R.id.howToScrollLayout).getVisibility() != View.GONE) {
                    endProgressDialog();
                }

                startLabel.setText("HR: " + String.valueOf(hr) + " bpm");
                checkActiveZone(hr);

                if (HRVAnalysis.getInstance().isInCardioRec()) {
                    try {
                        // A width of 0 means the mapping is not set yet, so it is computed on the
                        // first cardio HR and then reused. The map is x = A * hr + B with A = W /
                        // (max - min) and B = -A * min, so hr = min lands at 0 and hr = max at W.
                        // For example, W = 1000, min = 110 and max = 183 give A ≈ 13.70 and B ≈
                        // -1506.8, so HR 150 maps to about 548 px and a shift of about 488 px
                        // after subtracting pointerW.
                        if (cardGrW == 0) {
                            cardGrW = getActivity().findViewById(R.id.hrScatterChartlayout).getWidth();
                            cardMin = FragmentCardio.getHrPer(getContext(), cardioFormula, 60);
                            cardMax = FragmentCardio.getHrPer(getContext(), cardioFormula, 100);

                            scaleCardioGrA = (((float) cardGrW) / ((float) (cardMax - cardMin)));
                            scaleCardioGrB = ((float) -cardGrW / (cardMax - cardMin)) * cardMin;
                            Log.d(TAG, "cardio init: " + cardGrW + " " + cardMin + " " + cardMax + " a:" + scaleCardioGrA + " b:" + scaleCardioGrB);
                            pointerW = 60;
                        }
                        // Bounds are exclusive, so an HR exactly at the 60% or 100% value hides
                        // the pointer label instead of placing it at the chart edge.
                        if (cardGrW > 0 && hr > cardMin && hr < cardMax) {
                            visibleView(cardioTrackLabPointerLayout);
                            float shift = scaleCardioGrA * hr + scaleCardioGrB - pointerW;

                            int[] location = new int[2];
                            pointerCardio.getLocationInWindow(location);

                            Log.d(TAG, "cardio sh: " + shift + " " + cardGrW + " " + cardMin + " " + cardMax + " " + scaleCardioGrA + " " + pointerCardio.getWidth() + "x" + pointerCardio.getHeight() + " " + hr);

                            // Start and end are the same shift, so the pointer jumps to its new
                            // offset; setFillAfter keeps it drawn there after the 300 ms animation
                            // ends.
                            TranslateAnimation anim = new TranslateAnimation(shift, shift, 0, 0);
                            anim.setDuration(300);
                            anim.setFillAfter(true);
                            pointerCardio.startAnimation(anim);
                        } else {
                            invisibleView(cardioTrackLabPointerLayout);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "error anim: " + ex.getMessage(), ex);
                    }
                }
            }
        });
    }

    /**
     * Pixel amount subtracted from each pointer shift; set to 60 when the cardio mapping is first
     * computed.
     */
    int pointerW;


    /**
     * Shows the variance and HR in a debug snackbar and hides the wait panel on the UI thread.
     */
    @Override
    public void onStabileSignal(int varianceResult, int hr) {
        Log.d(TAG, "StabileSignal: " + varianceResult);
        Snackbar.make(getView(), "Stabile signal var:" + varianceResult + " hr: " + hr, Snackbar.LENGTH_LONG).show();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                endProgressDialog();
            }
        });
    }

    @Override
    public void onInstabileSignal(int varianceResult, int hr) {
        Log.d(TAG, "InstabileSignal: " + varianceResult + " " + hr);
    }

    @Override
    public void onUnexpectedPPGValue() {
    }

    /**
     * Not a real dialog: it shows the activity spinner, sets the action-bar title and message, and
     * swaps the chart area for the how-to panel with its wait spinner hidden. endProgressDialog
     * reverses these changes.
     */
    private void startProgressDialog(String title, String message) {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        ((TextView) getActivity().findViewById(R.id.howToDlgMsg)).setText(message);
        frView.findViewById(R.id.hrScatterChartlayout).setVisibility(View.GONE);
        frView.findViewById(R.id.howToScrollLayout).setVisibility(View.VISIBLE);
        frView.findViewById(R.id.waitSpinner).setVisibility(View.GONE);
        shownProgress = true;
    }

    /**
     * Only while the fragment is visible: hides the spinner, shows the charts and the recovery
     * text in recovery mode, or sizes the Poincaré area otherwise. Hides the scatter chart in
     * cardio and recovery modes. The clear button is shown even when the fragment is not visible.
     */
    private void endProgressDialog() {
        Log.d(TAG, "endProgressDialog");
        if (this.isVisible()) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            getActivity().findViewById(R.id.hrScatterChartlayout).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.howToScrollLayout).setVisibility(View.GONE);
            shownProgress = false;
            if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                getActivity().findViewById(R.id.hrRecoveryTxt).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.hrRecoveryTxt).setVisibility(View.GONE);
                fixPoincareGraphSizes();
            }
            if (HRVAnalysis.getInstance().isInCardioRec() || HRVAnalysis.getInstance().isInRecoveryHR()) {
                getActivity().findViewById(R.id.scatterChart).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.scatterChart).setVisibility(View.VISIBLE);
            }

        }
        visibleView(frView.findViewById(R.id.clearImBtn));
    }

    /**
     * The two most recent heartbeat timestamps, updated by onHB.
     */
    private long prevHbTs = 0;
    private long preevHbTs = 0;
    private long start = 0;

    /**
     * hrSer holds HR values from onHR; rrSer holds the HR derived from each RR interval in onRR.
     * Both are drawn on the HR chart.
     */
    private XYSeries hrSer = new XYSeries("Heart rate");
    private XYSeries rrSer = new XYSeries("RR rate");


    private GraphicalView hrGraph = null;
    private XYMultipleSeriesRenderer hrMultipleSerRenderer = null;

    /**
     * rrScatterSer holds Poincaré points (RR(n), RR(n+1)); rrBubbleSer is built from bubbleData
     * when capture stops; hfSer holds the HF values from onHF.
     */
    private XYSeries rrScatterSer = new XYSeries("Heart rate");
    private XYValueSeries rrBubbleSer = new XYValueSeries("Heart rate");
    private GraphicalView rrScatterGraph = null;
    private XYSeries hfSer = new XYSeries("High Frequencies");
    private GraphicalView hfGraph = null;
    private XYMultipleSeriesRenderer hfMultipleSerRenderer = null;

    /**
     * Shifts the previous timestamp down one slot before storing the new one, keeping the last two
     * beats.
     */
    @Override
    public void onHB(long ts) {
        Log.d(TAG, "onHB: " + ts);
        try {
            preevHbTs = prevHbTs;
            prevHbTs = ts;
        } catch (Exception ex) {
            Log.w(TAG, "error onHb: " + ex.getMessage(), ex);
        }
    }

    /**
     * These bounds are also the Poincaré chart's range on both axes.
     */
    int maxRR = 1600;
    int minRR = 300;
    int bubb = 40;
    /**
     * Each axis of the RR range 300–1600 ms is split into 40 ms cells, the last one 20 ms wide,
     * giving 33 rows and 33 columns. Each cell counts successive RR pairs, and the counts become
     * bubble sizes when capture stops.
     */
    int[][] bubbleData = new int[(maxRR - minRR + bubb - 1) / bubb][(maxRR - minRR + bubb - 1) / bubb];

    /**
     * Adds the pair to the Poincaré points and bubble counts only while the scatter chart exists.
     * Each interval also becomes an HR point, 60000 / interval with integer division, e.g. 800 ms
     * gives 75 bpm; an interval of 0 throws ArithmeticException, which the catch logs. When
     * recording time reaches the HR chart's X maximum, the axis grows by half, 30, 45, 67.5 and so
     * on, and the HF chart's axis grows with it. The first interval also hides the wait panel.
     */
    @Override
    public void onRR(int prevRR, int interval) {
        try {
            if (rrScatterGraph != null) {
                rrScatterSer.add(prevRR, interval);
                addBubble(prevRR, interval);
                rrScatterGraph.repaint();
            }
            rrSer.add(HRVAnalysis.getInstance().getLengthMs() / 1000, 60 * 1000 / interval);
            if (hrMultipleSerRenderer.getXAxisMax() <= (HRVAnalysis.getInstance().getLengthMs() / 1000)) {


                hrMultipleSerRenderer.setXAxisMax(hrMultipleSerRenderer.getXAxisMax() * 3d / 2d);
                if (hfGraph != null && hfMultipleSerRenderer != null) {
                    hfMultipleSerRenderer.setXAxisMax(hfMultipleSerRenderer.getXAxisMax() * 3d / 2d);
                }
            }
            if (frView.findViewById(R.id.howToScrollLayout).getVisibility() != View.GONE) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        endProgressDialog();
                    }
                });
            }


        } catch (Exception e) {
            Log.w(TAG, "error add Bubble: " + e.getMessage(), e);
        }


    }


    /**
     * Empties every series and the bubble counts and repaints the charts that exist; hfSer is
     * cleared only while the HF chart exists.
     */
    public void clearGraphs() {
        hrSer.clear();
        rrSer.clear();
        currInGraph = 0;
        rrScatterSer.clear();
        rrBubbleSer.clear();

        clearPPGSignalRealTimeGr();
        clearBubbleData();
        if (hrGraph != null) {
            hrGraph.repaint();
        }
        if (hfGraph != null) {
            hfSer.clear();
            hfGraph.repaint();
        }
        if (rrScatterGraph != null) {
            rrScatterGraph.repaint();
        }
    }

    /**
     * Cell index along one axis, e.g. 820 ms gives (820 - 300) / 40 = 13 and 1599 ms gives 32, the
     * last cell.
     */
    private int getBubbleIndex(int val) {
        return (val - minRR) / bubb;
    }

    /**
     * Strict bounds keep 300 and 1600 out, so both indexes stay within 0 to 32 and cannot overrun
     * the 33 x 33 array. The first index is the previous interval, the second the current one.
     */
    private void addBubble(int prevRR, int interval) {
        if (interval > minRR && interval < maxRR && prevRR > minRR && prevRR < maxRR) {
            Log.d(TAG, "getBubbleIndex: " + getBubbleIndex(interval) + " " + getBubbleIndex(prevRR) + " " + interval + " " + prevRR);
            bubbleData[getBubbleIndex(prevRR)][getBubbleIndex(interval)]++;
        }
    }

    /**
     * Builds each chart only while its field is null, then adds it to its current container. The
     * PPG trace is a transparent line chart with no axes or labels. The HR chart holds the
     * RR-derived series and the HR series. The third chart is either a Poincaré bubble-and-scatter
     * chart or an HF line chart, depending on the "track_hf_key" preference, and both go into the
     * scatterChart container.
     */
    private void initGraph() {

        if (ppgGraph == null) {
            XYSeriesRenderer ppgSerRenderer = new XYSeriesRenderer();
            ppgSerRenderer.setLineWidth(Util.dpToPxX(getContext(), 2.1f));

            ppgSerRenderer.setColor(Color.RED);

            ppgMultipleSerRenderer = new XYMultipleSeriesRenderer();
            ppgMultipleSerRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
            ppgMultipleSerRenderer.setShowLegend(false);
            ppgMultipleSerRenderer.setBackgroundColor(Color.argb(0, 0xff, 0, 0));
            ppgMultipleSerRenderer.setApplyBackgroundColor(true);
            ppgMultipleSerRenderer.setPanEnabled(false, false);
            ppgMultipleSerRenderer.setZoomEnabled(false, false);
            ppgMultipleSerRenderer.setXLabels(0);
            ppgMultipleSerRenderer.setYLabels(0);
            ppgMultipleSerRenderer.addSeriesRenderer(ppgSerRenderer);
            ppgMultipleSerRenderer.setShowAxes(false);

            ppgMultipleSerRenderer.setShowGridY(false);

            // achartengine margins are in the order top, left, bottom, right.
            ppgMultipleSerRenderer.setMargins(new int[]{20, -1, 10, 20});
            ppgMultipleSerRenderer.setYLabelsAlign(Paint.Align.LEFT);
            ppgMultipleSerRenderer.setYLabelsPadding(-10);


            XYMultipleSeriesDataset ppgDataset = new XYMultipleSeriesDataset();
            ppgDataset.addSeries(ppgSer);

            ppgGraph = ChartFactory.getLineChartView(getActivity().getApplicationContext(), ppgDataset, ppgMultipleSerRenderer);

        }
        try {
            ((LinearLayout) getActivity().findViewById(R.id.PPGChartlLayout)).addView(ppgGraph);
        } catch (Exception ex) {
            Log.w(TAG, "error adding hrGraph:" + ex.getMessage(), ex);
        }


        if (hrGraph == null) {
            XYSeriesRenderer hrSerRenderer = new XYSeriesRenderer();
            hrSerRenderer.setLineWidth(Util.dpToPxX(getContext(), 3.1f));
            hrSerRenderer.setColor(Color.RED);

            XYSeriesRenderer rrSerRenderer = new XYSeriesRenderer();
            rrSerRenderer.setLineWidth(Util.dpToPxX(getContext(), 2.5f));
            rrSerRenderer.setColor(Color.rgb(0xff, 0x80, 0x00));


            XYMultipleSeriesDataset hrDataset = new XYMultipleSeriesDataset();
            hrDataset.addSeries(rrSer);
            hrDataset.addSeries(hrSer);


            hrMultipleSerRenderer = new XYMultipleSeriesRenderer();
            hrMultipleSerRenderer.setYAxisMax(HR_MAX_GR);
            hrMultipleSerRenderer.setYAxisMin(HR_MIN_GR);
            hrMultipleSerRenderer.setChartTitle("Heart Rate");
            hrMultipleSerRenderer.setYTitle("[BPM]");
            hrMultipleSerRenderer.setAxesColor(Color.DKGRAY);
            hrMultipleSerRenderer.setXTitle("Time [s]");

            hrMultipleSerRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
            hrMultipleSerRenderer.setShowLegend(false);
            hrMultipleSerRenderer.setBackgroundColor(Color.WHITE);
            hrMultipleSerRenderer.setApplyBackgroundColor(true);
            hrMultipleSerRenderer.setPanEnabled(false, false);
            hrMultipleSerRenderer.setZoomEnabled(false, false);
            hrMultipleSerRenderer.setZoomEnabled(false, false);
            hrMultipleSerRenderer.setInScroll(true);

            hrMultipleSerRenderer.setChartTitleTextSize(getActivity().getResources().getDimension(R.dimen.graph_chart_text_size));
            hrMultipleSerRenderer.setAxisTitleTextSize(getActivity().getResources().getDimension(R.dimen.graph_axis_title_text_size));
            hrMultipleSerRenderer.setLabelsTextSize(getActivity().getResources().getDimension(R.dimen.graph_labels_text_size));

            int[] margins = new int[]{getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                    getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                    getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                    getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)};
            hrMultipleSerRenderer.setMargins(margins);


            hrMultipleSerRenderer.addSeriesRenderer(rrSerRenderer);
            hrMultipleSerRenderer.addSeriesRenderer(hrSerRenderer);

            hrGraph = ChartFactory.getLineChartView(getActivity().getApplicationContext(), hrDataset, hrMultipleSerRenderer);
        }
        // Runs even when the chart already existed, so each resume resets the X axis to the
        // current duration, or to 15 s when auto-analysis is off, undoing any growth from onRR.
        if (hrGraph != null) {
            final String autoAnalysisDuration = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("autoAnalysisDuration", "30");
            autoAnalysisSwitch = Integer.parseInt(autoAnalysisDuration);
            if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                autoAnalysisSwitch = 60;
            }
            Log.d(TAG, "autoAnalysisSwitch: " + autoAnalysisSwitch + " autoAn: " + autoAnalysisDuration);
            if (autoAnalysisSwitch > 0) {
                hrMultipleSerRenderer.setXAxisMax(autoAnalysisSwitch);
            } else {
                hrMultipleSerRenderer.setXAxisMax(15);
            }
        }
        try {
            ((LinearLayout) getActivity().findViewById(R.id.hrChart)).addView(hrGraph);
        } catch (Exception ex) {
            Log.w(TAG, "error adding hrGraph:" + ex.getMessage(), ex);
        }

        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("track_hf_key", false)) {
            if (rrScatterGraph == null) {
                XYSeriesRenderer rrScatterSerRenderer1 = new XYSeriesRenderer();
                rrScatterSerRenderer1.setColor(Color.RED);
                rrScatterSerRenderer1.setPointStyle(PointStyle.DIAMOND);
                rrScatterSerRenderer1.setFillPoints(true);

                XYSeriesRenderer rrBubbleSerRenderer2 = new XYSeriesRenderer();
                rrBubbleSerRenderer2.setColor(Color.rgb(0x88, 0xcc, 0xff));

                XYMultipleSeriesDataset rrScatterDataset = new XYMultipleSeriesDataset();
                rrScatterDataset.addSeries(rrBubbleSer);
                rrScatterDataset.addSeries(rrScatterSer);

                XYMultipleSeriesRenderer rrScatterMultipleSerRenderer = new XYMultipleSeriesRenderer();
                rrScatterMultipleSerRenderer.setYAxisMax(maxRR);
                rrScatterMultipleSerRenderer.setYAxisMin(minRR);
                rrScatterMultipleSerRenderer.setXAxisMax(maxRR);
                rrScatterMultipleSerRenderer.setXAxisMin(minRR);
                rrScatterMultipleSerRenderer.setPointSize(Util.dpToPxX(getContext(), 5.0f));
                rrScatterMultipleSerRenderer.setAxesColor(Color.DKGRAY);
                rrScatterMultipleSerRenderer.setChartTitle("Poincaré Plot");
                rrScatterMultipleSerRenderer.setYTitle("RR(n+1) [ms]");
                rrScatterMultipleSerRenderer.setXTitle("RR(n) [ms]");
                rrScatterMultipleSerRenderer.setShowLegend(false);


                rrScatterMultipleSerRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
                rrScatterMultipleSerRenderer.setShowLegend(false);
                rrScatterMultipleSerRenderer.setBackgroundColor(Color.WHITE);
                rrScatterMultipleSerRenderer.setApplyBackgroundColor(true);
                rrScatterMultipleSerRenderer.setPanEnabled(false, false);
                rrScatterMultipleSerRenderer.setZoomEnabled(false, false);
                rrScatterMultipleSerRenderer.setZoomEnabled(false, false);
                rrScatterMultipleSerRenderer.setInScroll(true);

                rrScatterMultipleSerRenderer.setChartTitleTextSize(getActivity().getResources().getDimension(R.dimen.graph_chart_text_size));
                rrScatterMultipleSerRenderer.setAxisTitleTextSize(getActivity().getResources().getDimension(R.dimen.graph_axis_title_text_size));
                rrScatterMultipleSerRenderer.setLabelsTextSize(getActivity().getResources().getDimension(R.dimen.graph_labels_text_size));

                int[] margins = new int[]{getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                        getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                        getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                        getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)};
                rrScatterMultipleSerRenderer.setMargins(margins);

                rrScatterMultipleSerRenderer.addSeriesRenderer(rrBubbleSerRenderer2);
                rrScatterMultipleSerRenderer.addSeriesRenderer(rrScatterSerRenderer1);

                // Each definition's index must match the dataset order: series 0 (rrBubbleSer) is
                // drawn as bubbles and series 1 (rrScatterSer) as scatter points.
                CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[]{
                        new CombinedXYChart.XYCombinedChartDef("Bubble", 0),
                        new CombinedXYChart.XYCombinedChartDef("Scatter", 1)
                };

                rrScatterGraph = ChartFactory.getCombinedXYChartView(getContext(), rrScatterDataset, rrScatterMultipleSerRenderer, types);
            }
            try {
                ((LinearLayout) getActivity().findViewById(R.id.scatterChart)).addView(rrScatterGraph);

            } catch (Exception ex) {
                Log.w(TAG, "error adding rrScatterGraph:" + ex.getMessage(), ex);
            }
        } else {
            if (hfGraph == null) {
                XYSeriesRenderer hfSerRenderer = new XYSeriesRenderer();
                hfSerRenderer.setLineWidth(Util.dpToPxX(getContext(), 3.1f));
                hfSerRenderer.setColor(Color.BLUE);

                XYMultipleSeriesDataset hfDataset = new XYMultipleSeriesDataset();
                hfDataset.addSeries(hfSer);

                hfMultipleSerRenderer = new XYMultipleSeriesRenderer();
                // The HF axis is fixed at 0 to 200 and does not rescale to the data.
                hfMultipleSerRenderer.setYAxisMax(200);
                hfMultipleSerRenderer.setYAxisMin(0);

                final String autoAnalysisDuration = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("autoAnalysisDuration", "30");
                autoAnalysisSwitch = Integer.parseInt(autoAnalysisDuration);
                if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                    autoAnalysisSwitch = 60;
                }
                Log.d(TAG, "autoAnalysisSwitch: " + autoAnalysisSwitch + " autoAn: " + autoAnalysisDuration);
                if (autoAnalysisSwitch > 0) {
                    hfMultipleSerRenderer.setXAxisMax(autoAnalysisSwitch);
                } else {
                    hfMultipleSerRenderer.setXAxisMax(15);
                }

                hfMultipleSerRenderer.setChartTitle("High Frequency");
                hfMultipleSerRenderer.setYTitle("[ms^2/Hz]");
                hfMultipleSerRenderer.setAxesColor(Color.DKGRAY);
                hfMultipleSerRenderer.setXTitle("Time [s]");

                hfMultipleSerRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
                hfMultipleSerRenderer.setShowLegend(false);
                hfMultipleSerRenderer.setBackgroundColor(Color.WHITE);
                hfMultipleSerRenderer.setApplyBackgroundColor(true);
                hfMultipleSerRenderer.setPanEnabled(false, false);
                hfMultipleSerRenderer.setZoomEnabled(false, false);
                hfMultipleSerRenderer.setZoomEnabled(false, false);
                hfMultipleSerRenderer.setInScroll(true);

                hfMultipleSerRenderer.setChartTitleTextSize(getActivity().getResources().getDimension(R.dimen.graph_chart_text_size));
                hfMultipleSerRenderer.setAxisTitleTextSize(getActivity().getResources().getDimension(R.dimen.graph_axis_title_text_size));
                hfMultipleSerRenderer.setLabelsTextSize(getActivity().getResources().getDimension(R.dimen.graph_labels_text_size));

                int[] margins = new int[]{getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_top),
                        getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_left),
                        getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_bottom),
                        getActivity().getResources().getDimensionPixelOffset(R.dimen.graph_margin_right)};
                hfMultipleSerRenderer.setMargins(margins);


                hfMultipleSerRenderer.addSeriesRenderer(hfSerRenderer);

                hfGraph = ChartFactory.getLineChartView(getActivity().getApplicationContext(), hfDataset, hfMultipleSerRenderer);
                Log.d(TAG, "hfGraph: " + hfGraph);
            }
            // As with the HR chart, the X maximum is recomputed on every call, not only when the
            // chart is created.
            if (hfGraph != null) {
                final String autoAnalysisDuration = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("autoAnalysisDuration", "30");
                autoAnalysisSwitch = Integer.parseInt(autoAnalysisDuration);
                if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                    autoAnalysisSwitch = 60;
                }
                Log.d(TAG, "autoAnalysisSwitch: " + autoAnalysisSwitch + " autoAn: " + autoAnalysisDuration);
                if (autoAnalysisSwitch > 0) {
                    hfMultipleSerRenderer.setXAxisMax(autoAnalysisSwitch);
                } else {
                    hfMultipleSerRenderer.setXAxisMax(15);
                }
            }

            try {
                ((LinearLayout) getActivity().findViewById(R.id.scatterChart)).addView(hfGraph);

            } catch (Exception ex) {
                Log.w(TAG, "error adding rrScatterGraph/HfGraph:" + ex.getMessage(), ex);
            }

        }

    }

    /**
     * Turns the counts into bubbles at cell centers with the count as size, e.g. cell (13, 12)
     * becomes x = 13 * 40 + 20 + 300 = 840, y = 780. Skipped entirely in HF mode.
     */
    private void addBubbleGraph() {
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("track_hf_key", false))
            return;

        for (int i = 0; i < bubbleData.length; i++) {
            for (int j = 0; j < bubbleData.length; j++) {
                if (bubbleData[i][j] > 0) {

                    rrBubbleSer.add(i * bubb + bubb / 2 + minRR,//x
                            j * bubb + bubb / 2 + minRR,//y
                            bubbleData[i][j]);
                }
            }
        }
        if (rrScatterGraph != null) {
            rrScatterGraph.repaint();
        }
    }

    /**
     * Zeroes every cell so the next recording's Poincaré density starts empty.
     */
    private void clearBubbleData() {
        for (int i = 0; i < bubbleData.length; i++) {
            for (int j = 0; j < bubbleData.length; j++) {
                if (bubbleData[i][j] > 0) {
                    bubbleData[i][j] = 0;
                }
            }
        }
    }


    /**
     * Hides the wait panel once the signal is stable, but only while the fragment is visible.
     */
    @Override
    public void onStabileSignal() {
        Log.d(TAG, "Fragment PPG StabileSignal.. ");
        if (this.isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endProgressDialog();
                }
            });
        }
    }

    @Override
    public void startedProcessing() {
    }

    /**
     * Dispatches clicks. The three record controls act as one toggle: while capturing they stop,
     * switch to analysis if more than 10 s were recorded, and hide the spinner. Otherwise they
     * reset the processors and graphs and ask MainActivity to start capturing. capturingInProcess
     * is set later, by onStartedCapturing or onDeviceFound, not here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userEmail:
                MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.LOGIN);
                break;
            case R.id.analysisImBtn:
                switchToAnalysis();
                break;
            case R.id.startRecBtn:
            case R.id.fab_record:
            case R.id.startStopImBtn:
                Log.d(TAG, "onClick camera: " + camera);
                if (capturingInProcess) {
                    stopCapturing();
                    if (HRVAnalysis.getInstance().getLengthMs() > 10000) {
                        switchToAnalysis();
                    }
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    startLabel.setText("Detecting Pulse...");

                    PPGProcesInterpDeriv.getInstance().reset();
                    PPGProcess.getInstance().reset();

                    clearGraphs();

                    disabledAutoAdj = false;
                    MainActivity.getInstance().processCapturing();
                    goneView(frView.findViewById(R.id.clearImBtn));
                    if (analysisProgress != null) {
                        analysisProgress.setVisibility(View.GONE);
                        glavniProgress.setProgress(0);
                    }
                    // Recovery recordings always use a one-minute chart and progress range.
                    if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                        hrMultipleSerRenderer.setXAxisMax(60);
                        analysisProgress.setMax(60);
                        glavniProgress.setMax(60);
                    }
                    // The screen is kept from dimming 5 s after the start request, on a Timer
                    // thread.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            PowerMngAccess.requestDoNotDimScreen(getActivity());
                        }
                    }, 5000);
                }
                break;
            case R.id.breathingView:
                MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.BREATHING);
                break;
            case R.id.clearImBtn:
                // Clears the graphs and the HRVAnalysis data, then moves the breathing pacer to
                // the lower view on the main executor.
                clearGraphs();
                HRVAnalysis.getInstance().reset();
                Snackbar.make(v, getString(R.string.snackbar_cleared), Snackbar.LENGTH_SHORT).show();
                MainActivity.getInstance().mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BreathingMng.getInstance().setBreathingView(breathingView);
                    }
                });
                break;
        }
    }

    /**
     * Opens and starts the camera synchronously, switches the button to stop, shows the coherence
     * spinner with placeholder texts, and starts the breathing pacer on MainActivity's executor.
     */
    public void startCapturing() {
        initCameraNoNewThread();
        fab_record.setImageResource(R.drawable.stop_round);
        frView.findViewById(R.id.coherenceProgressSpinner).setVisibility(View.VISIBLE);
        frView.findViewById(R.id.coherenceProgress).setVisibility(View.INVISIBLE);
        coherencePercentLabel.setText(getString(R.string.coherence_detecting));
        coherenceFreqLabel.setText(getString(R.string.coherence_detecting_hz));
        MainActivity.getInstance().mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BreathingMng.getInstance().setBreathingView(breathingView);
                BreathingMng.getInstance().startIt(stepMs, getContext());
            }
        });
    }

    /**
     * Set by onStartedCapturing and onDeviceFound, cleared by stopCapturing and by a failed BLE
     * search; while true, onResume and onPause return early so the recording is not reset.
     */
    private boolean capturingInProcess = false;

    /**
     * Clears the flag first, then closes the camera or stops the BLE manager (API 18+) according
     * to the source. It turns the counted RR pairs into bubbles, stops the pacer, and sets the
     * record icon back on the UI thread.
     */
    private void stopCapturing() {
        capturingInProcess = false;
        if (MainActivity.getInstance().getCapturingSource() == MainActivity.CapturingSource.CAMERA) {
            closeCamera();
        } else if (MainActivity.getInstance().getCapturingSource() == MainActivity.CapturingSource.BLE_HRV) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BLEManager.getInstance().stop();
            }
        }
        Snackbar.make(getView(), getString(R.string.snackbar_stopped), Snackbar.LENGTH_LONG).show();
        addBubbleGraph();
        BreathingMng.getInstance().stopIt();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fab_record.setImageResource(R.drawable.record_round);
            }
        });
    }

    /**
     * Marks capture as running and hides the top breathing view; the button, wait panel and
     * 2-second no-dim request only happen while the fragment is visible.
     */
    @Override
    public void onStartedCapturing() {
        capturingInProcess = true;
        breathingViewTop.setVisibility(View.GONE);
        if (this.isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab_record.setImageResource(R.drawable.stop_round);
                    fab_record.setEnabled(true);
                    startProgressDialog(HRVAnalysis.getInstance().isInRecoveryHR() ? getString(R.string.hr_recovery_title) : getString(R.string.hr_det_title_dlg), getString(R.string.hr_det_msg_dlg));
                }
            });
            try {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        PowerMngAccess.requestDoNotDimScreen(getActivity());
                    }
                }, 2000);
            } catch (Exception ex) {
                Log.w(TAG, "error startedProcessing: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Stores the found device's address and name, which onDeviceFindingFinished later compares
     * against.
     */
    @Override
    public void onDeviceFound(String deviceId, String name) {
        capturingInProcess = true;
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("bleAddress", deviceId).commit();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("bleName", name).commit();
    }

    /**
     * Acts only when the search ended with no device id or with the stored one. It restores the
     * record button, shows the "device not found" texts, and clears the stored address and name.
     * It then drops the capture flag so onResume and onPause work normally again.
     */
    @Override
    public void onDeviceFindingFinished(String deviceId) {
        Log.d(TAG, "onDeviceFindingFinished " + deviceId);
        if (deviceId == null || PreferenceManager.getDefaultSharedPreferences(getContext()).getString("bleAddress", null).equals(deviceId)) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fab_record.setImageResource(R.drawable.record_round);
                        fab_record.setEnabled(true);
                        Snackbar.make(getView(), getString(R.string.ble_device_not_found1) + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("bleName", "") + getActivity().getString(R.string.ble_device_not_found2), Snackbar.LENGTH_LONG).show();
                        frView.findViewById(R.id.waitSpinner).setVisibility(View.GONE);
                        startLabel.setText(getActivity().getString(R.string.ble_no_device));
                        ((TextView) frView.findViewById(R.id.howToDlgMsg)).setText(getText(R.string.ble_no_deviceMsg));
                        ((TextView) frView.findViewById(R.id.howToDlgMsgSig)).setText("");
                    }
                });
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("bleAddress", null).commit();
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("bleName", null).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            capturingInProcess = false;
        }
    }

    /**
     * Switches the screen to BLE mode by hiding the camera preview and PPG chart and clearing the
     * graphs, then resets the processors and starts the breathing pacer.
     */
    @Override
    public void onBLEHRVCapturingStarted() {
        Log.d(TAG, "onBLEHRVCapturingStarted..");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                breathingViewTop.setVisibility(View.GONE);
                frView.findViewById(R.id.previewSurfaceView).setVisibility(View.GONE);
                frView.findViewById(R.id.PPGChartlLayout).setVisibility(View.GONE);
                fab_record.setImageResource(R.drawable.stop_round);
                fab_record.setEnabled(true);
                clearGraphs();
                clearPPGSignalRealTimeGr();
            }
        });

        PPGProcesInterpDeriv.getInstance().reset();
        HRVAnalysis.getInstance().reset();
        PPGProcess.getInstance().reset();
        BreathingMng.getInstance().startIt(stepMs, getContext());
        BreathingMng.getInstance().setBreathingView(breathingView);
    }

    /**
     * Only on API 18+. While the BLE manager is not idle, the record button is disabled with the
     * stop icon and a wait spinner until a device event arrives; when idle, it shows the message
     * asking to turn the device on.
     */
    public void bleCapturingStartPrepareScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "bleCapturingStartPrepareScreen.. " + BLEManager.getInstance().getBLEState());
            if (BLEManager.getInstance().getBLEState() != BLEManager.BLE_State.idle) {
                fab_record.setEnabled(false);
                fab_record.setImageResource(R.drawable.stop_round);
                frView.findViewById(R.id.previewSurfaceView).setVisibility(View.GONE);
                startLabel.setText(getActivity().getString(R.string.ble_detecting_device));
                frView.findViewById(R.id.howToUsageImage).setVisibility(View.GONE);
                ((TextView) frView.findViewById(R.id.howToDlgMsg)).setText(getText(R.string.ble_howToDlgMsg));
                ((TextView) frView.findViewById(R.id.howToDlgMsgSig)).setText(getText(R.string.ble_howToDlgMsg1));
                frView.findViewById(R.id.waitSpinner).setVisibility(View.VISIBLE);
            } else {
                fab_record.setImageResource(R.drawable.record_round);
                frView.findViewById(R.id.previewSurfaceView).setVisibility(View.GONE);
                startLabel.setText(getActivity().getString(R.string.ble_detecting_device));
                frView.findViewById(R.id.howToUsageImage).setVisibility(View.GONE);
                ((TextView) frView.findViewById(R.id.howToDlgMsg)).setText(getText(R.string.ble_howToDlgMsgTurnOn));
                ((TextView) frView.findViewById(R.id.howToDlgMsgSig)).setText("");
                frView.findViewById(R.id.waitSpinner).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBLEScanStarted() {
        // A new scan redraws the BLE waiting screen.
        bleCapturingStartPrepareScreen();
    }

    @Override
    public void onBLEScanFinished() {
    }

    @Override
    public void onStabileSignalVar() {
        Log.d(TAG, "onStabileSignalVar..");
    }

    @Override
    public void onInstabileSignalVar() {
        if ((HRVAnalysis.getInstance().isInRecoveryHR()
                || HRVAnalysis.getInstance().isInCardioRec())
                && HRVAnalysis.getInstance().getLengthMs() < 15000) {
            // cardio and recovery recordings shorter than 15 s are kept going
        } else {
            // Outside that case, an unstable signal ends the recording only after more than 20 s;
            // shorter recordings keep going.
            if (HRVAnalysis.getInstance().getLengthMs() > 20000) {
                switchToAnalysis();
            }
        }
    }

    @Override
    public void onInStabileSignal() {
    }

    /**
     * Empties the live PPG trace and resets the graph counters in both processors.
     */
    @Override
    public void onRed() {
        Log.d(TAG, "onRed frPPG: ");
        clearPPGSignalRealTimeGr();
    }

    /**
     * Ignored while hidden. A recording of at least 15 s is stopped and sent to analysis. A
     * shorter one is discarded: processors and graphs are reset, the how-to panel returns, and a
     * snackbar asks the user to keep still.
     */
    @Override
    public void onNotInRed() {
        Log.d(TAG, "onNotInRed frPPG: ");
        if (!this.isVisible()) return;
        if (HRVAnalysis.getInstance().getLengthMs() >= 15000) {
            stopCapturing();
            switchToAnalysis();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLabel.setText("Detecting Pulse...");
                }
            });
            hideAnalysisProgress();
            PPGProcesInterpDeriv.getInstance().reset();
            PPGProcess.getInstance().reset();
            clearGraphs();
            getActivity().findViewById(R.id.hrScatterChartlayout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.howToScrollLayout).setVisibility(View.VISIBLE);
            Snackbar.make(getView(), getString(R.string.minimize_movements_message), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The milestone callbacks on10s through on120s share one rule: if the auto-analysis duration
     * equals the milestone, go to analysis, otherwise show a hint. A duration other than 10, 15,
     * 30, 60 or 120 is reached only through the elapsed-time check in onHR.
     */
    @Override
    public void on10s() {
        Log.d(TAG, "on10s..");
        try {
            if (autoAnalysisSwitch == 10) {
                switchToAnalysis();
            } else {
                Snackbar.make(getView(), getString(R.string.on10secMess), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void on15s() {
        Log.d(TAG, "on15s..");
        try {
            if (autoAnalysisSwitch == 15) {
                switchToAnalysis();
            } else {
                Snackbar.make(getView(), getString(R.string.on15secMess), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void on30s() {
        Log.d(TAG, "on30s..");
        try {
            if (autoAnalysisSwitch == 30) {
                switchToAnalysis();
            } else {
                Snackbar.make(getView(), getString(R.string.on30secMess), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In recovery mode the result is averaged with the stored value, e.g. current 20 and stored 14
     * store 17, and a stored 0 keeps the current value; a negative result is stored as 0. The
     * normal auto-analysis duration is then restored on the charts and bars before switching to
     * analysis.
     */
    @Override
    public void on60s() {
        Log.d(TAG, "on60s..");
        if (HRVAnalysis.getInstance().isInRecoveryHR()) {
            addBubbleGraph();
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            int currentHRRecovery = HRVAnalysis.getInstance().getRecoveryHR();
            String autoAnalysisDuration = null;
            try {
                int lastHRInDB = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("hr_recovery", 0);
                if (lastHRInDB > 0) {
                    currentHRRecovery = (currentHRRecovery + lastHRInDB) / 2;
                }
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("hr_recovery", currentHRRecovery > 0 ? currentHRRecovery : 0).commit();
                autoAnalysisDuration = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("autoAnalysisDuration", "30");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // autoAnalysisDuration stays null if the block above threw, and parseInt then throws
            // NumberFormatException.
            autoAnalysisSwitch = Integer.parseInt(autoAnalysisDuration);
            hrMultipleSerRenderer.setXAxisMax(autoAnalysisSwitch);
            analysisProgress.setMax(autoAnalysisSwitch);
            glavniProgress.setMax(autoAnalysisSwitch);
            if (hfGraph != null && hfMultipleSerRenderer != null) {
                hfMultipleSerRenderer.setXAxisMax(autoAnalysisSwitch);
            }

            switchToAnalysis();
            return;
        }
        try {
            if (autoAnalysisSwitch == 60) {
                switchToAnalysis();
            } else {
                Snackbar.make(getView(), getString(R.string.on60secMess), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void on120s() {
        try {
            if (autoAnalysisSwitch == 120) {
                switchToAnalysis();
            } else {
                Snackbar.make(getView(), getString(R.string.on120secMess), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops capture, then on the UI thread opens the save dialog only when more than 13 s were
     * recorded; for shorter recordings nothing else happens.
     */
    private void switchToAnalysis() {
        stopCapturing();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (HRVAnalysis.getInstance().getLengthMs() > 13000) {

                    final View alertView = LayoutInflater.from(getContext()).inflate(R.layout.save_additional_dlg, null);
                    final ImageView happinessIcon = (ImageView) alertView.findViewById(R.id.happynesIcon);
                    RatingBar rattingBar = ((RatingBar) alertView.findViewById(R.id.happynessRattingBar));
                    rattingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            Log.d(TAG, "onRatingChanged: " + rating);
                            // The icon takes an integer twice the star rating, e.g. 3.5 stars
                            // gives 7.
                            FragmentReport.updateHappinessIcon(Math.round(rating * 2), happinessIcon);
                        }
                    });

                    RadioGroup rg = (RadioGroup) alertView.findViewById(R.id.activityRadioGroup);
                    int lastSelectedActivity = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("last_selected_activity", -1);
                    // The stored value is a radio button id; 0 and -1 are treated as "none".
                    if (lastSelectedActivity > 0) rg.check(lastSelectedActivity);

                    if (HRVAnalysis.getInstance().isInCardioRec()) {
                        alertView.findViewById(R.id.activityRadioGroup).setVisibility(View.GONE);
                        alertView.findViewById(R.id.textView1).setVisibility(View.GONE);
                        alertView.findViewById(R.id.cardioActivity).setVisibility(View.VISIBLE);
                        alertView.findViewById(R.id.hrrActivity).setVisibility(View.GONE);
                        alertView.findViewById(R.id.hrvScore).setVisibility(View.GONE);

                    } else if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                        alertView.findViewById(R.id.activityRadioGroup).setVisibility(View.GONE);
                        alertView.findViewById(R.id.textView1).setVisibility(View.GONE);
                        alertView.findViewById(R.id.cardioActivity).setVisibility(View.GONE);
                        alertView.findViewById(R.id.hrrActivity).setVisibility(View.VISIBLE);
                        alertView.findViewById(R.id.hrvScore).setVisibility(View.VISIBLE);
                        // The recovery score is the negated HR change rounded, e.g. a delta of
                        // -18.4 shows 18 bpm.
                        int score = (int) Math.round(-HRVAnalysis.getInstance().getDeltaHR());
                        ((TextView) alertView.findViewById(R.id.hrvScore)).setText("Your HR Recovery is: " + score + " [bpm]");
                    } else {
                        alertView.findViewById(R.id.activityRadioGroup).setVisibility(View.VISIBLE);
                        alertView.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
                        alertView.findViewById(R.id.cardioActivity).setVisibility(View.GONE);
                        alertView.findViewById(R.id.hrrActivity).setVisibility(View.GONE);
                        alertView.findViewById(R.id.hrvScore).setVisibility(View.GONE);
                    }

                    // Guests, meaning no session mail or guest mode on, see age and gender fields
                    // filled with the last values entered.
                    if (Session.getInstance().getMail() == null || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) {
                        alertView.findViewById(R.id.saveAsGuest).setVisibility(View.VISIBLE);
                        int lastAge = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("last_entered_age", -1);
                        if (lastAge > 0) ((EditText) alertView.findViewById(R.id.ageGuest)).setText(Integer.toString(lastAge));

                        int lastgender = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("last_entered_gender", -1);
                        if (lastgender > -1) {
                            RadioButton genderButton = ((RadioButton) alertView.findViewById(lastgender));
                            if (genderButton != null) genderButton.setChecked(true);
                        }
                    } else {
                        alertView.findViewById(R.id.saveAsGuest).setVisibility(View.GONE);
                    }


                    // The positive button only dismisses; all saving happens in the dismiss
                    // listener, so closing the dialog in any way, including back or an outside
                    // tap, still saves the record.
                    additionalRecordInfoDlg = new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.saveAddDlg))
                            .setView(alertView)
                            .setPositiveButton("Analyse", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Defaults used when the guest fields are empty or the user is
                                    // logged in; gender follows the code comment below, 1 for male
                                    // and 2 for female.
                                    int age = 30;
                                    // 1 = male, 2 = female
                                    int gender = 1;
                                    if (Session.getInstance().getMail() == null || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) {
                                        EditText ageEtxt = ((EditText) alertView.findViewById(R.id.ageGuest));
                                        if (ageEtxt.getText().length() > 0) {
                                            try {
                                                age = Integer.parseInt(ageEtxt.getText().toString());
                                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("last_entered_age", age).commit();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        RadioGroup mRadioGroup = (RadioGroup) alertView.findViewById(R.id.radioSexGuest);
                                        int checkedId = mRadioGroup.getCheckedRadioButtonId();
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("last_entered_gender", checkedId).commit();

                                        RadioButton button = ((RadioButton) alertView.findViewById(checkedId));
                                        // Gender comes from the checked button's label, "Male"
                                        // giving 1 and anything else 2.
                                        gender = (button.getText().toString().compareTo("Male") == 0 ? 1 : 2);
                                        if (Session.getInstance().getMail() == null) {//answer if not loged user
                                            // Session stores the unlogged gender shifted down to 0
                                            // or 1, while guest mode stores 1 or 2.
                                            Session.getInstance().setGender(gender - 1);
                                            Session.getInstance().setAge(age);
                                        }
                                        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) {
                                            Session.getInstance().setGenderGuest(gender);
                                            Session.getInstance().setAgeGuestMode(age);
                                        }
                                    }
                                    EditText noteEtxt = (EditText) alertView.findViewById(R.id.noteEditText);
                                    // A typed note wins; otherwise recovery and cardio recordings
                                    // get "recovering" or "cardio" as the note.
                                    if (noteEtxt != null && noteEtxt.getText().toString().trim().length() > 0) {
                                        HRVAnalysis.getInstance().setNote(noteEtxt.getText().toString().trim());
                                    } else if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                                        HRVAnalysis.getInstance().setNote("recovering");
                                    } else if (HRVAnalysis.getInstance().isInCardioRec()) {
                                        HRVAnalysis.getInstance().setNote("cardio");
                                    }
                                    HRVAnalysis.getInstance().setHappiness(((RatingBar) alertView.findViewById(R.id.happynessRattingBar)).getProgress());

                                    RadioGroup rg = (RadioGroup) alertView.findViewById(R.id.activityRadioGroup);
                                    int checkedId = rg.getCheckedRadioButtonId();
                                    RadioButton button = ((RadioButton) rg.findViewById(checkedId));
                                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("last_selected_activity", checkedId).commit();
                                    String activity = button.getText().toString();

                                    // Cardio and recovery override the chosen activity; recovery
                                    // mode is also switched off here, so the next recording starts
                                    // in normal mode.
                                    if (HRVAnalysis.getInstance().isInCardioRec()) {
                                        activity = "Exercising";
                                    } else if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                                        HRVAnalysis.getInstance().setInRecoveryHR(false);
                                        activity = "Post-Exercising";
                                    }
                                    HRVAnalysis.getInstance().setActivity(activity);

                                    // Guest records carry a tag such as
                                    // "user:guest;age:30;gender:1"; logged-in records pass null.
                                    HRDataDb hrd = new HRDataDb(HRVAnalysis.getInstance().getRsRaw(),
                                            HRVAnalysis.getInstance().getStartTS(),
                                            HRVAnalysis.getInstance().getHR(), HRVAnalysis.getInstance().getRMSSD(),
                                            null, HRVAnalysis.getInstance().getActivity(),
                                            HRVAnalysis.getInstance().getNote(),
                                            HRVAnalysis.getInstance().getHappiness(),
                                            (Session.getInstance().getMail() == null || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) ?
                                                    "user:guest;age:" + age + ";gender:" + gender : null);

                                    long newDBid = (new DbHandler(getContext())).addHRData(hrd);
                                    Notifiers.getInstance().notifyAllAddedReportToDb(newDBid);
                                    Log.d(TAG, "hrv: " + HRVAnalysis.getInstance().toString());
                                    HRVAnalysis.getInstance().setFromDB(true);
                                    HRVAnalysis.getInstance().setHRDBId(newDBid);
                                    // The window is 30 days in milliseconds, 2592000000, which
                                    // exceeds Integer.MAX_VALUE (2147483647); the L suffixes make
                                    // the product long so it does not overflow.
                                    DbHandler.BaseLine baseline = new DbHandler(getContext()).getBaseline(HRVAnalysis.getInstance().getActivity(), 30L * 24L * 3600L * 1000L);
                                    HRVAnalysis.getInstance().setBaseLine(baseline);
                                    HRVAnalysis.getInstance().setBaseLinePerc(Math.round(baseline.getPercentage(HRVAnalysis.getInstance().getHR(), HRVAnalysis.getInstance().getRMSSD())));
                                    Log.d(TAG, "BaseLine: " + baseline.toString() + " perc:" + HRVAnalysis.getInstance().getBaseLinePerc());
                                    // With internet the upload is started and this method does not
                                    // navigate; without it the analysis screen opens directly.
                                    if (Util.checkInternet(getContext())) {
                                        new UploadHRVParams(HRVAnalysis.getInstance()).upload(false);
                                    } else {
                                        goToAnalysis();
                                    }
                                }
                            })
                            .show();
                }

            }
        });
    }

    /**
     * Removes HRVAnalysis from the heartbeat listeners so no beats are added to the saved
     * recording, then opens the analysis screen.
     */
    private void goToAnalysis() {
        try {
            Notifiers.getInstance().removeHBPPGListener(HRVAnalysis.getInstance());
            MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.ANALYSIS);
        } catch (Exception e) {
            Log.w(TAG, "error goToAnalysis: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the live trace together with both processors' graph counters, so the next points
     * start at the chart's origin.
     */
    private void clearPPGSignalRealTimeGr() {
        ppgSer.clear();
        PPGProcesInterpDeriv.getInstance().resetPPGGraphCounters();
        PPGProcess.getInstance().resetPPGGraphCounters();
    }

    /**
     * Waits for the first layout pass to learn the container size, then removes the listener so
     * the resize happens once. In HF mode the chart spans the full width at its current height;
     * otherwise it becomes a square of the shorter side, e.g. 1080 x 700 gives 700 x 700. The
     * removal method was renamed in API 16, hence the version check.
     */
    private void fixPoincareGraphSizes() {
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("track_hf_key", false)) {
            frView.findViewById(R.id.scatterChart).getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int w = frView.findViewById(R.id.scatterChart).getWidth();
                            int h = frView.findViewById(R.id.scatterChart).getHeight();
                            int sq = Math.min(h, w);
                            LinearLayout chartLayout = (LinearLayout) frView.findViewById(R.id.scatterChart);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
                            chartLayout.setLayoutParams(params);
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                frView.findViewById(R.id.scatterChart).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                frView.findViewById(R.id.scatterChart).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        } else {
            frView.findViewById(R.id.scatterChart).getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int w = frView.findViewById(R.id.scatterChart).getWidth();
                            int h = frView.findViewById(R.id.scatterChart).getHeight();
                            int sq = Math.min(h, w);
                            LinearLayout chartLayout = (LinearLayout) frView.findViewById(R.id.scatterChart);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sq, sq);
                            chartLayout.setLayoutParams(params);
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                frView.findViewById(R.id.scatterChart).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                frView.findViewById(R.id.scatterChart).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        }
    }

    /**
     * ISO is set through vendor keys in the flattened parameter string, checked in a fixed order.
     * The text after "=" up to the next ";" is split on commas, and the entry with the largest
     * number once non-digits are stripped is chosen. For example, "auto,ISO100,ISO800" gives
     * "ISO800"; if no entry has digits, the first entry stays. When a camera is open the value is
     * applied at once, and if the camera rejects it the key is removed so a later setParameters
     * with these parameters does not carry it.
     */
    private void setHighestISO(Camera.Parameters parameters) {
        if (parameters == null) return;
        String flatParams = null;
        try {
            flatParams = parameters.flatten();

            String[] valuesISO = null;
            String ISOstr = null, ISOvalStr = null;
            if (flatParams.contains("iso-values")) {
                ISOstr = "iso";
                ISOvalStr = "iso-values";
            } else if (flatParams.contains("iso-mode-values")) {
                ISOstr = "iso";
                ISOvalStr = "iso-mode-values";
            } else if (flatParams.contains("iso-speed-values")) {
                ISOstr = "iso-speed";
                ISOvalStr = "iso-speed-values";
            } else if (flatParams.contains("nv-picture-iso-values")) {
                ISOstr = "nv-picture-iso";
                ISOvalStr = "nv-picture-iso-values";
            }

            if (ISOstr != null) {
                // Searches for the values key, not the setting key, because the setting key such
                // as "iso" is also a prefix of the values key.
                String suppVals = flatParams.substring(flatParams.indexOf(ISOvalStr));
                String supportedISOStrStr = suppVals.substring(suppVals.indexOf("=") + 1);
                if (supportedISOStrStr.contains(";")) {
                    int indx = supportedISOStrStr.indexOf(";");
                    supportedISOStrStr = supportedISOStrStr.substring(0, indx);
                }
                valuesISO = supportedISOStrStr.split(",");
                String currentISO = valuesISO[0];
                int maxISO = 0;
                for (int i = 0; i < valuesISO.length; i++) {
                    String strVal = valuesISO[i].replaceAll("\\D+", "");
                    if (strVal != null && strVal.length() > 0 && Integer.parseInt(strVal) > maxISO) {
                        maxISO = Integer.parseInt(strVal);
                        currentISO = valuesISO[i];
                    }
                }
                Log.d(TAG, "Iso vals sorted: " + Arrays.toString(valuesISO));
                Log.d(TAG, "set ISO: " + ISOstr + ":" + currentISO);
                parameters.set(ISOstr, currentISO);
                if (camera != null) {
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        Log.w(TAG, "error set params: " + e.getMessage(), e);
                        parameters.remove(ISOstr);
                    }
                }
            } else {
                Log.w(TAG, "ISO not supported");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Without any flash mode the exposure compensation goes to its maximum; with flash it is set
     * to index 1, one step, e.g. +1/3 EV when the step is 1/3. Devices reporting no step or no
     * positive range are left unchanged.
     */
    private void setHighExpos(Camera.Parameters parameters) {
        try {

            float step = parameters.getExposureCompensationStep();
            int maxComp = parameters.getMaxExposureCompensation();
            if (step > 0 && maxComp > 0) {
                if (parameters.getSupportedFlashModes() == null || parameters.getSupportedFlashModes().size() == 0) {
                    Log.i(TAG, "no flash use max exp. " + maxComp);
                    parameters.setExposureCompensation(maxComp);
                } else {
                    parameters.setExposureCompensation(1);
                }
            } else {
                Log.w(TAG, "no setHighExpos ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Always uses the maximum compensation index when the device reports a step and a positive
     * range.
     */
    private void setTheHighestExpos(Camera.Parameters parameters) {
        try {

            float step = parameters.getExposureCompensationStep();
            int maxComp = Math.round(parameters.getMaxExposureCompensation());
            if (step > 0 && maxComp > 0) {
                parameters.setExposureCompensation(maxComp);
            } else {
                Log.w(TAG, "no setTheHighestExpos ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries portrait, then sports, then night, and sets the first scene mode the camera supports.
     */
    private void setSceneMode(Camera.Parameters parameters) {
        List<String> sceneModes = parameters.getSupportedSceneModes();
        Log.d(TAG, "SupportedSceneModes: " + sceneModes);
        if ((sceneModes != null && sceneModes.size() != 0)) {
            if (sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
            } else if (sceneModes.contains(Camera.Parameters.SCENE_MODE_SPORTS)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
            } else if (sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
            } else {
                Log.w(TAG, "scene not set:  ");
            }
        } else {
            Log.w(TAG, "scene not supported:  " + sceneModes);
        }
    }

    /**
     * With the "flashCamera" preference on (the default), torch mode is preferred, then flash-on.
     * When neither mode is supported, or the preference is off, exposure compensation is raised to
     * its maximum instead.
     */
    private void torchFlash(Camera.Parameters prams) {
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("flashCamera", true)) {
            try {
                List<String> supp = prams.getSupportedFlashModes();
                Log.d(TAG, "SupportedFlashModes " + supp);
                if (supp != null && supp.size() > 0 && supp.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    prams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (supp != null && supp.size() > 0 && supp.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    prams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                } else {
                    Log.w(TAG, "no flash support");
                    setTheHighestExpos(prams);
                }
            } catch (Exception e) {
                Log.w(TAG, "error setFlashMode: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "Work without Flash..");
            setTheHighestExpos(prams);
        }
    }

    /**
     * Prefers infinity focus, then macro; leaves the focus mode unchanged when neither is
     * supported.
     */
    private void setFocus(Camera.Parameters prams) {
        List<String> focusModes = prams.getSupportedFocusModes();
        Log.d(TAG, "focusModes: " + Arrays.toString(focusModes.toArray()));
        if (focusModes != null && focusModes.size() > 0 && focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            prams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            Log.d(TAG, "set FOCUS_MODE_INFINITY");
        } else if (focusModes != null && focusModes.size() > 0 && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            prams.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            Log.d(TAG, "set FOCUS_MODE_MACRO");
        } else {
            Log.w(TAG, "focus not available: " + focusModes);
        }
    }

    /**
     * Turns stabilization off only when the device supports it and it is currently on.
     */
    private void disableVideoStab(Camera.Parameters prams) {
        if (prams.isVideoStabilizationSupported()) {
            if (prams.getVideoStabilization()) {
                Log.d(TAG, "disabling video stab");
                prams.setVideoStabilization(false);
            }
        }
    }


}
