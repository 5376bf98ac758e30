package srb.ctb.pulse.heartrate.camera.ecg4everybody;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.Backend;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's job tests: the back-end stand-in runs for each test; the app starts as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        Backend.start(new File("target/backend.p12"), "changeit");
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Home as a guest: the app starts and Welcome's guest button is tapped. */
    protected void homeAsGuest() {
        startApp();
        view(R.id.guestBtnWlcm).performClick();
        idle();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (real threads and the network work meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected Fragment currentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMain);
    }
}
