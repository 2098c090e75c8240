package com.zalvadex.koplopalapa;

import android.widget.Toast;

final class Audio377260ErrorRunnable implements Runnable {
	final Audio377260 owner;

	Audio377260ErrorRunnable(Audio377260 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
