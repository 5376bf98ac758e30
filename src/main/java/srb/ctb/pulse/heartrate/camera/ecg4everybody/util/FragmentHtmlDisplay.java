/*
 * Shows an HTML string in a TextView with tappable links, and maps a fixed set of image names to
 * bundled drawables scaled to the screen width. The HTML may be set before or after the view
 * exists, but render draws only once both are present. For that reason render runs from
 * onCreateView and again whenever Notifiers reports a screen size. The fragment registers as a
 * screen-size listener in its constructor and unregisters in onDestroy.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;

/**
 *  Displayes html string content inside TextView (sets it via setText)
 */

public class FragmentHtmlDisplay extends Fragment implements Notifiers.ScreenSizeNotifier {

    /**
     * Images whose name starts with this prefix are scaled in width only; their height stays at
     * the intrinsic value.
     */
    public static final String RESIZE_ONLY_HORIZONTALY = "horscale_";
    /**
     * Images whose name starts with this prefix keep a scale of 1.0, though the 0.9 factor below
     * still applies.
     */
    public static final String NO_RESIZE_IMAGE_START_TAG = "nores_";
    private String htmlString;
    private View view;
    public FragmentHtmlDisplay()
    {
        Notifiers.getInstance().addScreenSizeNotifier(this);
    }

    @Override
    public void onDestroy()
    {
        Notifiers.getInstance().removeScreenSizeNotifier(this);
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate the layout
        view = inflater.inflate (R.layout.fragment_html_display, container, false);
        render();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Returns this, so creation and content can be chained. It does not redraw, so call render if
     * the view is already shown.
     */
    public FragmentHtmlDisplay setHTMLStringContent(String html)
    {
        htmlString = html;
        return this;
    }

    public String getHTMLString() {
        return htmlString;
    }
    public void render()
    {
        // Does nothing while either value is null; content set before inflation is drawn later,
        // from onCreateView.
        if(htmlString != null && view != null)
        {
            TextView e4eText = (TextView) view.findViewById(R.id.html_text);
            if(e4eText != null) {
                e4eText.setText(Html.fromHtml(htmlString,new ImageGetterImpl(),null));
                // Without this movement method, links in the HTML do not respond to taps.
                e4eText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    @Override
    public void onSreenSizeDetected(int width, int height, int densityDpi) {
        // best to call again
        render();
    }

    private class ImageGetterImpl implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int  resourceId;
            Drawable img = null;
            // Exact names are checked first, then substring matches, so any name containing
            // "e4e_usage" or "e4e_srce_lupa_logo_tr" matches. Names not listed return null.
            if(source.equals("patient_doctur_queue_sm.png"))
                resourceId = R.drawable.waiting;
            else if (source.contains("e4e_usage"))
                resourceId = R.drawable.e4e_usage;
            else if(source.equals("nores_mobile_doctor_stetoscope_sm.jpg"))
                resourceId = R.drawable.nores_mobile_doctor_stetoscope_sm;
            else if(source.equals("nores_profilna_100px.jpg"))
                resourceId = R.drawable.nores_profilna_100px;
            else if(source.equals("horscale_grey_dot.png"))
                resourceId = R.drawable.grey_dot;
            else if(source.equals("e4e_connected.png"))
                resourceId = R.drawable.e4e_connected;
            else if(source.contains("e4e_srce_lupa_logo_tr"))
                resourceId = R.drawable.e4e_srce_lupa_logo_tr;
            else
                return null;

            try
            {
                img = getResources().getDrawable(resourceId);
                float scaleRatio = 1.0f;
                // Example: a screen width of 1080 and an intrinsic width of 540 give a scale of
                // 2.0. A normal image of height 300 is then bounded to 972 by 540, and a
                // horizontal-only one to 1080 by 300. A width of 0 leaves the scale at 1.0, so a
                // normal image is drawn at 90%.
                if(MainActivity.getWidth() != 0 && !source.startsWith(NO_RESIZE_IMAGE_START_TAG)) // zero means no screen size known
                    scaleRatio = MainActivity.getWidth()/(float)img.getIntrinsicWidth();
                Log.d("CTB","img: " + img.getIntrinsicWidth() + "x" + img.getIntrinsicHeight() + " width: " + MainActivity.getWidth());
                if(source.startsWith(RESIZE_ONLY_HORIZONTALY)) {
                    img.setBounds(0, 0, (int) (img.getIntrinsicWidth() * scaleRatio),  img.getIntrinsicHeight());
                }
                else {
                    img.setBounds(0, 0, (int) (img.getIntrinsicWidth() * scaleRatio * 0.9), (int) (img.getIntrinsicHeight() * scaleRatio * 0.9));
                }
                return img;
            }catch (Exception ex) {
                Log.w("CTB","error getDrawable " + ex.getMessage(),ex);
            }
            return null;
        }

    }

}
