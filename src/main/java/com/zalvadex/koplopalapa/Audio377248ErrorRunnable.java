/*
 * Closes the track progress dialog, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.zalvadex.koplopalapa;

import android.widget.Toast;

final class Audio377248ErrorRunnable implements Runnable {
    final Audio377248 activity;

    Audio377248ErrorRunnable(Audio377248 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio377248.CONTEXT_TRACK_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
