package com.zalvadex.koplopalapa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not part of this build: it shows no ad. The ad
 * area stays empty and hidden, and the screens run as they would with no ad to show.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Forgets what was shown, so the next screen loads afresh. */
    public static void reset() {
    }
}
