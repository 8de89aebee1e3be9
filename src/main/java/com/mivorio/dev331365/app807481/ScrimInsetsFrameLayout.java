/*
 * Paints a scrim drawable over the edge strips of a FrameLayout that the system window insets
 * cover. The drawable is read from styled attributes at inflation, the insets arrive later through
 * fitSystemWindows, and draw paints only once both exist, on top of the children drawn by
 * super.draw.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        readAttributes(context, attributeSet, i);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int i) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, i, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Marks the view as not drawing itself, so the framework may skip draw until
        // fitSystemWindows clears the flag.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Side strips run only from insets.top to height minus insets.bottom, so corners are
            // painted once: with height 1920, top 72, bottom 144 and left 48, this strip is 0,72
            // to 48,1776.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insects) {
        // Copies the rect so the stored insets are independent of the argument; returning true
        // tells the framework these insets are handled here.
        insets = new Rect(insects);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering as callback lets the drawable's own invalidations redraw this view while
            // attached; detaching clears the link.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insectsCallback) {
        this.insetsCallback = insectsCallback;
    }


}
