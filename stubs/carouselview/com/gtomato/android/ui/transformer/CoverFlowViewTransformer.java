// Stand-in for the gtomato carousel library (com.gtomato.android CoverFlowViewTransformer), written for this app.
package com.gtomato.android.ui.transformer;

import android.view.View;

/** Cover flow: the centred item is whole; its neighbours shrink, fade, turn away and move in. */
public class CoverFlowViewTransformer {
    /** position: the item's distance from the carousel's centre in item widths (0 = centred, negative = left). */
    public void transform(View view, float position) {
        float p = Math.max(-1f, Math.min(1f, position)), d = Math.abs(p);
        view.setScaleX(1f - 0.3f * d);
        view.setScaleY(1f - 0.3f * d);
        view.setAlpha(1f - 0.4f * d);
        view.setRotationY(-40f * p);
        view.setTranslationX(-0.1f * p * view.getWidth());
    }
}
