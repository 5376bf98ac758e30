/*
 * Renders the cardio screen: heart-rate training zones derived from age, resting and maximum heart
 * rate, plus an HTML help text with inline images scaled to the screen width. The user picks one
 * of three zone formulas with a radio group, and the choice is stored as a one-letter code under
 * the shared preference "cardioFormula". `fillTxtHtml` reads that code, re-checks the matching
 * button and recomputes every zone through `getHrPer`. It runs on resume, after each formula
 * change and after the screen size is reported. Starting a recording from either button flags
 * cardio mode in `HRVAnalysis` before asking `MainActivity` to capture.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.cardio;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;

public class FragmentCardio extends Fragment implements View.OnClickListener, Notifiers.ScreenSizeNotifier {
    private static final String TAG = "CTB";

    /**
     * Image sources starting with this prefix keep their intrinsic size instead of being scaled to
     * the screen width.
     */
    public static final String NO_RESIZE_IMAGE_START_TAG = "nores_";
    /**
     * Image sources starting with this prefix are stretched to the screen width while keeping
     * their intrinsic height.
     */
    public static final String RESIZE_ONLY_HORIZONTALY = "horscale_";
    /**
     * Resting heart rate used when the "restingHr" preference is missing or cannot be parsed.
     */
    public static final int HR_REST = 60; // default
    /**
     * Age used when the "age" preference is missing or cannot be parsed.
     */
    public static final int AGE_CARDIO = 25; // default

    private TextView about;
    private TextView calcUser;
    private RelativeLayout startRecBtn = null;
    /**
     * Root view inflated in onCreateView; `fillTxtHtml` looks up the radio buttons through it.
     */
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fr_cardio, container, false);
        about = (TextView)view.findViewById(R.id.about_cardio_html_text);
        calcUser = (TextView)view.findViewById(R.id.calcUser);
        startRecBtn = (RelativeLayout)view.findViewById(R.id.startCardioBtn);
        startRecBtn.setOnClickListener(this);


        // The listener below stores the code "b", "k" or "z" for the checked button, then redraws
        // the zones with the new formula.
        final RadioGroup group = (RadioGroup)view.findViewById(R.id.radioFormula);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup checkedGroup, int checkedId) {
                // checkedId is the RadioButton selected
                switch(group.getCheckedRadioButtonId()) {
                    case R.id.formula1: {
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("cardioFormula", "b" ).commit();
                        Toast.makeText(MainActivity.getContext(), "Formula successfully changed to Haskell", Toast.LENGTH_SHORT).show();
                        fillTxtHtml();
                        break;
                    }
                    case R.id.formula2:  {
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("cardioFormula", "k" ).commit();
                        Toast.makeText(MainActivity.getContext(),  "Formula successfully changed to Karnoven", Toast.LENGTH_SHORT).show();
                        fillTxtHtml();
                        break;
                    }
                    case R.id.formula3:  {
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("cardioFormula", "z" ).commit();
                        Toast.makeText(MainActivity.getContext(), "Formula successfully changed to Zoladz", Toast.LENGTH_SHORT).show();
                        fillTxtHtml();
                        break;
                    }
                    // Reached when no known button is checked, for example an id of -1; this
                    // stores "b" but does not redraw.
                    default:
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("cardioFormula", "b" ).commit();
                }

            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        // The toolbar start button belongs to the activity, so it is pointed at this fragment each
        // time it resumes and is hidden again in onPause.
        getActivity().findViewById(R.id.startStopToolbarImBtn).setOnClickListener(this);
        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.VISIBLE);


        // The help dialog appears on every resume until the user confirms it with the "show again"
        // box unchecked, because the box's negation is saved.
        if(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowCardioHelp", true)) {

            final View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.cardio_help_dlg, null);
            final CheckBox userCheck = (CheckBox) dlgView.findViewById(R.id.dlgUniversalHelpShowAgainCheck_box);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle("Cardio settings").setView(dlgView).setPositiveButton("Ok, got it", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ShowCardioHelp", !userCheck.isChecked()).commit();
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        fillTxtHtml();

    }

    /**
     * Recomputes all zone values and both HTML texts from the current preferences; it is safe to
     * call repeatedly.
     */
    private void fillTxtHtml() {
        try {
        // Returns early before onCreateView has produced a view, for example if a screen-size
        // notification arrives first.
        if(getView() == null) return;

            String cardioFormula = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("cardioFormula", "b");
            Log.i("CTBNEW", "KARDIO FORMULA "+cardioFormula);

            // Checking a button here can fire the group listener, which saves the same code and
            // calls this method again; in that nested call the button is already checked, so the
            // listener does not fire again. An unknown code leaves the selection unchanged.
            if("b".equals(cardioFormula))
                ((RadioButton)view.findViewById(R.id.formula1)).setChecked(true);
            else if("k".equals(cardioFormula))
                ((RadioButton)view.findViewById(R.id.formula2)).setChecked(true);
            else if("z".equals(cardioFormula))
                ((RadioButton)view.findViewById(R.id.formula3)).setChecked(true);

            ((TextView)getView().findViewById(R.id.cardioGr60)).setText(Integer.toString(getHrPer(getActivity(), cardioFormula, 60)));
            ((TextView)getView().findViewById(R.id.cardioGr70)).setText(Integer.toString(getHrPer(getActivity(), cardioFormula, 70)));
            ((TextView)getView().findViewById(R.id.cardioGr80)).setText(Integer.toString(getHrPer(getActivity(), cardioFormula, 80)));
            ((TextView)getView().findViewById(R.id.cardioGr90)).setText(Integer.toString(getHrPer(getActivity(), cardioFormula, 90)));

            // Both texts pass `ImageGetterImpl`, which maps each img src to a drawable resource.
            about.setText(Html.fromHtml(getString(R.string.cardio_about_html), new ImageGetterImpl(), null));

            // Each zone shows a lower and upper bound from `getHrPer`; with the "b" formula and
            // max 195, Warm up is 117 - 137 (60% of 195 is 117 and 70% is 136.5, which rounds up
            // to 137).
            calcUser.setText(
                    Html.fromHtml("<img src='" + RESIZE_ONLY_HORIZONTALY + "grey_dot.png' alt='gray'>" +
                            "<br><b><font color=\"#f07300\">Target Heart Rate <small>50-85% HR Max</small> : " + getHrPer(getActivity(), cardioFormula, 50) + " - " + getHrPer(getActivity(), cardioFormula, 85) + " [BPM]</font></b>" +
                            "<br><small>"+ getString(R.string.infoTatgetHR) +"</small>" +
                            "<br><b><font color=\"#01df3a\">Warm up <small>60-70% HR Max</small> : " + getHrPer(getActivity(), cardioFormula, 60) + " - " + getHrPer(getActivity(), cardioFormula, 70) + " [BPM]</font></b>" +
                            "<br><small>"+ getString(R.string.infoWarmup) +"</small>" +
                            "<br><b><font color=\"#ff8000\">Aerobic <small>70-80% HR Max</small> : " + getHrPer(getActivity(), cardioFormula, 70) + " - " + getHrPer(getActivity(), cardioFormula, 80) + " [BPM]</font></b>" +
                            "<br><small>"+ getString(R.string.infoFatBurningZone) +"</small>" +
                            "<br><b><font color=\"#b52626\">Anaerobic <small>80-90% HR Max</small> : " + getHrPer(getActivity(), cardioFormula, 80) + " - " + getHrPer(getActivity(), cardioFormula, 90) + " [BPM]</font></b>" +
                            "<br><small>"+ getString(R.string.infoHighIntensityZone) +"</small>" +
                            "<br><b><font color=\"#ff0000\">VO2 max <small>90-100% HR Max</small> : " + getHrPer(getActivity(), cardioFormula, 90) + " - " + getHrPer(getActivity(), cardioFormula, 100) + " [BPM]</font></b>" +
                            "<br><small>"+ getString(R.string.infoMaximumEffortZone) +"</small>",
                    new ImageGetterImpl(), null));




        } catch (Exception e) {
            // Any failure is only logged, so the screen may stay partly filled.
            Log.w(TAG, "error fillTxtHtml: "+e.getMessage(), e);
        }
    }

    /**
     * Resolves img sources to bundled drawables and sizes them with the prefix rules defined by
     * the constants above.
     */
    private class ImageGetterImpl implements Html.ImageGetter {

        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            Drawable empty = null;
            int drawableId = 0;

            if (source.equals("patient_doctur_queue_sm.png")) {
                drawableId = R.drawable.waiting;
            }
            else if (source.equals("e4e_usage.jpg")) {
                drawableId = R.drawable.e4e_usage;
            }

            else if (source.equals(NO_RESIZE_IMAGE_START_TAG + "mobile_doctor_stetoscope_sm.jpg")) {
                drawableId = R.drawable.nores_mobile_doctor_stetoscope_sm;
            }

            else if (source.equals(NO_RESIZE_IMAGE_START_TAG + "profilna_100px.jpg")) {
                drawableId = R.drawable.nores_profilna_100px;
            }
            else if (source.equals(RESIZE_ONLY_HORIZONTALY + "grey_dot.png")) {
                drawableId = R.drawable.grey_dot;
            }
            else if (source.equals("exercise_zones.png")) {
                drawableId = R.drawable.exercise_zones;
            } else {
                // Unknown sources return null.
                return empty;
            }
            try {
                drawable = getResources().getDrawable(drawableId);
                float scale = 1;
                // A width of 0 means the screen size has not been detected yet, so images keep
                // scale 1; onSreenSizeDetected later redraws them. Example: a width of 1080 and an
                // intrinsic width of 360 give a scale of 3.
                if(MainActivity.getWidth() != 0 && !source.startsWith(NO_RESIZE_IMAGE_START_TAG))
                    scale = (float)MainActivity.getWidth() / (float)drawable.getIntrinsicWidth();
                Log.d(TAG, "img: "+drawable.getIntrinsicWidth()+"x"+drawable.getIntrinsicHeight()+" width: "+MainActivity.getWidth());

                // With the horizontal-only prefix, a 360x10 image at scale 3 becomes 1080x10;
                // other images scale in both directions, so they become 1080x30.
                if(source.startsWith(RESIZE_ONLY_HORIZONTALY))
                    drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*scale), drawable.getIntrinsicHeight());
                else
                    drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*scale), (int)(drawable.getIntrinsicHeight()*scale));
                return drawable;
            } catch (Exception e) {
                Log.w(TAG, "error getDrawable "+e.getMessage(), e);
                return empty;
            }
        }
    }

    /**
     * Returns the heart rate in BPM for a percentage of effort under the given formula code.
     * Example with age 25, rest 60 and max 195 at 70%: "k" gives 70*135/100+60 = 154.5, which
     * rounds to 155; "z" gives 195-30 = 165; any other code gives 136.5, which rounds to 137.
     */
    public static int getHrPer(Context ctx, String formula, int percent) {
        int age = AGE_CARDIO ;
        // A null context keeps the defaults for age and resting rate. A value such as "25.6"
        // rounds to 26, and a value that cannot be parsed keeps the default.
        if(ctx != null) {
            String ageStr = PreferenceManager.getDefaultSharedPreferences(ctx).getString("age", Integer.toString(AGE_CARDIO) );
            try {
                age = (int)Math.round(Double.parseDouble(ageStr) );
            } catch (Exception e) {}
        }

        int hrRest = FragmentCardio.HR_REST ;
        if(ctx != null) {
            String hrStr = PreferenceManager.getDefaultSharedPreferences(ctx).getString("restingHr", Integer.toString(FragmentCardio.HR_REST) );
            try {
                hrRest = (int)Math.round(Double.parseDouble(hrStr) );
            } catch (Exception e) {}
        }

        // The estimated maximum is 220 minus age. A non-blank "maxHr" preference replaces it only
        // when it is at least the resting rate; otherwise the estimate stays.
        int max = 220 - age;
        String maxStr = PreferenceManager.getDefaultSharedPreferences(ctx).getString("maxHr", null );
        if(maxStr != null && maxStr.trim().length() >= 1) {
            try {
                if(Float.parseFloat(maxStr) < hrRest)
                    max = 220 - age;
                else
                    max = Math.round(Float.parseFloat(maxStr) );
            } catch (Exception e) {}
        }

        // Under "k", the percentage applies to the reserve between resting and maximum rate. Under
        // "z", the maximum is reduced by one BPM per missing percent. Any other code, including
        // null, takes a plain percentage of the maximum.
        return formula != null && formula.equals("k") ? Math.round(((percent * (max - hrRest)) / 100f) + hrRest) :  formula != null && formula.equals("z") ? Math.round(max - (100 - percent) ) : Math.round(percent * max / 100f);
    }

    /**
     * Converts a heart rate into its percentage of the heart-rate reserve, using the same
     * preference rules as `getHrPer`. Example: 150 BPM with rest 60 and max 195 gives 90*100/135 =
     * 66.7, which rounds to 67.
     */
    private int getZoneForHeartRate(int hrToCheck) {

        int age = AGE_CARDIO;
        String ageStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("age", Integer.toString(AGE_CARDIO) );
        try {
            age = (int)Math.round(Double.parseDouble(ageStr) );
        } catch (Exception e) {}

        int hrRest = HR_REST; // default
        String hrStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("restingHr", Integer.toString(HR_REST) );
        try {
            hrRest = (int)Math.round(Double.parseDouble(hrStr) );
        } catch (Exception e) {}

        int max = 220 - age;
        String maxStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("maxHr", null );
        if(maxStr != null && maxStr.trim().length() >= 1) {
            try {
                if(Float.parseFloat(maxStr) < hrRest)
                    max = 220-age;
                else
                    max = Math.round(Float.parseFloat(maxStr) );
            } catch (Exception e) {}
        }

        return Math.round((hrToCheck - hrRest) * 100f / (max - hrRest ) );
    }


    public void onPause() {
        getActivity().findViewById(R.id.startStopToolbarImBtn).setVisibility(View.GONE);

        super.onPause();
    }

    /**
     * The toolbar button and the on-screen button both start the same recording.
     */
    @Override
    public void onClick(View view)  {
        switch (view.getId()) {
            case R.id.startStopToolbarImBtn:
            case R.id.startCardioBtn:
                // Cardio mode is flagged before capture starts, so the analysis is already in
                // cardio mode when capturing begins.
                HRVAnalysis.getInstance().setInCardioRec(true);
                MainActivity.getInstance().processCapturing();
                break;
        }
    }

    /**
     * Redraws the screen, because image scaling depends on the width `MainActivity` reports once
     * the screen size is known.
     */
    @Override
    public void onSreenSizeDetected(int width, int height, int actionBarHeight) {
        fillTxtHtml();
    }
}
