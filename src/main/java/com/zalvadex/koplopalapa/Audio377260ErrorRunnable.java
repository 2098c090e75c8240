/*
 * Closes the owner's track-info progress dialog and shows a long toast saying track info could not
 * be fetched.
 */
package com.zalvadex.koplopalapa;

import android.widget.Toast;

final class Audio377260ErrorRunnable implements Runnable {
	final Audio377260 owner;

	Audio377260ErrorRunnable(Audio377260 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio377260.DIALOG_GET_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
