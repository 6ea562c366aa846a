/*
 * Closes dialog 3 on the Audio551664 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551677ErrorRunnable implements Runnable {
	final Audio551664 audio;

	Audio551677ErrorRunnable(Audio551664 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
