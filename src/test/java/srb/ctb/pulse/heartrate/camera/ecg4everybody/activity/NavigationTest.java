/*
 * Drives MainActivity through its fragment manager to check navigation. On a first start, Welcome
 * shows and its carousel binds one item per welcome message, and its three buttons lead to login
 * or Home. A login kept across a rebuilt Session opens on Home. Each drawer item from position 1
 * onward opens the expected fragment, resumed and without an error toast. restartSession replaces
 * Session's static instance through reflection so that the second start reads only stored state.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.activity;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.AppTest;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing.FragmentBreathing;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.cardio.FragmentCardio;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.crowdsourcing.FragmentCrowdsourcing;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.FragmentECGCapt;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.group.FragmentGroups;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.FragmentHome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.home_screen.Welcome;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.FragmentPPG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.settings.SettingsFragment;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.FragmentLogin;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.user.Session;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.FragmentHtmlDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the first screen, a returning user's start, and every drawer item. */
public class NavigationTest extends AppTest {

    @Test
    public void firstStartShowsWelcome() {
        startApp();
        assertTrue(currentFragment() instanceof Welcome);
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        String[] messages = activity.getResources().getStringArray(R.array.welcome_messages);
        assertEquals(messages.length, carousel.getAdapter().getItemCount());
        // Only laid-out items are children of the RecyclerView, so each child is mapped back to
        // its adapter position instead of assuming child i shows message i.
        assertTrue(carousel.getChildCount() > 0);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View item = carousel.getChildAt(i);
            assertEquals(messages[carousel.getChildAdapterPosition(item)],
                    ((TextView) item.findViewById(R.id.welcome_text)).getText().toString());
        }
        click(R.id.loginBtnWlcm);
        assertTrue(currentFragment() instanceof FragmentLogin);
        // Back pops the login fragment so that the next button is tapped on Welcome again; the
        // idle runs the pending fragment transaction.
        activity.onBackPressed();
        idle();
        click(R.id.registerBtnWlcm);
        assertTrue(currentFragment() instanceof FragmentLogin);
        activity.onBackPressed();
        idle();
        click(R.id.guestBtnWlcm);
        assertTrue(currentFragment() instanceof FragmentHome);
    }

    @Test
    public void returningUserOpensOnHome() throws Exception {
        startApp();
        // The test logs in on a live Session, then rebuilds it as a new process would, so Home and
        // the drawer e-mail must come from what login saved.
        Session.getInstance().login(7, "ann@example.org", "secret");
        restartSession();
        startApp();
        assertTrue(currentFragment() instanceof FragmentHome);
        assertEquals("ann@example.org", ((TextView) activity.findViewById(R.id.userEmailDrawer)).getText().toString());
        // Marks the user logged out in preferences and rebuilds Session from that, undoing the
        // login before the test ends.
        prefs().edit().putBoolean("userLogged", false).commit();
        restartSession();
    }

    @Test
    public void drawerOpensEveryScreen() {
        // The camera permission is granted before start, so screens that use the camera find it
        // already granted when the drawer opens them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startApp();
        click(R.id.guestBtnWlcm);
        // The screens are listed in drawer order: for list position pos the expected fragment is
        // screens[pos - 1], because position 0 is the header. For example, pos 1 expects
        // FragmentHome and pos 9 expects SettingsFragment.
        Class<?>[] screens = {FragmentHome.class, FragmentCrowdsourcing.class, FragmentGroups.class,
                FragmentCardio.class, FragmentPPG.class, FragmentBreathing.class, FragmentECGCapt.class,
                FragmentHtmlDisplay.class, SettingsFragment.class};
        for (int pos = 1; pos <= screens.length; pos++) {
            // Toasts are reset each round, so the latest toast read below can only come from this
            // item.
            ShadowToast.reset();
            Object title = chooseInDrawer(activity, pos);
            assertSame(title.toString(), screens[pos - 1], currentFragment().getClass());
            assertTrue(title.toString(), currentFragment().isResumed());
            String toast = ShadowToast.getTextOfLatestToast();
            // A missing toast passes; a toast fails only when its text starts with error.
            assertFalse(title + ": " + toast, toast != null && toast.startsWith("error"));
        }
        // After the loop the current screen is SettingsFragment, so this checks that the drawer's
        // login button works from a screen other than Welcome.
        activity.openDrawer();
        click(R.id.loginBtnDrawer);
        assertTrue(currentFragment() instanceof FragmentLogin);
    }

    /** Opens the drawer and taps its item at the list position (the header is position 0); returns its title. */
    static Object chooseInDrawer(MainActivity activity, int pos) {
        activity.openDrawer();
        idle();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The click gets a view the adapter builds for that position, and the item id, so the
        // listener receives the same kind of arguments a real tap gives it.
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, drawer.getAdapter().getItemId(pos));
        idle();
        // The adapter item is returned because its toString labels each assertion in the loop.
        return drawer.getAdapter().getItem(pos);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A new process: Session is built again from what it stored. */
    private static void restartSession() throws Exception {
        // The private no-argument constructor is called through reflection and its object is put
        // into the static instance field, replacing the Session built earlier.
        Constructor<Session> make = Session.class.getDeclaredConstructor();
        make.setAccessible(true);
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, make.newInstance());
    }
}
