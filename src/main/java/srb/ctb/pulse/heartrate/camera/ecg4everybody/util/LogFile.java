/*
 * Appends text to a timestamped .tsv file under <external storage>/ecg4everybody/smp, and lists or
 * deletes the files there. The constructor opens the file only when write permission is already
 * granted; otherwise each commit call tries to open it again. Buffered text is flushed by
 * closeECGFile. That method also resets the writer, so a later commit opens a new file with a new
 * timestamp.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class LogFile {

    private static final String TAG = "CTB";

    /**
     * Log tag for the recording methods; the permission check uses the static TAG instead.
     */
    private final String CTB = "ctb";
    private String fn = "log_";
    /**
     * Null while no file is open; isOpen and each commit method test it.
     */
    private BufferedWriter buf = null;
    /**
     * The pattern gives hours-minutes-seconds, an underscore, then day-month. It is one static
     * instance shared by all LogFile objects.
     */
    public static SimpleDateFormat datForm = new SimpleDateFormat("HH-mm-ss'_'dd-MM");

    public LogFile(String fileName) {
        fn = fileName;
        if (isStoragePermissionGranted())
            prepareRecordingECG(fileName);
    }

    /**
     * On API 23 and later, a missing permission makes this return false and ask the user with
     * request code MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE. The answer arrives later, so the
     * file opens only on a later write.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (MainActivity.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission is granted");
                return true;
            } else {

                Log.d(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.d(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * Returns early when fn is null, when storage is not mounted, or on an IOException, leaving
     * buf null. The file name is fn, an underscore, getFormatedTime() and .tsv. The writer opens
     * in append mode, so reopening within the same second continues the same file.
     */
    private void prepareRecordingECG(String fileName) {
        try {
            if (fn == null) return;
            fn = fileName;

            String ext = Environment.getExternalStorageState();
            if (!ext.equals(Environment.MEDIA_MOUNTED)) {
                Log.w(CTB, "SD card is not mounted");
                return;
            }
            Log.d(CTB, "SD card is mounted");

            java.io.File sdDir = Environment.getExternalStorageDirectory();
            Log.d(CTB, "sdDir: " + sdDir.getAbsolutePath());
            java.io.File dirBoeset = new java.io.File(sdDir.getAbsolutePath() + "/ecg4everybody");
            if (!dirBoeset.exists())  dirBoeset.mkdir();

            java.io.File dirSMP = new java.io.File(dirBoeset.getAbsolutePath() + "/smp");
            if (!dirSMP.exists())  dirSMP.mkdir();

            java.io.File fl = new java.io.File(dirSMP.getAbsolutePath() + "/" + fn + "_" + getFormatedTime() + ".tsv");
            if (!fl.exists())
                fl.createNewFile();//if file already exists will do nothing
            buf = new BufferedWriter(new FileWriter(fl, true));

        } catch (IOException e) { Log.e(CTB, "ERROR prepareRecordingECG:" + e.getMessage(), e); }
    }

    /**
     * Opens the file first if needed. If it still cannot be opened, the append throws, the
     * exception is logged and the text is dropped.
     */
    public void commitToFile(String s) {
        try {
            if (buf == null) prepareRecordingECG(fn);
            buf.append(s);
        } catch (Exception e) { Log.e(CTB, "E in commitToFile", e); }
    }

    /**
     * Each line ends with CRLF.
     */
    public void commitToFileNL(String s) {
        try {
            if (buf == null) prepareRecordingECG(fn);
            buf.append(s);
            buf.append("\r\n");
        } catch (Exception e) { Log.e(CTB, "E in commitToFile", e); }
    }

    public void commitToFile(char c) {
        try {
            if (buf == null) prepareRecordingECG(fn);
            buf.append(c);
        } catch (Exception e) { Log.e(CTB, "E in commitToFile", e); }
    }

    /**
     * Clearing buf after close lets the next commit open a new file.
     */
    public void closeECGFile() {
        try {
            if (buf != null) {
                buf.flush();
                buf.close();
                buf = null;
            }
        } catch (IOException e) { Log.e(CTB, "E in closeECGFile", e); }
    }

    public boolean isOpen() { return buf != null; }

    public static String getFormatedTime() {
        return datForm.format(System.currentTimeMillis());
    }

    /**
     * Joins values with sep, so {1, 2, 3} with ',' gives "1,2,3". The last element is appended
     * after the loop, so the array needs at least one element; a null array returns null.
     */
    public static String intArrToDelimitedString(int[] vals, char sep) {
        if (vals == null) return null;
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < vals.length - 1; i++)
            res.append(vals[i]).append(sep);
        res.append(vals[vals.length - 1]);
        return res.toString();
    }

    /**
     * Same joining for doubles in Java's default text form, so 1.0 appears as "1.0".
     */
    public static String doubleArrToDelimitedString(double[] vals, char sep) {
        if (vals == null) return null;
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < vals.length - 1; i++)
            res.append(vals[i]).append(sep);
        res.append(vals[vals.length - 1]);
        return res.toString();
    }

    /**
     * Deletes each file in the smp folder and returns how many deletions succeeded. It returns -1
     * when storage is not mounted and 0 when the folder does not exist.
     */
    public int clearLogs() {
        String ext = Environment.getExternalStorageState();
        if (!ext.equals(Environment.MEDIA_MOUNTED)) {
            Log.i(CTB, "SD card is not mounted");
            return -1;
        }
        Log.i(CTB, "SD card is mounted");

        java.io.File sdDir = Environment.getExternalStorageDirectory();
        Log.d(CTB, "sdDir: " + sdDir.getAbsolutePath());

        java.io.File dirReports = new java.io.File(sdDir.getAbsolutePath() + "/ecg4everybody/smp");
        if (!dirReports.exists())  return 0;

        File[] flList = dirReports.listFiles();

        int numDeleted = 0;
        for (int i = 0; i < flList.length; i++)
            if (flList[i].delete())
                numDeleted++;

        return numDeleted;
    }

    /**
     * Returns the smp folder's entries, or null when storage is not mounted or the folder is
     * missing.
     */
    public File[] getLogsFiles() {
        String ext = Environment.getExternalStorageState();
        if (!ext.equals(Environment.MEDIA_MOUNTED)) {
            Log.i(CTB, "SD card is not mounted");
            return null;
        }
        Log.i(CTB, "SD card is mounted");

        java.io.File sdDir = Environment.getExternalStorageDirectory();
        Log.d(CTB, "sdDir: " + sdDir.getAbsolutePath());

        java.io.File dirReports = new java.io.File(sdDir.getAbsolutePath() + "/ecg4everybody/smp");
        if (!dirReports.exists()) return null;

        return dirReports.listFiles();
    }
}
