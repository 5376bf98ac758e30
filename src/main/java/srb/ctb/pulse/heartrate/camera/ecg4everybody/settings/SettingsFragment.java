/*
 * Inflates the preference tree from the settings XML, rooted at rootKey for nested screens, and
 * fills in two read-only summaries each time the screen resumes.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.SettingsActivity;

/**
 * The settings screen inside MainActivity. The "settings_tools" screen (log and group-invite buttons, whose onClick
 * only SettingsActivity has) opens SettingsActivity here instead.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // The intent makes a tap on that entry start the activity instead of showing the nested
        // screen in this fragment.
        findPreference("settings_tools").setIntent(new Intent(getActivity(), SettingsActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume from the running MainActivity.
        findPreference("app_uuid").setSummary(MainActivity.getInstance().getUUID());
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // A lookup failure is only logged, and the summary keeps whatever the XML defines.
            findPreference("app_ver").setSummary("Code version: " + info.versionCode + "  name:" + info.versionName);
        } catch (Exception ex) {
            Log.w("CTB", "error set app ver: " + ex.getMessage(), ex);
        }
    }
}
