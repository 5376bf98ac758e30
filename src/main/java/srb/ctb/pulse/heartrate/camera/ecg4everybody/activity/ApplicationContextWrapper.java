package srb.ctb.pulse.heartrate.camera.ecg4everybody.activity;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: hands out the live MainActivity as the context (callers build dialogs with it and cast it
 * to Activity), and the application itself before the activity exists.
 */
public class ApplicationContextWrapper extends Application {

    private static ApplicationContextWrapper app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Context getContext() {
        MainActivity activity = MainActivity.getInstance();
        return activity != null ? activity : app;
    }
}
