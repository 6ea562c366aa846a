/*
 * Dismisses dialog 3 on the given Audio551664, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
		private final Audio551664 audio;

		AudioTrackInfoErrorRunnable(final Audio551664 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
