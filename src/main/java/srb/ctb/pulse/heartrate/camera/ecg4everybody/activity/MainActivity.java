/*
 * Hosts the app's navigation drawer and shows one screen at a time in a single frame, with every
 * route to a screen passing through selectItem. onCreate wires the toolbar, the drawer and its
 * login and guest controls, and two WebViews that read back their loaded markup. It also creates
 * or loads an install ID and refreshes a cached IP-based location in default shared preferences,
 * then opens the home or welcome screen. Drawer clicks, the back button, menu items, permission
 * results and the recording-source dialog all call selectItem, which builds each fragment once and
 * reuses it. Static fields (instance, measured screen sizes, progress dialog) let other classes
 * reach this activity without holding a reference.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.BuildConfig;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ble.BLEManager;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.FragmentBreathing;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.cardio.FragmentCardio;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.crowdsourcing.FragmentCrowdsourcing;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.FragmentHistory;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.FragmentECGCapt;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.group.FragmentGroups;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.Welcome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.FragmentPPG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.settings.SettingsFragment;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.FragmentLogin;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Register;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.FragmentHtmlDisplay;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;


/**
 * Implements OnClickListener so the toolbar start button, the drawer login and logout buttons and
 * the share button all use one onClick that dispatches on view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult acts
	 * only on the camera code and ignores every other code.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 33;
	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 23;
	public static final int MY_PERMISSIONS_REQUEST_AUDIO_RECORDING = 37;
	public static final int MY_PERMISSIONS_REQUEST_BT = 39;
	public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 38;

	public static final int MY_PERMISSIONS_BLUETOOTH_CONNECT = 40;
	public static final int MY_PERMISSIONS_BLUETOOTH_SCAN = 41;

	private static final String CTB = "CTB";
	/**
	 * One progress dialog shared by all callers; showProgressDialog creates it when null, and
	 * hideProgressDialog sets it back to null, so the next show builds a new one.
	 */
	public static ProgressDialog dialog;
	/**
	 * Set in onCreate and again in onResume, so getInstance returns the activity most recently
	 * created or resumed, and null before the first onCreate.
	 */
	private static MainActivity instance;
	/**
	 * Screen size and action bar height are written only by the layout listener in
	 * resizeFrameLayoutMain, which this class schedules from onConfigurationChanged; until then
	 * they read 0.
	 */
	private static int width;
	private static int height;
	private static int actionBarHeight;
	/**
	 * Stays -1 when the release string can't be parsed; for example "8.1.0" gives 8.1, while "10"
	 * throws on substring(0, 3) and leaves -1.
	 */
	private static float API_VERSION = -1;
	private ListView mDrawerList;
	private String[] mDrawerTitles;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private WebView mainWebView;
	private WebView scoreWebView;

	/**
	 * selectItem assigns the same fragment to both fields; onBackPressed tests selectedFr for the
	 * welcome screen and currFragment for the other cases.
	 */
	private Fragment selectedFr; // just currently selected
	private Fragment currFragment; // for Back button handling

	// fragments
	private FragmentPPG fragmentPPG;
	private FragmentReport fragmentReport;
	private FragmentGroups fragmentGroup;
	private FragmentCardio fragmentCardio;
	private FragmentBreathing fragmentBreathing;
	private FragmentHistory fragmentHistory;
	private FragmentHome fragmentHomeScreen;
	private FragmentCrowdsourcing fragmentCrowdsourcing;
	private FragmentHtmlDisplay aboutFragment;
	private FragmentLogin fragmentLoginUser;
	private FragmentHtmlDisplay defaultDisplay;
	private SettingsFragment fragmentSettings;
	private Welcome welcomeScreen;
	private FragmentECGCapt ecgCaptScreen;
	
	private AlertDialog aboutAlDlg;
	private DialogInterface shareDialog;

	private Register registerUser;

	private Toolbar toolbar = null;
	private int selectedFunc = 1;
	private FrameLayout frameLayoutMain;

	/**
	 * Install ID that initAppUUID reads from preferences or generates on first run.
	 */
	private String app_uuid = null;
	/**
	 * Built on the first processCapturing call that shows the dialog, and shown again on later
	 * calls instead of being rebuilt.
	 */
	private AlertDialog recordingSelectDlg;

	private String crowdsourcingDataId = "";
	public enum CapturingSource {CAMERA, BLE_HRV, ECG, NONE};
	/**
	 * Defaults to CAMERA, so checkCameraPermission asks for the camera until another source is
	 * chosen or setNoneCapturingSource runs.
	 */
	private CapturingSource currentCapturingSource = CapturingSource.CAMERA;
	public CapturingSource getCapturingSource() {return currentCapturingSource; };
	public void setNoneCapturingSource() {currentCapturingSource = CapturingSource.NONE; };


	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * instance is assigned first, so anything reached via getInstance during setup, such as the
	 * JavaScript bridges built below, already sees this activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(CTB, "onCreate MainAct Heartrate Camera");
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);
		Log.d(CTB, "savedInstanceState: "
				+ (savedInstanceState != null ? Arrays
						.toString(savedInstanceState.keySet().toArray()) : "null"));

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		frameLayoutMain = (FrameLayout) findViewById(R.id.frameLayoutMain);

		mDrawerTitles = getResources().getStringArray(R.array.drawer_meny_items);
		// Until the ecg_opened preference is true, the ECG title gets a marker; titles are indexed
		// by order minus one, so ECG_CAPT (order 7) changes element 6.
		boolean ecgOpened = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ecg_opened", false);
		if (!ecgOpened){
			mDrawerTitles[DrawerScreenItems.ECG_CAPT.getDrawerItemsOrder()-1] += " *NEW*";
		}


		this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.mDrawerList = (ListView) findViewById(R.id.left_drawer);
		View header = getLayoutInflater().inflate(R.layout.drawer_header, null);
		// The header takes list position 0, which shifts each title by one, so a clicked position
		// equals the item's order (position 1 is HOME).
		mDrawerList.addHeaderView(header);

		// set up the drawer's list view with items and click listener
		mDrawerList.setAdapter(new ArrayAdapter<>(this,
				R.layout.drawer_list_item, mDrawerTitles));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		logoutBtn = (Button) findViewById(R.id.logoutBtnDrawer);
		logoutBtn.setOnClickListener(this);
		loginBtn = (Button) findViewById(R.id.loginBtnDrawer);
		loginBtn.setOnClickListener(this);
		swGuestDrawer = (Switch) findViewById(R.id.swGuestDrawer);
		swGuestDrawer.setOnClickListener(this);
		// The same listener object is detached and reattached in onResume around programmatic
		// setChecked calls.
		swGuestDrawer.setOnCheckedChangeListener(swGuestOnCheckedChange);
		userInfoLabel = (TextView) findViewById(R.id.userEmailDrawer);

		// Keeps only the first three characters of the release string as a float; any failure is
		// ignored and API_VERSION keeps its previous value.
		try {
			API_VERSION = Float.parseFloat(Build.VERSION.RELEASE.substring(0,
					3)); // 4.3.2 will be 4.3
			Log.d(CTB, "API: " + API_VERSION);
		} catch (Exception ex) {
		}


		// The toolbar start button routes straight to the capture screen through onClick.
		ImageButton startStopToolbarImBtn = (ImageButton) findViewById(R.id.startStopToolbarImBtn);
		startStopToolbarImBtn.setOnClickListener(this);

		// Failures are only logged, so the ID and Firebase setup can't stop the activity from
		// starting.
		try {
			initAppUUID();
		} catch (Exception ex) {
			Log.d(CTB, "error initAppUUID: " + ex.getMessage(), ex);
		} 

		checkLocation();

		mainWebView =  (WebView) findViewById(R.id.mainWebView);
		mainWebView.getSettings().setJavaScriptEnabled(true);
		mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The HtmlViewer bridge is added only when Util.getOS() is below 4.4; newer systems read
		// the markup through evaluateJavascript instead.
		if (Util.getOS() < 4.4) {
			mainWebView.addJavascriptInterface(new MyJavaScriptInterface(getInstance()), "HtmlViewer");
		}
		// After each page load, the whole html element is serialized and passed to processHtmlTxt,
		// either through the evaluateJavascript callback or through the bridge's showHTML.
		mainWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
				if (Util.getOS() >= 4.4) {
					mainWebView.evaluateJavascript(
							"(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
							new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String html) {
									processHtmlTxt(html);
								}
							});
				} else {
					// Loading a javascript: URL runs the script inside the page, and the script
					// calls back into MyJavaScriptInterface.showHTML with the markup.
					mainWebView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
		    }
		});

		// Set up the same way as mainWebView, but this one also logs the markup before passing it
		// on.
		scoreWebView =  (WebView) findViewById(R.id.scoreWebView);
		scoreWebView.getSettings().setJavaScriptEnabled(true);
		scoreWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		if (Util.getOS() < 4.4) {
			scoreWebView.addJavascriptInterface(new MyJavaScriptInterface(getInstance()), "HtmlViewer");
		}
		scoreWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (Util.getOS() >= 4.4){
					scoreWebView.evaluateJavascript(
							"(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
							new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String html) {
									Log.d(CTB, "HTML: " + html);
									processHtmlTxt(html);
								}
							});
				} else {
					scoreWebView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			}
		});
		// firstStart is false only before this branch first writes it; after that, launches open
		// HOME when Session holds an email and WELCOME otherwise.
		boolean firstStart = PreferenceManager.getDefaultSharedPreferences(getInstance()).getBoolean("firstStart", false);

		if (firstStart && Session.getInstance().getMail() != null){
			selectItem(DrawerScreenItems.HOME);
		} else {
			PreferenceManager.getDefaultSharedPreferences(getInstance()).edit().putBoolean("firstStart", true).commit();
			selectItem(DrawerScreenItems.WELCOME);
		}
	}

	/**
	 * Both WebViews and the bridge deliver markup here; it is synchronized because bridge calls
	 * arrive on a WebView background thread while evaluateJavascript callbacks arrive on the UI
	 * thread.
	 */
	private synchronized void processHtmlTxt(final String html){
	}

	public void disableDrawer(){
		// LOCKED_CLOSED closes the drawer and blocks swipe-opening until enableDrawer unlocks it.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void enableDrawer(){
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(Gravity.START);
	}
	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Opens the start drawer if it is closed and closes it if it is open; the guest switch and the
	 * guest help dialog use this.
	 */
	public void toggleDrawer() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) mDrawerLayout.closeDrawer(Gravity.START);
		else mDrawerLayout.openDrawer(Gravity.START);
	}


	@Override
	public void onBackPressed() {
		if (selectedFr instanceof Welcome) {
			System.exit(0);
		} else if (currFragment instanceof FragmentHome) {
			super.onBackPressed();
		} else if (currFragment instanceof FragmentLogin) {
			selectItem(DrawerScreenItems.WELCOME);
		} else selectItem(DrawerScreenItems.HOME);
	}

	public static float getAPIVersion() {
		return API_VERSION;
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		findViewById(R.id.toolbar).setVisibility(View.GONE);

		updateDrawerHeader(Session.getInstance().getMail());

		// The listener is removed while the saved GuestMode value is restored, so setChecked
		// doesn't run guest() or write the preference again.
		swGuestDrawer.setOnCheckedChangeListener(null);
		swGuestDrawer.setChecked(PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getBoolean("GuestMode", false));
		swGuestDrawer.setOnCheckedChangeListener(swGuestOnCheckedChange);
	}

	@Override
	protected void onPause() {
		if (shareDialog != null) {
			shareDialog.dismiss();
			shareDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onNewIntent(final Intent intent){
		setIntent(intent);
	}

	/**
	 * Posts the close to the UI thread, so callers on other threads can use it.
	 */
	private void closeDrawerTh() {
		runOnUiThread(new Runnable() {
			public void run() {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

	}

	/**
	 * Order of the last item shown successfully; -1 before any selection, and unchanged when a
	 * transition throws.
	 */
	private int selectedDrawerPosition = -1;

	/**
	 * Maps a drawer order to its item; an unknown order such as 0 (the header row) has no match
	 * and falls back to HOME.
	 */
	public void selectItem(int position) {
		selectItem(DrawerScreenItems.getDrawerItemsByOrder(position));
	}

	private boolean firstSelect = true;

	/**
	 * Builds the fragment for the item only the first time it is needed, then replaces the frame's
	 * content with it. Any exception is logged and toasted, which leaves the previous screen and
	 * selectedDrawerPosition as they were.
	 */
	public void selectItem(final DrawerScreenItems drawerScreenItems) {
		closeDrawerTh();
		try {
			switch (drawerScreenItems) {
				case HOME: {
					if (fragmentHomeScreen == null){
						fragmentHomeScreen = new FragmentHome();
					}
					selectedFr = fragmentHomeScreen;
					break;
				}
				case CAPTURING: {
					// CAPTURING and RECOVERING share one fragmentPPG; the recovery flag on
					// HRVAnalysis is what tells the two modes apart, so it is reset on every
					// entry.
					HRVAnalysis.getInstance().setInRecoveryHR(false);

					// fragmentPPG is created only once the camera check passes; until then a
					// throwaway page explains why, and a granted request comes back through
					// onRequestPermissionsResult to CAPTURING.
					if (checkCameraPermission() && fragmentPPG == null) {
						fragmentPPG = new FragmentPPG();
					}
					if (fragmentPPG != null) {
						selectedFr = fragmentPPG;
						Snackbar.make(mDrawerList, getString(R.string.snackbar_puls_selected), Snackbar.LENGTH_LONG).show();
					} else {
						FragmentHtmlDisplay cameraInfo = new FragmentHtmlDisplay();
						String content = "<p>This app requires camera in order to detect pulse using PPG (Photoplethysmography) phenomena</p>";
						cameraInfo.setHTMLStringContent(content);
						selectedFr = cameraInfo;
					}
					break;
				}
				case ANALYSIS: {
					if (fragmentReport == null) {
						fragmentReport = new FragmentReport();

					}
					selectedFr = fragmentReport;
					break;
				}
				case CROWDSOURCING: {
					if (fragmentCrowdsourcing == null) {
						fragmentCrowdsourcing = new FragmentCrowdsourcing();
					}
					selectedFr = fragmentCrowdsourcing;
					Snackbar.make(mDrawerList, getString(R.string.snackbar_crowdsourcing_selected), Snackbar.LENGTH_LONG).show();
					break;
				}
				case GROUPS: {
					if (fragmentGroup == null) {
						fragmentGroup = new FragmentGroups();
					}
					selectedFr = fragmentGroup;

					break;
				}
				case CARDIO: {
					if (fragmentCardio == null) {
						fragmentCardio = new FragmentCardio();
						// The cardio fragment is registered for screen-size updates once, when it
						// is created, so it isn't added to Notifiers twice.
						Notifiers.getInstance().addScreenSizeNotifier(fragmentCardio);
					}
					selectedFr = fragmentCardio;
					Snackbar.make(mDrawerList, getString(R.string.snackbar_cardio_selected), Snackbar.LENGTH_LONG).show();
					break;
				}
				case RECOVERING: {
					// Recovery mode also clears the cardio-recording flag before reusing the same
					// PPG fragment.
					HRVAnalysis.getInstance().setInRecoveryHR(true);
					HRVAnalysis.getInstance().setInCardioRec(false);
					if (checkCameraPermission() && fragmentPPG == null) {
						fragmentPPG = new FragmentPPG();
					}
					if (fragmentPPG != null) {
						selectedFr = fragmentPPG;
						Snackbar.make(mDrawerList, getString(R.string.snackbar_hr_recovery_selected), Snackbar.LENGTH_LONG).show();
					} else {
						FragmentHtmlDisplay cameraInfo = new FragmentHtmlDisplay();
						String content = "<p>This app requires camera in order to detect pulse using PPG (Photoplethysmography) phenomena</p>";
						cameraInfo.setHTMLStringContent(content);
						selectedFr = cameraInfo;
					}
					break;
				}
				case BREATHING: {
					if (fragmentBreathing == null) {
						fragmentBreathing = new FragmentBreathing();
					}
					selectedFr = fragmentBreathing;
					Snackbar.make(mDrawerList, getString(R.string.snackbar_breathing_selected), Snackbar.LENGTH_LONG).show();
					break;
				}
				case HELP: {
					if (aboutFragment == null) {
						aboutFragment = new FragmentHtmlDisplay();
						// The help HTML is set once when the fragment is created and then kept.
						aboutFragment.setHTMLStringContent(getString(R.string.about_help_html));
					}
					selectedFr = aboutFragment;
					break;
				}

				case LOGIN: {
					if (fragmentLoginUser == null) {
						fragmentLoginUser = new FragmentLogin();
					}
					Snackbar.make(mDrawerList, "Register new ECG4Everybody Account", Snackbar.LENGTH_LONG).show();
					selectedFr = fragmentLoginUser;
					break;
				}
				case SETTINGS:
					if (fragmentSettings == null) {
						fragmentSettings = new SettingsFragment();
					}
					selectedFr = fragmentSettings;
					break;
				case WELCOME:
					if (welcomeScreen == null) {
						welcomeScreen = new Welcome();
					}
					selectedFr = welcomeScreen;
					break;
				case ECG_CAPT:
					if (ecgCaptScreen == null) {
						ecgCaptScreen = new FragmentECGCapt();
					}
					selectedFr = ecgCaptScreen;
					break;
				// System.exit ends the process at once, so the transaction below never runs for
				// EXIT.
				case EXIT:
					System.exit(0);
					break;
				// E4E is the only item without its own case; the one shared fragment has its
				// content rewritten on each visit.
				default:
					if (defaultDisplay == null) {
						defaultDisplay = new FragmentHtmlDisplay();
					}
					String content = "<h3>not implemented: " + drawerScreenItems + "</h3>";
					defaultDisplay.setHTMLStringContent(content);
					selectedFr = defaultDisplay;
					break;

			}
			// Insert the fragment by replacing any existing fragment
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// replace removes whatever is in frameLayoutMain, and nothing is added to the back
			// stack, so onBackPressed alone decides what Back does.
			trans.replace(R.id.frameLayoutMain, selectedFr);
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// commit is asynchronous, so currFragment points to the new fragment before it is
			// attached or visible.
			trans.commit();
			currFragment = selectedFr;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Rebuilds the options menu for the newly shown fragment.
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu() - allow showing items according to frag
			}

			selectedDrawerPosition = drawerScreenItems.getDrawerItemsOrder();
		} catch (Exception ex){
			Log.w(CTB, "error transition fragments: "+ex.getMessage());
			Toast.makeText(getContext(), "error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle your other action bar items...
		switch (item.getItemId()) {
		case R.id.action_settings:
			selectItem(DrawerScreenItems.SETTINGS);
			break;
		case R.id.action_about:
			selectItem(DrawerScreenItems.HELP);
			break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resizeFrameLayoutMain();
	}

	/**
	 * Turning guest mode on closes the drawer at once only when the help dialog is switched off;
	 * otherwise the dialog's OK button toggles it. Both on and off save GuestMode and call
	 * notifyAllAddedReportToDb(-1), the same call logout makes.
	 */
	CompoundButton.OnCheckedChangeListener swGuestOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			Log.d(CTB, "isChecked: " + isChecked);
			if (isChecked) {
				boolean showGuestHelp = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowGuestHelp", true);
				if (!showGuestHelp)
				toggleDrawer();
				guest();
			}
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("GuestMode", isChecked).commit();
			Notifiers.getInstance().notifyAllAddedReportToDb(-1);
		}
	};

	Switch swGuestDrawer;
	TextView userInfoLabel = null;

	/**
	 * One worker thread, so submitted tasks run one at a time in submission order, off the UI
	 * thread.
	 */
	public Executor mainExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Returns {width, height} in pixels, using Display.getSize from HONEYCOMB_MR2 on and the older
	 * separate getters before that.
	 */
	private int[] getScreenSize() {
		Point size = new Point();
		WindowManager w = getWindowManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			return new int[]{size.x, size.y};
		} else {
			Display d = w.getDefaultDisplay();
			return new int[]{d.getWidth(), d.getHeight()};
		}
	}

	/**
	 * Uses the measured bar height, or the theme's actionBarSize when the bar isn't laid out yet;
	 * for example 56dp at density 3.0 gives 168 px. It returns 0 below HONEYCOMB or when the
	 * attribute can't be resolved.
	 */
	private int getActionbarHeight() {
		int ret = 0;
		int actionBarHeight = getSupportActionBar().getHeight();
		if (actionBarHeight != 0) {
			ret = actionBarHeight;
		} else {
			// fall back to the theme's action bar size
			TypedValue tv = new TypedValue();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (getTheme().resolveAttribute(android.R.attr.actionBarSize,
						tv, true)) {
					actionBarHeight = TypedValue.complexToDimensionPixelSize(
							tv.data, getResources().getDisplayMetrics());
					ret = actionBarHeight;
				}
			} else ret = actionBarHeight;
		}
		return ret;
	}

	/** Stores the screen size and action bar height once the layout is measured and notifies listeners. */
	private void resizeFrameLayoutMain() {
		// The listener removes itself after its first callback, so each call measures once. It
		// publishes through Notifiers and saves the values under w, h and aw.
		mDrawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					@SuppressWarnings("deprecation")
					public void onGlobalLayout() {
						height = getScreenSize()[1];
						width = getScreenSize()[0];
						actionBarHeight = getActionbarHeight();
						Notifiers.getInstance().notifyallScreenSizeNotifier(width, height, actionBarHeight);
						Log.d(CTB, "width x height: " + width + "x" + height + " actionBarHeight:" + actionBarHeight);
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.edit().putInt("w", width).commit();
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.edit().putInt("h", height).commit();
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.edit().putInt("aw", actionBarHeight).commit();
						// removeOnGlobalLayoutListener exists from JELLY_BEAN on; earlier versions
						// only have the deprecated removeGlobalOnLayoutListener.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mDrawerLayout.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							mDrawerLayout.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});
	}

	/**
	 * Because the header fills position 0, the clicked position is passed on unchanged as the item
	 * order.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			closeDrawerTh();
			selectItem(position);
		}
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public String getUUID() {
		return app_uuid;
	}

	public static int getActionBarHeight() {
		return actionBarHeight;
	}

	/**
	 * Static, so any class can call it; an existing dialog only gets a new title and, when body is
	 * non-null, a new message. Exceptions are printed and swallowed.
	 */
	public static void showProgressDialog(final String title, final String body) {
		try {
			if (dialog == null) {
				dialog = new ProgressDialog(getContext());
			}
			dialog.setTitle(title);
			if (body != null) dialog.setMessage(body);
			if (!dialog.isShowing()) {
				dialog.show();
				Log.d(CTB, "showing dlg: " + title);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The reference is cleared only when the dialog was showing; a dialog created but not shown is
	 * kept for the next showProgressDialog.
	 */
	public static void hideProgressDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			Log.d(CTB, "hide dlg");
			dialog = null;
		}
	}

	/**
	 * Returns the context from ApplicationContextWrapper, for static helpers that have no activity
	 * at hand.
	 */
	public static Context getContext(){
		return ApplicationContextWrapper.getContext();
	}

	/**
	 * Returns true without any check when neither the useCamera preference nor a CAMERA source
	 * needs the camera, for example with BLE_HRV. Otherwise it returns true only if permission is
	 * already granted; if not, it starts an asynchronous request and returns false.
	 */
	private boolean checkCameraPermission() {
		Log.d(CTB, "check camera` permission");
		boolean useCamera = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("useCamera", false);
		if (useCamera || currentCapturingSource == CapturingSource.CAMERA) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Log.d(CTB, "Not granted yet..");
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_REQUEST_CAMERA);
			} else {
				Log.d(CTB, "granted already..");
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns false after requesting the permission, and false after opening location settings
	 * when GPS is off. It returns true only when permission is granted and GPS is on, or when
	 * there is no location service.
	 */
	public boolean checkAndRequestLocationPermission(){
		Log.d(CTB, "check location permission");
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED){
			Log.d(CTB, "Not granted location..");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					MY_PERMISSIONS_REQUEST_FINE_LOCATION);
			return false;
		}
		Log.d(CTB, "granted location already..");
		if (getSystemService(Context.LOCATION_SERVICE) != null){
			LocationManager mng = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsActive = mng.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsActive){
				Log.d(CTB, "not gps active..");
				// open GPS
				Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				startActivity(intent);
				return false;
			}
		}
		Log.d(CTB, "checkAndRequestLocationPermission true");
		return true;
	}

	/**
	 * Only checks the microphone permission; it never requests it.
	 */
	public boolean checkMicRecording(){
		int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED){
			return true;
		} else return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// The request was allowed, open camera fragment
					selectItem(DrawerScreenItems.CAPTURING);
				}
			} break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.startStopToolbarImBtn:
				selectItem(DrawerScreenItems.CAPTURING);

				break;
			case R.id.shareCrowdsoucingDlg:
				// The stored dataId is added as a query only when it is longer than 3 characters;
				// "abcd" adds "?id=abcd", while null or "abc" leaves the base address.
				final String dataId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataId", null);
				final String url = new StringBuilder().append("http://www.pulsecheck.example/crowdsourcing/").
                        append(dataId != null && dataId.length() > 3 ?"?id=" + dataId : "").toString();

				final String shareHeader = getString(R.string.shareCrowdsourcingDataUrl);
				Util.shareTextUrl(this, shareHeader, url);
				if (shareDialog != null) {
					shareDialog.dismiss();
					shareDialog = null;
				}
				break;
			case R.id.loginBtnDrawer:
				selectItem(DrawerScreenItems.LOGIN);
				break;
			case R.id.logoutBtnDrawer:
				// The email is saved as latest_email before Session.logout, since the session no
				// longer holds it afterwards.
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("latest_email", Session.getInstance().getMail()).commit();
				Session.getInstance().logout();
				Toast.makeText(MainActivity.getContext(), "You are successfully logged out. See you soon!", Toast.LENGTH_LONG).show();
				Notifiers.getInstance().notifyAllAddedReportToDb(-1);
				break;
			default:
				break;
		}

	}

	/**
	 * The first run generates a random UUID and saves it, and later runs reuse it. The Firebase
	 * token is fetched only while fb_id is missing, with a success listener scoped to this
	 * activity. The build's version code and name are written on every start.
	 */
	private void initAppUUID() {
		app_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("app_uuid", null);
		if (app_uuid == null) {
			app_uuid = UUID.randomUUID().toString();
			Log.d(CTB, "first run, UUID: " + app_uuid);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("app_uuid", app_uuid).commit();
		}
		Log.d(CTB, "app_uuid: "+app_uuid);

		try {
			FirebaseApp.initializeApp(this);
		} catch (Exception ex){
			Log.d(CTB, "error FirebaseApp.initializeApp:"+ex.getMessage(), ex);
		}

		String fb_id = PreferenceManager.getDefaultSharedPreferences(this).getString("fb_id", null);
		if (fb_id == null) {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("fb_id", instanceIdResult.getToken()).commit();
							Log.d(CTB, "fb stored: " + instanceIdResult.getToken());
						}
					});
		}
		Util.manageWebAppId(this);
		try {
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("app_ver_code", BuildConfig.VERSION_CODE).commit();
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("app_ver_name", BuildConfig.VERSION_NAME).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d(CTB, "BuildConfig name: " + BuildConfig.VERSION_NAME + " code: " + BuildConfig.VERSION_CODE);
	}

	private void checkLocation() {
		// The cached location counts as fresh for 3 days (259,200,000 ms); with no timestamp the
		// default 0 makes the difference huge, so a lookup runs.
		long lastInited = PreferenceManager.getDefaultSharedPreferences(this).getLong("loc_upd_ts", 0);
		boolean hasLocation = System.currentTimeMillis() - lastInited < 3 * 24 * 60 * 60 * 1000; // 3 days
		if (hasLocation){
			Log.d(CTB, "already has location");
			return;
		} else {
			// Looks up the location from the device's IP with an asynchronous GET; if parsing
			// throws, nothing is saved, including loc_upd_ts, so the next start tries again.
			if (Util.checkInternet(this)) {
				Util.HttpGETAsyncTask checkGeo = new Util.HttpGETAsyncTask(new Util.OnHTTPRequestExecuted() {
					@Override
					public void doThis(String response) {
						try {
							Util.Geo geo = new Util.Geo(response);
							Log.d(CTB, "checkLocation: " + geo.toString()+" res:"+response);
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("countryCode", geo.countryCode).commit();
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("country", geo.country).commit();
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("city", geo.city).commit();
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("lat", geo.lat).commit();
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("lon", geo.lon).commit();
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putLong("loc_upd_ts", System.currentTimeMillis()).commit();
						} catch (Exception ex){
							Log.w(CTB, "error get loc: "+ex.getMessage()+" resp: "+response);
						}
					}
				});
				checkGeo.execute("http://ip-api.com/json/");
			} else {
				Log.d(CTB, "no net to get location");
			}
		}

	}

	private void checkUpdated() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			int verCode = pInfo.versionCode;
		} catch (Exception ex){
			Log.w(CTB, "err checkUpdated: "+ex.getMessage(), ex);
		}

	}

	public WebView getMainWebView() {
		return mainWebView;
	}

	public WebView getScoreWebView() {
		return scoreWebView;
	}

	/**
	 * A null mail shows the guest label and only the login button. Otherwise the label text comes
	 * from Session rather than from the argument, and logout and the guest switch are shown.
	 */
	public void updateDrawerHeader(final String mail){
		String eMail;
		if (mail == null) {
			eMail = "Guest Mode";
			logoutBtn.setVisibility(View.GONE);
			swGuestDrawer.setVisibility(View.GONE);
			loginBtn.setVisibility(View.VISIBLE);
		} else {
			eMail = Session.getInstance().getMail();
			logoutBtn.setVisibility(View.VISIBLE);
			swGuestDrawer.setVisibility(View.VISIBLE);
			loginBtn.setVisibility(View.GONE);
		}
		userInfoLabel.setText(eMail);
	}

	/**
	 * When useCamera is set, the dialog is skipped and the camera capture screen opens.
	 * startCapturing runs only if fragmentPPG is already visible, because the asynchronous commit
	 * in selectItem doesn't attach a new fragment at once.
	 */
	public void processCapturing(){
		boolean alwaysUseCamera = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("useCamera", false);

		if (alwaysUseCamera){
			currentCapturingSource = CapturingSource.CAMERA;
			selectItem(DrawerScreenItems.CAPTURING);
			if (fragmentPPG != null && fragmentPPG.isVisible()) {
				fragmentPPG.startCapturing();
			}
		} else {
			if (recordingSelectDlg != null) {
				recordingSelectDlg.show();
			} else {
				final View dlgLay = LayoutInflater.from(this).inflate(R.layout.dlg_recording_source_select, null);
				recordingSelectDlg = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.select_recording_device))
						.setView(dlgLay)
						.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.show();
				// Checking or unchecking the box saves the choice as useCamera, closes the dialog
				// and opens camera capture, without calling startCapturing.
				CheckBox chkAlwaysCamera = (CheckBox) dlgLay.findViewById(R.id.alwaysUseCameraCheck);
				chkAlwaysCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						recordingSelectDlg.dismiss();
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("useCamera", isChecked).commit();
						currentCapturingSource = CapturingSource.CAMERA;
						selectItem(DrawerScreenItems.CAPTURING);
					}
				});
				View recordPPGLabel = dlgLay.findViewById(R.id.recordPPG);
				recordPPGLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						currentCapturingSource = CapturingSource.CAMERA;
						recordingSelectDlg.dismiss();
						selectItem(DrawerScreenItems.CAPTURING);
						if (fragmentPPG != null && fragmentPPG.isVisible()) {
							fragmentPPG.startCapturing();
						}
					}
				});
				// BLE needs JELLY_BEAN_MR2 or newer; the saved bleAddress, which may be null, is
				// passed to BLEManager.start.
				View recordBLECSCLabel = dlgLay.findViewById(R.id.recordBLE);
				recordBLECSCLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						recordingSelectDlg.dismiss();
						currentCapturingSource = CapturingSource.BLE_HRV;
						selectItem(DrawerScreenItems.CAPTURING);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							String blAddress = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getString("bleAddress", null);
							BLEManager.getInstance().start(blAddress);
							if (fragmentPPG != null && fragmentPPG.isVisible()) {
								fragmentPPG.bleCapturingStartPrepareScreen();
							}
						} else {
							// The snackbar is anchored to the current fragment's view when it is
							// visible, and otherwise to the focused view.
							Snackbar.make(currFragment.isVisible() ? currFragment.getView() : getCurrentFocus(), getString(R.string.ble_not_suppported), Snackbar.LENGTH_LONG).show();
						}
					}
				});
				// ECG is a separate screen, so this choice routes to ECG_CAPT instead of the
				// shared capture fragment.
				View recordECGLabel = dlgLay.findViewById(R.id.recordECG);
				recordECGLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						recordingSelectDlg.dismiss();
						currentCapturingSource = CapturingSource.ECG;
						selectItem(DrawerScreenItems.ECG_CAPT);
					}
				});
			}
		}
	}

	/**
	 * Shown while ShowGuestHelp is true; OK saves the inverse of the "don't show again" box and
	 * then toggles the drawer. Any exception is logged instead of thrown.
	 */
	public void guest() {
		try {
			boolean showGuestHelp = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowGuestHelp", true);
			if (showGuestHelp && !((Activity)getContext()).isFinishing()) {
				View helpLayout = LayoutInflater.from(getContext()).inflate(R.layout.universal_help_dlg, null);
				final CheckBox userCheck = (CheckBox) helpLayout.findViewById(R.id.dlgUniversalHelpShowAgainCheck_box);
				AlertDialog ad = new AlertDialog.Builder(getContext()).
						setTitle(getString(R.string.guest_mode)).setMessage(getString(R.string.guest_mode_expl))
						.setView(helpLayout)
						.setPositiveButton("Ok, got it", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ShowGuestHelp", !userCheck.isChecked()).commit();
								dialog.dismiss();
								toggleDrawer();
							}
						}).show();
			}
		} catch (Exception ex){
			Log.w(CTB, "error guest: "+ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * order is the 1-based drawer position and also the title array index plus one;
	 * getDrawerItemsByOrder searches linearly and falls back to HOME.
	 */
	public enum DrawerScreenItems {
		HOME(1), CROWDSOURCING(2), GROUPS(3), CARDIO(4), RECOVERING(5), BREATHING(6), ECG_CAPT(7), HELP(8), SETTINGS(9), EXIT(10), E4E(11), LOGIN(12), CAPTURING(13), ANALYSIS(14), WELCOME(15);

		private final int order;

		DrawerScreenItems(int order) {
			this.order = order;
		}

		public int getDrawerItemsOrder() {
			return order;
		}

		public static DrawerScreenItems getDrawerItemsByOrder(int order) {
			for (DrawerScreenItems sc : DrawerScreenItems.values()) {
				if (sc.getDrawerItemsOrder() == order) {
					return sc;
				}
			}
			return HOME;
		}
	}

	Button loginBtn;
	Button logoutBtn;

	class MyJavaScriptInterface
	{

		private Context ctx;

		MyJavaScriptInterface(Context ctx)
		{
			this.ctx = ctx;
		}

		@JavascriptInterface
		public void showHTML(String html)
		{
			processHtmlTxt(html);
		}

	}
}
