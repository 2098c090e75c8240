package android.support.v4.view;

import android.view.MenuItem;

/**
 * STAND-IN for the short names the screens call the refresh item's spinner by: b(item) shows an
 * indeterminate progress spinner in place of the item, a(item) puts the item back.
 */
public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(com.zalvadex.koplopalapa.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
