package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/*
    This custom TextView always reports itself as focused, so that its text keeps scrolling.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
        This override claims that focus is attained so that the scrolling animation runs.
     */
    @Override
    public boolean isFocused() {
        // A marquee only runs while the view is focused or selected, so reporting focus keeps it
        // running without taking real input focus.
        return true;
    }

    /*
        This override only passes focus gains to the superclass and ignores focus loss.
    */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Passing a focus loss to the superclass would stop the marquee, so it is dropped.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /*
        Like onFocusChanged, this override ignores loss of window focus.
    */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
