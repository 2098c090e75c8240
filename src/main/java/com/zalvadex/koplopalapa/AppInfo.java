package com.zalvadex.koplopalapa;

import android.content.Context;

/**
 * The app's own name, as the launcher shows it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The resource id of the app's name.
     */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int sourceId) {
        return sourceId != 0 ? context.getString(sourceId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
