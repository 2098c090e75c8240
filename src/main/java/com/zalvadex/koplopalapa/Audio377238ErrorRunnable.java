package com.zalvadex.koplopalapa;

import android.widget.Toast;

final class Audio377238ErrorRunnable implements Runnable {
	final Audio377238 audio;

	Audio377238ErrorRunnable(Audio377238 audio) {
		this.audio = audio;
	}

	@Override
	public final void run(){
		// The progress dialog is removed first, then a long toast reports the failure.
		audio.removeDialog(Audio377238.DIALOG_FETCHING_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
