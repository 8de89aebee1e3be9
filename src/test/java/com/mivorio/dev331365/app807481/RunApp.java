/*
 * Renders every screen that the launcher list leads to. Each row is clicked, the intent the home
 * screen asked to start is read back, and that activity is opened through ScreenDriver with the
 * same intent, so it gets its extras and the driver's services. After the services and the main
 * looper have run, show() saves a PNG of the window and prints the visible text, depth first.
 * NATIVE graphics mode makes drawing on a Canvas produce real pixels, which the pictures depend
 * on.
 */
package com.mivorio.dev331365.app807481;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its Robolectric host: opens the launcher screen and each screen from it,
 * writes a picture of each to target/screens/ and prints what each shows.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void openEveryScreen() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        try {
            Activity home = driver.open(HomeActivity.class, null).get();
            show(home);
            ListView screens = home.findViewById(android.R.id.list);
            for (int i = 0; i < screens.getCount(); i++) {
                screens.performItemClick(screens.getChildAt(i), i, i);
                // Under Robolectric the click only records the intent; no activity is created, so
                // the next lines open it by hand.
                Intent open = shadowOf(home).getNextStartedActivity();
                Activity screen = driver.open(Class.forName(open.getComponent().getClassName())
                        .asSubclass(Activity.class), open).get();
                driver.drain();
                // Running 100 ms of main-looper time lets delayed posts run before the picture is
                // taken.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                show(screen);
            }
        } finally {
            // Stopping in finally frees the host's fixed port and destroys the services even when
            // a screen fails to open.
            driver.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of zero, so the window must already be
        // laid out, which setup() in ScreenDriver.open does.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Files are named by simple class name, so two screens of the same class write over one
        // picture.
        File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getTitle() + " (" + file + ")\n" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        // Returning before the recursion skips a hidden view's whole subtree, for INVISIBLE and
        // GONE alike.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints that text, and an empty one prints its content description
        // in brackets. A leaf such as an ImageButton described "Play" prints "  [Play]". A
        // ViewGroup's own description is never printed, only its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getContentDescription() != null) {
            text.append("  [").append(((TextView) view).getContentDescription()).append("]\n");
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            text.append("  [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
