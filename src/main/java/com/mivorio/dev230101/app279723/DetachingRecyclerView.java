/*
 * A RecyclerView that, once removed from its window, swaps its adapter for null so it no longer
 * keeps that adapter or its current item views.
 */
package com.mivorio.dev230101.app279723;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views instead of keeping them for a
        // next adapter.
        swapAdapter(null, true);
    }

}
