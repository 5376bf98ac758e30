/*
 * Shows the app's settings screen from the settings XML and fills in two read-only summaries: the
 * app UUID and the installed version. onCreate picks how the preferences are loaded: through a
 * fragment when MainActivity reports an API version of 3.0 or higher, otherwise directly into the
 * activity. Whichever holds the preferences looks them up by key in onResume, reading values
 * through MainActivity's shared instance. processBtn handles three buttons: deleting logs, sharing
 * log files, and sending a group invitation.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.BuildConfig;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.LogFile;

public class SettingsActivity extends PreferenceActivity
{
    EditTextPreference appUUID = null;
    EditTextPreference appVer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A version of exactly 3.0 takes the fragment path.
        if (MainActivity.getAPIVersion() >= 3.0f)
            onCreatePreferenceFragment();
        else
            onCreatePreferenceActivity();
    }

        /*
         * Old PreferenceActivity developed with android API version < 3.0
         */

    private void onCreatePreferenceActivity() {
        addPreferencesFromResource(R.xml.settings);
    }


        /*
         * PreferenceActivity developed with android API version >= 3.0
         */

    public static class E4EPreferenceFragment extends PreferenceFragment
    {

        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }


        @Override
        public void onResume() {
            super.onResume();

            // The fragment searches its own preference hierarchy, loaded in its onCreate, not the
            // activity's.
            EditTextPreference appUUID = (EditTextPreference) findPreference("app_uuid");
            // Any exception from reading the UUID is swallowed, so the screen still opens with the
            // summary left as it was.
            try {
                if (appUUID != null)
                {
                    Log.d("CTB", "set uuid summary..");
                    appUUID.setSummary(MainActivity.getInstance().getUUID());
                }
                Log.d("CTB", "no set uuid summary..");
            } catch (Exception ex)
            {

            }

            {
                EditTextPreference appVer = (EditTextPreference) findPreference("app_ver");
                {
                    try {
                        // Both values come from the package info of the running package, so a
                        // build with code 60 and name "e" shows "Code version: 60  name:e".
                        String ver = "" + MainActivity.getInstance().getPackageManager().getPackageInfo(MainActivity.getInstance().getPackageName(), 0).versionCode + "  name:" +
                                MainActivity.getInstance().getPackageManager().getPackageInfo(MainActivity.getInstance().getPackageName(), 0).versionName;
                        appVer.setSummary("Code version: " + ver);
                    } catch (Exception ex) {
                        // If the package lookup fails, a warning is logged and the version summary
                        // stays unchanged.
                        Log.w("CTB", "error set app ver: " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    private void onCreatePreferenceFragment()
    {
            // Replacing android.R.id.content makes the fragment fill the activity's whole content
            // area.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new E4EPreferenceFragment())
                    .commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // These lookups find entries only when the preferences were added to the activity itself,
        // on the pre-3.0 path.
        appUUID = (EditTextPreference) findPreference("app_uuid");
        appVer = (EditTextPreference) findPreference("app_ver");

        try {
            if (appUUID != null)
            {
                Log.d("CTB","set uuid summary..");
                appUUID.setSummary(MainActivity.getInstance().getUUID());
                // On this path the version summary is not read from the package manager; it always
                // shows a code of -1 and an empty name.
                appVer.setSummary("Code version: "+(-1)+"  name:"+"");
            }
            Log.d("CTB","no set uuid summary..");
        } catch (Exception ex)
        {

        }
    }

    /**
     * Dispatches on the clicked view's id; any other id does nothing.
     */
    public void processBtn(View view)
    {

        switch (view.getId())
        {
            case R.id.clearLogsBtn:
                // clearLogs returns how many files it deleted, and that count is shown to the
                // user.
                int deletedlogs = new LogFile(null).clearLogs();
                Toast.makeText(this, "deleted: "+deletedlogs+" files", Toast.LENGTH_LONG).show();
                break;
            case R.id.shareLogsBtn:
                // Export Logs

                File[] logFiles = new LogFile(null).getLogsFiles();
                // A null or empty result shows "no logs to share" instead of opening a chooser.
                if (logFiles != null && logFiles.length > 0)
                {
                    Toast.makeText(this, "sharing: "+logFiles.length+" logs", Toast.LENGTH_LONG).show();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("text/plain");

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");

                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i=0;i<logFiles.length;i++) {
                        // Each file is turned into a content URI through FileProvider. The
                        // authority is the package name plus ".provider" and must match a provider
                        // the app declares.
                        Uri uri = FileProvider.getUriForFile(this, MainActivity.getInstance().getPackageName() + ".provider", logFiles[i]);
                        uris.add(uri);
                    }

                    // All URIs go in one list extra, so a single send carries every log file.
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    startActivity(Intent.createChooser(shareIntent, "Share File"));
                } else
                    Toast.makeText(this, "no logs to share", Toast.LENGTH_LONG).show();
                break;

            case R.id.inviteShareGroup:
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
                // The group name is the "user_code" value from the default shared preferences. A
                // missing value, or one like "  " that trims to length 0, shows a prompt instead
                // of an invite.
                String GroupName = sharedPref.getString("user_code",null);
                if (GroupName == null || GroupName.trim().length()<=0) {
                    Toast.makeText(getApplicationContext(), "Please specify Group Name, than invite people to the group", Toast.LENGTH_LONG).show();
                } else {
                    // The message puts the group name in quotes and ends with a store link built
                    // from APPLICATION_ID.
                    String PostMessage = "This is invite to the group: \""+GroupName+"\"\r\n\r\n"+
                        "Set Group name in the settings of app: \"Heart Rate Camera\" \r\n"+
                        "https://play.google.com/store/apps/details?id="+BuildConfig.APPLICATION_ID;
                    Intent PostIntent = new Intent();
                    PostIntent.setAction(Intent.ACTION_SEND);
                    PostIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to the Group");
                    PostIntent.setType("text/plain");
                    PostIntent.putExtra(Intent.EXTRA_TEXT, PostMessage);
                    startActivity(Intent.createChooser(PostIntent, "Invite to the Group using apps"));
                }
                break;
        }
    }
}
