/*
 * Loads the groups web page into a WebView by POSTing the session's credentials, or the device's
 * app and push identifiers, to a fixed address. onCreateView builds the view and its browser
 * callbacks once, and onResume calls initGroups only when the user id or the stored app id differs
 * from the pair recorded at the last post. Page and error callbacks hide the shared progress
 * dialog and stop the swipe spinner that initGroups or a swipe started. Media permission requests
 * are granted only to the groups origin, and downloads are handed to the system DownloadManager.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.group;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class FragmentGroups extends Fragment implements View.OnClickListener {

    private static final String TAG = "CTB";

    private static final String GROUPS_URL = "https://app.example/groups/";

    /**
     * The inflated layout is kept across calls so that a recreated view reuses the same WebView,
     * its loaded page and its listeners.
     */
    private View frView;
    private WebView browser;
    /**
     * userId and appId hold the values sent with the last post; both start at 0, so if the session
     * id and the stored app id are also 0, onResume does not load.
     */
    private int userId;


    private int appId;
    private SwipeRefreshLayout reloadGroups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view skips all setup below, including hiding the toolbar, so this
        // setup runs once per fragment instance.
        if(frView != null) return frView;
        frView = inflater.inflate(R.layout.fr_group, container, false);

        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        browser = (WebView) frView.findViewById(R.id.groupsWebview);

        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            browser.getSettings().setAllowUniversalAccessFromFileURLs(true);

        browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);

        // reloadGroups is assigned further down, but these callbacks only fire after a load, and
        // onResume or a swipe starts that load, so the field is set by then.
        browser.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                browser.setVisibility(View.VISIBLE);
                MainActivity.hideProgressDialog();
                reloadGroups.setRefreshing(false);
            }


            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
                // The invalid-certificate text is the default, used for any primary error code not
                // matched below.
                int message = R.string.notification_error_ssl_cert_invalid;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = R.string.notification_error_ssl_date_invalid;
                        break;
                    case SslError.SSL_EXPIRED:
                        message = R.string.notification_error_ssl_expired;
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = R.string.notification_error_ssl_idmismatch;
                        break;
                    case SslError.SSL_INVALID:
                        message = R.string.notification_error_ssl_invalid;
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = R.string.notification_error_ssl_not_yet_valid;
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = R.string.notification_error_ssl_untrusted;
                        break;
                }

                // The load is cancelled before the dialog appears, so pressing OK only dismisses
                // the dialog and does not resume the page.
                handler.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("SSL error");
                builder.setMessage("Your phone did not recognised SSL certificate(s) on the Group Webservice. \r\n" +
                        "Error is: "+getString(message)+"\r\n\r\nThe connection to the Group service was rejected.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)  {

                // Progress and refresh are cleared for every failed resource, but the no-internet
                // view replaces the browser only when the main page fails.
                super.onReceivedError(view, request, error);
                MainActivity.hideProgressDialog();
                reloadGroups.setRefreshing(false);
                if (!request.isForMainFrame()) return; // a failed image or script: the page itself loaded
                browser.setVisibility(View.GONE);
                frView.findViewById(R.id.noInternet).setVisibility(View.VISIBLE);

                Toast.makeText(getActivity(), "Cannot load page", Toast.LENGTH_SHORT).show();
            }
        });

        browser.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Below Lollipop the request is neither granted nor denied.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    // The decision is posted to the UI thread, and every requested resource is
                    // granted together when the origin matches.
                    FragmentGroups.this.getActivity().runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            Log.d(TAG,request.getOrigin().toString());
                            if (isGroupsOrigin(request.getOrigin())) {
                                request.grant(request.getResources());
                            } else {
                                request.deny();
                            }
                        }
                    });
                }
            }

        });


        browser.setVerticalScrollBarEnabled(true);
        browser.setHorizontalScrollBarEnabled(true);

        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Without write permission the download is dropped silently, with no toast.
                if(!Util.checkWritePermission()){
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                request.setMimeType(mimetype);

                //------------------------COOKIE!!------------------------
                String cookies = CookieManager.getInstance().getCookie(url);

                request.addRequestHeader("cookie", cookies);

                //------------------------COOKIE!!------------------------
                request.addRequestHeader("User-Agent", userAgent);

                request.setDescription("Downloading group data...");

                // The same guessed file name is used as the notification title and as the file
                // name in the public Downloads directory.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

                request.allowScanningByMediaScanner();

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,URLUtil.guessFileName(url, contentDisposition, mimetype));

                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                dm.enqueue(request);

                Toast.makeText(getContext(), "Downloading Group Data", Toast.LENGTH_LONG).show();

            }
        });
        reloadGroups = (SwipeRefreshLayout)frView.findViewById(R.id.reloadGroups);
        reloadGroups.setNestedScrollingEnabled(true);
        // A swipe reposts the same form body through initGroups, which also clears the spinner
        // when offline.
        reloadGroups.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initGroups();
            }
        });
        return frView;
    }



    /**
     * Matches on scheme, host and port only, ignoring case for the first two; the path of
     * GROUPS_URL plays no part. String.valueOf turns a missing scheme or host into the text "null"
     * instead of throwing. Uri.getPort returns -1 when no port is written, so an origin with an
     * explicit :443 gives 443 against -1 and is refused.
     */
    private static boolean isGroupsOrigin(Uri origin) {
        if (origin == null) return false;
        Uri groups = Uri.parse(GROUPS_URL);
        return groups.getScheme().equalsIgnoreCase(String.valueOf(origin.getScheme()))
                && groups.getHost().equalsIgnoreCase(String.valueOf(origin.getHost()))
                && groups.getPort() == origin.getPort();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResume(){
        super.onResume();

        // The comparison is against the fields set at the end of initGroups, so resuming with an
        // unchanged user and app id keeps the current page.
        if(userId != Session.getInstance().getId() || appId != PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("app_id", 0)){
            initGroups();
        }
        // The orientation is released to the user's setting on every resume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void initGroups(){
        if(Util.checkInternet(getContext())) {
            Log.d(TAG,"initGroups..");
            // The progress dialog is shown only on the online path; onPageFinished or
            // onReceivedError hides it.
            MainActivity.showProgressDialog("Loading groups", "");
            String postData = null;
            try {
            // A stored e-mail selects credential login, and the password is URL-encoded with it;
            // otherwise the app UUID and the stored fb_id preference identify the device.
            if(Session.getInstance().getMail()!=null) {
                postData = "email=" + URLEncoder.encode(Session.getInstance().getMail(), "UTF-8") + "&pass=" + URLEncoder.encode(Session.getInstance().getPassword(), "UTF-8");
            }else{
                postData = "appuuid=" + MainActivity.getInstance().getUUID() + "&firebaseid="+PreferenceManager.getDefaultSharedPreferences(getContext()).getString("fb_id", null);
            }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Both preference values must match for the admin-call fields to be added; a missing
            // key reads as an empty string and fails the check.
            if(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("action","").equals("groups")&&PreferenceManager.getDefaultSharedPreferences(getContext()).getString("action_destination","").equals("admin_call")){
                String callContent = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("data",null);
                if(callContent!=null) {
                    try {
                        JSONObject jo = new JSONObject(callContent);

                        // Each field is URL-encoded and joined with '&'. If the JSON cannot be
                        // parsed or a key is missing, the exception is logged and the base body is
                        // posted unchanged.
                        postData += "&call_by_admin_group_id=" + URLEncoder.encode(jo.getString("group_id"), "UTF-8") +
                                "&called_username=" + URLEncoder.encode(jo.getString("called_username"), "UTF-8") +
                                "&group_name=" + URLEncoder.encode(jo.getString("group_name"), "UTF-8") +
                                "&admin_username=" + URLEncoder.encode(jo.getString("admin_username"), "UTF-8");

                    }catch(Exception e){
                        Log.w(TAG, "error call processing: "+e.getMessage(), e);
                    }
                }
                // Removing the action keys makes the admin-call fields go out with one post only.
                // The data and message keys are not used to decide this, and data stays stored.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("action").apply();
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("action_destination").apply();
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("message").apply();
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets the page start audio or video without a tap, from API 17 on.
                browser.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            Log.d(TAG,"group postData prepared");
            // postUrl sends the body as an application/x-www-form-urlencoded POST; getBytes uses
            // the platform default charset, and the encoded body is plain ASCII.
            browser.postUrl(GROUPS_URL, postData.getBytes());
            // Recording the ids only after the post means an offline attempt leaves them
            // unchanged, so the next resume tries again.
            userId = Session.getInstance().getId();
            appId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("app_id", 0);

            frView.findViewById(R.id.groupsWebview).setVisibility(View.VISIBLE);
            frView.findViewById(R.id.noInternet).setVisibility(View.GONE);
        }else{
            // Offline, the no-internet view replaces the browser and the spinner stops; the
            // progress dialog was never shown on this path.
            frView.findViewById(R.id.groupsWebview).setVisibility(View.GONE);
            frView.findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
            reloadGroups.setRefreshing(false);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

    }
}
