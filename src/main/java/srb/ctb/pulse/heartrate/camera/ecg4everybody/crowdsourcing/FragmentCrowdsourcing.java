/*
 * Shows a crowdsourcing web page inside a WebView wrapped in a pull-to-refresh layout, signing in
 * by posting form data to it. onCreateView builds and configures the view once, then initCWD posts
 * either guest identifiers or the session's email and password. initCWD also records which user
 * was loaded, and onResume compares that record to decide whether to post again. Touch and pull
 * gestures ask the page's JavaScript variable isHistoryModalOpen whether a modal is open, and turn
 * refresh off while it is. Links the page follows are handed to other apps rather than loaded
 * here.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.crowdsourcing;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class FragmentCrowdsourcing extends Fragment {

	private int appId;
	/**
	 * Session user id at the last successful post; onResume reloads when the current session id
	 * differs.
	 */
	private int userId;
	private SwipeRefreshLayout reloadCWD;
	/**
	 * Cached root view, reused on later onCreateView calls so the loaded page and its state
	 * survive view recreation.
	 */
	private View frView;
	private WebView browser;
	private static final String TAG = "CTB";
	/**
	 * True after the first post; it keeps the progress dialog and the sign-in toast to the first
	 * load only.
	 */
	private boolean initiallyLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning the cached view skips all setup and initCWD, so no new request is sent here.
		if (frView != null) {
			return frView;
		}
		frView = inflater.inflate(R.layout.fr_crowdsourcing, container, false);

		getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

		browser = (WebView) frView.findViewById(R.id.crowdsourcingWebview);
		browser.getSettings().setLoadsImagesAutomatically(true);
		browser.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		// Cached resources are used even when stale, and the network is used only when nothing is
		// cached.
		browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		browser.getSettings().setLoadWithOverviewMode(true);
		browser.getSettings().setUseWideViewPort(true);

		browser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "webview touch" + event.toString());
				// The JavaScript check runs asynchronously, so refresh is enabled or disabled
				// shortly after the gesture starts.
				shouldEnableRefresh();
				// Returning false lets the WebView still handle the touch for scrolling and taps.
				return false;
			}
		});

		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Stops the pull-to-refresh spinner, whether the load came from a pull or from
				// initCWD.
				reloadCWD.setRefreshing(false);
				super.onPageFinished(view, url);
				MainActivity.getInstance().hideProgressDialog();
				MainActivity.getInstance().hideProgressDialog();
				browser.setVisibility(WebView.VISIBLE);
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
					WebResourceError error) {
				reloadCWD.setRefreshing(false);
				super.onReceivedError(view, request, error);
				MainActivity.getInstance().hideProgressDialog();
				if (request.isForMainFrame()) browser.setVisibility(WebView.GONE); // a failed image or script leaves the page
				MainActivity.getInstance().hideProgressDialog();
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				int ernum = error.getPrimaryError();
				// The position in this array must equal the primary error value, so the entries
				// must stay in this order.
				int ernum2id[] = { R.string.notification_error_ssl_not_yet_valid, // SslError.SSL_NOTYETVALID
						R.string.notification_error_ssl_expired, // SslError.SSL_EXPIRED
						R.string.notification_error_ssl_idmismatch, // SslError.SSL_IDMISMATCH
						R.string.notification_error_ssl_untrusted, // SslError.SSL_UNTRUSTED
						R.string.notification_error_ssl_date_invalid, // SslError.SSL_DATE_INVALID
						R.string.notification_error_ssl_invalid, // SslError.SSL_INVALID
				};
				// Any value outside 0 to 5 falls back to the generic invalid-certificate message.
				int resid = ernum >= 0 && ernum < ernum2id.length ? ernum2id[ernum]
					: R.string.notification_error_ssl_cert_invalid;

				// The load is refused before the dialog appears, so the dialog only informs and
				// offers no way to proceed.
				handler.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("SSL error");
				builder.setMessage("Your phone did not recognised SSL certificate(s) on the Crowdsourcing service. \r\nError is: "
					+ getString(resid) + "\r\n\r\nThe connection to the Crowdsourcing service was rejected.");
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
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every non-null URL goes to an ACTION_VIEW intent, and returning true stops the
				// WebView from loading it itself.
				if (url != null) {
					Context c = view.getContext();
					c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});
		
		browser.setVerticalScrollBarEnabled(true);
		browser.setHorizontalScrollBarEnabled(true);
		
		reloadCWD = (SwipeRefreshLayout) frView.findViewById(R.id.reloadCWD);
		reloadCWD.setNestedScrollingEnabled(true); 

		// A pull goes through shouldRefresh, so it can be cancelled while the page's modal is
		// open.
		reloadCWD.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				shouldRefresh();
			}
		});
		
		getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

		initCWD();
		return frView;
	}

	/**
	 * Needs evaluateJavascript from KitKat on; on older versions the refresh setting is never
	 * changed here.
	 */
	private void shouldEnableRefresh() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "shouldEnableRefresh calling js..");
			browser.evaluateJavascript("javascript:(function(){return isHistoryModalOpen;})();",
					new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					Log.d(TAG, "js resp: " + s);
					// The result is JSON text, so a lenient contains check is used; null or any
					// other answer leaves refresh enabled.
					if (s != null && s.trim().toLowerCase().contains("true")) {
						Log.d(TAG, "shouldEnableRefresh disabling..");
						reloadCWD.setEnabled(false);
						reloadCWD.setRefreshing(false);
					} else {
						Log.d(TAG, "shouldEnableRefresh enabling..");
						reloadCWD.setEnabled(true);
					}
				}
			});
		}
	}

	/**
	 * Before KitKat the page cannot be asked, so the else branch always reloads.
	 */
	private void shouldRefresh() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "calling js..");
			browser.evaluateJavascript("javascript:(function(){return isHistoryModalOpen;})();",
					new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					Log.d(TAG, "js resp: " + s);
					// A JavaScript boolean comes back as the bare text true; when it matches, the
					// spinner is stopped instead of reloading.
					if (s.equalsIgnoreCase("true")) {
						reloadCWD.setEnabled(false);
						reloadCWD.setRefreshing(false);

					} else {
						reloadCWD.setEnabled(true);
						initCWD();
					}
				}
			});
		} else {
			initCWD();
		}
	}

	@Override
	public void onResume() {
		// Orientation is held at portrait while resuming and reloading, then handed back to the
		// user's setting.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		// Posts again on the first resume, or when someone else is now signed in, for example
		// after a logout and a new login.
		if (!initiallyLoaded || (userId != Session.getInstance().getId())) {
			initCWD();
		}
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	private void initCWD() {
		// When offline, the no-internet view replaces the WebView and initiallyLoaded stays
		// unchanged, so the next resume tries again.
		if (Util.checkInternet(getContext())) {
			if (!initiallyLoaded) {
				MainActivity.getInstance().showProgressDialog(null, getString(R.string.loadingCwdData));
			}
			frView.findViewById(R.id.crowdsourcingWebview).setVisibility(View.VISIBLE);
			frView.findViewById(R.id.noInternet).setVisibility(View.GONE);
			String postData = null;
			// No email in the session means a guest: the app UUID, the stored fb_id and app_id (0
			// when absent) are posted instead.
			if (Session.getInstance().getMail() == null) {
				try {
					String uuid = MainActivity.getInstance().getUUID();
					String fb_id = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("fb_id", null);
					int aid = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("app_id", 0);
					// String concatenation writes a missing fb_id as the text null.
					postData = "appuuid=" + uuid + "&firebaseid=" + fb_id + "&appid=" + aid;
				} catch (Exception e) {
					e.printStackTrace();
				}
				browser.postUrl("https://heartdata.example/crowdsourcing/index.php", postData.getBytes());
				if (!initiallyLoaded) {
					Toast.makeText(getContext(), "You are Accessing Crowdsourcing as Guest", Toast.LENGTH_LONG).show();
				}
			} else {
				try {
					// Values are URL-encoded so an & or = in the email or password cannot split
					// the form fields.
					postData = "email=" + URLEncoder.encode(Session.getInstance().getMail(), "UTF-8") + "&pass="
							+ URLEncoder.encode(Session.getInstance().getPassword(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				browser.postUrl("https://heartdata.example/crowdsourcing/index.php", postData.getBytes());
				if (!initiallyLoaded) {
					String email = Session.getInstance().getMail();
					Toast.makeText(getContext(), "You are Accessing Crowdsourcing as " + email,
							Toast.LENGTH_LONG).show();
				}
			}
			// Recorded only after a post has been sent, so a failed internet check does not count
			// as a load.
			userId = Session.getInstance().getId();
			initiallyLoaded = true;
		} else {
			frView.findViewById(R.id.crowdsourcingWebview).setVisibility(View.GONE);
			frView.findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		MainActivity.hideProgressDialog();
		super.onPause();
	}
}
