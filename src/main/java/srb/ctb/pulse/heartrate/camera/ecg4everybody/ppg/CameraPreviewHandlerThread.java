/*
 * Runs the camera on its own looper thread and sets it up to stream small raw frames for pulse
 * measurement. startCameraPreview posts one job to that thread. The job opens the camera and binds
 * it to a SurfaceView. It picks the smallest preview size and hands five reusable buffers to the
 * frame callback. It then applies torch, fixed focus, white-balance lock, the highest ISO and 30
 * fps where the device accepts them. The handler, camera, surface and callback are static, so all
 * instances share them; stopCameraPreview and quit release the camera, and exposure locking is
 * toggled separately while the preview runs.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class CameraPreviewHandlerThread extends HandlerThread {

    private static final String TAG = "CTB";

    /**
     * Each constructor replaces this, so posted jobs always go to the looper of the most recently
     * built thread.
     */
    private static Handler mHandler;
    private static CameraPreviewHandlerThread instance;
    private static Camera mCamera;
    /**
     * Starts as the PPGProcesInterpDeriv singleton when the class loads; startCameraPreview reads
     * it when it registers the frame callback.
     */
    private static Camera.PreviewCallback mPreviewCallback = PPGProcesInterpDeriv.getInstance();
    private static SurfaceView mPreview;

    /**
     * Per instance while the camera is static, so a newly built thread starts unlocked even if the
     * shared camera was locked.
     */
    private boolean lockedAutoWhiteExposure = false;

    /**
     * The constructor stores itself in instance, so later calls return the same thread until quit
     * sets instance back to null.
     */
    public static CameraPreviewHandlerThread getInstance() {
        return instance == null ? new CameraPreviewHandlerThread() : instance;
    }

    private CameraPreviewHandlerThread() {
        super("CameraPreviewHandlerThread");
        // start must come before getLooper, which returns null for a thread that has not been
        // started.
        start();
        mHandler = new Handler(getLooper());
        instance = this;
    }

    private CameraPreviewHandlerThread(String name) {
        super(name);
        start();
        mHandler = new Handler(getLooper());
        instance = this;
    }

    private CameraPreviewHandlerThread(String name, int priority) {
        super("CameraPreviewHandlerThread", priority);
        start();
        mHandler = new Handler(getLooper());
        instance = this;
    }

    /**
     * startCameraPreview uses this to replace a dead thread, carrying over the stored surface; the
     * parameter shadows the static field, which setSurfaceViewPreview assigns.
     */
    private CameraPreviewHandlerThread(SurfaceView mPreview) {
        super("CameraPreviewHandlerThread");
        this.instance = this;
        Log.d(TAG, "CameraPreviewHandlerThread SurfaceView: " + mPreview);
        start();
        mHandler = new Handler(getLooper());
        if (mPreview != null)
            this.setSurfaceViewPreview(mPreview);
    }

    public void startCameraPreview() {
        Log.d(TAG, "new CameraPreviewHandlerThread" + (this.isAlive() + " " + mHandler.getLooper().getThread().isAlive()));
        // The check is true only once both this thread and the handler's thread have ended, for
        // example after quit. The new thread's constructor replaces mHandler, so the post below
        // reaches a live looper.
        if (!this.isAlive() && !mHandler.getLooper().getThread().isAlive()) {
            this.instance = new CameraPreviewHandlerThread(mPreview);
            Log.d(TAG, "new CameraPreviewHandlerThread" + (this.isAlive() + " " + mHandler.getLooper().getThread().isAlive()));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startCameraPreview th: " + Thread.currentThread());
                // Releasing the held camera first keeps the device from being opened twice.
                if (mCamera != null)
                    stopCameraPreview();
                // Camera was opened on this handler thread, which has a looper, so Camera's
                // callbacks, preview frames included, are delivered on this thread.
                mCamera = Camera.open();
                if (mCamera == null) {
                    Log.w(TAG, "camera null in startCameraPreview after Camera.open");
                    return;
                }

                Log.d(TAG, "cam params pre start preview: " + mCamera.getParameters().flatten());
                if (mPreview == null) {
                    Log.w(TAG, "SurfaceView mPreview null in startCameraPreview, call setSurfaceViewPreview first");
                    // TODO: fix find by id - to provide proper context!
                    if (!MainActivity.getInstance().isFinishing()){
                        // The surface found in the main activity's layout is stored in the static
                        // field and reused by later starts.
                        SurfaceView surfaceView = (SurfaceView) MainActivity.getInstance().findViewById(R.id.previewSurfaceView);
                        if (surfaceView == null)
                            return;
                        mPreview = surfaceView;
                    }
                    // a finishing activity leaves no surface: the camera is released, not left open
                    if (mPreview == null) {
                        stopCameraPreview();
                        return;
                    }
                }
                try {
                    mCamera.setPreviewDisplay(mPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                Camera.Parameters params = mCamera.getParameters();
                // Picks the smallest pixel area; with 640x480, 320x240 and 176x144 offered,
                // 176x144 wins (25344 pixels). Because the comparison is strict, a tie keeps the
                // earlier entry.
                int min = Integer.MAX_VALUE;
                int minIdx = 0;

                List<Camera.Size> capabilitiesSize = params.getSupportedPreviewSizes();
                for (int i = 0; i < capabilitiesSize.size(); i++) { // set min
                    if (capabilitiesSize.get(i).height * capabilitiesSize.get(i).width < min) {
                        min = capabilitiesSize.get(i).height * capabilitiesSize.get(i).width;
                        minIdx = i;
                    }
                }

                Camera.Size selectedSize = capabilitiesSize.get(minIdx);
                Log.d(TAG, "go with " + capabilitiesSize.get(minIdx).height + "x" + capabilitiesSize.get(minIdx).width);
                params.setPreviewSize(selectedSize.width, selectedSize.height);
                // The processor needs the frame size to index the raw bytes it receives.
                PPGProcesInterpDeriv.getInstance().setWidthHeight(selectedSize.width, selectedSize.height);

                // With the buffer variant, frames arrive only while added buffers are free. The
                // callback must return each buffer through addCallbackBuffer, or delivery stops
                // after five frames. Each buffer holds width*height*bits/8 bytes; for a 12-bit
                // format at 176x144 that is 38016.
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
                Log.d(TAG, "init buff: " + (selectedSize.width * selectedSize.height * ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat())) / 8);
                for (int c = 0; c < 5; c++)
                    mCamera.addCallbackBuffer(
                            new byte[(selectedSize.width * selectedSize.height * ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat())) / 8]);

                // Ranges are in thousandths of a frame per second, so dividing by 1000 logs whole
                // fps; these loops and the next one only log.
                List<int[]> fpsList = params.getSupportedPreviewFpsRange();
                for (int i = 0; i < fpsList.size(); i++) {
                    Log.d(TAG, "previewFps: " + fpsList.get(i)[0] / 1000 + "-" + fpsList.get(i)[1] / 1000);
                }

                List<Integer> fpsList2 = params.getSupportedPreviewFrameRates();
                for (int i = 0; fpsList2 != null && i < fpsList2.size(); i++) {
                    Log.d(TAG, "previewFps: " + fpsList2.get(i));
                }

                // Infinity focus is tried first, then macro; if neither is offered, the focus mode
                // is left as it was.
                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

                // Torch support is found by a case-insensitive search of the whole flattened
                // parameter string, not by reading the supported flash modes.
                if (params.flatten().toLowerCase().indexOf("torch") >= 0)
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                    Log.w(TAG, "no torch flash mode");

                // A locked white balance stops the camera from shifting colour gains between
                // frames.
                if (params.isAutoWhiteBalanceLockSupported())
                    params.setAutoWhiteBalanceLock(true);

                if (params.isVideoStabilizationSupported()) {
                    Log.d(TAG, "disabling video stab");
                    params.setVideoStabilization(false);
                }
                // The base settings are pushed before the optional tweaks. Each tweak reads fresh
                // parameters and sits in its own try, so one rejected setParameters leaves the
                // rest in place.
                mCamera.setParameters(params);

                // try catch each of the below...
                try {
                    params = mCamera.getParameters();
                    // setHighestISO only writes into params; the setParameters on the next line
                    // applies it.
                    setHighestISO(params);
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    Log.w(TAG, "error ISO set" + e.getMessage(), e);
                }

                try {
                    params = mCamera.getParameters();
                    // Raw keys outside the public API. A device that rejects them lands in the
                    // catch, and only the warning is logged.
                    params.set("denoise", "denoise-off");
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    Log.w(TAG, "error denoise-off");
                }

                try {
                    params = mCamera.getParameters();
                    params.set("fast-fps-mode", "0");
                    mCamera.setParameters(params);
                    // maybe not allowed, too old
                } catch (Exception e) {
                    Log.w(TAG, "error fast-fps-mode");
                }

                try {
                    params = mCamera.getParameters();
                    // Both bounds are in thousandths of fps, so 30000 fixes the rate at exactly 30
                    // fps.
                    params.setPreviewFpsRange(30000, 30000); // set FPS
                    mCamera.setParameters(params);
                    // may be not allowed
                } catch (Exception e) {
                    Log.w(TAG, "error setPreviewFpsRange(30000, 30000)");
                    // the rejected range stays off the camera: the push below re-sends what it took
                    params = mCamera.getParameters();
                }

                mCamera.setParameters(params);

                // startPreview begins filling the five buffers; frames then go to mPreviewCallback
                // on this thread.
                mCamera.startPreview();
                Log.d(TAG, "startPreview mCamera: " + mCamera);
                Log.d(TAG, "cam params start preview: " + mCamera.getParameters().flatten());
            }
        });
    }

    /**
     * Runs on the handler thread when called from the start job, and on the caller's thread when
     * called from quit. Setting mCamera to null lets the next start or force open a fresh camera.
     */
    public void stopCameraPreview() {
        Log.d(TAG, "stopPreview mCamera: " + mCamera);
        if (mCamera == null) return;

        // Unlocking first resets the lock flag, so lockAutoWhiteExposure works again on the next
        // camera.
        unlockAutoWhiteExposure();

        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        mCamera.setParameters(p);

        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public boolean quit() {
        // Looper quit drops any jobs still queued, so the camera is released directly on the
        // calling thread. Clearing instance lets getInstance build a new thread.
        stopCameraPreview();
        instance = null;
        return super.quit();
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setSurfaceViewPreview(SurfaceView mPreview) {
        // Assigns the shared static field. An open camera is rebound at once; otherwise the
        // surface is used at the next start.
        this.mPreview = mPreview;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mPreview.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback mPreviewCallback) {
        // The callback is registered only in startCameraPreview, so a change reaches the camera at
        // the next start.
        this.mPreviewCallback = mPreviewCallback;
    }

    public void lockAutoWhiteExposure() {
        // Locks auto-exposure only, and only when the device supports it. The flag is set even
        // when it does not, so repeat calls are ignored until an unlock.
        if (!lockedAutoWhiteExposure && mCamera != null) {
            Log.d(TAG, "lockAutoWhiteExposure");
            Camera.Parameters params = mCamera.getParameters();
            if (params.isAutoExposureLockSupported())
                params.setAutoExposureLock(true);
            mCamera.setParameters(params);
            lockedAutoWhiteExposure = true;
        }
    }

    public void unlockAutoWhiteExposure() {
        if (lockedAutoWhiteExposure && mCamera != null) {
            Log.d(TAG, "unlockAutoWhiteExposure");
            _unlockAWE();
        }
    }

    public void forceAutoWhiteExposure() {
        // only opens the camera when none is held; a running camera is left untouched
        if (mCamera == null) {
            // A camera opened here stays held in mCamera with no preview. startCameraPreview
            // releases it and reopens, and stopCameraPreview releases it.
            mCamera = Camera.open();
            if (mCamera != null)
                _unlockAWE();
            else
                Log.w(TAG, "can't' forceAutoWhiteExposure Camera.open null");
        }
    }

    private void _unlockAWE() {
        // Needs a non-null mCamera; both callers check before calling.
        Camera.Parameters params = mCamera.getParameters();
        if (params.isAutoExposureLockSupported())
            params.setAutoExposureLock(false);
        mCamera.setParameters(params);
        lockedAutoWhiteExposure = false;
    }

    /**
     * Counts frames and, once more than 5 s have passed, logs count/5 with integer division; 152
     * frames logs 30. It then returns each buffer so delivery continues.
     */
    private static class PreviewCallbackFPSProcessor implements Camera.PreviewCallback {
        long last = System.currentTimeMillis();
        long cnt = 0;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            cnt++;
            if (System.currentTimeMillis() - last > 5000) {
                Log.d(TAG, "fps: " + cnt / 5 + " thread: " + Thread.currentThread());
                cnt = 0;
                last = System.currentTimeMillis();
            }
            // The buffer goes back through the shared static camera, not the camera passed in.
            mCamera.addCallbackBuffer(data);
        }
    }

    // picks the highest ISO value advertised in the flattened camera parameters
    private void setHighestISO(Camera.Parameters params) {
        if (mCamera == null)
            return;

        // Reads a fresh flatten from the camera rather than from params, so key detection follows
        // what the device currently reports.
        String flattened = mCamera.getParameters().flatten();

        String isoKey = null;
        String isoValsKey = null;
        String isoValsStr = null;
        String[] isoVals = null;
        // a whole key only: "nv-picture-iso-values" does not count as "iso-values"
        if ((";" + flattened).contains(";iso-values=")) {
            isoKey = "iso";
            isoValsKey = "iso-values";
            // Prefixing ";" shifts the index by one, so it lands on the key itself. From
            // "a=1;iso-values=auto,ISO100,ISO400;b=2", the value cut out is "auto,ISO100,ISO400".
            isoValsStr = flattened.substring((";" + flattened).indexOf(";" + isoValsKey + "="));
            isoValsStr = isoValsStr.substring(isoValsStr.indexOf("=") + 1);
            if (isoValsStr.contains(";"))
                isoValsStr = isoValsStr.substring(0, isoValsStr.indexOf(";"));
            isoVals = isoValsStr.split(",");
        } else if (flattened.contains("iso-mode-values")) {
            isoKey = "iso";
            isoValsKey = "iso-mode-values";
            isoValsStr = flattened.substring(flattened.indexOf(isoValsKey));
            isoValsStr = isoValsStr.substring(isoValsStr.indexOf("=") + 1);
            if (isoValsStr.contains(";"))
                isoValsStr = isoValsStr.substring(0, isoValsStr.indexOf(";"));
            isoVals = isoValsStr.split(",");
        } else if (flattened.contains("iso-speed-values")) { // old look
            isoKey = "iso-speed";
            isoValsKey = "iso-speed-values";
            isoValsStr = flattened.substring(flattened.indexOf(isoValsKey));
            isoValsStr = isoValsStr.substring(isoValsStr.indexOf("=") + 1);
            if (isoValsStr.contains(";"))
                isoValsStr = isoValsStr.substring(0, isoValsStr.indexOf(";"));
            isoVals = isoValsStr.split(",");
        } else if (flattened.contains("nv-picture-iso-values")) { // old look
            isoKey = "nv-picture-iso";
            isoValsKey = "nv-picture-iso-values";
            isoValsStr = flattened.substring(flattened.indexOf(isoValsKey));
            isoValsStr = isoValsStr.substring(isoValsStr.indexOf("=") + 1);
            if (isoValsStr.contains(";"))
                isoValsStr = isoValsStr.substring(0, isoValsStr.indexOf(";"));
            isoVals = isoValsStr.split(",");
        }

        if (isoKey != null) {
            // Starts from the first entry, so a list with no digits at all writes that entry
            // unchanged. In the example, "auto" strips to empty and is skipped, so "ISO400" (400)
            // is chosen. A digit run too large for int makes parseInt throw, which the caller's
            // catch logs.
            String highestIso = isoVals[0];
            int highest_value = 0;
            for (int i = 0; i < isoVals.length; i++) {
                String stripped = isoVals[i].replaceAll("\\D+", "");
                if (stripped != null && stripped.length() > 0 && Integer.parseInt(stripped) > highest_value) {
                    highest_value = Integer.parseInt(stripped);
                    highestIso = isoVals[i];
                }
            }
            Log.d(TAG, "Iso vals sorted: " + Arrays.toString(isoVals));
            Log.d(TAG, "set ISO: " + isoKey + ":" + highestIso);
            params.set(isoKey, highestIso);
        } else
            Log.w(TAG, "ISO not supported");
    }

}
