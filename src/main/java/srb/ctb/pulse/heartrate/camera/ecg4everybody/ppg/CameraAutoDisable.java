/*
 * Sets up a legacy Android Camera for PPG capture. The enable path turns on torch or flash, tries
 * fixed focus and unlocks auto-exposure and auto-white-balance. The disable path cancels
 * autofocus, locks both, and without flash raises exposure compensation to its maximum. Every
 * method edits the one Camera.Parameters object passed in at construction and pushes it with
 * camera.setParameters, so edits build up across calls. As the autofocus callback it runs a retry
 * loop begun by startFocus, which ends in disableAutoAdjustmentCamera after a success while
 * PPGProcess reports red, or after repeated failures.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class CameraAutoDisable implements Camera.AutoFocusCallback {

    /**
     * Shared by every method; edits made by one method stay in it and are sent again by the next
     * setParameters call, even if an earlier push was rejected.
     */
    private final Camera.Parameters parameters;
    private Camera camera;
    /**
     * True once AE/AWB locks were pushed; guards disableAutoAdjustmentCamera against running twice
     * and stops autofocus retries, cleared only by a successful enable.
     */
    private boolean disabledAutoAdj=false;
    /**
     * Counts failed autofocus callbacks since startFocus; incremented on every failure, even when
     * disabledAutoAdj already ends the retries.
     */
    int autofocusCnt=0;
    /**
     * Set on the first successful focus and cleared by startFocus.
     */
    boolean autofocused=false;
    public static String TAG ="CTB";

    public CameraAutoDisable(Camera.Parameters param, Camera    camera) {
        this.parameters =  param;
        this.camera =      camera;
    }

    public void enableAutoAdjustCamera() {
        Log.i(TAG, "enableAutoAdjustmentCamera camera auto disable..");

        if (parameters ==null)
            return;

        try {
            // Torch goes first because setFocusFix checks afterwards whether pushing fixed focus
            // turned the torch off, and restores it if so.
            torchFlash();
            Log.i(TAG, "setFocusFix(): " + setFocusFix());

            // Nested try so a rejected setParameters still reaches the final log, and
            // disabledAutoAdj is cleared only when the unlocked parameters were accepted.
            try {
                // Each lock is touched only where the device reports support and it is currently
                // set, so unsupported devices never receive the key.
                if (parameters.isAutoExposureLockSupported() && parameters.getAutoExposureLock()) {
                    parameters.setAutoExposureLock(false);
                }

                if (parameters.isAutoWhiteBalanceLockSupported() && parameters.getAutoWhiteBalanceLock()) {
                    parameters.setAutoWhiteBalanceLock(false);
                }

                camera.setParameters(parameters);
                disabledAutoAdj=false;
            }catch (Exception e){

                e.printStackTrace();
            }

            Log.i(TAG, "enabledAutoAdj: "+ parameters.flatten());
        } catch (Exception e) {
            Log.w(TAG, "error enableAutoAdjustmentCamer camera: " +e.getMessage(), e);
        }

    }

    public void disableAutoAdjustmentCamera() {
        Log.i(TAG, "disableAutoAdjustmentCamera camera auto disable..");

        try {

        // After a successful disable, further calls do nothing until enableAutoAdjustCamera clears
        // the flag.
        if(!disabledAutoAdj && parameters !=null){
            // Own try so a failing cancelAutoFocus does not keep the locks from being applied.
            try {
                camera.cancelAutoFocus();

            }catch (Exception e){
                e.printStackTrace();
            }

            if (parameters.isAutoExposureLockSupported() && !parameters.getAutoExposureLock()) {
                parameters.setAutoExposureLock(true);
            }

            if (parameters.isAutoWhiteBalanceLockSupported() && !parameters.getAutoWhiteBalanceLock()) {
                parameters.setAutoWhiteBalanceLock(true);
            }

            // If the camera rejects the locks, control jumps to the outer catch with
            // disabledAutoAdj still false, so a later call tries again.
            camera.setParameters(parameters);

           // With no flash mode at all, more light reaches the sensor only through exposure, so it
           // is pushed to the maximum while AE is locked.
           if(!isFlashSupported()) {
               Log.i(TAG, "no flash setHighestExpos");
               setTheHighestExpos();
           }

            disabledAutoAdj=true;
            Log.i(TAG, "disabledAutoAdj: "+ parameters.flatten());
        }

        } catch (Exception e) {
            Log.w(TAG, "error disableAutoAdjustmentCamera camera: " +e.getMessage(), e);
        }

    }

    private void setHighestISO() {
        if (parameters == null) return;

        try {
            // Reads ISO support from the flattened key=value string, because these keys vary by
            // vendor; the first matching key pattern wins.
            String flatParams = parameters.flatten();
            String isoString = null, isoValues = null;

            if (flatParams.contains("iso-values")) {
                isoString = "iso";
                isoValues = "iso-values";
            } else if (flatParams.contains("iso-mode-values")) {
                isoString = "iso";
                isoValues = "iso-mode-values";
            } else if (flatParams.contains("iso-speed-values")) {
                isoString = "iso-speed";
                isoValues = "iso-speed-values";
            } else if (flatParams.contains("nv-picture-iso-values")) {
                isoString = "nv-picture-iso";
                isoValues = "nv-picture-iso-values";
            }

            if (isoString != null) {
                // Example: "iso-values=auto,ISO100,ISO400;x=1" gives "auto,ISO100,ISO400" after
                // cutting at '=' and the next ';'.
                String remainingString = flatParams.substring(flatParams.indexOf(isoValues));
                String valuesWithEqual = remainingString.substring(remainingString.indexOf("=") + 1);

                if (valuesWithEqual.contains(";")) {
                    valuesWithEqual = valuesWithEqual.substring(0, valuesWithEqual.indexOf(";"));
                }

                String iosvals[] = valuesWithEqual.split(",");
                // If no entry contains digits, the first entry is set unchanged.
                String maxISOVal = iosvals[0];
                int maxInt = 0;

                for (int i = 0; i < iosvals.length; i++) {
                    String iso = iosvals[i];
                    // Non-digits are stripped for comparison only: "auto" gives "" and is skipped,
                    // "ISO400" gives 400, so "ISO400" is kept in its original form.
                    String numval = iso.replaceAll("\\D+", "");
                    if (numval != null && numval.length() > 0) {
                        int k = Integer.parseInt(numval);
                        if (k > maxInt) {
                            maxInt = k;
                            maxISOVal = iosvals[i];
                        }
                    }
                }

                Log.i(TAG, "Iso vals sorted: " + Arrays.toString(iosvals));
                Log.i(TAG, "set ISO: " + isoString + ":" + maxISOVal);

                parameters.set(isoString, maxISOVal); // set max ISO
                if (camera != null) {
                    try {
                        camera.setParameters(parameters);
                    }catch (Exception e) {
                        Log.w(TAG, "error set params: " + e.getMessage(), e);
                        // Removes the ISO key from the shared parameters so later setParameters
                        // calls elsewhere do not resend the rejected value.
                        parameters.remove(isoString);

                    }
                }
            } else {
                Log.w(TAG, "ISO not supported");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only edits the shared parameters; the chosen mode reaches the camera on the next
     * setParameters made by another method.
     */
    private void setSceneMode() {
        try {
            List<String> sceneModes = parameters.getSupportedSceneModes();
            Log.i(TAG, "SupportedSceneModes: " + sceneModes);

            // Preference order is portrait, then night, then sports.
            if (sceneModes != null && sceneModes.size() > 0 && sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);

            }else   if (sceneModes != null && sceneModes.size() > 0 && sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT

            )) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);

            }else   if (sceneModes != null && sceneModes.size() > 0 && sceneModes.contains(Camera.Parameters.SCENE_MODE_SPORTS

            )) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);

            }else if (sceneModes != null && sceneModes.size() > 0 && sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT

            )) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
            }else{
            Log.w(TAG, "scene not set:  ");

        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setHighExpos() {
        try {
            float step = parameters.getExposureCompensationStep();
            int maxExpos = parameters.getMaxExposureCompensation();
            // Compensation is an index in units of the step (EV = index × step), so both must be
            // positive for any change to mean something.
            if (step > 0 && maxExpos > 0) {
                if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size()!=0) {
                    // With any flash mode present, only one step of extra exposure is used.
                    parameters.setExposureCompensation(1);

                } else {
                    Log.i(TAG, "no flash use max exp. " + maxExpos);
                    // Integer division runs before rounding: maxExpos 8 gives 8/3 = 2, maxExpos 12
                    // gives 4.
                    parameters.setExposureCompensation(Math.round(maxExpos/3));
                }

                if (camera != null) {
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception ce) {
                        Log.w(TAG, "error set params: " + ce.getMessage(), ce);
                        // Resets only the shared parameters to 0; the camera keeps whatever it
                        // last accepted.
                        parameters.setExposureCompensation(0);
                    }
                }
            } else {
                Log.w(TAG, "no setHighExpos ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void setTheHighestExpos() {
        try {
            float step = parameters.getExposureCompensationStep();
            int maxExpos = Math.round(parameters.getMaxExposureCompensation());
            if (step > 0 && maxExpos > 0) {
                // Uses the full index, e.g. step 0.5 and max 4 gives index 4, i.e. +2 EV.
                parameters.setExposureCompensation(maxExpos);

                if (camera != null) {
                    try {
                        camera.setParameters(parameters);
                        Log.i(TAG, "setTheHighestExpos: " +maxExpos  );
                    } catch (Exception ce) {
                        Log.w(TAG, "error setTheHighestExpos: " + ce.getMessage(), ce);
                        parameters.setExposureCompensation(0);
                    }
                }
            } else {
                Log.w(TAG, "no setTheHighestExpos ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void torchFlash() {
        // The "flashCamera" preference defaults to true, so flash is attempted unless the user
        // turned it off.
        if (PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getBoolean("flashCamera",true)) {
            try {
                List<String> flashModes = parameters.getSupportedFlashModes();
                Log.i(TAG, "SupportedFlashModes " + flashModes);

                // Torch is preferred because it stays lit continuously; FLASH_MODE_ON is the
                // fallback, and with neither the exposure is maximised instead.
                if (flashModes != null && flashModes.size() > 0 && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH
                )) {
                    // Flash mode is only set in the parameters here; the caller's next
                    // setParameters pushes it.
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (flashModes != null && flashModes.size() > 0 && flashModes.contains(Camera.Parameters.FLASH_MODE_ON
                )) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                } else {
                    Log.w(TAG, "no flash support use highest Exp");
                    setTheHighestExpos();
                }
            } catch (Exception e) {
                Log.w(TAG, "error setFlashMode: " + e.getMessage());

            }
        } else
            Log.w(TAG, "No Flash..");
    }

    protected boolean setFocusFix() {
        try {
            // Current mode is kept so it can be restored if fixed focus proves to clash with the
            // torch.
            String focus = parameters.getFocusMode();
            List<String> focusModes = parameters.getSupportedFocusModes();
            Log.i(TAG, "focusModes: " + Arrays.toString(focusModes.toArray()));

            if (focusModes != null && focusModes.size()!=0) {
                if(focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)
                ) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                    Log.i(TAG, "set FOCUS_MODE_FIXED");


                    try {
                        camera.setParameters(parameters);
                    }catch (Exception e) {
                        Log.w(TAG, "error set params: " + e.getMessage(), e);
                    }

                    // the fixed focus mode may have turned the torch off; restore focus and flash
                    if(isFlashSupported()) {
                        if (!isFlashTorch()) {
                            Log.w(TAG, "messed flash with setFocusFix: " + parameters.getFlashMode());
                            try {
                                // The restored focus mode and torch are only set in the
                                // parameters; enableAutoAdjustCamera pushes them in its later
                                // setParameters.
                                parameters.setFocusMode(focus);
                            }catch(Exception e){

                            }

                            torchFlash();
                            // Returns true only when fixed focus was set and the torch, if flash
                            // exists, is still on; every other path returns false.
                            return false;
                        } else
                            return true;
                    }else
                        return true;


                } else{
                    Log.w(TAG, "no fixed focus");
                    return false;

                }

            }else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isFlashTorch() {
        // Case-insensitive compare of the current mode; false when the device lists no flash modes
        // at all.
        return parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0
                && parameters.getFlashMode() != null && parameters.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH
        );
    }
    private boolean isFlashSupported() {
        // Any non-empty supported list counts, even if it holds no torch mode.
        return parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0
                ;
    }
    private void setFocus() {
        try {
            List<String> focusModes = parameters.getSupportedFocusModes();
            Log.i(TAG, "focusModes: " + Arrays.toString(focusModes.toArray()));

            if (focusModes != null && focusModes.size()!=0) {
                // Infinity is preferred over macro; with neither, returns without pushing
                // anything.
                if(focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)
               ){
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    Log.i(TAG, "set FOCUS_MODE_INFINITY");
                }else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)
               ) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    Log.i(TAG, "set FOCUS_MODE_MACRO");
                }else {

                    Log.w(TAG, "no setFocus");
                    return;
                }

                if (camera != null) {
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        Log.w(TAG, "error set params: " + e.getMessage(), e);
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void disableVideoStab() {
        try {
            // Changes the parameters only when stabilisation is supported and currently on.
            if (parameters.isVideoStabilizationSupported() &&
                    parameters.getVideoStabilization()) {

                Log.i(TAG, "disabling video stab");
                parameters.setVideoStabilization(false);
                if (camera != null) {
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception ce) {
                        Log.w(TAG, "error set params: " + ce.getMessage(), ce);
                    }
                }
            } else {
                Log.w(TAG, "disableVideoStab not supported");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, autofocusCnt+". onAutoFocus: " +success);

        // On success the focus is frozen; locking follows only when PPGProcess.isInRed() reports
        // true, otherwise the camera stays unlocked and autofocused is still set.
        if(success) {
            autofocused = true;
            try {
                camera.cancelAutoFocus();

              if(PPGProcess.getInstance().isInRed())
                    disableAutoAdjustmentCamera();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else
            if(autofocusCnt++ < 4 && !disabledAutoAdj ) {
                camera.autoFocus(this);
            }else {
                Log.w(TAG, autofocusCnt+". onAutoFocus unsuccessful: " + success);
                camera.cancelAutoFocus();
                // If AE/AWB were already locked, this call does nothing thanks to its own guard.
                disableAutoAdjustmentCamera();
            }
    }

    public void startFocus() {
        Log.d(TAG, "startFocus..");
        // Cleared before the request so isAutoFocused reports only a success from this run.
        autofocused=false;
        try {
            camera.autoFocus(this);
            // Reset after the request is issued; if autoFocus throws, the old count is left in
            // place.
            autofocusCnt=0;
        }catch (Exception e){
            Log.d(TAG, "error startFocus: " + e.getMessage(), e);
        }
    }
    /**
     * True once any autofocus success arrives after the latest startFocus.
     */
    public boolean isAutoFocused(){
        return autofocused;
    }
}
