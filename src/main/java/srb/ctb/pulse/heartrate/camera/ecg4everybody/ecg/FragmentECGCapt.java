/*
 * Runs the ECG capture screen: it starts and stops audio-based ECG capture, draws incoming samples
 * on the animated graph and shows pulse, breathing and coherence feedback. It then collects user
 * details in a dialog before saving the recording and its HRV results to the local database. Work
 * flows through shared singletons (Audio2ECG, ECGProces, HRVAnalysis, Notifiers), which call back
 * into this fragment as recording starts, the device is detected, samples and heart rates arrive,
 * and recording finishes. The dialogs are created on first use, cached in fields and reused, and
 * are closed on pause.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.BreathingMng;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.BreathingView;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.capturing.Audio2ECG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.graph.ECGViewAnimated6Ch;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.ECGProces;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.PowerMngAccess;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.UploadHRVParams;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

/**
 * Most Notifiers listeners are registered for the lifetime of the cached view, but the coherence
 * listener only while the fragment is resumed.
 */
public class FragmentECGCapt extends Fragment implements View.OnClickListener, Notifiers.RecordingstartedListenerI, Notifiers.RecordingFinishedListenerI,
        Notifiers.DeviceDetectedListener, Notifiers.ECG2ChRawDataListener, Notifiers.HRPPGListener, Notifiers.CoherenceListenerI {

    private static final String CTB = "CTB";
    private View frView = null;
    private ECGViewAnimated6Ch ecgGraph;
    private FloatingActionButton fab_record;
    /**
     * Recording length in seconds after which onHR stops capture. It is re-read from preferences
     * on every recording start.
     */
    private int autoAnalysisSwitch = 30;
    /**
     * Step in milliseconds handed to BreathingMng when the breathing guide starts.
     */
    private int stepMsBreathingRefresh = 40;
    private AlertDialog howToDlg, deviceDetectingDlg, preAnalysis;
    /**
     * Channel mode from the latest device detection. onECG uses it to choose between single- and
     * dual-channel drawing; any other value draws nothing.
     */
    private Audio2ECG.State state;
    private int beanI, beanII;
    private BreathingView breathingView;
    private ProgressBar coherenceProgress;
    private TextView coherencePercentLabel;
    private TextView coherenceFreqLabel;
    DecimalFormat coherenceFrequFormatter = new DecimalFormat(".##");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached and reused until onDestroy. Because of this early return, the
        // listeners below are registered only when the view is built; onDestroy removes them.
        if (frView != null) {
            return frView;
        }

        // The activity toolbar is hidden for this screen, and only on the first build because
        // later calls return early.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        frView = inflater.inflate(R.layout.fr_ecg_capt, container, false);

        fab_record = frView.findViewById(R.id.fab_record);
        fab_record.setOnClickListener(this);

        frView.findViewById(R.id.btnEcgHelp).setOnClickListener(this);
        frView.findViewById(R.id.btnEcgClear).setOnClickListener(this);

        ecgGraph = frView.findViewById(R.id.ecgviewanim);
        breathingView = frView.findViewById(R.id.breathingView);
        // The breathing manager is a singleton, so it is pointed at this view's breathing widget.
        BreathingMng.getInstance().setBreathingView(breathingView);

        coherenceProgress = frView.findViewById(R.id.coherenceProgress);
        coherencePercentLabel = frView.findViewById(R.id.coherencePercentLabel);
        coherenceFreqLabel = frView.findViewById(R.id.coherenceFreqLabel);


        Notifiers.getInstance().addRecordingFinishedListener(this);
        Notifiers.getInstance().addRecordingstartedListener(this);
        Notifiers.getInstance().addDeviceDetectedListener(this);
        Notifiers.getInstance().addECG2ChRawDataListener(this);
        Notifiers.getInstance().addHRPPGListener(this);
        return frView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The record button icon is re-synced on resume because capture state lives in the
        // Audio2ECG singleton, not in this fragment.
        if (Audio2ECG.getInstance().isRecording()) {
            fab_record.setImageResource(R.drawable.stop_round);
        } else {
            fab_record.setImageResource(R.drawable.record_round);
        }

        // On the very first opening only the how-to dialog appears and recording does not start;
        // the flag is committed straight away, so later resumes take the else branch.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ecg_opened", false)) {
            showHowToDlg();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ecg_opened", true).commit();
        } else {
            // Recording starts by itself only when permission is already granted and ECG is the
            // selected capturing source. checkRecordingAudioPermission also fires a permission
            // request when it returns false.
            if (checkRecordingAudioPermission() && MainActivity.getInstance().getCapturingSource() == MainActivity.CapturingSource.ECG) {
                toggleRecording();
            }
        }

        // The breathingInstructions preference defaults to true, so the breathing view shows
        // unless the user turned it off.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("breathingInstructions", true)) {
            breathingView.setVisibility(View.VISIBLE);
        } else {
            breathingView.setVisibility(View.GONE);
        }

        // Paired with the removal in onPause, so coherence updates reach the UI only while the
        // fragment is in the foreground.
        Notifiers.getInstance().addCoherenceListener(this);
    }

    @Override
    public void onPause() {
        // Leaving the screen always ends capture, and any open dialogs are closed so they are not
        // left attached to a paused fragment.
        Audio2ECG.getInstance().stopCapturing();
        closeDetectingDeviceDlg();
        closeHowToDlg();
        Notifiers.getInstance().removeCoherenceListener(this);
        super.onPause();
    }

    /**
     * The notifiers outlive this fragment; a destroyed one is removed from them, and its view is
     * dropped so that a new creation registers again.
     */
    @Override
    public void onDestroy() {
        Notifiers.getInstance().removeRecordingFinishedListener(this);
        Notifiers.getInstance().removeRecordingstartedListener(this);
        Notifiers.getInstance().removeDeviceDetectedListener(this);
        Notifiers.getInstance().removeECG2ChRawDataListener(this);
        Notifiers.getInstance().removeHRPPGListener(this);
        frView = null;
        super.onDestroy();
    }

    public void toggleRecording() {
        // Stops capture when already recording and also when permission is missing; in that case
        // the permission request has just been fired.
        if (Audio2ECG.getInstance().isRecording() || !checkRecordingAudioPermission()) {
            Audio2ECG.getInstance().stopCapturing();
        } else {
            // Processing and HRV state are cleared before capture starts so that samples from an
            // earlier session are not mixed in.
            ECGProces.getInstance().reset();
            HRVAnalysis.getInstance().reset();
            Audio2ECG.getInstance().startCapturing();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_record:
                toggleRecording();
                break;
            case R.id.btnEcgHelp:
                showHowToDlg();
                break;
            case R.id.btnEcgClear:
                clearECG();
                break;
            // The manual device buttons in the detection dialog force the channel mode on the
            // capturer, then run the same path as automatic detection with fixed bean values.
            case R.id.btnOneChannelDevice:
                Audio2ECG.getInstance().forceSingleChannel();
                onDeviceDetected(Audio2ECG.State.I_CH, 156, 200);
                closeDetectingDeviceDlg();
                break;
            case R.id.btnTwoChannelDevice:
                Audio2ECG.getInstance().forceTwoChannels();
                onDeviceDetected(Audio2ECG.State.II_CH, 156, 200);
                closeDetectingDeviceDlg();
                break;
            case R.id.btnCancelRecording:
                toggleRecording();
                break;
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Recording start / stop listener, graphic functions..
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public void onRecordingStarted() {
        // UI changes are posted through the graph view so they run on the UI thread.
        ecgGraph.post(new Runnable() {
            @Override
            public void run() {
                fab_record.setImageResource(R.drawable.stop_round);
                ecgGraph.setMessage("Detecting the device..", true);
                showDetectingDeviceDlg();
            }
        });

        // The screen is kept from dimming for the length of the recording; onRecordingFinished
        // releases it.
        PowerMngAccess.requestDoNotDimScreen(getActivity());
        HRVAnalysis.getInstance().reset();
        ECGProces.getInstance().reset();
        // Zeroing the timestamp makes the next onECG call restart the two-second gap timer.
        latestECGTs = 0l;
        try {
            // The duration preference is stored as a string. A value that does not parse, such as
            // an empty string, falls back to 30 seconds, so capture stops after 30000 ms of HRV
            // data.
            this.autoAnalysisSwitch = (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("autoAnalysisDuration", "30")));
        } catch (Exception e) {
            this.autoAnalysisSwitch = 30;
        }

        // In heart-rate recovery mode the preference is overridden and capture always runs for 60
        // seconds.
        if (HRVAnalysis.getInstance().isInRecoveryHR()) {
            this.autoAnalysisSwitch = 60;
        }
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("breathingInstructions", true)) {
            BreathingMng.getInstance().startIt(stepMsBreathingRefresh, getContext());
        }
    }

    @Override
    public void onRecordingFinished() {
        // The message is set both directly and again inside the posted runnable, together with the
        // icon change.
        ecgGraph.setMessage("Recording finished.", true);
        ecgGraph.post(new Runnable() {
            @Override
            public void run() {
                fab_record.setImageResource(R.drawable.record_round);
                ecgGraph.setMessage("Recording finished.", true);
            }
        });

        // Undoes the no-dim request made in onRecordingStarted.
        PowerMngAccess.releaseDoNotDimScreen();
        closeDetectingDeviceDlg();

        Log.d(CTB, "HRV ANALYSIS: " + HRVAnalysis.getInstance().getLengthMs() + " " + HRVAnalysis.getInstance().getRawRRAsString());
        // The analysis dialog is posted to the graph view so it is built on the UI thread.
        ecgGraph.post(new Runnable() {
            @Override
            public void run() {
                switchToAnalysis();
            }
        });

        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("breathingInstructions", true)) {
            BreathingMng.getInstance().stopIt();
        }

        // The capturing source is cleared, so the next onResume does not start recording by
        // itself.
        MainActivity.getInstance().setNoneCapturingSource();
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Recording prepare, post proces
     * ---------------------------------------------------------------------------------------------
     */
    private boolean checkRecordingAudioPermission() {
        Log.d(CTB, "check record audio permission");
        // Returns true only if RECORD_AUDIO is already granted. Otherwise it requests the
        // permission with MainActivity's request code and returns false at once, without waiting
        // for the user's answer.
        int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (result != PackageManager.PERMISSION_GRANTED) {
            Log.d(CTB, "Not granted yet..");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.MY_PERMISSIONS_REQUEST_AUDIO_RECORDING);
            return false;
        } else {
            Log.d(CTB, "granted already..");
            return true;
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Device detection, ECG capturing
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public void onDeviceDetected(Audio2ECG.State state, int beanI, int beanII) {
        // Channel state and bean values are kept in fields for onECG and later use.
        this.state = state;
        this.beanI = beanI;
        this.beanII = beanII;
        ecgGraph.setMessage(null, false);

        closeDetectingDeviceDlg();

        // If more than 13 seconds of HRV data already exist when a device is (re)detected, that
        // data goes to analysis; otherwise the partial data is discarded so the new session starts
        // clean.
        if (HRVAnalysis.getInstance().getLengthMs() > 13000) {
            ecgGraph.post(new Runnable() {
                @Override
                public void run() {
                    switchToAnalysis();
                }
            });
            return;
        } else {
            HRVAnalysis.getInstance().reset();
        }

        // NO_DEVICE reopens the detection dialog. I_CH sets one graph channel and II_CH sets six;
        // the dual-channel samples drive a six-channel display.
        switch (state) {
            case NO_DEVICE:
                ecgGraph.post(new Runnable() {
                    @Override
                    public void run() {
                        showDetectingDeviceDlg();
                        ecgGraph.setMessage("Detecting the device..", true);
                    }
                });
                break;
            case I_CH:
                ecgGraph.setChNum(1);
                break;
            case II_CH:
                ecgGraph.setChNum(6);
                break;
        }
    }

    private long latestECGTs = 0l;//timestamp of latest ECG info. If no ECG comes for 2 seconds we switch to analysis.

    @Override
    public void onECG(double[] ch1, double[] ch2, int length) {
        // The first packet after a reset only seeds the timestamp, so the gap test below measures
        // from it.
        if (latestECGTs == 0l) {
            latestECGTs = System.currentTimeMillis();
        }

        // A gap of more than two seconds since the last drawn packet ends the session. For
        // example, 16 s of HRV data goes to analysis, while 10 s is wiped by clearECG.
        if (System.currentTimeMillis() - latestECGTs > 2 * 1000) {
            //no ECG for a while: analyse if long enough, otherwise clear
            if (HRVAnalysis.getInstance().getLengthMs() > 15000) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchToAnalysis();
                    }
                });
            } else {
                clearECG();
            }
        } else {
            // Samples are drawn only once a channel mode is known. Single-channel passes only ch1;
            // dual-channel passes both arrays.
            if (state == Audio2ECG.State.I_CH) {
                ecgGraph.addECG(ch1, length, 1d);
            } else if (state == Audio2ECG.State.II_CH) {
                ecgGraph.addECG(ch1, ch2, length, 1.f);
            }

            // Arriving samples prove the device works, so the detection dialog is closed and the
            // gap timer moves forward.
            closeDetectingDeviceDlg();
            latestECGTs = System.currentTimeMillis();
        }
    }

    private void showHowToDlg() {
        // The dialog is built once and then reshown, so its preorder form state is kept between
        // showings.
        if (howToDlg != null) {
            if (!howToDlg.isShowing()) {
                howToDlg.show();
            }
        } else {
            // The how-to text is HTML with clickable links; LinkMovementMethod makes the links
            // respond to taps.
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.dlg_ecg_howto, null);
            ((TextView) v.findViewById(R.id.dlg_e4e_howtoTextView)).setText(Html.fromHtml(getString(R.string.dlg_e4e_how_to)));
            ((TextView) v.findViewById(R.id.dlg_e4e_howtoTextView)).setMovementMethod(LinkMovementMethod.getInstance());
            // The Got it button warns with a toast when the preorder form was opened but not sent,
            // since a successful send dismisses the dialog from the response handler instead.
            howToDlg = new AlertDialog.Builder(getContext()).setTitle(getString(R.string.how_to_ecg_dlg_title)).setView(v)
                    .setPositiveButton(getString(R.string.gotit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //warn if the pre-order form is still showing.
                            if (v.findViewById(R.id.preorderLayout).getVisibility() != View.GONE) {
                                Toast.makeText(getContext(), "Pre-order not finished", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).show();

            final Button preorderBtn = v.findViewById(R.id.btnPreorder);
            // The first press of the preorder button slides the dialog image off to the right over
            // 500 ms. When the slide ends, the button is rebound to the submit handler, so the
            // second press sends the form.
            preorderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The slide distance is the dialog view's current width; fillAfter keeps the
                    // image at its end position.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, v.getWidth(), 0, 0);
                    translateAnimation.setDuration(500);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.findViewById(R.id.dlgImg).setVisibility(View.GONE);
                            // The form is pre-filled from the latest_email and country
                            // preferences, or left empty when they are missing.
                            v.findViewById(R.id.preorderLayout).setVisibility(View.VISIBLE);
                            ((EditText) v.findViewById(R.id.preorderEmail)).setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("latest_email", ""));
                            ((EditText) v.findViewById(R.id.preorderCountry)).setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("country", ""));

                            preorderBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Nothing is sent until the email passes Util.isValidEMail;
                                    // otherwise an error is set on the email field.
                                    if (Util.isValidEMail(((EditText) v.findViewById(R.id.preorderEmail)).getText().toString())) {
                                        // Country, email and message are each form-encoded and
                                        // joined into one POST body.
                                        new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted() {
                                            @Override
                                            public void doThis(String result) {
                                                Log.d(CTB, "preorder resp: " + result);
                                                // Success is judged by the reply containing the word
                                                // success anywhere. A null reply or any other text
                                                // shows the error toast and leaves the dialog open.
                                                if (result != null && result.indexOf("success") >= 0) {
                                                    howToDlg.dismiss();
                                                    Toast.makeText(getContext(), "Pre-order sent", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getContext(), "Error sending Pre-order", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).execute("https://ecg.example/service/preorder.php", "country=" + FragmentHome.formEncode(((EditText) v.findViewById(R.id.preorderCountry)).getText().toString()) + "&email=" + FragmentHome.formEncode(((EditText) v.findViewById(R.id.preorderEmail)).getText().toString()) + "&message=" + FragmentHome.formEncode(((EditText) v.findViewById(R.id.preorderMessage)).getText().toString()));
                                    } else {
                                        ((EditText) v.findViewById(R.id.preorderEmail)).setError("e-mail should be provided");
                                    }
                                }
                            });
                        }
                    });
                    v.findViewById(R.id.dlgImg).startAnimation(translateAnimation);
                }
            });

        }
    }

    private void closeHowToDlg() {
        if (howToDlg != null) {
            if (howToDlg.isShowing()) {
                howToDlg.dismiss();
            }
        }
    }

    private void showDetectingDeviceDlg() {
        if (deviceDetectingDlg != null) {
            if (!deviceDetectingDlg.isShowing()) {
                deviceDetectingDlg.show();
            }
        } else {
            // The three buttons go to this fragment's onClick, which handles manual channel choice
            // and cancel.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dlg_ecg_detecting_dev, null);
            v.findViewById(R.id.btnOneChannelDevice).setOnClickListener(this);
            v.findViewById(R.id.btnTwoChannelDevice).setOnClickListener(this);
            v.findViewById(R.id.btnCancelRecording).setOnClickListener(this);

            // Made non-cancelable, so it can only be closed through its buttons or by the code
            // paths that call closeDetectingDeviceDlg.
            deviceDetectingDlg = new AlertDialog.Builder(getContext())
                    .setView(v).setCancelable(false)
                    .show();
        }
    }

    private void closeDetectingDeviceDlg() {
        if (deviceDetectingDlg != null) {
            if (deviceDetectingDlg.isShowing()) {
                deviceDetectingDlg.dismiss();
            }
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * When HR data arives to UI
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public void onHR(int hr) {
        // Duration appears once at least one whole second is recorded. For example, 14500 ms shows
        // duration: 14 s, and 800 ms shows only the pulse.
        ecgGraph.setMessage("Pulse: " + hr + " BPM "
                + (HRVAnalysis.getInstance().getLengthMs() / 1000 > 0 ? " | duration: " + HRVAnalysis.getInstance().getLengthMs() / 1000 + " s" : ""), false);

        Log.d(CTB, "onHR:" + hr + " " + HRVAnalysis.getInstance().getLengthMs() / 1000 + " autoAnalysisSwitch:" + autoAnalysisSwitch);

        // With autoAnalysisSwitch at 30, capture stops as soon as more than 30000 ms of HRV data
        // exist.
        if (HRVAnalysis.getInstance().getLengthMs() > autoAnalysisSwitch * 1000) {
            Audio2ECG.getInstance().stopCapturing();
        }
    }

    private void clearECG() {
        // Clears the graph, the processing and HRV singletons and the captured samples together,
        // and zeroes the gap timestamp so the next packet starts a fresh session.
        ecgGraph.clearScreen();
        ECGProces.getInstance().reset();
        HRVAnalysis.getInstance().reset();
        Audio2ECG.getInstance().clearSamples();
        latestECGTs = 0l;
    }

    private void switchToAnalysis() {
        // Several paths can call this method (device detection, the ECG gap, recording finished);
        // this guard keeps a second dialog from opening while one is showing.
        if (preAnalysis != null && preAnalysis.isShowing()) {
            return;
        }

        Audio2ECG.getInstance().stopCapturing();

        // Only recordings longer than 13 seconds are offered for saving; shorter ones show a
        // snackbar and reset the analysis state.
        if (HRVAnalysis.getInstance().getLengthMs() > 13000) {
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.save_additional_dlg, null);

            final ImageView happinessIcon = v.findViewById(R.id.happynesIcon);
            final RatingBar happinessRatingBar = v.findViewById(R.id.happynessRattingBar);
            happinessRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float f, boolean b) {
                    Log.d(CTB, "onRatingChanged: " + f);
                    // Stars are doubled and rounded before updating the icon, so 3.5 stars gives
                    // 7.
                    FragmentReport.updateHappinessIcon(Math.round(f * 2), happinessIcon);
                }
            });


            final RadioGroup radioGroup = v.findViewById(R.id.activityRadioGroup);
            // Restores the last chosen activity; the -1 default is skipped by the positive check.
            int lastCheckedActivity = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("last_selected_activity", -1);
            if (lastCheckedActivity > 0) {
                radioGroup.check(lastCheckedActivity);
            }
            // Cardio and recovery recordings hide the activity choice because their activity is
            // fixed on dismiss. Recovery also shows the HR change, negated and rounded; for
            // example, a delta of -23.6 reads as 24 bpm.
            if (HRVAnalysis.getInstance().isInCardioRec()) {
                v.findViewById(R.id.activityRadioGroup).setVisibility(View.GONE);
                v.findViewById(R.id.textView1).setVisibility(View.GONE);
                v.findViewById(R.id.cardioActivity).setVisibility(View.VISIBLE);
                v.findViewById(R.id.hrrActivity).setVisibility(View.GONE);
                v.findViewById(R.id.hrvScore).setVisibility(View.GONE);
            } else if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                v.findViewById(R.id.activityRadioGroup).setVisibility(View.GONE);
                v.findViewById(R.id.textView1).setVisibility(View.GONE);
                v.findViewById(R.id.cardioActivity).setVisibility(View.GONE);
                v.findViewById(R.id.hrrActivity).setVisibility(View.VISIBLE);
                v.findViewById(R.id.hrvScore).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.hrvScore)).setText("Your HR Recovery is: " + Math.round(-HRVAnalysis.getInstance().getDeltaHR()) + " [bpm]");
            } else {
                v.findViewById(R.id.activityRadioGroup).setVisibility(View.VISIBLE);
                v.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
                v.findViewById(R.id.cardioActivity).setVisibility(View.GONE);
                v.findViewById(R.id.hrrActivity).setVisibility(View.GONE);
                v.findViewById(R.id.hrvScore).setVisibility(View.GONE);
            }

            // Age and gender fields appear when no user email is in the session or guest mode is
            // on. They are pre-filled from the last values entered.
            if (Session.getInstance().getMail() == null || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) {
                //we allow adding gender age for guest mode.
                v.findViewById(R.id.saveAsGuest).setVisibility(View.VISIBLE);
                int latestAge = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("last_entered_age", -1);
                if (latestAge > 0) {
                    ((EditText) v.findViewById(R.id.ageGuest)).setText(Integer.toString(latestAge));
                }

                int lastCheckedGender = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("last_entered_gender", -1);
                if (lastCheckedGender > -1) {
                    RadioButton rb = v.findViewById(lastCheckedGender);
                    if (rb != null) {
                        rb.setChecked(true);
                    }
                }
            } else {
                v.findViewById(R.id.saveAsGuest).setVisibility(View.GONE);
            }

            // All saving happens in the dismiss listener, so it runs for any dismissal of this
            // dialog, not only the Analyse button.
            preAnalysis = new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.saveAddDlg))
                    .setView(v).setPositiveButton("Analyse", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }

                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Age defaults to 30 and stays 30 when the field is empty or does not parse.
                    int gender, age = 30;
                    // A signed-in, non-guest user is saved with gender 1 and no age entry.
                    if (Session.getInstance().getMail() != null && !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) {
                        gender = 1;
                    } else {
                        EditText ageEdit = v.findViewById(R.id.ageGuest);
                        if (ageEdit.getText().length() > 0) {
                            try {
                                age = Integer.parseInt(ageEdit.getText().toString());
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("last_entered_age", age).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        RadioGroup radioSex = v.findViewById(R.id.radioSexGuest);
                        int selectedId = radioSex.getCheckedRadioButtonId();
                        // The checked radio id is stored as the last gender for pre-filling the
                        // next dialog.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("last_entered_gender", selectedId).commit();
                        // find the radiobutton by return value.
                        RadioButton genderRadioButton = v.findViewById(selectedId);
                        // Gender is 1 when the button text is exactly Male and 2 otherwise. The
                        // session stores it minus one, so 0 or 1.
                        gender = genderRadioButton.getText().toString().compareTo("Male") == 0 ? 1 : 2;

                        if (Session.getInstance().getMail() == null) {
                            Session.getInstance().setGender(gender - 1);
                            Session.getInstance().setAge(age);
                        }

                        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false)) {
                            // Guest mode keeps its own gender and age in the session, separate
                            // from the values set when no email is present.
                            Session.getInstance().setGenderGuest(gender);
                            Session.getInstance().setAgeGuestMode(age);
                        }
                    }

                    // A typed note wins. Without one, recovery and cardio recordings get a fixed
                    // note, and other recordings keep whatever note HRVAnalysis already held.
                    EditText noteEdit = v.findViewById(R.id.noteEditText);
                    if (noteEdit != null && noteEdit.getText().toString().trim().length() > 0) {
                        HRVAnalysis.getInstance().setNote(noteEdit.getText().toString().trim());
                    } else {
                        if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                            HRVAnalysis.getInstance().setNote("recovering");
                        } else if (HRVAnalysis.getInstance().isInCardioRec()) {
                           HRVAnalysis.getInstance().setNote("cardio");
                        }
                    }

                    // Happiness is stored as the rating bar's progress value, not its star rating.
                    HRVAnalysis.getInstance().setHappiness(((RatingBar) v.findViewById(R.id.happynessRattingBar)).getProgress());

                    //add activity info
                    RadioGroup activitiesRadioGroup = v.findViewById(R.id.activityRadioGroup);
                    // get selected radio button id from radioGroup
                    int selectedActId = activitiesRadioGroup.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    RadioButton radioButton = activitiesRadioGroup.findViewById(selectedActId);
                    // The chosen activity id is saved before reading the button's label, for
                    // pre-selection next time.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("last_selected_activity", selectedActId).commit();
                    String activity = radioButton.getText().toString();
                    // Cardio and recovery override the chosen label. Recovery mode is also
                    // switched off here, so the next recording starts in normal mode.
                    if (HRVAnalysis.getInstance().isInCardioRec()) {
                        activity = "Exercising";
                    } else if (HRVAnalysis.getInstance().isInRecoveryHR()) {
                        HRVAnalysis.getInstance().setInRecoveryHR(false);
                        activity = "Post-Exercising";
                    }
                    HRVAnalysis.getInstance().setActivity(activity);

                    DbHandler dbh = new DbHandler(getContext());
                    // The guest tag is built from the same age and gender used above, for example
                    // user:guest;age:30;gender:2; signed-in non-guest saves pass null.
                    HRDataDb hrDataDb = new HRDataDb(HRVAnalysis.getInstance().getRsRaw(), HRVAnalysis.getInstance().getStartTS(), HRVAnalysis.getInstance().getHR(), HRVAnalysis.getInstance().getRMSSD(), null,
                            HRVAnalysis.getInstance().getActivity(), HRVAnalysis.getInstance().getNote(), HRVAnalysis.getInstance().getHappiness(), Session.getInstance().getMail() == null || PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("GuestMode", false) ? "user:guest;age:" + age + ";gender:" + gender : null);
                    // The HR row is inserted first because its primary key links the raw ECG row
                    // added next.
                    long dbPrimaryKey = dbh.addHRData(hrDataDb);
                    dbh = new DbHandler(getContext());
                    dbh.addECG(dbPrimaryKey, ECGProces.getInstance().getStartRecordingTs(), ECGProces.getInstance().getFS(), ECGProces.getInstance().getECGI(), ECGProces.getInstance().getECGII(), Session.getInstance().getMail() == null ? "user:guest;age:" + age + ";gender:" + gender : null);

                    // Listeners are told about the new row, and HRVAnalysis is marked as loaded
                    // from that database id.
                    Notifiers.getInstance().notifyAllAddedReportToDb(dbPrimaryKey);
                    HRVAnalysis.getInstance().setFromDB(true);
                    HRVAnalysis.getInstance().setHRDBId(dbPrimaryKey);
                    // The baseline covers the last 30 days for this activity. The long suffixes
                    // matter: 30*24*60*60*1000 is 2592000000, which would overflow an int.
                    DbHandler.BaseLine baseline = new DbHandler(getContext()).getBaseline(HRVAnalysis.getInstance().getActivity(), 30l * 24l * 60l * 60l * 1000l);
                    HRVAnalysis.getInstance().setBaseLine(baseline);
                    // The HR and RMSSD percentage against that baseline is rounded and stored on
                    // HRVAnalysis.
                    HRVAnalysis.getInstance().setBaseLinePerc(Math.round(baseline.getPercentage(HRVAnalysis.getInstance().getHR(), HRVAnalysis.getInstance().getRMSSD())));
                    Log.d(CTB, "BaseLine: " + baseline.toString() + " perc:" + HRVAnalysis.getInstance().getBaseLinePerc());


                    // With a connection the parameters are uploaded; without one the app goes
                    // straight to the analysis screen.
                    if (Util.checkInternet(getContext())) {
                        UploadHRVParams uploadParams = new UploadHRVParams(HRVAnalysis.getInstance());
                        uploadParams.upload(false);
                    } else {
                        MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.ANALYSIS);
                    }
                }
            }).show();
        } else {
            try {
                // Building the snackbar can throw, for example when the fragment is no longer
                // attached; the failure is only logged so the reset below still runs.
                Snackbar.make(ecgGraph, getString(R.string.short_recording), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.w(CTB, "error " + e.getMessage(), e);
            }
            HRVAnalysis.getInstance().reset();
            ECGProces.getInstance().reset();
        }
    }

    @Override
    public void onCoherence(final int coherence, final double freq) {
        // Coherence values may arrive on another thread, so the widgets are updated on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first value replaces the spinner with the progress bar.
                frView.findViewById(R.id.coherenceProgressSpinner).setVisibility(View.INVISIBLE);
                coherenceProgress.setVisibility(View.VISIBLE);
                coherenceProgress.setProgress(coherence);
                coherencePercentLabel.setText(coherence + "%");
                // The .## pattern prints no integer digit for values under one, so 0.1 shows as
                // .1Hz and 0.0833 as .08Hz.
                coherenceFreqLabel.setText(coherenceFrequFormatter.format(freq) + "Hz");
            }
        });
    }
}
