/*
 * Draws a centered filled circle whose size shows how far the current breath has gone, and
 * BreathingMng updates it from its timer thread. update() and updateColor() change the radius and
 * shader under the same lock onDraw() holds. Both then request a redraw with postInvalidate(),
 * which works off the UI thread.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.breathing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class BreathingView extends View {

    private Paint paint;
    /**
     * Read in onDraw while w is still 0; once non-zero, these values are kept even if the view is
     * later resized.
     */
    private int w = 0, h;
    private float percCurr = 0.1f;

    public BreathingView(Context context) {
        super(context);
        paint = new Paint();
        // The two constructors start with different plain colors, used only until update() or
        // updateColor() sets a shader.
        paint.setColor(Color.GRAY);
    }

    public BreathingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (w == 0) {
            this.w = this.getWidth();
            this.h = this.getHeight();
        }

        canvas.drawColor(Color.TRANSPARENT);
        // percCurr holds half the fraction, so a fraction of 1 gives a radius of half the smaller
        // side, and the circle just fits.
        canvas.drawCircle(w >> 1, h >> 1, (int) (percCurr * Math.min(w, h)), paint);
    }

    public synchronized void update(float percCurr, int col) {
        this.percCurr = percCurr / 2;//breath radius
        // A fraction of exactly 1 gets the single-color shader; anything smaller gets the
        // two-color gradient from top to bottom.
        if (percCurr == 1) {
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor("#6ac6f0"), Color.parseColor("#6ac6f0"), Shader.TileMode.MIRROR));
        } else {
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor("#482cbf"), Color.parseColor("#6ac6f0"), Shader.TileMode.MIRROR));
        }
        postInvalidate();
    }

    public synchronized void updateColor(int col) {
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor("#6ac6f0"), Color.parseColor("#6ac6f0"), Shader.TileMode.MIRROR));
        postInvalidate();
    }
}
