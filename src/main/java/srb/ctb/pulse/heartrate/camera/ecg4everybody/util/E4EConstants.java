/*
 * Gathers app-wide constants: permission request codes, keys for intents and shared preferences,
 * server URLs built from one host string, and time spans and numeric limits. Every member is
 * static final except FS, a static field that any code can reassign.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

/**
 * Various E4E app constants
 */

public class E4EConstants {

    /**
     * Request codes sent with permission requests. Results are told apart by these values, so the
     * two must stay distinct.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 23;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 33;
    /**
     * FS is not final, so the value read at any moment depends on whatever code last wrote it.
     */
    public static int FS = 100;
    public static final String ECG_DATA = "ECG_DATA";
    public static final String FROM_DB = "FROM_DB";
    public static final String DATA_ID = "dataId";
    public static final String SHOW_LATEST_FROM_DB = "SHOW_LATEST_FROM_DB";
    public static final String TYPE = "type";
    public static final String ERROR_LOG_KEY = "ERROR_LOG_KEY";
    public static final String COUNTRY_NAME_KEY = "country";
    public static final String COUNTRY_CODE_KEY = "countryCode";
    public static final String FB_ID = "fb_id";
    public static final String LATITUDE_KEY = "lat";
    public static final String LONGITUDE_KEY = "lon";
    public static final String CITY_KEY = "city";
    public static final String LOCATION_UPDATE_TS = "loc_upd_ts";
    public static final String LATEST_EMAIL_USED = "latest_email";
    public static final String BLE_NAME_KEY = "bleName";
    public static final String BLE_ADDRESS_KEY = "bleAddress";
    public static final String APP_VER_CODE_KEY = "app_ver_code";
    public static final String APP_VER_NAME_KEY = "app_ver_name";
    public static final String LAST_RECORD_HRV_KEY = "lastRecordHrv";
    public static final String LAST_RECORD_HR_KEY = "lastRecordHr";
    public static final String LAST_RECORD_BASELINE_KEY = "lastRecordBaseline";
    public static final String LAST_RECORD_HRV_SCORE_KEY = "lastHrvScore";
    public static final String LAST_RECORD_HR_SCORE_KEY = "lastHrScore";
    public static final String LAST_RECORD_UPLADED_ID_KEY = "lastRecordId";
    public static final String ERROR_LOG_URL = "https://records.example/srv/bugs/";
    public static final String ECG_STORE_URL = "https://records.example/srv/ppg/";
    /**
     * Paths are appended straight to this host, so the host must not end with a slash and each
     * path must start with one.
     */
    public static final String E4E_HOST_URL = "https://heart-app.example"; // no end /
    public static final String SCORING_URL_PATH = "/service/scoring.php";
    public static final String PREOREDR_PATH = "/service/preorder.php";
    public static final String GROUP_SERVICE_PATH = "/service/groups.php";
    public static final String  LAST_SELECTED_ACT_KEY = "last_selected_activity";
    public static final  String LAST_ENTERED_AGE_KEY = "last_entered_age";
    public static final  String LAST_ENTERED_GENDER_KEY = "last_entered_gender";

    public static final String INIT_SWITCH_TO_ANALYSIS = "AN";
    public static final String START_RECORDING = "START_RECORDING";
    public static final String ECG_OPENED = "ecg_opened";
    public static final String START_REC = "START_REC";
    public static final String ECG_GAIN_KEY = "ecg_gain";
    /**
     * These URLs are built once, when the class initializes, from E4E_HOST_URL, so changing the
     * host changes all of them.
     */
    public static final String MOB_E4E_PROGRESS_UPDATE_URL =  E4E_HOST_URL + "/service/userprogress.php";
    public static final String MOB_E4E_USER_URL = E4E_HOST_URL + "/crowdsourcing/e4euser.php";
    /**
     * Sent as the action argument of the user update request in Session.updateAgeAndGender. The
     * fetch there also uses get_action=8 in its query.
     */
    public static final String MOB_E4E_USER_UPDATE_ACT = "8";
    public static final String MOB_E4E_DATA_URL = E4E_HOST_URL + "/crowdsourcing/e4edata.php";
    public static final String MOB_CWD_URL = E4E_HOST_URL + "/crowdsourcing/index.php";
    public static final String MOB_E4E_RECORD_VIeW_URL = E4E_HOST_URL + "/crowdsourcing/recordview.php";

    //user params, key to shared preferences
    public static final String KEY_USER_ID_LOGEDIN = "userIdLogged";
    public static final String GUEST_MODE_KEY = "GuestMode";
    public static final String TRACK_HF_KEY = "track_hf_key";
    public static final String USE_CAMERA_KEY = "useCamera";


    public static final String KEY_APP_UUID = "app_uuid";
    public static final String KEY_APP_ID_WEB = "app_id";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms. The week value is seven times that, 604,800,000 ms.
     */
    public static final long ONE_DAY_MS = 60 * 60 * 24 * 1000L;
    public static final long ONE_WEEK_MS = 7 * 60 * 60 * 24 * 1000L;
    public static final int MIN_HR = 30;
    public static final int MAX_HR = 200;


    //notification const
    public static final String FB_NOTIFY_ACTION_KEY = "action";
    public static final String CWD_FB_Notification = "cwd";
    public static final String HAS_CWD_NOTIFICATION = "hasCwdNotification";
    public static final String GROUPS_FB_ACTION_Notification = "groups";
    public static final String HAS_GROUP_NOTIFICATION = "hasGroupNotification";

    //visibility of content
    public static final String FIRST_SHOW_NO_DATA ="first_show_no_data";
}
