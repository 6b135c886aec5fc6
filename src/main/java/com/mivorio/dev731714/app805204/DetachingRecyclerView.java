/*
 * RecyclerView that drops its adapter whenever it leaves the window, so the adapter and its item
 * views are let go on detach.
 */
package com.mivorio.dev731714.app805204;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument removes and recycles the existing item views.
        swapAdapter(null, true);
    }
}
