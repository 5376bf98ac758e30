/*
 * Keeps one shared CameraAccess in a static field; init opens the default camera through
 * Camera.open(), and camera stays null if opening throws.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.hardware.Camera;

public class CameraAccess implements Camera.PreviewCallback {
    private static final String TAG = "CTB";
    private Camera camera = null;
    public static CameraAccess instance = new CameraAccess();


    public static CameraAccess getInstance() {
        return instance;
    }


    private void init() {
        try {
            camera = Camera.open();
        } catch (Exception e) {
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

}
