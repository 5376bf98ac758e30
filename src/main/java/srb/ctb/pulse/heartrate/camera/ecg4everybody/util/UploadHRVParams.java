/*
 * Gathers one heart-rate-variability measurement and sends it to a remote crowdsourcing service.
 * The constructor copies values from the given HRVAnalysis, the HRVAnalysis singleton and default
 * shared preferences (device id, version, demographics, location, breathing settings) into fields.
 * toJSON serializes those fields as they are, while upload builds its own keyed payload, adds
 * scaled PPG samples and any ECG data, saves the last HR, rMSSD and baseline values, starts a
 * scoring request and posts the record. Both upload and its response handler read and change
 * singleton state (PPG array, record ids), so the singleton must still hold the same recording
 * when upload runs.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.BreathingMng;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.ECGProces;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.PPGProcesInterpDeriv;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;

public class UploadHRVParams {
    private static final String CTB = "CTB";
    private String user;
    private int HR;
    private int STD;
    private int rMSSD;
    private int SDSD;
    private int RRAvg;
    private int pNN50;
    private int SD1;
    private int SD2;
    double SD1SD2R;
    double LfHfR;
    private int happiness;
    private String activity;
    private String note;
    private long[] rsRaw;
    private String app_uuid;
    private String firebaseId;
    private String code;
    private String gender;
    private int age;
    private String userTime;
    private long ts;
    private int duration;
    private String country_code;
    private String country_name;
    private String city;
    private float latitude;
    private float longitude;
    private Integer hr_recovery;
    private String breathPattern;
    private float baseLineHR;
    private float baselineHRSTD;
    private float baselineRMSSD;
    private float baselineRMSSDSTD;
    private Integer percBaseline;
    private double lf;
    private double lfhf;
    private double hf;
    private int hrRecovery;
    private long[] heartbeats_raw;
    private int activityInt;
    private String dateRecorded;
    private double[] psdArray;
    private double[] arArray;
    private int sdnn;
    private Vector<PPGProcesInterpDeriv.PPGData> ppg_raw;
    private int rravgms;
    private int hrvi;
    private int TINN;
    private int SI;
    private double lfnu;
    private double hfnu;
    private int coherence;
    private double coherenceFrequency;
    private int[] rrs;
    private double[] rrsInterp;
    private Session session;

    public UploadHRVParams(HRVAnalysis hrvAnalysis) {
        HR = hrvAnalysis.getHR();
        STD = hrvAnalysis.getSTD();
        rMSSD = hrvAnalysis.getRMSSD();
        SDSD = hrvAnalysis.getSDSD();
        RRAvg = hrvAnalysis.getRRAvg();
        pNN50 = hrvAnalysis.getPNN50();
        SD1 = hrvAnalysis.getSD1();
        SD2 = hrvAnalysis.getSD2();
        // The ratio is computed only when SD2 is positive, so SD1SD2R keeps its default 0.0
        // instead of dividing by zero. The double cast matters because both values are ints: SD1
        // 30 and SD2 60 give 0.5, where integer division would give 0.
        if (SD2 > 0) {
            SD1SD2R = SD1 / (double) SD2;
        }
        LfHfR = hrvAnalysis.getLFHF();
        happiness = hrvAnalysis.getHappiness();
        activity = hrvAnalysis.getActivity();
        note = hrvAnalysis.getNote();
        rsRaw = hrvAnalysis.getRsRaw();
        app_uuid = MainActivity.getInstance().getUUID();
        firebaseId = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance()).getString("fb_id", null);
        // Version code and version name joined by a colon, e.g. 42 and "1.2" become "42:1.2"; with
        // nothing stored it is "0:". upload later overwrites this field with "ecg" when ECG data
        // exists, but that happens after the payload already holds this value.
        code = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getInt("app_ver_code", 0) + ":" +
                PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getString("app_ver_name", "");
        // Registered users take gender and age from preferences, where both are stored as strings
        // (defaults "0" and "30"). Guest users take them from the Session guest values. A failing
        // parse or Session call leaves age at 0 and, for guests, gender at null.
        if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getBoolean("GuestMode", false)) {
            gender = PreferenceManager.getDefaultSharedPreferences(
                    MainActivity.getInstance()).getString("gender", "0");
            try {
                age = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
                        MainActivity.getInstance()).getString("age", "30"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                gender = Integer.toString(Session.getInstance().getGenderGuest());
            } catch (Exception e){}
            try {
                age = Session.getInstance().getAgeGuestMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Start time in the MySQL-style format from Util; if formatting fails, userTime stays
            // null.
            userTime = Util.TIME_FORMAT_MYSQL.format(new Date(hrvAnalysis.getStartTS()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ts = hrvAnalysis.getStartTS();
        // Whole seconds, truncated: a 65999 ms recording gives 65.
        duration = hrvAnalysis.getLengthMs() / 1000;

        country_code = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance()).getString("countryCode", null);
        country_name = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance()).getString("country", null);
        city = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance()).getString("city", null);
        String lat = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance()).getString("lat", null);
        // Coordinates are read only when a latitude is stored. If lon is missing,
        // Float.parseFloat(null) throws and the empty catch swallows it, leaving latitude parsed
        // but longitude at 0.
        if (lat != null) {
            try {
                latitude = Float.parseFloat(lat);
                longitude = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(
                        MainActivity.getInstance()).getString("lon", null));
            } catch (Exception e){}
        }
        try {
            // getInt throws when the key holds another type, so the catch resets the value to 0,
            // the same as a missing key.
            hr_recovery = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("hr_recovery", 0);
        } catch (Exception e) {
            e.printStackTrace();
            hr_recovery = 0;
        }

        try {
            // A pattern is recorded only when at least one of the three guidance options is on.
            // The first option defaults to true, so a fresh install records it. A null pattern
            // makes upload leave out "breathingPattern".
            if (PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                    .getBoolean("breathingInstructions", true) ||
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                            .getBoolean("breathingInstructionsVibration", false) ||
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                            .getBoolean("breathingInstructionsAudio", false)) {
                breathPattern = BreathingMng.getInstance().getPattern();
            } else {
                breathPattern = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The baseline is computed lazily on the singleton. If it is still null afterwards, the
        // four baseline floats stay 0 and percBaseline stays null.
        if (HRVAnalysis.getInstance().getBaseLine() == null) {
            HRVAnalysis.getInstance().calculateBaseline();
        }
        if (HRVAnalysis.getInstance().getBaseLine() != null) {
            baseLineHR = HRVAnalysis.getInstance().getBaseLine().getAvgHR();
            baselineHRSTD = HRVAnalysis.getInstance().getBaseLine().getStdHR();
            baselineRMSSD = HRVAnalysis.getInstance().getBaseLine().getAvgRMSSD();
            baselineRMSSDSTD = HRVAnalysis.getInstance().getBaseLine().getStdRMSSD();
            percBaseline = HRVAnalysis.getInstance().getBaseLinePerc();
        }
        // From here on most values come from HRVAnalysis.getInstance() rather than the argument;
        // they describe the same recording only when the argument is that singleton.
        lf = HRVAnalysis.getInstance().getLF();
        lfhf = HRVAnalysis.getInstance().getLFHF();
        hf = HRVAnalysis.getInstance().getHF();
        hrRecovery = HRVAnalysis.getInstance().getRecoveryHR();
        heartbeats_raw = HRVAnalysis.getInstance().getRsRaw();
        activityInt = HRVAnalysis.getInstance().getActivityInt();

        dateRecorded = HRVAnalysis.getInstance().getStartTimeFormatted("yyyy-MM-dd HH:mm:ss");
        psdArray = HRVAnalysis.getInstance().getPSDArr();
        arArray = HRVAnalysis.getInstance().getARArr();
        sdnn = HRVAnalysis.getInstance().getSTD();
        rravgms = HRVAnalysis.getInstance().getRRAvg();
        hrvi = HRVAnalysis.getInstance().getHRVIndex(20, 500, 1500);
        TINN = hrvAnalysis.getTINN();
        SI = hrvAnalysis.getStressIndex();
        try {
            // Normalized units are LF or HF as a percentage of total power minus VLF. For example,
            // LF 300, HF 500, TP 1000 and VLF 200 give lfnu 37.5 and hfnu 62.5. If an exception is
            // thrown, both stay 0.
            lfnu = HRVAnalysis.getInstance().getLF() / (HRVAnalysis.getInstance().getTP() - HRVAnalysis.getInstance().getVLF()) * 100f;
            hfnu = HRVAnalysis.getInstance().getHF() / (HRVAnalysis.getInstance().getTP() - HRVAnalysis.getInstance().getVLF()) * 100f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        coherence = HRVAnalysis.getInstance().getCoherenceTotal();
        coherenceFrequency = HRVAnalysis.getInstance().getCoherenceFrequencyTotal();
    }

    /**
     * Gson reflects over every field, so the keys are the field names (HR, rMSSD, ppg_raw, session
     * and so on), not the keys upload sends. Gson leaves out null fields by default.
     */
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * cwd is sent as "cwd", 1 or 0. The response callback stores the record id and switches
     * to the analysis screen.
     */
    public void upload(boolean cwd) {
        String upload_url = "https://records.example/crowdsourcing/e4edata.php";

        // 2 is the fallback for a null activity, any "low activity" text and unmatched text.
        // "pre-exercising" and "post-exercising" both contain "exercising", so they must be tested
        // before the plain check; e.g. "Post-exercising" maps to 5, not 4.
        int activityNum = 2;
        if (activity != null && !activity.toLowerCase().contains("low activity")) {
            if (activity.toLowerCase().contains("resting")) {
                activityNum = 1;
            } else if (activity.toLowerCase().contains("pre-exercising")) {
                activityNum = 3;
            } else if (activity.toLowerCase().contains("post-exercising")) {
                activityNum = 5;
            } else if (activity.toLowerCase().contains("exercising")) {
                activityNum = 4;
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_uuid", app_uuid);
            jsonObject.put("firebaseId", firebaseId);
            jsonObject.put("code", code);
            // In guest mode both ids are put as null. The Android org.json put removes the key on
            // a null value, so the payload has no user keys.
            if (!PreferenceManager.getDefaultSharedPreferences(
                    MainActivity.getContext()).getBoolean("GuestMode", false)) {
                jsonObject.put("user", Session.getInstance().getId());
                jsonObject.put("new_userId", Session.getInstance().getId());
            } else {
                jsonObject.put("user", null);
                jsonObject.put("new_userId", null);
            }
            jsonObject.put("hr", HR);
            jsonObject.put("rmssd", rMSSD);
            jsonObject.put("sdnn", sdnn);
            jsonObject.put("std", STD);
            jsonObject.put("sdsd", SDSD);
            jsonObject.put("rravgms", rravgms);
            jsonObject.put("pn50", pNN50);
            jsonObject.put("sd1", SD1);
            jsonObject.put("sd2", SD2);
            jsonObject.put("tinn", TINN);
            jsonObject.put("si", SI);
            jsonObject.put("duration", duration);
            jsonObject.put("happiness", happiness);
            jsonObject.put("age", age);
            // Gender is stored as a string, so it is parsed to an int; a null field becomes 0.
            jsonObject.put("gender", Integer.parseInt(gender != null ? gender : "0" ));
            jsonObject.put("ts", ts);
            jsonObject.put("country_code", country_code);
            jsonObject.put("country_name", country_name);
            jsonObject.put("city", city);
            jsonObject.put("latitude", "-1");
            jsonObject.put("sd1sd2r", SD1SD2R);
            jsonObject.put("lfhfr", LfHfR);
            jsonObject.put("note", note);
            // Subtracts the zone offset in effect at the start time and then formats in the
            // default zone, so the printed wall-clock time is UTC. A 12:00 start in a UTC+2 zone
            // prints as 10:00.
            jsonObject.put("recorded_utc", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
                    (HRVAnalysis.getInstance().getStartTS() -
                            Calendar.getInstance().getTimeZone().getOffset(HRVAnalysis.getInstance().getStartTS())))));
            jsonObject.put("activity", activityNum);
            jsonObject.put("userTime", dateRecorded);

            if (breathPattern != null) {
                jsonObject.put("breathingPattern", breathPattern);
            }

            jsonObject.put("lf", lf);
            jsonObject.put("lfnu", lfnu);
            jsonObject.put("hf", hf);
            jsonObject.put("hfnu", hfnu);
            jsonObject.put("lfhf", lfhf);
            jsonObject.put("coherence", coherence);
            jsonObject.put("coherence_frequency", coherenceFrequency);
            jsonObject.put("hrvi", hrvi);

            // Recovery heart rate is meaningful only after exercise, so it is sent only for
            // activity 5.
            if (activityNum == 5) {
                jsonObject.put("hr_recovery", hrRecovery);
            }

            jsonObject.put("graph_arrays", HRVAnalysis.getInstance().getGraphsArray());

            JSONArray jsonArray = new JSONArray();
            // Heartbeat timestamps come from the constructor argument, while the other arrays
            // below come from the singleton.
            for (int j = 0; j < rsRaw.length; j++) {
                jsonArray.put(rsRaw[j]);
            }
            jsonObject.put("heartbeats_timestamps", jsonArray);

            // AR coefficients are optional; the key is left out when the singleton has none.
            double arRes[] = HRVAnalysis.getInstance().getARCoefficients();
            if (arRes != null) {
                JSONArray arCoeff = new JSONArray();
                for (int j = 0; j < arRes.length; j++) {
                    arCoeff.put(arRes[j]);
                }
                jsonObject.put("ar_coefficients", arCoeff);
            }

            // Min-max scaling writes back into the singleton's own PPG array. A second upload of
            // the same recording would therefore rescale values that are already scaled.
            if (HRVAnalysis.getInstance().getPpg() != null && HRVAnalysis.getInstance().getPpg().length > 0) {
                float minVal = Float.MAX_VALUE;
                float maxVal = Float.MIN_VALUE;
                for (int i = 0; i < HRVAnalysis.getInstance().getPpg().length; i++) {
                    if (HRVAnalysis.getInstance().getPpg()[i] > maxVal) {
                        maxVal = HRVAnalysis.getInstance().getPpg()[i];
                    }
                    if (HRVAnalysis.getInstance().getPpg()[i] < minVal) {
                        minVal = HRVAnalysis.getInstance().getPpg()[i];
                    }
                }
                // interval becomes the factor that maps the min-to-max span onto a width of 50000.
                // For example, min 100 and max 300 give a factor of 250, so a sample of 200 maps
                // to (200−100)·250−25000 = 0.
                float interval = maxVal - minVal;
                interval = 50000 / interval;

                // scale the signal into the range [-25000, 25000]
                for (int i = 0; i < HRVAnalysis.getInstance().getPpg().length; i++) {
                    HRVAnalysis.getInstance().getPpg()[i] =
                            (int) ((HRVAnalysis.getInstance().getPpg()[i] - minVal) * interval - 25000);
                    // The int cast and float rounding can push a value slightly past the bounds,
                    // so each sample is clamped to ±25000.
                    if (HRVAnalysis.getInstance().getPpg()[i] > 25000) {
                        HRVAnalysis.getInstance().getPpg()[i] = 25000;
                    }
                    if (HRVAnalysis.getInstance().getPpg()[i] < -25000) {
                        HRVAnalysis.getInstance().getPpg()[i] = -25000;
                    }
                }

                JSONArray ppgRaw = new JSONArray();
                for (int j = 0; j < HRVAnalysis.getInstance().getPpg().length; j++) {
                    ppgRaw.put((int) HRVAnalysis.getInstance().getPpg()[j]);
                }

                jsonObject.put("ppg_raw", ppgRaw);
            } else {
                Log.w(CTB, "no ppg collected");
            }

            jsonObject.put("old", 0);
            jsonObject.put("cwd", cwd ? 1 : 0);
            jsonObject.put("baselinePerc", percBaseline);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // ECG is attached in its own try block that catches every exception, so an ECG failure
        // cannot stop the upload. The code field changes only on this object, which affects a
        // later toJSON but not this payload.
        try {
            JSONObject ecgJson = ECGProces.getInstance().getEcgJson();
            if (ecgJson != null) {
                jsonObject.put("ecg", ecgJson);
                code = "ecg";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These values are saved before the request is sent, so they are kept whether or not the
        // upload succeeds. commit writes synchronously, and a null percBaseline is stored as the
        // string "null".
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                .edit().putString("lastRecordHr", String.valueOf(HR)).commit();
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                .edit().putString("lastRecordHrv", String.valueOf(rMSSD)).commit();
        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                .edit().putString("lastRecordBaseline", String.valueOf(percBaseline)).commit();

        // The scoring request runs on its own async task; its result can arrive before or after
        // the upload response.
        getScoring();

        // The whole JSON payload is form-encoded into the data field of a POST body, next to the
        // pw and action fields.
        String params = "pw=PASSWORD_PLACEHOLDER&action=1&data=" + FragmentHome.formEncode(jsonObject.toString());
        Util.HttpPostAsyncTask upload = new Util.HttpPostAsyncTask(new Util.OnHTTPRequestExecuted() {
            public void doThis(String recordId) {
                Log.i(CTB, "response: " + recordId);
                // A response counts as a record id only if it is non-blank, all digits and
                // positive. "1234" is accepted; "0", "" or an error message are only logged.
                if (recordId != null && recordId.trim().length() > 0 &&
                        StringUtils.isNumeric(recordId) && Long.parseLong(recordId) > 0) {
                    HRVAnalysis.getInstance().setNewRecordId(recordId);
                    HRVAnalysis.getInstance().setCsDataId(recordId);
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                            .edit().putInt("lastRecordId", Integer.parseInt(recordId)).commit();
                    DbHandler handler = new DbHandler(MainActivity.getInstance());
                    // Links the local history row for this recording to the server id so both
                    // refer to the same record.
                    handler.updateCsDataId(HRVAnalysis.getInstance().getHRDBId(), recordId);

                    Notifiers.getInstance().notifyAllAddedReportToDb(0L);
                } else {
                    Log.i(CTB, "unexpected response: " + recordId);
                }
                // The app navigates to the analysis screen whether or not an id came back.
                MainActivity.getInstance().selectItem(MainActivity.DrawerScreenItems.ANALYSIS);
            }
        });
        Log.d(CTB, "upload data");
        upload.execute(upload_url, params);
    }

    /**
     * Requests HR and HRV scores for the current singleton values and stores the rounded results
     * in preferences. Age and gender are read from preferences even in guest mode. Gender is sent
     * as 1 for any stored value other than "0", and the activity number is sent minus 1.
     */
    private void getScoring() {
        String url = "https://records.example/service/scoring.php?"
                + "age=" + PreferenceManager.getDefaultSharedPreferences(
                        MainActivity.getInstance()).getString("age", "30")
                + "&gender=" + (!PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance()).getString("gender", "0").
                equalsIgnoreCase("0") ? 1 : 0)
                + "&hr=" + HRVAnalysis.getInstance().getHR()
                + "&hrv=" + HRVAnalysis.getInstance().getRMSSD()
                + "&activity=" + (HRVAnalysis.getInstance().getActivityInt() - 1)
                + "&format=json";

        Util.HttpGETAsyncTask scoring = new Util.HttpGETAsyncTask(new Util.OnHTTPRequestExecuted() {
            @Override
            public void doThis(String result) {
                try {
                    Gson gson = new Gson();
                    // Gson returns null for a null response, which skips the writes. Malformed
                    // JSON throws and is only logged. Scores are rounded, so a score_hr of 72.6 is
                    // stored as 73.
                    Util.ScoringResult jsonItem = gson.fromJson(result, Util.ScoringResult.class);
                    if (jsonItem != null) {
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                                .edit().putInt("lastHrScore", Math.round(jsonItem.score_hr)).commit();
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance())
                                .edit().putInt("lastHrvScore", Math.round(jsonItem.score_hrv)).commit();
                    }
                } catch (Exception ex) {
                    Log.w(CTB, "error on scoring result: " + ex.getMessage(), ex);
                }
            }
        });
        scoring.execute(url);
    }
}
