/*
 * Turns views into bitmaps, saves bitmaps as PNG files under an app folder on external storage,
 * and shares saved files as FileProvider content URIs. A typical path runs from getViewBitmap or
 * viewToBMP to bitmapToFile, whose returned path feeds sharePNGFile or shareMultiplePNGFile.
 * Sharing uses MainActivity.getInstance() as the provider context.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class ImgManager {

    private static final String TAG =  "CTB";

    /**
     * Writes bmp as a PNG under <external storage>/ecg4everybody/img. It creates each folder level
     * in turn, because mkdir makes only the last directory. The file name comes only from title,
     * so a second save with the same title overwrites the first. Returns the absolute path, or
     * null after logging any failure.
     */
    public static String bitmapToFile(Bitmap bmp, String title) {
        try {
            File sdDir = Environment.getExternalStorageDirectory();
            Log.d(TAG, "sdDir: " + sdDir.getAbsolutePath());

            File dirBoeset = new File(sdDir.getAbsolutePath() + "/ecg4everybody");
            if (!dirBoeset.exists())    dirBoeset.mkdir();
              
            File dirImg = new File(dirBoeset.getAbsolutePath() + "/img");
            if (!dirImg.exists())   dirImg.mkdir();
            File fl = new File(dirImg.getAbsolutePath() + "/" + title + "_" + "" + ".png");
            FileOutputStream fileOut  = new FileOutputStream(fl);

            // The quality argument 100 has no effect for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
            fileOut.flush();
            fileOut.close();

            return fl.getAbsolutePath();
        } catch (Exception e) { Log.w(TAG, "error store file: " + e.getMessage()); return null; }
    }


    /**
     * Draws the layout at its current size into an RGB_565 bitmap, which has no alpha channel. A
     * layout with zero size makes createBitmap throw, and null is returned.
     */
    public static Bitmap linearLayoutToBMP(LinearLayout ll) {
        try {
            int width  = ll.getWidth();
            int height = ll.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            ll.draw(new Canvas(bitmap));
            return bitmap;
        }catch (Exception e) { return null;  }
    }

    public static Bitmap viewToBMP(View v) {
        try {
            Bitmap bitmap = getViewBitmap(v);
            v.draw(new Canvas(bitmap));
            return bitmap;
        }catch (Exception e) { Log.w(TAG, "error viewToBMP view: " + v + " " + e.getMessage(), e); return null;  }
    }

    /**
     * The FileProvider authority is the package name plus ".provider" and must match a provider
     * declared in the manifest. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the share
     * target.
     */
    public static void sharePNGFile(String fullImagePath, Context context) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri fileUri = FileProvider.getUriForFile(
                MainActivity.getInstance(),
                MainActivity.getInstance().getPackageName() + ".provider",
                new File(fullImagePath));

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("image/png");
        context.startActivity(shareIntent);
        Log.d(TAG, "share image Uri: " + fullImagePath);
    }

    /**
     * Null paths are skipped. The log line reads imagesUri[0], so the array needs at least one
     * element.
     */
    public static void shareMultiplePNGFile(String[] imagesUri, Context context) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        Log.d(TAG, "shareMultiplePNGFile: " + Arrays.toString(imagesUri) + " " + imagesUri[0] + " provider:" + MainActivity.getInstance().getPackageName() + ".provider");
        for (String imgUri: imagesUri) {
            if (imgUri != null) {
                Uri fileUri = FileProvider.getUriForFile(
                        MainActivity.getInstance(),
                        MainActivity.getInstance().getPackageName() + ".provider",
                        new File(imgUri));
                fileUris.add(fileUri);
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        shareIntent.setType("image/png");
        context.startActivity(shareIntent);
    }

    /**
     * Makes a non-visible view VISIBLE for the capture, then measures it at exactly its current
     * width and height, lays it out at the origin and draws it into an ARGB_8888 bitmap.
     * Afterwards a hidden view is set to GONE, even if it was INVISIBLE before.
     */
    public static Bitmap getViewBitmap(View v) {

        boolean hidden = false;
        if (v.getVisibility() != View.VISIBLE) {
            hidden = true;
            v.setVisibility(View.VISIBLE);
        }

        int width  = v.getWidth();
        int height = v.getHeight();
        int specWidth  = View.MeasureSpec.makeMeasureSpec(width,  View.MeasureSpec.EXACTLY);
        int specHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        Log.d(TAG, "getViewBitmap " + width + "x" + height + " " + specWidth + "x" + specHeight + " visible: " + !hidden);
        v.measure(specWidth, specHeight);       //Measure View
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());    //Layout View


        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        v.draw(canvas);

        if (hidden) v.setVisibility(View.GONE);

        return returnedBitmap;
    }

}
