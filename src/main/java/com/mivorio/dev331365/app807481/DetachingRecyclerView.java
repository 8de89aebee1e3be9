/*
 * A RecyclerView that, when removed from its window, drops its adapter through swapAdapter(null,
 * true) after the normal detach work, so the views the adapter made go back for recycling while
 * nothing is shown.
 */
package com.mivorio.dev331365.app807481;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // remove the adapter and recycle the views it created
        swapAdapter(null, true);
    }
}
