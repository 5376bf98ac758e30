/*
 * A breathing-guide screen: four seek bars set the inhale, hold, exhale and pause durations, which
 * are pushed into the BreathingMng singleton, shown in seconds and saved in the default shared
 * preferences. Three switches choose the instruction channels (visual, vibration, audio), and
 * their states are saved too. onCreateView inflates the layout once and makes this fragment the
 * listener for every control. onResume gives BreathingView to BreathingMng, restores the timings
 * and switches from preferences, then starts or stops the guide. Whenever all three switches are
 * off the guide is stopped, otherwise it is started; onPause stops it and releases the screen-dim
 * hold after a delay.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.PowerMngAccess;

public class FragmentBreathing extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private static final String CTB = "CTB";

    /**
     * Cached root view, so later onCreateView calls return the same hierarchy with its listeners
     * already bound.
     */
    private View frView = null;

    Button btnHelp = null;

    private BreathingView breathingView;
    private TextView inhaleLab;
    private TextView exhaleLab;
    private TextView holdInhLab;
    private TextView holdExhaleLab;

    private static DecimalFormat oneDecimalFormatter = new DecimalFormat("#.#");
    private static DecimalFormat twoDecimalFormatter = new DecimalFormat("#.##");
    private TextView breathingFreqText;
    private TextView breathingPeriodText;

    private SwitchCompat vibrateSw;
    private SwitchCompat visualSw;
    private SwitchCompat audioSw;

    /**
     * Used by startIt in onResume; the seek bar and switch callbacks restart the guide with 100
     * instead.
     */
    private int stepMs = 50; // step in the signal, so it will be not larger than this value


    /**
     * On a repeated call the cached view is returned at once, so none of the setup below runs
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // one time inflate
        if (frView != null)
            return frView;

        // the 1. time keep result
        frView = inflater.inflate(R.layout.breathing, container, false);
        btnHelp = frView.findViewById(R.id.buttonHelpBreath);
        btnHelp.setOnClickListener(this);

        ((SeekBar) frView.findViewById(R.id.inhaleSeekBar)).setOnSeekBarChangeListener(this);
        ((SeekBar) frView.findViewById(R.id.holdInhSeekBar)).setOnSeekBarChangeListener(this);
        ((SeekBar) frView.findViewById(R.id.exhaleSeekBar)).setOnSeekBarChangeListener(this);
        ((SeekBar) frView.findViewById(R.id.holdExhaleSeekBar)).setOnSeekBarChangeListener(this);

        inhaleLab = frView.findViewById(R.id.inhaleLab);
        holdInhLab = frView.findViewById(R.id.holdInhLab);
        exhaleLab = frView.findViewById(R.id.exhaleLab);
        holdExhaleLab = frView.findViewById(R.id.holdExhaleLab);

        breathingFreqText = frView.findViewById(R.id.breathingFreqText);
        breathingPeriodText = frView.findViewById(R.id.breathingPeriodText);

        frView.findViewById(R.id.easyBreath).setOnClickListener(this);
        frView.findViewById(R.id.mediumBreath).setOnClickListener(this);
        frView.findViewById(R.id.for_7_8_Breath).setOnClickListener(this);

        breathingView = frView.findViewById(R.id.breathingView);

        vibrateSw = frView.findViewById(R.id.vibrateSwitch);
        visualSw = frView.findViewById(R.id.visualSwitch);
        audioSw = frView.findViewById(R.id.audioSwitch);
        vibrateSw.setOnCheckedChangeListener(this);
        visualSw.setOnCheckedChangeListener(this);
        audioSw.setOnCheckedChangeListener(this);

        // hide it.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        return frView;
    }

    @Override
    public void onResume() {
        // force portrait orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The view is handed over before startIt so the manager has a target to notify of
        // breathing state.
        BreathingMng.getInstance().setBreathingView(breathingView); // notification of breathing state
        BreathingMng.getInstance().startIt(stepMs);

        // Moving the seek bars here can fire onProgressChanged, which saves the values back and
        // starts or stops the guide according to the switches' previous state; the switches are
        // restored only afterwards.
        initFromPrefs();

        // hide it.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        // Visual and audio default to on and vibration to off when no preference exists yet.
        // setChecked calls onCheckedChanged only when the state actually changes.
        visualSw.setChecked(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                getBoolean("breathingInstructions", true));
        vibrateSw.setChecked(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                getBoolean("breathingInstructionsVibration", false));
        audioSw.setChecked(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).
                getBoolean("breathingInstructionsAudio", true));

        // no instruction channel enabled: stop the breathing guide
        if (!visualSw.isChecked() && !audioSw.isChecked() && !vibrateSw.isChecked())
            BreathingMng.getInstance().stopIt();
        else {
            // startIt can run twice in one resume, here and at the top of the method.
            BreathingMng.getInstance().startIt(stepMs);
            // Keeps the screen from dimming while the guide runs; onPause releases it.
            PowerMngAccess.requestDoNotDimScreen(getActivity());
        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The help button shows a dialog; the other three buttons load preset timings in seek bar
        // units.
        switch (v.getId()) {
            case R.id.buttonHelpBreath:
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle("What is 'Breathing'?");
                alertDialog.setMessage("Deep, prolonged breathing is one of the best ways to lower stress in the body. " +
                        "\nYou can set breathing pattern to check which works best for you. " +
                        "\n\n" + "To inspect success you can check waves in the HR graph. " +
                        "\nBigger waves in the HR will result with higher HRV, look for slow HR rising and fast decreasing." +
                        "\n" +
                        "\nVibrating can help you to perform breathing exercises with closed eyes." +
                        "\n");
                // The listener is empty; pressing the button just dismisses the dialog.
                alertDialog.setButton("OK, I got it",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
                break;

            case R.id.easyBreath:
                // Progress values are tenths of a second, with 1 s added to inhale and exhale:
                // (20+10)×100 = 3000 ms inhale, then 4 s exhale, and no holds.
                setTimings(20, 0, 30, 0);
                break;

            case R.id.mediumBreath:
                // Gives 4 s inhale, 2 s hold, 5 s exhale and 2 s pause.
                setTimings(30, 20, 40, 20);
                break;

            case R.id.for_7_8_Breath:
                // Gives 4 s inhale, 7 s hold, 8 s exhale and no pause.
                setTimings(30, 70, 70, 0);
                break;

            default:
                break;
        }
    }


    /**
     * Arguments are seek bar progress values, not milliseconds.
     */
    private void setTimings(int inhale, int holdInh, int exhale, int holdExh) {
        ((SeekBar) frView.findViewById(R.id.inhaleSeekBar)).setProgress(inhale);
        ((SeekBar) frView.findViewById(R.id.holdInhSeekBar)).setProgress(holdInh);
        ((SeekBar) frView.findViewById(R.id.exhaleSeekBar)).setProgress(exhale);
        ((SeekBar) frView.findViewById(R.id.holdExhaleSeekBar)).setProgress(holdExh);

        // Durations are progress × 100 ms, with the 1 s minimum added to inhale and exhale as in
        // onProgressChanged, which the seek bar changes above may already have called.
        BreathingMng.getInstance().setInhaleMs((inhale + 10) * 100);
        BreathingMng.getInstance().setHoldInhaleMs(holdInh * 100);
        BreathingMng.getInstance().setExhaleMs((exhale + 10) * 100);
        BreathingMng.getInstance().setPauseMs(holdExh * 100);

        // The label formula matches the ms value above: inhale 30 gives 1 + 3.0 = 4, shown as
        // "Inhale: 4 s" because "#.#" drops a trailing zero.
        inhaleLab.setText("Inhale: " + oneDecimalFormatter.format(1 + (double) inhale / 10 ) + " s");
        holdInhLab.setText("Hold Breath: " + oneDecimalFormatter.format((double) holdInh / 10 ) + " s");
        exhaleLab.setText("Exhale: " +  oneDecimalFormatter.format(1 + (double) exhale / 10 ) + " s");
        holdExhaleLab.setText("Pause: " + oneDecimalFormatter.format((double) holdExh / 10 ) + " s");

        // Frequency and period are read back only after all four setters have run, so they reflect
        // the full new pattern.
        breathingFreqText.setText(Html.fromHtml(getString(R.string.breathingFrequency)
                + "<b>" + oneDecimalFormatter.format(BreathingMng.getInstance().getBreathingFrequencyBPM()) + " BPM</b>"));

        // The period is shown in seconds, and its inverse 1000 / periodMs in hertz with two
        // decimals.
        breathingPeriodText.setText(Html.fromHtml(getString(R.string.breathingPeriod)
                + "<b>" + oneDecimalFormatter.format(BreathingMng.getInstance().getBreathingPeriodMS() / 1000.0) + " s</b>"
                + "  &nbsp;~f: <b>" + twoDecimalFormatter.format(1000 /(double) BreathingMng.getInstance().getBreathingPeriodMS()) + " Hz</b>"));
    }


    // restore from preferences
    private void initFromPrefs() {
        // Preferences hold tenths of a second, and inhale and exhale are stored with the 1 s
        // offset included. Subtracting 10 turns them back into progress units.
        int inh;
        int holdInh;
        int exh;
        int holdExh;

        // Defaults: stored inhale 40 gives progress 30 (4 s), hold 10 gives 1 s, exhale 50 gives
        // progress 40 (5 s), and pause is 0.
        inh = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("inhale", 40) - 10;
        holdInh = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("holdInhale", 10);
        exh = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("exhale", 50) - 10;
        holdExh = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("holdExhale", 0);

        setTimings(inh, holdInh, exh, holdExh);
    }

    @Override
    public void onPause() {
        // allow any orientation again
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // The guide is stopped on every pause, whatever the switch states.
        BreathingMng.getInstance().stopIt();

        // release it with some delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                PowerMngAccess.releaseDoNotDimScreen();
            }
        }, 1500);

        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The callback ignores fromUser, so changes made by setTimings (presets and the restore in
        // onResume) are also saved here and restart the guide. Example: exhale progress 25 gives a
        // 3.5 s label, 3500 ms, and a stored value of 35.
        switch (seekBar.getId()) {
            case R.id.inhaleSeekBar:
                // Inhale and exhale have a 1 s minimum, so progress 0 means 1 s.
                inhaleLab.setText("Inhale: " + oneDecimalFormatter.format((double) (progress + 10) / 10 ) + " s");
                BreathingMng.getInstance().setInhaleMs((progress + 10) * 100);
                // commit writes synchronously; the stored value includes the +10 offset that
                // initFromPrefs removes.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                        putInt("inhale", progress + 10).commit();
                break;


            case R.id.holdExhaleSeekBar:
                holdExhaleLab.setText("Pause: " + oneDecimalFormatter.format((double) progress / 10 ) + " s");
                // Pause and hold have no offset, so progress 0 gives 0 ms.
                BreathingMng.getInstance().setPauseMs(progress * 100);
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                        putInt("holdExhale", progress).commit();
                break;

            case R.id.holdInhSeekBar:
                holdInhLab.setText("Hold Breath: " + oneDecimalFormatter.format((double) progress / 10 ) + " s");
                BreathingMng.getInstance().setHoldInhaleMs(progress * 100);
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                        putInt("holdInhale", progress).commit();
                break;

            case R.id.exhaleSeekBar:
                exhaleLab.setText("Exhale: " + oneDecimalFormatter.format((double) (progress + 10) / 10 ) + " s");
                BreathingMng.getInstance().setExhaleMs((progress + 10) * 100);
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().
                        putInt("exhale", progress + 10).commit();
                break;

            default:
                break;
        }

        // The frequency and period texts are refreshed after every change, including changes to
        // bars outside the cases above.
        breathingFreqText.setText(Html.fromHtml(getString(R.string.breathingFrequency)
                + "<b>" + oneDecimalFormatter.format(BreathingMng.getInstance().getBreathingFrequencyBPM()) + " BPM</b>"));

        breathingPeriodText.setText(Html.fromHtml(getString(R.string.breathingPeriod)
                + "<b>" + oneDecimalFormatter.format(BreathingMng.getInstance().getBreathingPeriodMS() / 1000.0) + " s</b>"
                + "  &nbsp;~f: <b>" + twoDecimalFormatter.format(1000 /(double) BreathingMng.getInstance().getBreathingPeriodMS()) + " Hz</b>"));

        // The same channel rule as in onResume, but the guide restarts with a 100 ms step rather
        // than stepMs.
        if (!visualSw.isChecked() && !audioSw.isChecked() && !vibrateSw.isChecked())
            BreathingMng.getInstance().stopIt();
        else
            BreathingMng.getInstance().startIt(100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Each switch is saved under the key onResume reads, then the guide is started or stopped from
     * the combined state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.vibrateSwitch:
                PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().
                        putBoolean("breathingInstructionsVibration", isChecked).commit();
                break;

            case R.id.visualSwitch:
                PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().
                        putBoolean("breathingInstructions", isChecked).commit();
                break;

            case R.id.audioSwitch:
                PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().
                        putBoolean("breathingInstructionsAudio", isChecked).commit();
                break;

            default:
                break;
        }

        // Turning off the last enabled channel stops the guide, and turning any channel back on
        // restarts it.
        if (!visualSw.isChecked() && !audioSw.isChecked() && !vibrateSw.isChecked())
            BreathingMng.getInstance().stopIt();
        else
            BreathingMng.getInstance().startIt(100);
    }

}
