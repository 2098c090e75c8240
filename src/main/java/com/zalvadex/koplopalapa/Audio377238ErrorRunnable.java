package com.zalvadex.koplopalapa;

import android.widget.Toast;

final class Audio377238ErrorRunnable implements Runnable {
	final Audio377238 audio;

	Audio377238ErrorRunnable(Audio377238 audio) {
		this.audio = audio;
	}

	@Override
	public final void run(){
		// Dialog 3 is removed first, then a long toast reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
