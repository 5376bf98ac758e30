package srb.ctb.pulse.heartrate.camera.ecg4everybody;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;

/** Helpers of the account, web, push and side-job tests. */
public final class Jobs {

    private Jobs() {
    }

    /** Clears what the app's singletons kept from an earlier test: the session, Home listeners, the progress dialog. */
    public static void resetSingletons() {
        if (MainActivity.getInstance() != null) { // else the session was not made yet (it needs the activity)
            Session s = Session.getInstance();
            ReflectionHelpers.setField(s, "email", null);
            ReflectionHelpers.setField(s, "password", null);
            ReflectionHelpers.setField(s, "id", 0);
            ReflectionHelpers.setField(s, "loggedIn", false);
        }
        ((List<?>) ReflectionHelpers.getField(Notifiers.getInstance(), "listenersAddedReportToDbListenerI")).clear();
        MainActivity.dialog = null;
    }

    /** The back-end's answer to a request as the app makes it (GET when body is null), without its line end. */
    public static String http(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Taps a drawer list item (position 1 is HOME, as the app counts them). */
    public static void drawer(Activity a, int position) {
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest shown dialog that holds the view. */
    public static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        return null;
    }

    /** The button with that text in the latest shown dialog that has one. */
    public static Button button(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Button b = find(shown.get(i).getWindow().getDecorView(), text);
            if (b != null) return b;
        }
        return null;
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** Taps a date field and picks the date in the picker it opens (month 1-12). */
    public static void pickDate(View field, int y, int m, int d) {
        field.performClick();
        DatePickerDialog p = (DatePickerDialog) dialog();
        p.updateDate(y, m - 1, d);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
