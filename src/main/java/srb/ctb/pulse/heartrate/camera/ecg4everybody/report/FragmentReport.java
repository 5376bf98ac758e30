/*
 * Shows the analysis screen for the recording held in the HRVAnalysis singleton: a numeric summary
 * with score bars, a six-step classification pointer, five charts, an HTML table of HRV metrics,
 * and buttons to share, crowdsource or start a new capture. onCreateView builds the view once and
 * keeps it in frView. It registers the Notifiers callbacks, prepares the share dialog and attaches
 * the charts. onResume re-attaches the charts that onPause released and then runs showAnalysis.
 * showAnalysis either loads the server's analysis page into a WebView or falls back to the local
 * views, then requests scores and crowdsourcing state over HTTP. initAnalysis can reload the
 * newest database record into HRVAnalysis when the in-memory recording is missing or shorter than
 * 10 s, and its results are also written to default SharedPreferences keys such as lastRecordHr
 * and lastHrScore.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.commons.lang3.StringUtils;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.GraphManager;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.ImgManager;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.UploadHRVParams;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data.Message;

/**
 * Besides its own clicks, the class receives four Notifiers callbacks. onRR, onHB and onE4EMessage
 * have empty bodies, so only onResponse, onE4EMessages and onScore change the screen.
 */
public class FragmentReport extends Fragment implements View.OnClickListener, Notifiers.HBPPGListener, Notifiers.E4EDataUploarRespNotifier, Notifiers.E4ECSMessageNotifier, Notifiers.ScoringListenerI {

    private static final String		TAG					= "CTB";
    private String					fn1;
    private String					fn2;
    private String					fn3;
    private LinearLayout			webviewLinLayout		= null;
    private View						frView					= null;
    private ImageButton				shareBtn				= null;
    private View						shareChooseContent	= null;
    private AlertDialog				dialogShare			= null;
    /**
     * The chart series live in fields so they survive onPause. The views are rebuilt around them,
     * and initAnalysis and fillValuesInGraphs clear and refill them in place.
     */
    private XYSeries					rrSer					= new XYSeries( "RR intervals" );
    private XYSeries					scaterSer				= new XYSeries( "" );
    private XYSeries					barSer					= new XYSeries( "" );
    private XYSeries					psdSer					= new XYSeries( "" );
    private XYSeries					arSer					= new XYSeries( "" );
    /**
     * The renderers are fields because both the share code and the live screen use them. The share
     * code switches them to sharing dimensions before a capture and back to app dimensions
     * afterwards, so the same objects style both the bitmap and the screen.
     */
    XYMultipleSeriesRenderer		rrXYMultipleSeriesRenderer		= new XYMultipleSeriesRenderer();
    XYMultipleSeriesRenderer		scatterXYMultipleSeriesRenderer	= new XYMultipleSeriesRenderer();
    XYMultipleSeriesRenderer		barXYMultipleSeriesRenderer		= new XYMultipleSeriesRenderer();
    XYMultipleSeriesRenderer		psdXYMultipleSeriesRenderer		= new XYMultipleSeriesRenderer();
    XYMultipleSeriesRenderer		arXYMultipleSeriesRenderer		= new XYMultipleSeriesRenderer();
	
    XYSeriesRenderer				rrXYSeriesRenderer		= new XYSeriesRenderer();
    XYSeriesRenderer				scatterXYSeriesRenderer	= new XYSeriesRenderer();
    XYSeriesRenderer				barXYSeriesRenderer		= new XYSeriesRenderer();
    XYSeriesRenderer				psdXYSeriesRenderer	= new XYSeriesRenderer();
    XYSeriesRenderer				arXYSeriesRenderer		= new XYSeriesRenderer();
    
    /**
     * A null graph view means "not built". onPause removes each one from its parent and sets it to
     * null, and initGraphs only creates the ones that are null.
     */
    private GraphicalView			rrGraph				= null;
    private GraphicalView			scatterGraph			= null;
    private GraphicalView			barRRGraph				= null;
    private GraphicalView			psdGraph						= null;
    private GraphicalView			arGraph					= null;
	
    private int 							HR_LEN				= 60;
    /**
     * These two values are the fixed y-axis range of the heart-rate chart in BPM. initGraphs
     * passes them as doubles, so a beat rate outside 35–180 is drawn off-scale rather than
     * rescaling the axis.
     */
    private int 							HR_MIN_GR			= 35;
    private int 							HR_MAX_GR			= 180;
    /**
     * dbData becomes true once the recording is known to be in the database, either after
     * initAnalysis reloads it or after the save dialog stores it. While it is false, initAnalysis
     * calls HRVAnalysis.getFromDB.
     */
    private boolean						dbData				= false;
    private boolean						loaded				= false;
    /**
     * idLastProcessed holds the crowdsourcing id of the record last handled by showAnalysis. When
     * it matches the current id, showAnalysis stops after queuing the pointer animation, so
     * returning to the screen does not repeat the page load, uploads and score requests.
     */
    private String						idLastProcessed		= null;
    private LinearLayout				linLayoutReport		= null;

    private LinearLayout				overalE4EScoreHolder			= null;
    private LinearLayout				baselineScoreHolder			= null;
    private TextView						textViewSummaryReport		= null;
    private TextView						noteTextView					= null;
    private TextView						noteLabelTextView			= null;
    private TextView						overalE4EScoreLabel			= null;
    private TextView						baselineScoreLabel			= null;
    private ImageView						overalE4EScorePointerView	= null;
    private ImageView						baselineScorePointerView	= null;
    private RatingBar						overalReportRattingBar		= null;
    private ImageButton					crowdsourceBtn				= null;
    private ImageView						happynesIcon					= null;
    private LinearLayout				csMessagesReport					= null;
    private WebView							csMessagesReportTxt				= null;
    private int							currInGraph;
    /**
     * overalLevel is the zero-based class number from Classification.typeToNum, set in
     * initAnalysis. The pointer animations move the pointer one sixth of its view width per level.
     */
    private int							overalLevel;
    private ImageView						overalScorePointer	= null;
    TextView		labelLastHr		= null;
    TextView		labelLastHrv		= null;
    TextView		labelLastBaseline		= null;
    TextView		labelHrScore		= null;
    TextView		labelHrvScore		= null;
    ProgressBar		progressHr		= null;
    ProgressBar		progressHrv		= null;
    ProgressBar		progressBaseline		= null;
    
    ImageView slikaLoad = null;

    private HRDataDb							lastRecord			= null;
    DbHandler db = null;

    private WebView wv = null;
    private WebView analysisWv = null;
    
    /**
     * scoringResult holds the last response of the scoring service parsed by Gson in showAnalysis.
     * It is null until the first successful parse.
     */
    private Util.ScoringResult scoringResult = null;

    private Util.OnHTTPRequestExecuted onScore = new Util.OnHTTPRequestExecuted() {

        @Override
        public void doThis(String result) {

            Log.d(TAG, "getScoringOnE4E: " + result);

            try {
                if( !isAdded() ) {
                    Log.d(TAG, "not isAdded OnHTTPRequestExecuted: " + result);
                    return;
                }
                Gson g = new Gson();
                OveralScore sc = g.fromJson(result, OveralScore.class);

                if( sc != null && sc.total > 10 ) {
                    overalE4EScoreLabel.setText(getString(R.string.scoreSatrStr) + Math.round(sc.overalSore) + " %");
                    int overallScoreHolderWidth = overalE4EScoreHolder.getWidth();
                    TranslateAnimation mAnimation = new TranslateAnimation(0, sc.overalSore * overallScoreHolderWidth / 100 - Util.dpToPxX(MainActivity.getInstance(), 15), 0, 0);
                    mAnimation.setDuration(500);
                    mAnimation.setFillAfter(true);
                    overalE4EScorePointerView.startAnimation(mAnimation);
                } else {
                    overalE4EScoreLabel.setText(getString(R.string.scoreNoData));
                    overalE4EScoreHolder.setVisibility(View.GONE);
                }
            } catch(Exception ex) {
                Log.w(TAG, "error on score " + ex.getMessage() + " " + result, ex);
                overalE4EScoreLabel.setText(getString(R.string.scoreServiceError));
                overalE4EScoreHolder.setVisibility(View.GONE);
            }
        }

    };
    private Util.OnHTTPRequestExecuted onGroupScore = new Util.OnHTTPRequestExecuted() {

        @Override
        public void doThis(String result) {
            try {
                if( !isAdded() ) {
                    return;
                }
                if( result != null ) {
                    Gson g = new Gson();
                    OveralScore sc = g.fromJson(result, OveralScore.class);
                    if( sc != null ) {
                        if( sc.total > 5 ) {
                            Toast.makeText(MainActivity.getInstance(), "In group "
                                    + PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("user_code", null) + " score: "
                                    + sc.overalSore + "%", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.getInstance(), "Your group \""
                                            + PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("user_code", null)
                                            + "\" is too small, invite people by send your group name", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } catch(Exception e) {
                Log.w(TAG, "error on group score: " + e.getMessage() + " " + result, e);
            }
        }

    };
    
    /**
     * OveralScore is the Gson target for score JSON. Gson matches its public fields by name, so
     * renaming a field stops the matching JSON key from filling it. A missing key leaves the
     * numeric default of 0.
     */
    public static class OveralScore {
        public OveralScore( int total, int worseHR, int worseRMSSD, int worseSTD, float overalSore ) {
            super();
            this.total = total;
            this.worseHR = worseHR;
            this.worseRMSSD = worseRMSSD;
            this.worseSTD = worseSTD;
            this.overalSore = overalSore;
        }

        public int total;			//total result count
        public int worseHR;			//how many results have worse HR
        public int worseRMSSD;		//how many results have worse RMSSD
        public int worseSTD;		//how many results have worse STD
        public float overalSore;	//overal score in percent

    }

    /**
     * The first call inflates and wires everything and stores the view in frView. Every later call
     * returns that same view, so listener registration, Notifiers subscriptions and the share
     * dialog are set up once per fragment instance.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        if( frView != null ) {
            return frView;
        }
        // The view is inflated without attaching it to container; the fragment manager attaches
        // the returned view itself.
        frView = inflater.inflate( R.layout.fr_report, container, false );
        
        slikaLoad = (ImageView) frView.findViewById(R.id.imageLoading);
        
        db = new DbHandler(getContext());

        linLayoutReport = (LinearLayout) frView.findViewById( R.id.graphLinLayout );
        overalE4EScoreHolder = (LinearLayout) frView.findViewById( R.id.overalE4EScoreHolder );
        baselineScoreHolder = (LinearLayout) frView.findViewById( R.id.baselineScoreHolder );
        textViewSummaryReport = (TextView) frView.findViewById( R.id.summaryReportTxt );
        noteTextView = (TextView) frView.findViewById( R.id.noteTextView );
        noteLabelTextView = (TextView) frView.findViewById( R.id.noteLabel );
        overalE4EScoreLabel = (TextView) frView.findViewById( R.id.overalE4EScoreLabel );
        baselineScoreLabel = (TextView) frView.findViewById( R.id.baselineScoreLabel );
        overalReportRattingBar = (RatingBar) frView.findViewById( R.id.overalReportRattingBar );
        crowdsourceBtn = (ImageButton) frView.findViewById( R.id.crowdsourceBtn );
        crowdsourceBtn.setOnClickListener( this );
        frView.findViewById( R.id.infoButtonSummary ).setOnClickListener( this );
        frView.findViewById( R.id.advButtonSummary ).setOnClickListener( this );
        csMessagesReport = (LinearLayout) frView.findViewById( R.id.csMessagesReport );
        csMessagesReportTxt = (WebView) frView.findViewById( R.id.csMessagesReportTxt );
        overalScorePointer = (ImageView) frView.findViewById( R.id.overalScorePointerView );
        overalE4EScorePointerView = (ImageView) frView.findViewById( R.id.overalE4EScorePointerView );
        baselineScorePointerView = (ImageView) frView.findViewById( R.id.baselineScorePointerView );
        happynesIcon = (ImageView) frView.findViewById( R.id.happynesIcon );
        // wv shows the local HTML table that initAnalysis builds with fillHTMLTable. share also
        // captures it as a bitmap, which is why its visibility is toggled around sharing.
        wv = (WebView) frView.findViewById( R.id.analysisDetailsWv );
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        
        analysisWv = (WebView) frView.findViewById( R.id.analysisWv );
        analysisWv.getSettings().setLoadsImagesAutomatically(true);
        analysisWv.getSettings().setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy of the server analysis page whenever one
        // exists, even a stale one, and only goes to the network on a cache miss.
        analysisWv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        webviewLinLayout = (LinearLayout) frView.findViewById(R.id.webviewLinLayout);

        // The four subscriptions sit in the part of onCreateView that runs only once, so the
        // fragment is registered a single time per instance. The callbacks can arrive while the
        // fragment is detached, which is why they check isAdded.
        Notifiers.getInstance().addHBPPGListener( this );
        Notifiers.getInstance().addE4EDataUploarRespNotifier( this );
        Notifiers.getInstance().addE4ECSMessageNotifier( this );
        Notifiers.getInstance().addScoringListener( this );
        ((ImageButton) getActivity().findViewById( R.id.startStopToolbarImBtn )).setOnClickListener( this );
        
        labelLastHr = (TextView) frView.findViewById( R.id.labelStatHr );
        labelLastHrv = (TextView) frView.findViewById( R.id.labelStatHrv );
        labelLastBaseline = (TextView) frView.findViewById( R.id.labelStatBaseline );
        progressHr = (ProgressBar) frView.findViewById( R.id.progressBarHrStats );
        progressHrv = (ProgressBar) frView.findViewById( R.id.progressBarHrvStats );
        progressBaseline = (ProgressBar) frView.findViewById( R.id.progressBarBaselineStats );
        labelHrScore = (TextView) frView.findViewById( R.id.labelStatHrScore );
        labelHrvScore = (TextView) frView.findViewById( R.id.labelStatHrvScore );

        // The share chooser is built once and reused by shareChoose. It is not cancelable, so only
        // its Cancel and Share buttons close it.
        AlertDialog.Builder sharePanelBuilder = new AlertDialog.Builder( getContext() );
        LayoutInflater li = LayoutInflater.from( getContext() );
        shareChooseContent = li.inflate( R.layout.choose_share_dlg, null );
        sharePanelBuilder.setView( shareChooseContent );
        sharePanelBuilder.setCancelable( false );
        sharePanelBuilder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // Cancel undoes what shareChoose did. It shows the crowdsource button again and
                // hides wv when online, because the online layout keeps wv hidden while the
                // offline layout shows it.
                dialog.dismiss();
                crowdsourceBtn.setVisibility( View.VISIBLE );
                if( Util.checkInternet( getContext() ) ) {
                    wv.setVisibility( View.GONE );
                }
            }
        } );
        sharePanelBuilder.setPositiveButton( "Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // The chosen option is matched by comparing the checked radio button's text with
                // four string resources. For example, a button labelled with R.string.shareSummary
                // leads to share(3). Text that matches none of them shares nothing but still shows
                // the toast.
                RadioGroup rg = (RadioGroup) shareChooseContent.findViewById( R.id.radioShare );
                int radioButtonId = rg.getCheckedRadioButtonId();
                String share = (String) ((RadioButton) shareChooseContent.findViewById( radioButtonId )).getText();
                if( share.compareTo( getString( R.string.shareGraphs ) ) == 0 ){
                    share( 1 );
                } else if( share.compareTo( getString( R.string.shareDetails ) ) == 0 ){
                    share( 2 );
                } else if( share.compareTo( getString( R.string.shareSummary ) ) == 0 ){
                    share( 3 );
                } else if( share.compareTo( getString( R.string.shareAll ) ) == 0 ){
                    share( 4 );
                }
                Toast.makeText( MainActivity.getContext(), share, Toast.LENGTH_SHORT ).show();
                dialog.dismiss();
            }
        } );
        dialogShare = sharePanelBuilder.create();

        // initGraphs needs frView set first, because it looks up the chart holders in it.
        initGraphs();

        // fix poincare graph
        fixPoincareGraphSizes();

        shareBtn = (ImageButton) frView.findViewById( R.id.shareBtn );
        shareBtn.setOnClickListener( this );
        shareBtn.setVisibility( View.VISIBLE );
        
        frView.findViewById( R.id.drawerMenuWhite ).setOnClickListener( this );
        frView.findViewById( R.id.infoBtn ).setOnClickListener( this );
        frView.findViewById( R.id.fab_record ).setOnClickListener( this );
        
        return frView;
    }

    /**
     * On the first global layout, this sets the scatter holder's height equal to its own width so
     * the Poincaré plot is square. The listener removes itself, so the resize happens once.
     * removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases use the
     * deprecated removeGlobalOnLayoutListener.
     */
    private void fixPoincareGraphSizes() {
        final ViewTreeObserver observer = frView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                LinearLayout scatterLL = (LinearLayout)frView.findViewById( R.id.scatterGraphLinLayoutHolder );
                // Both dimensions come from the holder's measured width. For a 720 px wide holder
                // this gives a 720×720 px layout.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( frView.findViewById( R.id.scatterGraphLinLayoutHolder ).getWidth(), frView.findViewById( R.id.scatterGraphLinLayoutHolder ).getWidth() );
                scatterLL.setLayoutParams( lp );

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    frView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                } else {
                    frView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }
            }
        } );
    }

