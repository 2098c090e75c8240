package com.zalvadex.koplopalapa;

import android.widget.Toast;

final class Audio377248ErrorRunnable implements Runnable {
    final Audio377248 activity;

    Audio377248ErrorRunnable(Audio377248 audio377248)
    {
        activity = audio377248;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
