/*
 * Keeps one screen wake lock in a static field shared across the app. Requesting again releases
 * the held lock before acquiring a new one, so at most one lock stored in this field is held at a
 * time.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public class PowerMngAccess {
    public static PowerManager.WakeLock wakeLock = null;

    public static void requestDoNotDimScreen(Activity a) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

            PowerManager powerManager = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // FULL_WAKE_LOCK keeps the screen fully bright; acquire() has no timeout, so the
                // lock stays until released.
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseDoNotDimScreen() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Releases the shared static lock whenever any instance is collected.
     */
    @Override protected void finalize() throws Throwable {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        super.finalize();
    }
}
