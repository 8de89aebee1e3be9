/*
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the
 * screen's ad layout empty and hidden.
 */
package com.mivorio.dev331365.app807481;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
