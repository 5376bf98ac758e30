/*
 * Tests the WebView pages that post form data: crowdsourcing, groups and analysis. A WebView
 * shadow records each postUrl call, so tests can check the URL and the URL-encoded body and replay
 * the post against the test server through Jobs.http. The page's client is then driven directly
 * with page-finished, sub-resource error and SSL error callbacks. Refresh goes through the
 * layout's listener, and going offline is simulated by clearing the active network.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.crowdsourcing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.Jobs;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FragmentReport;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.ReportTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crowdsourcing and groups pages (the WebView's POST, refresh, offline) and joining a group from a link. */
@Config(shadows = WebPagesTest.PostingWebView.class)
public class WebPagesTest extends AppTest {

    /** Robolectric's WebView keeps no record of postUrl: this one keeps the posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last posted URL; each later post overwrites it.
         */
        public String url;
        /**
         * Every body in order, decoded as UTF-8, so each refresh that posts adds one more entry.
         */
        public final List<String> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            posts.add(new String(postData, StandardCharsets.UTF_8));
        }
    }

    @Before
    public void reset() {
        // Singletons are reset so that none of an earlier test's state carries over.
        Jobs.resetSingletons();
    }

    private static void pullToRefresh(View layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle();
    }

    /** A request for an image of the page (not the page itself). */
    private static final WebResourceRequest IMAGE = new WebResourceRequest() {
        public Uri getUrl() { return Uri.parse("https://app.example/logo.png"); }
        // Not the main frame, so an error for this request concerns only a sub-resource of the
        // page.
        public boolean isForMainFrame() { return false; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Map.of(); }
    };

    /** The page's certificate is not trusted; the dialog's first button is tapped. True when the page went on loading. */
    private static boolean loadsWithUntrustedCertificate(WebView web) {
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        };
        // A null certificate is enough for an untrusted-certificate event; the handler records
        // whether proceed was called.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, web.getUrl()));
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
        return proceeded[0];
    }

    private void offline() {
        // With no active network, the pages see the device as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void crowdsourcingPageForUser() throws Exception {
        // Creates the user on the test server and returns its id; the & in the password is sent as
        // %26.
        String id = Jobs.http("https://heartapp.example/crowdsourcing/user.php", "pw=YOUR_API_PASSWORD&action=7&email=ev@example.org&pass=p%26w");
        startApp();
        Session.getInstance().login(Integer.parseInt(id), "ev@example.org", "p&w");
        Jobs.drawer(activity, 2); // Crowdsourcing
        // The toast names the email that logged in.
        assertEquals("You are Accessing Crowdsourcing as ev@example.org", ShadowToast.getTextOfLatestToast());
        WebView web = (WebView) view(R.id.crowdsourcingWebview);
        PostingWebView shadow = Shadow.extract(web);
        assertEquals("https://heartdata.example/crowdsourcing/index.php", shadow.url);
        // The body encodes @ as %40 and & as %26, matching the credentials the session logged in
        // with.
        assertEquals("email=ev%40example.org&pass=p%26w", shadow.posts.get(0));
        // Replaying the post against the test server checks the page that it would load.
        String page = Jobs.http(shadow.url, shadow.posts.get(0));
        assertTrue(page, page.contains("<h1>Crowdsourcing</h1>") && page.contains("<p>ev@example.org</p>"));
        shadow.getWebViewClient().onPageFinished(web, shadow.url);
        // Once the page has finished, no activity dialog is left showing.
        assertFalse(MainActivity.dialog != null && MainActivity.dialog.isShowing());
        shadow.getWebViewClient().onReceivedError(web, IMAGE, null);
        assertEquals("a failed image leaves the page", View.VISIBLE, web.getVisibility());

        pullToRefresh(view(R.id.reloadCWD));
        // A refresh first asks the page through JavaScript; the answer true here keeps the page as
        // it is, so no second post is made.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true"); // the page's history modal is open
        assertEquals(1, shadow.posts.size());
        pullToRefresh(view(R.id.reloadCWD));
        // The answer false lets the refresh post again.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(2, shadow.posts.size());

        offline();
        pullToRefresh(view(R.id.reloadCWD));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Refreshing offline hides the WebView and shows the no-internet view.
        assertEquals(View.VISIBLE, view(R.id.noInternet).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void joinGroupFromLinkThenGroupsPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/groups/?join=runners")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        // The link's intent resolves to MainActivity, which is then started with that intent.
        assertEquals(MainActivity.class.getName(), target.activityInfo.name); // a tapped link reaches the app
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        idle();
        view(R.id.guestBtnWlcm).performClick();
        // Joining waits until the guest's app id has been stored.
        waitFor("app id", () -> prefs().getInt("app_id", 0) > 0);
        AlertDialog join = (AlertDialog) Jobs.dialogWith(R.id.usernameJoin);
        EditText name = join.findViewById(R.id.usernameJoin);
        join.findViewById(R.id.btnJoin).performClick();
        assertEquals(activity.getString(R.string.empty_username_join_error), name.getError());
        name.setText("mika");
        join.findViewById(R.id.btnJoin).performClick();
        waitFor("joined", () -> join.findViewById(R.id.lab_successfullyJoined).getVisibility() == View.VISIBLE);
        // One second of main-looper time lets the dialog close after the success label appears.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(join.isShowing());

        Jobs.drawer(activity, 3); // Groups
        WebView web = (WebView) view(R.id.groupsWebview);
        PostingWebView shadow = Shadow.extract(web);
        assertEquals("https://app.example/groups/", shadow.url);
        // The post identifies the app by its stored uuid; the firebaseid is the text null in this
        // run.
        assertEquals("appuuid=" + prefs().getString("app_uuid", null) + "&firebaseid=null", shadow.posts.get(0));
        String page = Jobs.http(shadow.url, shadow.posts.get(0));
        assertTrue(page, page.contains("<h2>runners</h2><p>You: mika</p>"));
        shadow.getWebViewClient().onPageFinished(web, shadow.url);
        shadow.getWebViewClient().onReceivedError(web, IMAGE, null);
        assertEquals("a failed image leaves the page", View.VISIBLE, web.getVisibility());
        // Tapping the SSL dialog's positive button does not let the page proceed.
        assertFalse(loadsWithUntrustedCertificate(web));

        pullToRefresh(view(R.id.reloadGroups));
        // Here the refresh posts again without the JavaScript check that the crowdsourcing page
        // makes.
        assertEquals(2, shadow.posts.size());
        offline();
        pullToRefresh(view(R.id.reloadGroups));
        assertEquals(View.VISIBLE, view(R.id.noInternet).getVisibility());
    }

    @Test
    public void analysisPageForUser() throws Exception {
        String id = Jobs.http("https://heartapp.example/crowdsourcing/user.php", "pw=YOUR_API_PASSWORD&action=7&email=fa@example.org&pass=a%2Bb%26c");
        startApp();
        // A single record from an hour ago is seeded for the history list.
        ReportTest.seed(ReportTest.beats(System.currentTimeMillis() - 3_600_000L, ReportTest.alternating(40, 850, 50)), "Resting");
        view(R.id.guestBtnWlcm).performClick();
        idle();
        ((RecyclerView) view(R.id.historyCcardListMain)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Session.getInstance().login(Integer.parseInt(id), "fa@example.org", "a+b&c"); // before the upload's answer opens the page
        // Waits until the report screen shows and its analysis WebView has posted.
        waitFor("the analysis page", () -> currentFragment() instanceof FragmentReport
                && !((PostingWebView) Shadow.extract(view(R.id.analysisWv))).posts.isEmpty());
        WebView web = (WebView) view(R.id.analysisWv);
        PostingWebView shadow = Shadow.extract(web);
        assertEquals("https://pulse-app.example/crowdsourcing/index.php", shadow.url);
        // id=1 is the seeded record's id; the password's + becomes %2B and its & becomes %26.
        assertEquals("id=1&analysis=true&email=fa%40example.org&pass=a%2Bb%26c", shadow.posts.get(0));

        shadow.getWebViewClient().onReceivedError(web, IMAGE, null);
        // The analysis page's container stays visible after a failed image.
        assertEquals("a failed image leaves the page", View.VISIBLE, view(R.id.webviewLinLayout).getVisibility());
        assertFalse(loadsWithUntrustedCertificate(web));
    }
}
