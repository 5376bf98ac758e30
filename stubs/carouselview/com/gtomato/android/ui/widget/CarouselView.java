// Stand-in for the gtomato carousel library (com.gtomato.android CarouselView), written for this app.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;

/**
 * A horizontal list of the adapter's items that snaps an item to its centre. Side padding (set once
 * the item width is known, starting again from the first item) lets the first and last items reach
 * the centre; after each layout and scroll the transformer places every item by its distance from
 * the centre.
 */
public class CarouselView extends RecyclerView {
    private CoverFlowViewTransformer transformer;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
        new LinearSnapHelper().attachToRecyclerView(this);
    }

    public void setTransformer(CoverFlowViewTransformer transformer) {
        this.transformer = transformer;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            final int side = Math.max(0, (getWidth() - getChildAt(0).getWidth()) / 2);
            if (side != getPaddingLeft()) post(new Runnable() {
                @Override
                public void run() {
                    setPadding(side, getPaddingTop(), side, getPaddingBottom());
                    scrollToPosition(0);
                }
            });
        }
        transformChildren();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        transformChildren();
    }

    private void transformChildren() {
        if (transformer == null) return;
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            transformer.transform(child, (child.getLeft() + child.getWidth() / 2f - centre) / Math.max(1, child.getWidth()));
        }
    }
}
