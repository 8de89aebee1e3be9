/*
 * Robolectric tests that build the app's custom views in a set-up Activity and check how they
 * measure, draw, keep focus and detach, and that Glide's manifest parser finds the app's module.
 * Each test makes its views from the shared activity, whose controller is closed after every test.
 * attrs turns alternating attribute id and value pairs into an AttributeSet. image wraps a blank
 * bitmap of a given size, so a view's measured ratio depends only on that size.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * Built again for each test, because JUnit makes a new instance per test; setup() takes the
     * activity through create, start and resume so views can be attached to it.
     */
    private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = screen.get();

    @After
    public void close() {
        // Closing the controller ends the activity's lifecycle, so nothing carries over into the
        // next test.
        screen.close();
    }

    /**
     * Arguments must come in pairs: an Integer attribute id, then its String value. An odd count
     * throws ArrayIndexOutOfBoundsException at the last id, and a wrong type throws
     * ClassCastException.
     */
    private AttributeSet attrs(Object... idValues) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < idValues.length; i += 2) {
            builder.addAttribute((Integer) idValues[i], (String) idValues[i + 1]);
        }
        return builder.build();
    }

    /**
     * The bitmap is empty, so only its width and height matter; a 200 by 100 bitmap gives a 2:1
     * ratio.
     */
    private AspectRatioImageView image(AttributeSet set, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawablesRatio() {
        // With constraints "1" the exact width of 300 is kept and the height follows the 2:1
        // drawable: 300 / 2 = 150, within the 1000 at-most bound.
        AspectRatioImageView view = image(attrs(R.attr.constraints, "1"), 200, 100);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // both constraints: fit inside the bounds
        view = image(attrs(R.attr.constraints, "3"), 100, 50);
        // Both specs are exact at 300, yet the measured height is 150, not 300, because the 2:1
        // drawable is fitted by its width.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByAFractionOfItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The ancestor is never measured or laid out, and the 200 cap on the 300 offered matches
        // widthRatio 0.5 times its 400 wide layout params.
        AspectRatioImageView view = image(attrs(R.attr.constraints, "1", R.attr.parentId, "@android:id/empty",
                R.attr.widthRatio, "0.5"), 200, 100);
        // The ancestor must carry the id that parentId names and must hold the view before measure
        // is called.
        ancestor.setId(android.R.id.empty);
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // width capped to 200, so the height follows at 100
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsDrawTheScrimOverTheInsets() {
        AttributeSet set = attrs(R.attr.insetForeground, "#80000000");
        // The same attribute set goes to all three layout kinds, and each must pass the same
        // checks.
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, set),
                new ScrimInsetsLinearLayout(activity, set), new ScrimInsetsRelativeLayout(activity, set)}) {
            // Before any insets arrive the layouts skip drawing; receiving insets must turn
            // drawing on, as the check after fitSystemWindows confirms.
            assertTrue(layout.willNotDraw());
            layout.layout(0, 0, 100, 200);
            layout.setFitsSystemWindows(true);
            // Insets are left 5, top 10, right 15 and bottom 20 on a 100 by 200 layout.
            assertTrue(invokeFitSystemWindows(layout, new Rect(5, 10, 15, 20)));
            assertTrue(!layout.willNotDraw());

            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            layout.draw(canvas);
            // Four rectangles are drawn in the order top, bottom, left, right. The top band spans
            // the full width down to 10, and the bottom band runs from 200 - 20 = 180. The sides
            // fill only the space between them: left from 0 to 5, right from 100 - 15 = 85 to 100.
            // So no corner is painted twice.
            assertEquals(4, shadowOf(canvas).getRectPaintHistoryCount());
            assertEquals(new Rect(0, 0, 100, 10), toRect(shadowOf(canvas).getDrawnRect(0).rect));
            assertEquals(new Rect(0, 180, 100, 200), toRect(shadowOf(canvas).getDrawnRect(1).rect));
            assertEquals(new Rect(0, 10, 5, 180), toRect(shadowOf(canvas).getDrawnRect(2).rect));
            assertEquals(new Rect(85, 10, 100, 180), toRect(shadowOf(canvas).getDrawnRect(3).rect));
        }
    }

    /**
     * The shadow canvas records rects as floats; truncating them lets them be compared with
     * whole-pixel Rects.
     */
    private static Rect toRect(android.graphics.RectF r) {
        return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }

    /**
     * Each layout is cast to its own class so the call reaches that class's fitSystemWindows from
     * this package. A layout that matches neither of the first two casts is taken to be the
     * relative layout; any other type would throw ClassCastException.
     */
    private static boolean invokeFitSystemWindows(ViewGroup layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) {
            return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        } else if (layout instanceof ScrimInsetsLinearLayout) {
            return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        }
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeOnFocusLoss() {
        ScrollingTextView view = new ScrollingTextView(activity);
        activity.setContentView(view);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Focus is cleared and window focus is lost, yet the view must still report itself
        // focused.
        view.clearFocus();
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() {
        // The parser reads module entries from the app manifest; exactly one must be found, and it
        // must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A three-item adapter with plain TextView holders gives the list something to lay out
        // once it is attached.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        // Setting the list as content attaches it to the window; the adapter is still held at that
        // point.
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