    /**
     * onResume locks portrait orientation and hides the activity toolbar. onPause sets the
     * orientation back to unspecified.
     */
    @Override
    public void onResume() {
        MainActivity.hideProgressDialog();
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        getActivity().findViewById(R.id.toolbar).setVisibility( View.GONE );
        super.onResume();
        if( rrGraph == null ) initGraphs(); // onPause released the graphs; onCreateView built them on the first opening

        showAnalysis();

    }

    private void showAnalysis() {

        // This listener is queued before the early return below, so the classification pointer
        // re-animates on every resume even when nothing is recalculated.
        final ViewTreeObserver observer = overalScorePointer.getViewTreeObserver();
        observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    overalScorePointer.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                } else {
                    overalScorePointer.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }
                int pointerViewWidth = overalScorePointer.getWidth();
                // The shift centres the pointer in its sixth of the width, then moves left by 20
                // dp. With a 600 px view and overalLevel 2 it is 100·2 + 50 px minus 20 dp.
                // Integer division truncates width/6 and width/12.
                TranslateAnimation mAnimation = new TranslateAnimation(0, pointerViewWidth / 6 * overalLevel + ( pointerViewWidth / 12 ) - Util.dpToPxX( MainActivity.getInstance(), 20 ), 0, 0);
                mAnimation.setDuration(500);
                mAnimation.setFillAfter(true);
                overalScorePointer.startAnimation(mAnimation);
            }
        } );

        // This is where repeat resumes for an already shown server record stop. It only applies to
        // numeric ids, because idLastProcessed is set only for those at the end of this method.
        if( (HRVAnalysis.getInstance().getCsDataId() != null) && HRVAnalysis.getInstance().getCsDataId().equals( idLastProcessed ) ) {
            return; // already calculated
        }

        // A new-record id of -3 or a recording shorter than 9000 ms shows an error toast and
        // returns to the home screen. Recordings between 9 and 10 s pass this check and reach
        // initAnalysis, which treats anything under 10 s as missing and loads the latest database
        // record instead.
        if( HRVAnalysis.getInstance().getNewRecordId() == -3 || HRVAnalysis.getInstance().getLengthMs() < 9000 ) {
            Toast.makeText( MainActivity.getContext(), "There was an error processing your record, please try again later or contact support", Toast.LENGTH_LONG ).show();
            MainActivity.getInstance().selectItem( MainActivity.DrawerScreenItems.HOME );
            return;
        }

        // initAnalysis fills charts, labels and overalLevel before loaded is set. checkMinMaxHR
        // may then open the resting-HR or max-HR dialog, and any exception it throws is only
        // printed.
        initAnalysis();
        loaded = true;
        try {
            checkMinMaxHR();
        } catch(Exception e){
            e.printStackTrace();
        }
        
        // resetSummary clears the score labels and bars. The three lines after it then put back
        // the HR, HRV and baseline values, so only the score fields stay at "--" until a score
        // arrives.
        resetSummary();


        labelLastHr.setText("HR: " + HRVAnalysis.getInstance().getHR() + " BPM");
        labelLastHrv.setText("HRV: " + HRVAnalysis.getInstance().getRMSSD() + " ms");
        // A negative baseline percentage means there is no baseline, so "--" is shown instead of a
        // number.
        labelLastBaseline.setText("Baseline: " + (HRVAnalysis.getInstance().getBaseLinePerc() >= 0 ? (HRVAnalysis.getInstance().getBaseLinePerc() + " %") : "--") );

        progressBaseline.setProgress(0);

        // The last-record values are stored only when HR is above 10 BPM, so a failed recording
        // does not overwrite them. The baseline is stored only when it is 0 or more, which is the
        // same test as > -1 for integers.
        if( HRVAnalysis.getInstance().getHR() > 10 ) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordHr", String.valueOf(HRVAnalysis.getInstance().getHR())).commit();
            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordHrv", String.valueOf(HRVAnalysis.getInstance().getRMSSD())).commit();
            if( HRVAnalysis.getInstance().getBaseLinePerc() > -1 ) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putString("lastRecordBaseline", String.valueOf(HRVAnalysis.getInstance().getBaseLinePerc())).commit();
            }
        }
        
        if (Util.checkInternet(getContext())) {
        	// The progress dialog stays up until the server page finishes loading in
        	// onPageFinished. In the fallback branches showNoNet_oldViews does not hide it.
        	MainActivity.getInstance().showProgressDialog(null, getString(R.string.please_wait));
        	webviewLinLayout.setVisibility(View.VISIBLE);
        	// record is on the server
            if (HRVAnalysis.getInstance().getCsDataId() != null && HRVAnalysis.getInstance().getCsDataId().trim().length() > 0 && StringUtils.isNumeric(HRVAnalysis.getInstance().getCsDataId()) && Long.parseLong(HRVAnalysis.getInstance().getCsDataId()) < Integer.MAX_VALUE) {
            	// This branch runs when the crowdsourcing id is non-blank, all digits and below
            	// Integer.MAX_VALUE. It hides the local note, happiness, graph and table views so
            	// the server page in analysisWv replaces them.
            	noteLabelTextView.setVisibility(View.GONE);
            	noteTextView.setVisibility(View.GONE);
            	frView.findViewById(R.id.happinessLayout).setVisibility(View.GONE);
            	frView.findViewById(R.id.graphLinLayout).setVisibility(View.GONE);
            	wv.setVisibility(View.GONE);
            		analysisWv.setWebViewClient(new WebViewClient() {
                    	// The client hides the progress dialog and loading image when the page
                    	// finishes. It falls back to the local views only when the main page
                    	// itself fails, rejects certificate errors, and hands any link the page
                    	// opens to another app.
                    	@Override
                    	public void onPageFinished(WebView view, String url) {
                    		super.onPageFinished(view, url);
                    		MainActivity.getInstance().hideProgressDialog();
                    		slikaLoad.setVisibility(View.GONE);
                    	}
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            Log.w(TAG, "error onReceivedError: " + error);
                            if (!request.isForMainFrame()) return; // a failed image or script: the page itself loaded
                            // When the main page fails, the local analysis views are shown and the
                            // web container is hidden, so the screen ends up as if the device were
                            // offline.
                            showNoNet_oldViews();
                            webviewLinLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                            // SSL error codes not listed below keep this generic "certificate
                            // invalid" message.
                            int resourceId = R.string.notification_error_ssl_cert_invalid;
                            switch (error.getPrimaryError()) {
                                case SslError.SSL_DATE_INVALID: {
                                    resourceId = R.string.notification_error_ssl_date_invalid;
                                    break;
                                }
                                case SslError.SSL_EXPIRED: {
                                    resourceId = R.string.notification_error_ssl_expired;
                                    break;
                                }
                                case SslError.SSL_IDMISMATCH: {
                                    resourceId = R.string.notification_error_ssl_idmismatch;
                                    break;
                                }
                                case SslError.SSL_INVALID: {
                                    resourceId = R.string.notification_error_ssl_invalid;
                                    break;
                                }
                                case SslError.SSL_NOTYETVALID: {
                                    resourceId = R.string.notification_error_ssl_not_yet_valid;
                                    break;
                                }
                                case SslError.SSL_UNTRUSTED: {
                                    resourceId = R.string.notification_error_ssl_untrusted;
                                    break;
                                }
                            }

                            // cancel() refuses the connection for this page. The dialog only
                            // explains which check failed and offers no way to continue.
                            handler.cancel();
                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

                            builder.setTitle("SSL error");
                            builder.setMessage("Your phone did not recognised SSL certificate(s) on the Analysis service. " + "\r\n" + "Error is: " + getString(resourceId) + "\r\n\r\n" + "The connection to the Analysis service was rejected.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            final android.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Every non-null URL the page navigates to is opened with ACTION_VIEW
                            // in another app, and true tells the WebView not to load it itself.
                            // Only a null URL is left to the WebView.
                            if (url != null){
                                view.getContext().startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
            	analysisWv.setVerticalScrollBarEnabled(true);
            	analysisWv.setHorizontalScrollBarEnabled(true);
            	try {
            		Log.i("CTBNEW", "ID iz HRVAnalysis " + HRVAnalysis.getInstance().getNewRecordId() + " IZ SHARED " +  PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("lastRecordId", -1) + " getCsDataId:" + HRVAnalysis.getInstance().getCsDataId());
            		
            		// The body is form-encoded. The id is sent as it stands, since the branch
            		// above has already checked that it is all digits. email and pass are added,
            		// each encoded by FragmentHome.formEncode, only when the session holds both
            		// values.
            		String postData = "id=" + HRVAnalysis.getInstance().getCsDataId() + "&analysis=true" + (Session.getInstance().getMail() != null && Session.getInstance().getPassword() != null ? "&email=" + FragmentHome.formEncode(Session.getInstance().getMail()) + "&pass=" + FragmentHome.formEncode(Session.getInstance().getPassword()) : "");
            		// postUrl sends the bytes as a POST with the form content type. getBytes()
            		// uses the platform default charset, which matters only for characters that
            		// formEncode leaves unescaped.
            		analysisWv.postUrl("https://pulse-app.example/crowdsourcing/index.php", postData.getBytes());
            		
                } catch(Exception e){
                	e.printStackTrace();
                    Log.w(TAG, "error loadUrl: " + e.getMessage(), e);
                }
            } else if (HRVAnalysis.getInstance().getCsDataId() != null && StringUtils.isNumeric(HRVAnalysis.getInstance().getCsDataId()) && Long.parseLong(HRVAnalysis.getInstance().getCsDataId()) > Integer.MAX_VALUE) { // old crowdsourcing
                Log.d(TAG, "old crowdsourcing: " + HRVAnalysis.getInstance().getCsDataId());
                showNoNet_oldViews();
                new UploadHRVParams(HRVAnalysis.getInstance()).upload(true);
            } else {
                // A null, blank or non-numeric id shows the local views and uploads the parameters
                // with upload(false).
                showNoNet_oldViews();
                new UploadHRVParams(HRVAnalysis.getInstance()).upload(false);
            }
        } else {
            Log.d(TAG, "no net showNoNet_oldViews");
            showNoNet_oldViews();
        }
        
        // The crowdsource button stays hidden until checkCrowdsource's response sets its icon.
        // When offline, checkCrowdsource keeps it hidden.
        crowdsourceBtn.setVisibility( View.GONE );
        checkCrowdsource();
        checkForActivity();
        
        Snackbar.make(frView, getString(R.string.snackbar_analysis_selected), Snackbar.LENGTH_LONG).show();
        
        
        // The scoring request is only built when online. Age defaults to "30", the stored gender
        // "0" is sent as 0 and anything else as 1, and the activity index is shifted down by one.
        // So getActivityInt() 1 is sent as activity=0.
        if (Util.checkInternet(getContext())) {
	        // resetting the values
	        progressHr.setProgress(0);
	        progressHrv.setProgress(0);
	        progressBaseline.setProgress(0);
	        
	        final String scoreUrl =  "https://pulse-app.example/service/scoring.php"
            		+ "?age=" + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("age", "30") 
            		+ "&gender=" + (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gender", "0").equalsIgnoreCase("0") ? 0 : 1)
    	    		+ "&hr=" + HRVAnalysis.getInstance().getHR() 
    	    		+ "&hrv=" + HRVAnalysis.getInstance().getRMSSD() 
    	    		+ "&activity=" + (HRVAnalysis.getInstance().getActivityInt() - 1)
    	    		+ "&format=json";
	        
	        // The callback fills the HR and HRV score labels with rounded percentages. It animates
	        // the two score bars plus the baseline bar and stores the rounded scores. A parse
	        // failure is only logged, so the labels keep "--" from resetSummary.
	        final Util.HttpGETAsyncTask scoreAsyncTask = new Util.HttpGETAsyncTask(new Util.OnHTTPRequestExecuted() {

				@Override
				public void doThis(String result) {
					try {
    	        		scoringResult = new Gson().fromJson(result, Util.ScoringResult.class);
    	                if(scoringResult!=null){
    	                	labelHrScore.setText(Math.round(scoringResult.score_hr) + " %");
    	                    labelHrvScore.setText(Math.round(scoringResult.score_hrv) + " %");
    	                    Log.d(TAG, "ObjectAnimator.ofInt on score.. progressHr:" + scoringResult.score_hr + " score_hrv:" + scoringResult.score_hrv + " ");
    	    	            // ObjectAnimator drives the ProgressBar's progress property from its
    	    	            // current value to the rounded score over 500 ms. A score of 72.6 ends
    	    	            // at 73.
    	    	            ObjectAnimator.ofInt(progressHr, "progress", Math.round(scoringResult.score_hr)).setDuration(500).start();
    	    	            ObjectAnimator.ofInt(progressHrv, "progress", Math.round(scoringResult.score_hrv)).setDuration(500).start();	
    	    	            ObjectAnimator.ofInt(progressBaseline, "progress", HRVAnalysis.getInstance().getBaseLinePerc()).setDuration(500).start();
    	    	            // The scores are kept in lastHrScore and lastHrvScore.
    	    	            // showNoNet_oldViews writes -1 to the same keys when no server score
    	    	            // exists.
    	    	            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrScore", Math.round(scoringResult.score_hr)).commit();
    	    	            PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrvScore", Math.round(scoringResult.score_hrv)).commit();
    	                }
    	                		        
    	    		} catch(Exception ex) {
    	    			Log.w(TAG, "error on scoring result: " + ex.getMessage(), ex);
    	    		}
				}
	        });
	        
	        // The request starts on the first global layout of the baseline bar, so the bars have
	        // their size when the score animations run. The listener removes itself right after
	        // execute, because running the same AsyncTask a second time would throw
	        // IllegalStateException.
	        ViewTreeObserver vto = progressBaseline.getViewTreeObserver();
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

	            @Override 
	            public void onGlobalLayout() { 
	            	try {
		                scoreAsyncTask.execute(new String[] { scoreUrl });
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		                    progressBaseline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		                } else {
		                    progressBaseline.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                }
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            } 
	        }); 
        }

        // Only numeric ids are remembered. A null or non-numeric id is processed again on every
        // resume.
        if( HRVAnalysis.getInstance().getCsDataId() != null 
        		&& StringUtils.isNumeric(HRVAnalysis.getInstance().getCsDataId())) {
        	idLastProcessed = HRVAnalysis.getInstance().getCsDataId();
        }
    }

	/**
	 * resetSummary puts placeholder text in all five labels and sets the three progress bars to
	 * zero.
	 */
	private void resetSummary() {
		labelLastHr.setText("HR: -- BPM");
        labelHrScore.setText("-- %");

        labelLastHrv.setText("HRV:  -- ms");
        labelHrvScore.setText("-- %");

        labelLastBaseline.setText("Baseline: -- %");
        progressBaseline.setProgress(0);

        progressHr.setProgress(0);
        progressHrv.setProgress(0);
	}

	/**
	 * showNoNet_oldViews runs initAnalysis again and shows the local note, happiness, graph and
	 * table views. Because the server page is not used, both scores are shown as "--" and stored
	 * as -1.
	 */
	private void showNoNet_oldViews() {
		initAnalysis();
        loaded = true;
        slikaLoad.setVisibility(View.GONE);
        webviewLinLayout.setVisibility(View.GONE);
        wv.setVisibility(View.VISIBLE);
        noteLabelTextView.setVisibility(View.VISIBLE);
        // The note text is shown only when the record has a note. initAnalysis has already hidden
        // it when there is none.
        if(HRVAnalysis.getInstance().getNote() != null) {
            noteTextView.setVisibility(View.VISIBLE);
        }
        frView.findViewById(R.id.happinessLayout).setVisibility(View.VISIBLE);
        frView.findViewById(R.id.graphLinLayout).setVisibility(View.VISIBLE);
        
    	// The baseline bar is animated even without a network. A negative baseline percentage ends
    	// the bar at 0, because ProgressBar clamps progress to its range.
    	ObjectAnimator.ofInt(progressBaseline, "progress", HRVAnalysis.getInstance().getBaseLinePerc()).setDuration(500).start();
        
        labelHrScore.setText("--");
        progressHr.setProgress(0);

        labelHrvScore.setText("--");
        progressHrv.setProgress(0);

        PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrScore", -1).commit();
		PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).edit().putInt("lastHrvScore", -1).commit();
	}

	/**
	 * When online, this asks the crowdsourcing service (action 3) whether the current record is
	 * shared and sets the toggle icon from the answer. The graphs container stays hidden because
	 * the server page is shown instead. When offline it shows the local details and graphs and
	 * keeps the button hidden.
	 */
	private void checkCrowdsource() {
        // check if crowdsourced
		if (Util.checkInternet(getContext())) {
        	frView.findViewById(R.id.graphsAllLinLayout).setVisibility(View.GONE);
        	try {
        		Util.OnHTTPRequestExecuted onCwd = new Util.OnHTTPRequestExecuted() {
					
					@Override
					public void doThis(final String result) {
						Log.i("CTBNEW", "STANJE NA CWD getOnCwd: " + HRVAnalysis.getInstance().getOnCwd());
		                int res = 0;
		                try {
		                    // An empty, non-numeric or null result, where trim() throws, is caught
		                    // and leaves res at 0. So an unreadable reply counts as "not
		                    // crowdsourced".
		                    res = Integer.parseInt(result.trim());
		                } catch(Exception e){}
		                // The state is kept in HRVAnalysis. onClick reads it to choose between
		                // sharing and unsharing: 0 shows the share icon, any other value shows the
		                // unshare icon.
		                HRVAnalysis.getInstance().setOnCwd(res);
		                crowdsourceBtn.setVisibility(View.VISIBLE);
		                if(res == 0){
		                    crowdsourceBtn.setImageResource(R.drawable.crowdsourcing_wh);
		                } else {
		                    crowdsourceBtn.setImageResource(R.drawable.uncrowdsourcing_wh);
		                }
					}
	        	};
        		String postData = "pw=YOUR_SERVICE_PASSWORD" 
		             + "&action=" + 3
		             + "&record=" + HRVAnalysis.getInstance().getCsDataId();
        		// The request body is posted to the crowdsourcing endpoint on a background task,
        		// and onCwd runs with the reply text.
        		new Util.HttpPostAsyncTask( onCwd).execute(new String[] { "https://pulse-app.example/crowdsourcing/e4edata.php", postData});
        		
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        } else {
            frView.findViewById(R.id.analysisDetailsWv).setVisibility(View.VISIBLE);
            frView.findViewById(R.id.graphsAllLinLayout).setVisibility(View.VISIBLE);
            crowdsourceBtn.setVisibility(View.GONE);
        }
	}

    /**
     * Notifiers may call onScore off the UI thread, so the work is posted to the activity's UI
     * thread. It stops if the fragment has been detached by the time the runnable runs.
     */
    @Override
    public void onScore( final int scoreInPercents, final int hrvScoreInPerc, final int hrScoreInPerc ) {
        MainActivity.getInstance().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( !isAdded() ) {
                    Log.d(TAG, "not isAdded onScore: " + scoreInPercents);
                    return;
                }
                Log.d(TAG, "onScore");
                labelHrScore.setText(hrScoreInPerc + "%");
                labelHrvScore.setText(hrvScoreInPerc + "%");

                progressHr.setProgress(hrScoreInPerc);
                progressHrv.setProgress(hrvScoreInPerc);

                // A percentage of 0 or more moves the overall pointer. A negative percentage hides
                // the score holder and labels the reason as either no internet or no data.
                if( scoreInPercents >= 0 ) {
                    overalE4EScoreLabel.setText( getString( R.string.scoreSatrStr ) + scoreInPercents + "%" );

                    int overallScoreHolderWidth = overalE4EScoreHolder.getWidth();
                    // The pointer moves by the percentage of the holder width minus 15 dp, in
                    // integer arithmetic. At 40 % of a 500 px holder that is 200 px minus 15 dp.
                    TranslateAnimation mAnimation = new TranslateAnimation(0, scoreInPercents * overallScoreHolderWidth / 100 - Util.dpToPxX( MainActivity.getInstance(), 15 ), 0, 0);
                    mAnimation.setDuration( 500 );
                    mAnimation.setFillAfter( true );
                    overalE4EScorePointerView.startAnimation( mAnimation );
                } else {
                    if( !Util.checkInternet( MainActivity.getInstance() ) ) {
                        overalE4EScoreLabel.setText( getString( R.string.scoreNoInternet ) );
                    } else {
                        overalE4EScoreLabel.setText( getString( R.string.scoreNoData ) );
                    }
                    overalE4EScoreHolder.setVisibility( View.GONE );
                }
            }
        } );
    }
    private void getScoringOnE4E() {
    	try {
            if( !Util.checkInternet( getContext() ) ) {
                overalE4EScoreLabel.setText( getString( R.string.scoreNoInternet ) );
                overalE4EScoreHolder.setVisibility( View.GONE );
                return;
            }
            overalE4EScoreLabel.setText( getString( R.string.scoreObtaining ) );
            Util.HttpGETAsyncTask g = new Util.HttpGETAsyncTask( onScore );
            g.execute( new String[] { "http://scoring-dev.example/poz/srv/mongodb/overalscore/json/app/heartcamera/"
								+ "?age=" + PreferenceManager.getDefaultSharedPreferences( getContext() ).getString( "age", "25" )
								+ "&gender=" + PreferenceManager.getDefaultSharedPreferences( getContext() ).getString( "gender", "male" )
								+ "&hr=" + HRVAnalysis.getInstance().getHR()
								+ "&rmssd=" + HRVAnalysis.getInstance().getRMSSD()
								+ "&sdnn=" + HRVAnalysis.getInstance().getSTD()
								+ ( HRVAnalysis.getInstance() != null ? "&activity=" + URLEncoder.encode( HRVAnalysis.getInstance().getActivity(), "UTF-8" ) : "Resting" )} );

        } catch( Exception e ) {
            Log.w( TAG, "error getScoringOnE4E: "+ e.getMessage());
        }
    }

    private void getGroupScoringOnE4E() {
        String group = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("user_code", null);
        if( group != null && group.trim().length() > 0 ) {
            try {
                Util.HttpGETAsyncTask g = new Util.HttpGETAsyncTask(onGroupScore);
                g.execute(new String[]{"http://scoring-dev.example/poz/srv/mongodb/overalscore/json/app/heartcamera/"
			                + "?age=" + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("age", "25")
			                + "&gender=" + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gender", "male")
			                + "&hr=" + HRVAnalysis.getInstance().getHR()
			                + "&rmssd=" + HRVAnalysis.getInstance().getRMSSD()
			                + "&sdnn=" + HRVAnalysis.getInstance().getSTD()
			                + (HRVAnalysis.getInstance() != null ? "&activity=" + URLEncoder.encode(HRVAnalysis.getInstance().getActivity(), "UTF-8") : "Resting")
			                + "&code=" + PreferenceManager.getDefaultSharedPreferences( MainActivity.getInstance() ).getString( "user_code", null )
			                + "&appuuid=" + PreferenceManager.getDefaultSharedPreferences( MainActivity.getInstance() ).getString( "app_uuid", null )
                });
            } catch( Exception e ) {
                Log.w( TAG, "error getScoringOnE4E: "+ e.getMessage());
            }
        }
    }
    
    /**
     * The summary graph is shown only when the activity text, compared in lower case, contains
     * "resting", "low activity" or "unspecified". A null or empty activity hides it.
     */
    private void checkForActivity(){
        if( HRVAnalysis.getInstance().getActivity() != null && !HRVAnalysis.getInstance().getActivity().isEmpty() ){
            // Overal === Summary
            if( HRVAnalysis.getInstance().getActivity().toLowerCase().contains("resting") ||
                    HRVAnalysis.getInstance().getActivity().toLowerCase().contains("low activity") ||
                    HRVAnalysis.getInstance().getActivity().toLowerCase().contains("unspecified")
                ) {
                frView.findViewById(R.id.summaryGraph).setVisibility(View.VISIBLE);
            } else {
                frView.findViewById(R.id.summaryGraph).setVisibility(View.GONE);
            }
        } else { // if not set remove
            frView.findViewById(R.id.summaryGraph).setVisibility(View.GONE);
        }
    }

    /**
     * initAnalysis makes sure HRVAnalysis holds a recording of at least 10 s, reloading the newest
     * database record if needed. It then fills the chart series, classification, HTML table, note,
     * happiness icon and summary text. Last it shows or hides the baseline score. With no usable
     * data it hides the graphs and offers a new capture.
     */
    private void initAnalysis() {
		double[] resRR = HRVAnalysis.getInstance().getResampledRR();
		// The database fallback runs when no resampled RR data exists or the recording is under 10
		// 000 ms. It resets the singleton first, so a short in-memory recording is dropped even if
		// the database turns out to have nothing better.
		if( resRR == null || HRVAnalysis.getInstance().getLengthMs() < 10 * 1000 ) {
			Log.d( TAG, "get hbs from db.." );

			HRVAnalysis.getInstance().reset();
			DbHandler db = new DbHandler( getContext() );
			HRDataDb record = db.getLatestRecord();

			long[] rrRaw = null;
			if( record != null ){
				rrRaw = record.getRRsRaw();
			}

			// A record is replayed only if it has more than 10 raw values. Otherwise HRVAnalysis
			// stays reset and the length check below sends the screen to the no-data dialog.
			if( record != null && rrRaw != null && rrRaw.length > 10 ) {
				HRVAnalysis.getInstance().reset();
                
				// Values from index 1 onward are fed to onHB one by one, as if the beats were
				// arriving live, so HRVAnalysis recomputes its RR data. For 12 raw values that is
				// 11 calls, and the first value is skipped.
				for(int i = 1; rrRaw != null && i < rrRaw.length; i++) {
					 HRVAnalysis.getInstance().onHB(rrRaw[i]);
				}
				resRR = HRVAnalysis.getInstance().getResampledRR(); 
				// Copying the row id, crowdsourcing id and metadata ties later crowdsourcing and
				// deletion to the stored row rather than to a new one.
				HRVAnalysis.getInstance().setFromDB( true );
				HRVAnalysis.getInstance().setHRDBId( record.getId() );
				HRVAnalysis.getInstance().setCsDataId( record.getCsDataId() );
				HRVAnalysis.getInstance().setActivity( record.getActivity() );
				HRVAnalysis.getInstance().setHappiness( record.getHappynes() );
				HRVAnalysis.getInstance().setNote( record.getNote() );
			}
            // dbData is set whenever the fallback ran, even when no record was found.
            dbData = true; 
        }

        /** INIT GRAPHS + DATA **/
        if( resRR != null && HRVAnalysis.getInstance().getLengthMs() >= 10 * 1000 ) {
            // If the fragment is not visible or not attached, the method returns here. That skips
            // the charts and also the baseline section at the end.
            if( !isVisible() || !isAdded() ) {
                return;
            }
            
            View tmpView = getView().findViewById( R.id.graphLinLayout );
            if( tmpView != null ){
                tmpView.setVisibility( View.VISIBLE);
            }
            
            rrSer.clear();
            // stops at the first non-positive sample
            for( int i = 0; resRR != null && i < resRR.length && resRR[i] > 0; i++ ) {
                // x is seconds at a 0.25 s step and y is beats per minute from the RR interval in
                // ms. For example, an 800 ms interval at index 8 becomes the point (2.0 s, 75
                // BPM).
                rrSer.add( i * 0.25f, 60000.0 / resRR[i] );
            } 
            if (rrGraph!=null)
            rrGraph.postInvalidate();

            fillValuesInGraphs();

            // The stored gender "0", which is also the default, counts as male for the
            // classification.
            boolean male = ( PreferenceManager.getDefaultSharedPreferences( getContext() ).getString( "gender", "0" ).equalsIgnoreCase( "0" ) );
            // The age starts at 25 but is read with a default of "28". A stored value that is not
            // a number is replaced by "28" in preferences, while this run still uses 25. For
            // example, "abc" gives age 25 now and 28 from then on.
            int age = 25;
            try {
                age = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( getContext() ).getString( "age", "28" ) );
            } catch( NumberFormatException ex ) {
                PreferenceManager.getDefaultSharedPreferences( getContext() ).edit().putString("age", "28").commit();
                ex.printStackTrace();
            }
            // The level comes from classifying HR, RMSSD and STD against age and gender. It is
            // stored in overalLevel so the pointer animations can read it after layout.
            overalLevel = Classification.typeToNum( Classification.clasify( HRVAnalysis.getInstance().getHR(), age, HRVAnalysis.getInstance().getRMSSD(), HRVAnalysis.getInstance().getSTD(), male ) );
            Log.d(TAG, "overalLevel: " + overalLevel);
            overalReportRattingBar.setProgress( overalLevel + 1 ); // rating is 1-based, level 0-based
            String htmlAnaliysis = null;

            htmlAnaliysis = FragmentReport.fillHTMLTable();

            if( HRVAnalysis.getInstance().getNote() != null ) {
                noteLabelTextView.setText( getString( R.string.noteLabel ) );
                noteTextView.setText( HRVAnalysis.getInstance().getNote() );
            } else {
                noteLabelTextView.setText( getString( R.string.noNote ) );
                noteTextView.setVisibility( View.GONE );
            }
            updateHappinessIcon( HRVAnalysis.getInstance().getHappiness(), happynesIcon );

            // The table from fillHTMLTable is wrapped in the start and end HTML string resources
            // and loaded with no base URL, as UTF-8 HTML.
            wv.loadDataWithBaseURL( null, getActivity().getString( R.string.html_analysis_html_start ) + htmlAnaliysis + getActivity().getString( R.string.html_analysis_html_end ), "text/html", "utf-8", null );
            
            // This uses the same self-removing layout listener and formula as in showAnalysis. It
            // positions the classification pointer once this pass has set overalLevel.
            final ViewTreeObserver observer = overalScorePointer.getViewTreeObserver();
            observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                                overalScorePointer.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                            } else {
                                overalScorePointer.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                            }
                            int pointerViewWidth = overalScorePointer.getWidth();
                            TranslateAnimation mAnimation = new TranslateAnimation(0, pointerViewWidth / 6 * overalLevel + ( pointerViewWidth / 12 ) - Util.dpToPxX( MainActivity.getInstance(), 20 ), 0, 0);
                            mAnimation.setDuration(500);
                            mAnimation.setFillAfter(true);
                            overalScorePointer.startAnimation(mAnimation);
                        }
                    }
            );
            
            // The summary shows the overall class and the separate HR and HRV classes.
            // Html.fromHtml turns the markup into styled text for the TextView.
            String scoreTxt  = "<p><h3>Overal score: <strong><u>"
                    + Classification.typeToString( Classification.numToType( overalLevel ) )
                    + "</u></strong></h3></p>"
                    + "Heart Rate score: "
                    + "<strong>" + Classification.typeToString( Classification.classifyRHR( HRVAnalysis.getInstance().getHR(), age, male ) ) + "</strong>"
                    + "<br>"
                    + "Heart Rate Variability score: "
                    + "<strong>" + Classification.typeToString( Classification.classifyHRV( age, HRVAnalysis.getInstance().getRMSSD(), HRVAnalysis.getInstance().getSTD(), male ) ) + "</strong>";
            textViewSummaryReport.setText( Html.fromHtml( scoreTxt ));
            
            // Recordings shorter than 120 000 ms (two minutes) show the "longer recording" hint.
            // The share code also moves this hint, and only under the same condition.
            if( HRVAnalysis.getInstance().getLengthMs() < 120 * 1000 ) {
                getView().findViewById( R.id.longerRecordintTV ).setVisibility( View.VISIBLE );
            } else {
                getView().findViewById( R.id.longerRecordintTV ).setVisibility( View.GONE );
            }

            if( !dbData ) {
                HRVAnalysis.getInstance().getFromDB();
            }
            HRVAnalysis.getInstance().getCsDataId();
        } else {
            getView().findViewById( R.id.graphLinLayout ).setVisibility(View.GONE);
            // When there is no usable data, the graphs are hidden and a dialog offers a new
            // capture. Its button calls processCapturing and ignores any exception it throws.
            AlertDialog.Builder alt_bld = new AlertDialog.Builder( getContext() );

            alt_bld.setTitle( getResources().getString( R.string.noDataTitle ) );
            alt_bld.setMessage( getResources().getString( R.string.noDataMessage ) );
            alt_bld.setPositiveButton( R.string.noDataButton, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                    try {
                        MainActivity.getInstance().processCapturing();
                    } catch( Exception ex ) {

                    }
                }
            } );
            alt_bld.show();
        }
        
		// The baseline score is shown only when the baseline has more than 5 entries. The pointer
		// moves by baseline% of the holder width minus 15 dp, so 50 % of a 400 px holder moves 200
		// px minus 15 dp.
		if( HRVAnalysis.getInstance().getBaseLine() != null
				&& HRVAnalysis.getInstance().getBaseLine().getCnt() > 5 ) {
			baselineScoreLabel.setText( getString( R.string.scoreBaselineStr ) + HRVAnalysis.getInstance().getBaseLinePerc() + " %" );
            baselineScoreHolder.setVisibility( View.VISIBLE );
			
			final ViewTreeObserver observer = baselineScoreHolder.getViewTreeObserver();
            observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                                baselineScoreHolder.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                            } else {
                                baselineScoreHolder.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                            }
                        	int overallScoreHolderWidth = baselineScoreHolder.getWidth();
                        	TranslateAnimation mAnimation = new TranslateAnimation(0, HRVAnalysis.getInstance().getBaseLinePerc() * overallScoreHolderWidth / 100 - Util.dpToPxX( MainActivity.getInstance(), 15 ), 0, 0);
                        	mAnimation.setDuration( 500 );
                        	mAnimation.setFillAfter( true );
                        	baselineScorePointerView.startAnimation( mAnimation );
                        }
                    }
            );
    	} else {
    		// With 5 or fewer baseline entries, the label shows the "history too short" text and
    		// the holder is hidden.
    		baselineScoreLabel.setText( getString( R.string.scoreBaselineStrHistoryShort ) );
            baselineScoreHolder.setVisibility( View.GONE );
    	}
        
        
    }

    /**
     * Each check sits in its own try block, so a failure in the first does not stop the second.
     * Both need HR above 20. An unparsable restingHr or maxHr preference throws
     * NumberFormatException, which is logged, and that dialog is not shown.
     */
    private void checkMinMaxHR() {
    	try{
	    	// The resting-HR prompt appears while ShowLowerRHR is true, which is the default, and
	    	// the HR is below the stored restingHr, default "60". For example, HR 55 with
	    	// restingHr "60" opens the dialog.
	    	if( HRVAnalysis.getInstance().getHR() > 20 && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowLowerRHR", true)
	    			&& HRVAnalysis.getInstance().getHR() < Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("restingHr", "60"))){
	            LayoutInflater li = LayoutInflater.from(MainActivity.getInstance());
	            final View dlgView = li.inflate(R.layout.analysis_help_dlg, null);
	            final CheckBox userCheck = (CheckBox) dlgView.findViewById(R.id.dlgAnalysisHelpShowAgainCheck_box);
	            TextView tv = (TextView) dlgView.findViewById(R.id.dlgCardioHelpInfo);
	            tv.setText(getString(R.string.lowerRHRTxt));
	            AlertDialog.Builder alt_bld = new AlertDialog.Builder(getContext());
	            alt_bld.setTitle(getString(R.string.lowerRHRTitle)).setView(dlgView).setNegativeButton("Cancel", null).setPositiveButton("Update RHR", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick( DialogInterface dialog, int which ) {
	                	// save hr found as resting hr
	                	PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("restingHr", Integer.toString(HRVAnalysis.getInstance().getHR())).commit();
	                	// Only the Update button writes preferences. It stores the measured HR,
	                	// and when the "don't show again" box is checked it also turns the prompt
	                	// off. Cancel changes nothing, so the dialog returns for the next low
	                	// reading.
	                	if( getContext() != null && userCheck != null ) {
	                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ShowLowerRHR", !userCheck.isChecked()).commit();
	                    }
	                	dialog.dismiss();
	                }
	            }).show();
	    	}
    	} catch (Exception ex){
    		Log.w(TAG, "error fix min hr: " + ex.getMessage(), ex);
    	}
    	
    	try{
	    	// The max-HR prompt appears while ShowMaxHR is true and the HR is above the stored
	    	// maxHr, default "180". For example, HR 185 opens it, and "Update MHR" stores "185".
	    	if( HRVAnalysis.getInstance().getHR() > 20 && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ShowMaxHR", true)
	    			&& HRVAnalysis.getInstance().getHR() > Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("maxHr", "180"))){
	            LayoutInflater li = LayoutInflater.from(MainActivity.getInstance());
	            final View dlgView = li.inflate(R.layout.analysis_help_dlg, null);
	            final CheckBox userCheck = (CheckBox) dlgView.findViewById(R.id.dlgAnalysisHelpShowAgainCheck_box);
	            TextView tv = (TextView) dlgView.findViewById(R.id.dlgCardioHelpInfo);
	            tv.setText(getString(R.string.maxHrTxt));
	            AlertDialog.Builder alt_bld = new AlertDialog.Builder(getContext());
	            alt_bld.setTitle(getString(R.string.maxHRTitle)).setView(dlgView).setNegativeButton("Cancel", null).setPositiveButton("Update MHR", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick( DialogInterface dialog, int which ) {
	                	// save hr found as max hr
	                	PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("maxHr", Integer.toString(HRVAnalysis.getInstance().getHR())).commit();
	                	// As with the resting-HR prompt, ShowMaxHR is switched off only when the
	                	// box is checked and Update is pressed.
	                	if( getContext() != null && userCheck != null ) {
	                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("ShowMaxHR", !userCheck.isChecked()).commit();
	                    }
	                	dialog.dismiss();
	                }
	            }).show();
	    	}
    	} catch (Exception ex){
    		Log.w(TAG, "error fix max hr: " + ex.getMessage(), ex);
    	}
    }

    /**
     * The happiness value (0–10) picks one of five icons: below 3 is sad2, 3–4 is sad1, 5 is
     * neutral, 6–7 is happy1 and above 7 is happy2. For example, a 3.5-star rating doubled to 7
     * shows happy1.
     */
    public static void updateHappinessIcon( int cnt, ImageView happynesIcon ) {
        if( cnt == 5 ) {
            happynesIcon.setImageResource( R.drawable.happy_neutral );
        } else if( cnt > 5 && cnt <= 7 ) {
            happynesIcon.setImageResource( R.drawable.happy_happy1 );
        } else if( cnt > 7 ) {
            happynesIcon.setImageResource( R.drawable.happy_happy2 );
        } else if( cnt < 5 && cnt >= 3 ) {
            happynesIcon.setImageResource( R.drawable.happy_sad1 );
        } else if( cnt < 3 ) {
            happynesIcon.setImageResource( R.drawable.happy_sad2 );
        }
    }

    /**
     * fillHTMLTable is static and reads only the singleton and preferences through MainActivity's
     * instance. It can be called without a fragment. The arguments must stay in the order of the
     * placeholders in the html_analysis_table resource, or values land in the wrong cells.
     */
    public static String fillHTMLTable() {
        // The "#.#" pattern keeps at most one decimal and drops a trailing zero, so 2.0 prints as
        // "2" and 0.456 as "0.5".
        DecimalFormat df = new DecimalFormat("#.#");
        // The stored gender "0", which is also the default, is shown as male and any other value
        // as female.
        String gender = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("gender", "0").equalsIgnoreCase("0") ? "male" : "female";
        String htmlAnaliysis = String.format(
                MainActivity.getInstance().getString(R.string.html_analysis_table),

                HRVAnalysis.getInstance().getStartTimeFormatted(null),
                HRVAnalysis.getInstance().getFormmatedLength(),

                PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getString("age", "25"),
                gender,
                (HRVAnalysis.getInstance().getActivity() != null ? HRVAnalysis.getInstance().getActivity() : ""),
                (HRVAnalysis.getInstance().getActivity() != null ? HRVAnalysis.getInstance().getHappiness() + "/10" : ""),

                HRVAnalysis.getInstance().getHR(), // "HR"
                HRVAnalysis.getInstance().getHRVIndex(20, 500, 1500), // "HRV index"
                df.format(HRVAnalysis.getInstance().getLF()), // "LF"
                HRVAnalysis.getInstance().getRRAvg(), // "RRAv"
                HRVAnalysis.getInstance().getTINN(), // "TINN"
                df.format(HRVAnalysis.getInstance().getHF()), // "HF"
                HRVAnalysis.getInstance().getRMSSD(), // "RMSSD"
                HRVAnalysis.getInstance().getStressIndex(), // "Stress index"
                df.format(HRVAnalysis.getInstance().getLFHF()), // "LF/HF"
                HRVAnalysis.getInstance().getSDSD(), // "SDSD"
                HRVAnalysis.getInstance().getSD1(), // "SD1"
                df.format((HRVAnalysis.getInstance().getLF() / (HRVAnalysis.getInstance().getTP() - HRVAnalysis.getInstance().getVLF())) * 100.), // "LF fraction"
                HRVAnalysis.getInstance().getSTD(), // "STD"
                HRVAnalysis.getInstance().getSD2(), // "SD2"
                df.format((HRVAnalysis.getInstance().getHF() / (HRVAnalysis.getInstance().getTP() - HRVAnalysis.getInstance().getVLF())) * 100.), // "HF fraction"
                HRVAnalysis.getInstance().getPNN50(), // "PNN50"
                df.format(((float)HRVAnalysis.getInstance().getSD1()) / HRVAnalysis.getInstance().getSD2()) // "SD1/SD2"
        );
        // The LF and HF fractions are percentages of TP minus VLF. With LF 400, HF 300, TP 1000
        // and VLF 300 they print as 57.1 and 42.9. SD1 is cast to float so the SD1/SD2 ratio keeps
        // its fraction.
        return htmlAnaliysis;
    }

    /**
     * onPause detaches each chart and sets it to null so onResume's initGraphs builds fresh ones.
     * The single try block means one failure, such as a null graph, leaves the charts after it
     * attached and non-null. onPause also hides the toolbar start/stop button and unlocks
     * orientation.
     */
    @Override
    public void onPause() {
        try {
            ((ViewGroup) rrGraph.getParent()).removeView( rrGraph );
            rrGraph = null;
            
            ((ViewGroup) psdGraph.getParent()).removeView( psdGraph );
            psdGraph = null;
            
            ((ViewGroup) scatterGraph.getParent()).removeView( scatterGraph );
            scatterGraph = null;

            ((ViewGroup) arGraph.getParent()).removeView( arGraph );
            arGraph = null;

            ((ViewGroup) barRRGraph.getParent()).removeView( barRRGraph );
            barRRGraph = null;
            
        } catch( Exception e ) {
            Log.w(TAG, "error linLayoutReport.removeView: " + e.getMessage(), e);
        }
        getActivity().findViewById( R.id.startStopToolbarImBtn ).setVisibility( View.GONE );
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
        super.onPause();
    }

    /**
     * initGraphs creates any null chart through GraphManager and detaches every chart from its
     * current parent. It then adds each to its holder in frView and repaints it. The detach step
     * matters because addView throws IllegalStateException for a view that already has a parent.
     */
    private void initGraphs() {
        Log.d(TAG, "rrSer: " + rrSer + " cnt: " + rrSer.getItemCount() + " rrGraph:" + rrGraph);
        if( rrGraph == null ) {
            // The RR chart uses a 0.25 s x step to match the series, with the y axis fixed to
            // HR_MIN_GR–HR_MAX_GR BPM.
            rrGraph = GraphManager.generateSingleLineGraph( null, rrSer, rrXYMultipleSeriesRenderer, rrXYSeriesRenderer, 0.25, "Heart Rate", "[BPM]", "Time [s]", getContext(), Color.RED, true, true, null, null, (double)HR_MIN_GR, (double)HR_MAX_GR);
        }

        if( psdGraph == null ) {
            // The PSD chart spans 0–0.5 Hz with a 0.015625 Hz (1/64) step.
            psdGraph = GraphManager.generateSingleLineGraph( null, psdSer, psdXYMultipleSeriesRenderer, psdXYSeriesRenderer, 0.015625, "PSD", null, "frequency [Hz]", getContext(), Color.BLUE, true, false, 0., 0.500d, null, null);
        }
        
        if( arGraph == null ) {
            double[] arData = HRVAnalysis.getInstance().getARArr();
            // The AR chart gets its data and an x step of 0.5 Hz divided by the AR array length.
            // For a 256-value array that is about 0.00195 Hz per point.
            arGraph = GraphManager.generateSingleLineGraph( arData, arSer, arXYMultipleSeriesRenderer, arXYSeriesRenderer, 0.5 / HRVAnalysis.getInstance().getARArr().length, "AR PSD", null, "frequency [Hz]", getContext(), Color.BLUE, true, false, 0., 0.500d, null, null);
        }
        
        if( scatterGraph == null ) {
            
            // Both Poincaré axes run from 300 to 1500 ms, so RR pairs outside that range fall off
            // the plot.
            scatterGraph = GraphManager.generateScatterGraph( null, scaterSer, scatterXYMultipleSeriesRenderer, scatterXYSeriesRenderer, 1.0, "Poincaré Plot", "RR(n+1) [ms]", "RR(n) [ms]",  getActivity(), Color.RED, true, true, 300d, 1500d, 300d, 1500d );
        }
        
        if( barRRGraph == null ) {
            int binSize = 20;
            // The histogram uses 20 ms bins between 300 and 1500 ms, matching the bins
            // fillValuesInGraphs plots.
            barRRGraph = GraphManager.generateBarGraph( HRVAnalysis.getInstance().getRRBars( binSize, 300, 1500 ), barSer, barXYMultipleSeriesRenderer, barXYSeriesRenderer, binSize, getContext(), "RR distribution", "time[ms]", null, 300d,1500d );
        }

        if( rrGraph != null && rrGraph.getParent() != null ){
            ((LinearLayout) rrGraph.getParent()).removeView( rrGraph );
        }
        
        if( scatterGraph != null && scatterGraph.getParent() != null ){
            ((LinearLayout) scatterGraph.getParent()).removeView( scatterGraph );
        }

        if( psdGraph != null && psdGraph.getParent() != null ){
            ((LinearLayout) psdGraph.getParent()).removeView( psdGraph );
        }
            
        if( arGraph != null && arGraph.getParent() != null ){
            ((LinearLayout) arGraph.getParent()).removeView( arGraph );
        }
        if( barRRGraph != null && barRRGraph.getParent() != null ){
            ((LinearLayout) barRRGraph.getParent()).removeView( barRRGraph );
        }
        
        // The holders are looked up in frView, so this must run after onCreateView has inflated
        // it.
        LinearLayout lL = (LinearLayout) frView.findViewById( R.id.rrGraphLinLayout );
        lL.addView( rrGraph );
        rrGraph.repaint();

        lL = (LinearLayout) frView.findViewById( R.id.psdGraphLinLayout );
        lL.addView( psdGraph );
        psdGraph.repaint();
        
        lL = (LinearLayout) frView.findViewById( R.id.arGraphLinLayout );
        lL.addView( arGraph );
        arGraph.repaint();
        

        lL = (LinearLayout) frView.findViewById( R.id.scatterGraphLinLayout );
        lL.addView( scatterGraph );
        scatterGraph.repaint();

        lL = (LinearLayout) frView.findViewById( R.id.barRRGraphLinLayout );
        lL.addView( barRRGraph );
        barRRGraph.repaint();
    }

    /**
     * fillValuesInGraphs refills four series from HRVAnalysis and redraws each chart that
     * currently exists. A null graph is skipped, and initGraphs draws the refilled series when it
     * rebuilds the chart.
     */
    private void fillValuesInGraphs() {
        // Scatter
        scaterSer.clear();
        // Each point pairs an RR interval with the next one. For RRs [800, 820, 790] the points
        // are (800, 820) and (820, 790), so n intervals give n−1 points.
        for( int i = 0; HRVAnalysis.getInstance().getRRs() != null && i < HRVAnalysis.getInstance().getRRs().length - 1; i += 1 ) {
            scaterSer.add( HRVAnalysis.getInstance().getRRs()[i], HRVAnalysis.getInstance().getRRs()[i + 1] );
        }
        if (scatterGraph!=null)
        scatterGraph.postInvalidate();

        // Bar
        barSer.clear();
        int binSize=20;
        int max=0;
        int rrb[] = HRVAnalysis.getInstance().getRRBars( binSize, 300, 1500);
        for( int i = 0; rrb != null && i < rrb.length; i++ ) {
            // Bin i is drawn at 300 + 20·i ms. The y axis is then set to 1.33 times the largest
            // count, so a peak of 12 gives a maximum of 15.96, leaving room above the tallest bar.
            barSer.add( 300+i*binSize,rrb[i] );
            if (rrb[i]>max)
                max=rrb[i];
        }
        barXYMultipleSeriesRenderer.setYAxisMax(max*1.33);

        if (barRRGraph!=null)
        	barRRGraph.postInvalidate();
        
        
        // PSD
        psdSer.clear();
        double[] psdRR = HRVAnalysis.getInstance().getPSDArr();
        for( int i = 0; psdRR != null && i < psdRR.length; i++ ) {
            // The frequency of PSD bin i is 4·i divided by the spectral analysis length, and the
            // value is plotted in dB as 10·log10. Bins at 0.01 Hz or below are skipped; with a
            // length of 256, bin 0 is dropped and bin 1 (0.0156 Hz) is the first point.
            float freq = i * 4.0f;
            if( freq / HRVAnalysis.getInstance().getSpectralAnalysisLength() > 0.01 ){
                psdSer.add( freq / HRVAnalysis.getInstance().getSpectralAnalysisLength(), 10*Math.log10(psdRR[i]) );
            }
            
        }
        if (psdGraph!=null){
            psdGraph.postInvalidate();
        }
        
        // AR
        arSer.clear();
        double[] arRR = HRVAnalysis.getInstance().getARArr();
        for( int i = 0; arRR != null && i < arRR.length; i++ ) {
            // AR bin i sits at 0.5·i/length Hz and is plotted as 10·log10 of the value times 1000.
            // For a 256-value array, bin 5 (0.0098 Hz) is skipped and bin 6 (0.0117 Hz) is the
            // first point.
            if( i * 0.5 / arRR.length > 0.01 ){
                arSer.add( i * 0.5f / arRR.length, 10*Math.log10(arRR[i]*1000d) );
            }
        }
        if (arGraph!=null){
            arGraph.postInvalidate();
        }
    }
    
    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {

		// The toolbar button and the floating record button both start a new capture through the
		// activity.
		case R.id.startStopToolbarImBtn:
		case R.id.fab_record:
			MainActivity.getInstance().processCapturing();
            break;

		case R.id.shareBtn:
		    // Sharing opens the chooser only when Util.checkWritePermission passes, because every
		    // share path writes PNG files first.
		    if(Util.checkWritePermission()) {
                shareChoose();
            }
			break;

        case R.id.crowdsourceBtn:
            // The crowdsource button toggles on the state saved by checkCrowdsource: 0 shares the
            // record and anything else unshares it.
            if (HRVAnalysis.getInstance().getOnCwd() == 0){
                initCrowdsource();
            } else {
                unCrowdsource();
            }

            break;

        case R.id.infoButtonSummary:
            break;
        case R.id.advButtonSummary:
            showAdvicesSummary();
            break;

        case R.id.infoBtn:
            showInfoSummary();
            break;

        case R.id.drawerMenuWhite:
            MainActivity.getInstance().toggleDrawer();
            break;

		}
	}

	private void deleteReport() {
		Util.showTwoChiceDialog( getContext(), "Delete Record", "Are you sure you want to delete record", "Delete", "Cancel", new Util.TaskForDialog() {

			@Override
			public void doThis( View view ) {
				Log.d( TAG, "delete: " + HRVAnalysis.getInstance().getHRDBId() );
				Log.d( TAG, "deleted no: " + new DbHandler( getContext() ).removeHRDataById( HRVAnalysis.getInstance().getHRDBId() ) );
				Notifiers.getInstance().notifyAllAddedReportToDb( 0 );
				HRVAnalysis.getInstance().reset();
				MainActivity.getInstance().selectItem( MainActivity.DrawerScreenItems.HOME );
			}
		}, null, null );
	}
	
	private void showInfoSummary() {
		AlertDialog dialog;
        AlertDialog.Builder alt_bld = new AlertDialog.Builder( getContext() );
        
        WebView wv = new WebView(getContext());
        wv.loadData(getText(R.string.infoSummaryAnalysis).toString(), "text/html; charset=utf-8", "UTF-8");
        alt_bld.setView(wv);
        alt_bld.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });
        
        dialog = alt_bld.create();
        dialog.show();
	}
	
	private void showAdvicesSummary(){
        LayoutInflater li = LayoutInflater.from( getContext() );
        View AdvicesDlgContent = li.inflate(R.layout.suggestion_dlg, null);
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder( getContext());
        infoDialogBuilder.setTitle(getContext().getString(R.string.advSummaryTitle));
        infoDialogBuilder.setView(AdvicesDlgContent);
        infoDialogBuilder.setPositiveButton(getString(R.string.gotit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });

        infoDialogBuilder.show();
	}

	private void share_dev() {

		LayoutInflater li = LayoutInflater.from( getContext() );
		View shareView = li.inflate( R.layout.share_image, null );
		shareView.layout( 0, 0, 1024, 768 );
		
		View targetView = null;
		LinearLayout lL = null;
		
		targetView = frView.findViewById( R.id.analysisDetailsWv );
		lL = ((LinearLayout) targetView.getParent());
		lL.removeView( targetView );
		lL = (LinearLayout) shareView.findViewById( R.id.hrvAnalysisSummaryHolder );
		lL.addView( targetView );

		// RR
		targetView = frView.findViewById( R.id.rrGraphLinLayout );
		GraphManager.setGraphDimForSharing( rrXYMultipleSeriesRenderer , rrXYSeriesRenderer, Color.RED );
		lL = ((LinearLayout) targetView.getParent());
		lL.removeView( targetView );
		lL = (LinearLayout) shareView.findViewById( R.id.rrGraphLinLayoutHolder );
		lL.addView( targetView );
		
		// scatter
		targetView = frView.findViewById( R.id.scatterGraphLinLayout );
		GraphManager.setGraphDimForSharingScatter( scatterXYMultipleSeriesRenderer , scatterXYSeriesRenderer, Color.RED );
		lL = ((LinearLayout) targetView.getParent());
		lL.removeView( targetView );
		lL = (LinearLayout) shareView.findViewById( R.id.scatterGraphLinLayoutHolder );
		lL.addView( targetView );
                
        // rr bars
        targetView = frView.findViewById( R.id.barRRGraphLinLayout );
        GraphManager.setGraphDimForSharing( barXYMultipleSeriesRenderer, barXYSeriesRenderer, Color.RED );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) shareView.findViewById( R.id.barRRGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // psd
        targetView = frView.findViewById( R.id.psdGraphLinLayout );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) shareView.findViewById( R.id.psdGraphLinLayoutHolder );
        lL.addView( targetView );
        
        //ar
        targetView = frView.findViewById( R.id.arGraphLinLayout );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) shareView.findViewById( R.id.arGraphLinLayoutHolder );
        lL.addView( targetView );
                
        // HR variab note
        if( HRVAnalysis.getInstance().getLengthMs() < 120 * 1000 ) {
            targetView = frView.findViewById( R.id.longerRecordintTV );
            lL = ((LinearLayout) targetView.getParent());
            lL.removeView( targetView );
            lL = (LinearLayout) shareView.findViewById( R.id.spectralHRVGraphs );
            lL.addView( targetView );
        }
        
		String bmpFileHtml = null;
		try {
			bmpFileHtml = ImgManager.bitmapToFile( ImgManager.getViewBitmap( shareView ), "HR_Report" );
		} catch( Exception e ) {
			Log.w( TAG, "error: " + e.getMessage(), e );
		}

		// return
		targetView = shareView.findViewById( R.id.analysisDetailsWv );
		lL = ((LinearLayout) targetView.getParent());
		lL.removeView( targetView );
		lL = (LinearLayout) frView.findViewById( R.id.analysisDetailsTableLinLayout );
		lL.addView( targetView );
		
		// RR
		targetView = shareView.findViewById( R.id.rrGraphLinLayout );
		GraphManager.setGraphDimForApp( rrXYMultipleSeriesRenderer , rrXYSeriesRenderer, Color.RED, getContext() );
		lL = ((LinearLayout) targetView.getParent());
		lL.removeView( targetView );
		lL = (LinearLayout) frView.findViewById( R.id.rrGraphLinLayoutHolder );
		lL.addView( targetView );
		
		// scatter
		targetView = shareView.findViewById( R.id.scatterGraphLinLayout );
        GraphManager.setGraphDimForApp( scatterXYMultipleSeriesRenderer, scatterXYSeriesRenderer, Color.RED, getContext() );
		lL = ((LinearLayout) targetView.getParent());
		lL.removeView( targetView );
		lL = (LinearLayout) frView.findViewById( R.id.scatterGraphLinLayoutHolder );
		lL.addView( targetView );
		
		// bars
        targetView = shareView.findViewById( R.id.barRRGraphLinLayout );
        GraphManager.setGraphDimForApp( barXYMultipleSeriesRenderer, barXYSeriesRenderer, Color.RED, getContext() );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.barRRGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // psd
        targetView = shareView.findViewById( R.id.psdGraphLinLayout );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.psdGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // ar
        targetView = shareView.findViewById( R.id.arGraphLinLayout );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.arGraphLinLayoutHolder );
        lL.addView( targetView );
                
        // HR variab note
        if( HRVAnalysis.getInstance().getLengthMs() < 120 * 1000 ) {
            targetView = shareView.findViewById( R.id.longerRecordintTV );
            lL = ((LinearLayout) targetView.getParent());
            lL.removeView( targetView );
            lL = (LinearLayout) frView.findViewById( R.id.longerRecordintTVHolder );
            lL.addView( targetView );
        }
        if( bmpFileHtml != null ) {
            ImgManager.sharePNGFile( bmpFileHtml, getContext() );
        }
	}
	
    /**
     * shareSummaryScore hides the overlay buttons so they are not in the picture, renders the
     * summaryScores view to a PNG file, and then makes the four buttons visible again. It returns
     * the file name, which is also kept in fn3.
     */
    private String shareSummaryScore(){
        shareBtn.setVisibility( View.GONE );
    	crowdsourceBtn.setVisibility( View.GONE );
        frView.findViewById( R.id.drawerMenuWhite ).setVisibility( View.GONE );
        frView.findViewById( R.id.infoBtn ).setVisibility( View.GONE );

        fn3 = ImgManager.bitmapToFile(ImgManager.viewToBMP(frView.findViewById( R.id.summaryScores )), "ECG4Everybody_Summary"); 

        shareBtn.setVisibility( View.VISIBLE );
    	crowdsourceBtn.setVisibility( View.VISIBLE );
        frView.findViewById( R.id.drawerMenuWhite ).setVisibility( View.VISIBLE );
        frView.findViewById( R.id.infoBtn ).setVisibility( View.VISIBLE );
        return fn3;
    }

	/**
	 * graphsToImage moves each chart holder out of frView into an off-screen share layout of
	 * 768×1024 px, switching the renderers to sharing dimensions, and writes that layout to a PNG.
	 * It then moves every holder back to its own *Holder parent with app dimensions. The return
	 * moves must mirror the outgoing ones, or the report loses a chart.
	 */
	private String graphsToImage( String shareFile ) {
		LayoutInflater li = LayoutInflater.from( getContext() );
		// The share layout is never attached to a window. The explicit layout() call below gives
		// it a size, so ImgManager can render it.
		View shareView = li.inflate( R.layout.share_crowdsource, null );

		shareView.layout( 0, 0, 768, 1024 );

		View targetView = null;
		LinearLayout lL = null;

		// RR
		targetView = frView.findViewById( R.id.rrGraphLinLayout );
		GraphManager.setGraphDimForSharing( rrXYMultipleSeriesRenderer, rrXYSeriesRenderer, Color.RED );
		lL = ( (LinearLayout) targetView.getParent() );
		lL.removeView( targetView );
		lL = (LinearLayout) shareView.findViewById( R.id.rrGraphLinLayoutHolder );
		lL.addView( targetView );

		// scatter
		targetView = frView.findViewById( R.id.scatterGraphLinLayout );
		GraphManager.setGraphDimForSharingScatter( scatterXYMultipleSeriesRenderer, scatterXYSeriesRenderer, Color.RED );
		lL = ( (LinearLayout) targetView.getParent() );
		lL.removeView( targetView );
		lL = (LinearLayout) shareView.findViewById( R.id.scatterGraphLinLayoutHolder );
		lL.addView( targetView );

		// rr bars
		targetView = frView.findViewById( R.id.barRRGraphLinLayout );
		GraphManager.setGraphDimForSharing( barXYMultipleSeriesRenderer, barXYSeriesRenderer, Color.RED );
		lL = ( (LinearLayout) targetView.getParent() );
		lL.removeView( targetView );
		lL = (LinearLayout) shareView.findViewById( R.id.barRRGraphLinLayoutHolder );
		lL.addView( targetView );
		
		// psd
        targetView = frView.findViewById( R.id.psdGraphLinLayout );
        GraphManager.setGraphDimForSharing( psdXYMultipleSeriesRenderer, psdXYSeriesRenderer, Color.BLUE );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) shareView.findViewById( R.id.psdGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // ar
        targetView = frView.findViewById( R.id.arGraphLinLayout );
        GraphManager.setGraphDimForSharing( arXYMultipleSeriesRenderer, arXYSeriesRenderer, Color.BLUE );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) shareView.findViewById( R.id.arGraphLinLayoutHolder );
        lL.addView( targetView );
        

		// The short-recording hint moves only under the same 120 s test that the return step
		// repeats, so it always ends up back in its holder.
		if( HRVAnalysis.getInstance().getLengthMs() < 120 * 1000 ) {
			targetView = frView.findViewById( R.id.longerRecordintTV );
			lL = ( (LinearLayout) targetView.getParent() );
			lL.removeView( targetView );
			lL = (LinearLayout) shareView.findViewById( R.id.spectralHRVGraphs );
			lL.addView( targetView );
		}

		String bmpFileHtml = null;
		try {
			// If rendering or writing fails, the error is logged and null is returned, but the
			// charts are still moved back below.
			bmpFileHtml = ImgManager.bitmapToFile( ImgManager.getViewBitmap( shareView ), shareFile );
		} catch( Exception e ) {
			Log.w( TAG, "error: " + e.getMessage(), e );
		}

        // return
        targetView = shareView.findViewById( R.id.rrGraphLinLayout );
        // Each renderer is switched back with setGraphDimForApp before its holder returns, so the
        // on-screen charts do not keep the sharing sizes.
        GraphManager.setGraphDimForApp( rrXYMultipleSeriesRenderer , rrXYSeriesRenderer, Color.RED, getContext() );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.rrGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // scatter
        targetView = shareView.findViewById( R.id.scatterGraphLinLayout );
        GraphManager.setGraphDimForApp( scatterXYMultipleSeriesRenderer, scatterXYSeriesRenderer, Color.RED, getContext() );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.scatterGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // bars
        targetView = shareView.findViewById( R.id.barRRGraphLinLayout );
        GraphManager.setGraphDimForApp( barXYMultipleSeriesRenderer, barXYSeriesRenderer, Color.RED, getContext() );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.barRRGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // psd
        targetView = shareView.findViewById( R.id.psdGraphLinLayout );
        GraphManager.setGraphDimForApp( psdXYMultipleSeriesRenderer, psdXYSeriesRenderer, Color.BLUE, getContext() );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.psdGraphLinLayoutHolder );
        lL.addView( targetView );
        
        // ar
        targetView = shareView.findViewById( R.id.arGraphLinLayout );
        GraphManager.setGraphDimForApp( arXYMultipleSeriesRenderer, arXYSeriesRenderer, Color.BLUE, getContext() );
        lL = ((LinearLayout) targetView.getParent());
        lL.removeView( targetView );
        lL = (LinearLayout) frView.findViewById( R.id.arGraphLinLayoutHolder );
        lL.addView( targetView );
		
        if( HRVAnalysis.getInstance().getLengthMs() < 120 * 1000 ) {
			targetView = shareView.findViewById( R.id.longerRecordintTV );
			lL = ( (LinearLayout) targetView.getParent() );
			lL.removeView( targetView );
			lL = (LinearLayout) frView.findViewById( R.id.longerRecordintTVHolder );
			lL.addView( targetView );
		}

		return bmpFileHtml;
	}

	/**
	 * unCrowdsource only works when online; offline it does nothing. The button is hidden during
	 * the request (action 4) and shown again whatever the reply.
	 */
	private void unCrowdsource() {
        if(Util.checkInternet(getContext())) {
            crowdsourceBtn.setVisibility( View.GONE );
            Util.OnHTTPRequestExecuted onCsRep = new Util.OnHTTPRequestExecuted() {
                @Override
                public void doThis(String result) {
                    try{
                        // Only a reply of exactly "1" counts as success. It switches the icon to
                        // "share", sets the state to 0 in HRVAnalysis and the database, and
                        // notifies listeners with -1. Any other reply, including one that fails to
                        // parse, changes nothing.
                        int res = Integer.parseInt(result);
                        if(res == 1) {
                            crowdsourceBtn.setImageResource(R.drawable.crowdsourcing_wh);
                            Snackbar.make(getView(), getString(R.string.snackbar_uncrowdsourcing_successfull), Snackbar.LENGTH_LONG).show();
                            HRVAnalysis.getInstance().setOnCwd(0);
                            (new DbHandler(getContext())).setOnCwdStatus(HRVAnalysis.getInstance().getCsDataId(), 0);
                            Notifiers.getInstance().notifyAllAddedReportToDb(-1);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    crowdsourceBtn.setVisibility( View.VISIBLE );
                }
            };
            String postData = "pw=YOUR_SERVICE_PASSWORD" 
                + "&action=" + 4
                + "&record=" + HRVAnalysis.getInstance().getCsDataId();
            new Util.HttpPostAsyncTask( onCsRep).execute(new String[] { "https://pulse-app.example/crowdsourcing/e4edata.php", postData});
            
        }
    }

	/**
	 * initCrowdsource checks, in order: a network connection, a recording of at least 10 000 ms,
	 * and that the record is saved. It then copies the web login cookies into preferences and
	 * either asks about logging in or goes straight to crowdsourceReport.
	 */
	private void initCrowdsource() {
        if( !Util.checkInternet( getContext() ) ) {
            Snackbar.make(getView(), getString(R.string.snackbar_crowdsourcing_nointernet), Snackbar.LENGTH_LONG).show();
            return;
        }

        if (HRVAnalysis.getInstance().getLengthMs() < 10000 ) {
            Snackbar.make(getView(), getString(R.string.snackbar_crowdsourcing_nodata), Snackbar.LENGTH_LONG).show();
            return;
        }

        // An unsaved record opens the save dialog with crowdsource=true. Its dismiss handler saves
        // the row, marks it as stored and calls initCrowdsource again, which then passes this
        // check.
        if( !HRVAnalysis.getInstance().getFromDB() ) { // it's possible that is not in db, to be sure
            // ask for activity and note first; crowdsourcing continues when that dialog is dismissed
            saveWithActivityNoteDialog( true );
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, a CookieSyncManager instance must exist before the CookieManager is
        // used.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            CookieSyncManager.createInstance( getContext() );
        }
        cookieManager.setAcceptCookie( true );
        Log.d( TAG, "FragmentLogin cookie present: " + ( cookieManager.getCookie( "http://www.pulse-app.example/" ) != null ) );
        // Each value is pulled from the site's cookie string with getCookieValue. email and the
        // FragmentLogin value are stored even when null.
        String email = getCookieValue( cookieManager.getCookie( "http://www.pulse-app.example/" ), "email" );
        String pass = getCookieValue( cookieManager.getCookie( "http://www.pulse-app.example/" ), "FragmentLogin" );
        String userid = getCookieValue( cookieManager.getCookie( "http://www.pulse-app.example/" ), "userid" );
        PreferenceManager.getDefaultSharedPreferences( getContext() ).edit().putString( "email", email ).commit();
        PreferenceManager.getDefaultSharedPreferences( getContext() ).edit().putString( "FragmentLogin", pass ).commit();
        // The userid cookie is parsed as a long, and -1 is stored when it is absent.
        if( userid != null ){
            PreferenceManager.getDefaultSharedPreferences( getContext() ).edit().putLong( "userid", Long.parseLong( userid ) ).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences( getContext() ).edit().putLong( "userid", -1 ).commit();
        }

        // LOGIN
        if (Session.getInstance().getMail() == null){
            AlertDialog.Builder alt_bld = new AlertDialog.Builder( getContext());
            alt_bld.setTitle(getResources().getString(R.string.crowdsourcing_notLogedInTitle));
            alt_bld.setMessage(getResources().getString(R.string.crowdsourcing_notLogedInMessage));
            alt_bld.setPositiveButton(R.string.crowdsourcing_notLogedIn_GoToCSButton, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                        ((MainActivity)getActivity()).selectItem( MainActivity.DrawerScreenItems.CROWDSOURCING );
                    }
            });
            alt_bld.setPositiveButton(R.string.crowdsourcing_notLogedIn_GoToCSButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                    ((MainActivity)getActivity()).selectItem( MainActivity.DrawerScreenItems.LOGIN );
                }
            });
            // The negative button skips logging in and goes straight to the crowdsourcing dialog.
            alt_bld.setNegativeButton(R.string.crowdsourcing_notLogedIn_WithoutLoginButton, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                        crowdsourceReport();
                    }
            });
            alt_bld.show();
        } else {
        	crowdsourceReport();
        }

    }
	
	
	/**
	 * The save dialog collects a note, a happiness rating and an activity. The record is written
	 * to the database in the dismiss handler rather than the button handler, so it is saved on any
	 * dismissal, including backing out, using whatever values HRVAnalysis holds.
	 */
	private void saveWithActivityNoteDialog( final boolean crowdsource ) {
        LayoutInflater li = LayoutInflater.from(getContext());
        final View additionalSaveInfo = li.inflate( R.layout.save_additional_dlg, null);
        final ImageView happynesIcon = (ImageView) additionalSaveInfo.findViewById( R.id.happynesIcon );
        RatingBar happynessRB = (RatingBar) additionalSaveInfo.findViewById( R.id.happynessRattingBar );
        happynessRB.setOnRatingBarChangeListener( new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged( RatingBar ratingBar, float rating, boolean fromUser ) {
                Log.d( TAG, "onRatingChanged: " + rating );
                // The five-star bar is doubled to the 0–10 scale used by updateHappinessIcon. For
                // example, 2.5 stars becomes 5 and shows the neutral icon.
                int activityCount = Math.round( rating * 2 );
                updateHappinessIcon( activityCount, happynesIcon );
            }
        } );
        
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder( getContext());
        infoDialogBuilder.setTitle(getContext().getString(R.string.saveAddDlg));
        infoDialogBuilder.setView(additionalSaveInfo);

        infoDialogBuilder.setPositiveButton("Analyse", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // get note, happynes, activity
                EditText noteED = (EditText) additionalSaveInfo.findViewById( R.id.noteEditText );
                // Only a non-blank note replaces the stored one, trimmed. Happiness takes the
                // bar's progress and the activity takes the checked radio button's label.
                if( noteED != null && noteED.getText().toString().trim().length() > 0 ) {
                    HRVAnalysis.getInstance().setNote( noteED.getText().toString().trim() );
                }
                RatingBar happyRB = (RatingBar) additionalSaveInfo.findViewById( R.id.happynessRattingBar );
                HRVAnalysis.getInstance().setHappiness( happyRB.getProgress() );
                RadioGroup activityRG = (RadioGroup) additionalSaveInfo.findViewById( R.id.activityRadioGroup );
                String newActivityStr = ( (RadioButton) activityRG.findViewById( activityRG.getCheckedRadioButtonId() ) ).getText().toString();
                HRVAnalysis.getInstance().setActivity( newActivityStr );
                dialog.dismiss();
            }
        });

        infoDialogBuilder.setOnDismissListener( new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss( DialogInterface dialog ) {
                // The new row gets no crowdsourcing id yet. Its id is copied into HRVAnalysis and
                // fromDB is set so the crowdsourcing path treats the record as stored, and the
                // parameters are uploaded in the background.
                long newRowId = new DbHandler( getContext() ).addHRData( new HRDataDb(HRVAnalysis.getInstance().getRsRaw(), HRVAnalysis.getInstance().getStartTS(),
                		HRVAnalysis.getInstance().getHR(), HRVAnalysis.getInstance().getRMSSD(), null,
                        HRVAnalysis.getInstance().getActivity(), HRVAnalysis.getInstance().getNote(),
                        HRVAnalysis.getInstance().getHappiness(), null) );
                dbData = true; // it's saved in db
                Log.d(TAG, "hrv: " + HRVAnalysis.getInstance().toString());
                Notifiers.getInstance().notifyAllAddedReportToDb( newRowId );
                HRVAnalysis.getInstance().setFromDB( true );
                HRVAnalysis.getInstance().setHRDBId( newRowId );
                // upload on background
                new UploadHRVParams( HRVAnalysis.getInstance() ).upload( false );
                // With crowdsource set, the flow goes back into initCrowdsource now that the
                // record is saved.
                if( crowdsource ) {
                    initCrowdsource();
                }
            }
        } );

        infoDialogBuilder.show();
    }

    /**
     * crowdsourceReport opens a dialog for a message to post with the record. Its hint says the
     * record's note is used when the field is left empty. OK posts the message and graph arrays
     * (action 2) and shows a progress dialog until the reply arrives; Cancel just closes and shows
     * the button again.
     */
    private void crowdsourceReport() {
        final Dialog crowdsourceDlg = new Dialog( getContext() );
        crowdsourceDlg.setContentView( R.layout.dlg_crowdsource );
        crowdsourceDlg.setTitle( getResources().getString( R.string.crowdsourcingShareDlgTitle ) );
        crowdsourceDlg.setCancelable( true );
        crowdsourceDlg.show();
        EditText message = (EditText) crowdsourceDlg.findViewById( R.id.crowdsourcingTxt );
        message.setHint( getString( R.string.crowdsourcingShareDlgHint ) + ( HRVAnalysis.getInstance().getNote() != null && HRVAnalysis.getInstance().getNote().trim().length() > 0 ? "\r\nIf empty note: \"" + HRVAnalysis.getInstance().getNote()
                + "\" will be used." : "\r\n" + getString( R.string.crowdsourcingShareDlgHintNoNote )) );
        Log.i("CTBNEW", "NEW CWD ID: " + HRVAnalysis.getInstance().getNewRecordId() 
        		+ "  getCsDataId: " + HRVAnalysis.getInstance().getCsDataId());
        View okBtn = crowdsourceDlg.findViewById( R.id.crowdsourcingOkBtn );
        okBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				EditText message = (EditText) crowdsourceDlg.findViewById( R.id.crowdsourcingTxt );

				// An empty field is first filled with the note. The next step reads the field, so
				// in that case the note is sent as it was stored, untrimmed.
				if( message.getText().toString().trim().length() == 0 && HRVAnalysis.getInstance().getNote() != null && HRVAnalysis.getInstance().getNote().trim().length() > 0 ) {
					message.setText( HRVAnalysis.getInstance().getNote() );
				}

				Util.OnHTTPRequestExecuted onCsMessage = new Util.OnHTTPRequestExecuted() {
					@Override
                    public void doThis(final String result) {
						Log.i("CTB", "on cwd set res:" + result);
						// Only a numeric reply equal to 1 counts as success. It sets the unshare
						// icon and state 1 in HRVAnalysis and the database, and notifies listeners
						// with -1. The progress dialog is hidden and the button shown again
						// whatever the reply.
						if(result != null && result.length() > 0 && StringUtils.isNumeric(result) && Integer.parseInt(result) == 1) {
							Snackbar.make(getView(), getString(R.string.snackbar_crowdsourcing_successfull_posted), Snackbar.LENGTH_LONG).show();
							crowdsourceBtn.setImageResource(R.drawable.uncrowdsourcing_wh);
							HRVAnalysis.getInstance().setOnCwd(1);
							(new DbHandler(getContext())).setOnCwdStatus(HRVAnalysis.getInstance().getCsDataId(), 1);
							Notifiers.getInstance().notifyAllAddedReportToDb(-1);
						}
						MainActivity.getInstance().hideProgressDialog();
						crowdsourceBtn.setVisibility( View.VISIBLE );
					}

				};
				String messageTXT = "";
				if( message != null && message.getText().toString().trim().length() > 0 ) {
					messageTXT = message.getText().toString();
				} else {
					if( HRVAnalysis.getInstance().getNote() != null && HRVAnalysis.getInstance().getNote().trim().length() > 0 ) {
						messageTXT = HRVAnalysis.getInstance().getNote().trim();
					}
				}
				// The message goes through FragmentHome.formEncode. The record id and the toString
				// form of the graph arrays are appended as they stand.
				String postData = "pw=YOUR_SERVICE_PASSWORD" 
		             + "&action=" + 2
		             + "&record=" + HRVAnalysis.getInstance().getCsDataId() 
		             + "&note=" + FragmentHome.formEncode(messageTXT)
		             + "&graph_arrays=" + HRVAnalysis.getInstance().getGraphsArray().toString();
				new Util.HttpPostAsyncTask( onCsMessage).execute(new String[] { "https://pulse-app.example/crowdsourcing/e4edata.php", postData});
				crowdsourceDlg.dismiss();
				MainActivity.showProgressDialog( "Crowdsourcing in progress..", null );
			}
		});
        
        crowdsourceDlg.findViewById( R.id.crowdsourcingCancelBtn ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                crowdsourceDlg.dismiss();
                crowdsourceBtn.setVisibility( View.VISIBLE );
            }
        } );
	}

	private void showInfo() {
		AlertDialog dialog;
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(getContext());
		alt_bld.setTitle( getResources().getString( R.string.analysis_info_title ) );
		alt_bld.setMessage( getResources().getString( R.string.analysis_info_message ) );
		alt_bld.setPositiveButton( R.string.gotit, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		} );

		dialog = alt_bld.create();
		dialog.show();
	}

	private void shareChoose() {
	    // wv is made visible so its content can be captured if "details" or "all" is picked. The
	    // dialog's Cancel button or share() hides it again.
	    wv.setVisibility( View.VISIBLE );
		dialogShare.getWindow().getAttributes().windowAnimations = R.style.FinishDialog;
		dialogShare.show();
	}

	/**
	 * share maps the chooser's choice to files: 1 is the chart image, 2 is a bitmap of the detail
	 * table, 3 is the summary scores, and any other value, such as 4, sends all three together. wv
	 * is visible while it is captured and hidden afterwards.
	 */
	private void share( int choose ) {
		wv.setVisibility( View.VISIBLE );
		switch( choose ) {
			case 1:
				ImgManager.sharePNGFile( graphsToImage( "ECG4Everybody_HRV_Graphs" ), getContext() );
				break;
			case 2:
				ImgManager.sharePNGFile( ImgManager.bitmapToFile(ImgManager.viewToBMP( wv ), "ECG4Everybody_Analysis_Details"), getContext() );
				break;
			case 3: 
				ImgManager.sharePNGFile( shareSummaryScore(), getContext() );
				break;
			default:
				ImgManager.shareMultiplePNGFile( new String[] { shareSummaryScore(),
						graphsToImage( "ECG4Everybody_HRV_Graphs" ),
						ImgManager.bitmapToFile(ImgManager.viewToBMP( wv ), "ECG4Everybody_Analysis_Details") }, getContext() );
				break;
		}
		wv.setVisibility( View.GONE );
	}

	/**
	 * getCookieValue splits a cookie header on ';' and returns the trimmed text after the first
	 * '=' in the first segment that contains the name anywhere. For "a=1; email=u1; userid=7",
	 * asking for "userid" returns "7". It returns null when the string is null or blank, or when
	 * no segment contains the name.
	 */
	public static String getCookieValue( String cookieStr, String cookieName ) {
		if( cookieStr == null || cookieStr.trim().length() == 0 ) {
			return null;
		}
		String[] split = cookieStr.split( ";" );
		int i = 0;
		for( i = 0; i < split.length; i++ ) {
			// The name is matched as a substring, so asking for "id" would also match the
			// "userid=7" segment. A matching segment with no '=' is returned whole, because
			// indexOf gives -1 and substring starts at 0.
			if( split[i].indexOf( cookieName ) >= 0 ) {
				return split[i].substring( split[i].indexOf( '=' ) + 1 ).trim();
			}
		}
		return ( null );
	}

	/**
	 * onRR and onHB have empty bodies, so individual beats do not update this screen; it works
	 * from the state HRVAnalysis already holds.
	 */
	@Override
	public void onRR( int n, int RRms ) {

	}

	@Override
	public void onHB( long msec ) {

	}

    /**
     * onResponse hides the progress dialog first. While attached it shows a Snackbar on the
     * activity toolbar and brings the crowdsource button back when the reply lacks "ok". When
     * detached it uses a Toast with the activity's resources, because getString on a detached
     * fragment throws IllegalStateException.
     */
    @Override
    public void onResponse( String response ) {
        MainActivity.hideProgressDialog();
        if( isAdded() ) {
            if( response != null && response.indexOf( "ok" ) >= 0 ) {
                Snackbar.make( MainActivity.getInstance().findViewById(R.id.toolbar), getString( R.string.snackbar_crowdsourcing_successfull_posted ), Snackbar.LENGTH_LONG ).show();
            } else {
                Snackbar.make( MainActivity.getInstance().findViewById(R.id.toolbar), getString( R.string.snackbar_crowdsourcing_successfull_posted ), Snackbar.LENGTH_LONG ).show();
                crowdsourceBtn.setVisibility( View.VISIBLE );
            }
        } else {
            // not attached, so resources come from the activity
            if( response != null && response.indexOf( "ok" ) >= 0 ) {
                Toast.makeText( MainActivity.getInstance(), MainActivity.getInstance().getString( R.string.snackbar_crowdsourcing_successfull_posted ), Toast.LENGTH_LONG ).show();
            } else {
                Toast.makeText( MainActivity.getInstance(), MainActivity.getInstance().getString( R.string.snackbar_crowdsourcing_successfull_posted ), Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * onE4EMessages builds an HTML list with one paragraph per message, showing its time and text.
     * When there are messages it shows the panel and hides the crowdsource button; a null or empty
     * array hides the panel.
     */
    @Override
    public void onE4EMessages( Message[] messages ) {
        Log.d(TAG, "onE4EMessages: " + Arrays.toString(messages));
        if( messages != null && messages.length > 0 ) {

            StringBuffer sb = new StringBuffer( "<small><i>Crowdsourcing messages</i></small>" );
            for( int i = 0; i < messages.length; i++ ) {
                // Both fields pass through String.valueOf and TextUtils.htmlEncode, so a null
                // shows as "null" and any markup in a message is shown as text instead of being
                // rendered.
                sb.append( "<p><small>"+ TextUtils.htmlEncode( String.valueOf( messages[i].getTime() ) ) + "</br></small>" + TextUtils.htmlEncode( String.valueOf( messages[i].getMessage() ) ) + "</p>" );
            }
            csMessagesReportTxt.loadDataWithBaseURL( null, sb.toString(), "text/html", "utf-8", null );
            csMessagesReport.setVisibility(View.VISIBLE);
            crowdsourceBtn.setVisibility(View.GONE);
        } else {
            csMessagesReport.setVisibility( View.GONE );
        }
    }

    @Override
    public void onE4EMessage( Message lasMessage ) {
    }
}
