package com.mivorio.dev842139.app994010;

/**
 * Forwards DialogListener results for one item to Audio551664. Error types other than the two kept
 * below are dropped silently.
 */
final class AudioResultListener implements DialogListener.ResultListener {
		private final Audio551664 audio;
		private final AudioItem item;
		
		AudioResultListener(final Audio551664 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(final AudioResult result) {
			audio.showTrackInfo(item, result);
		}

		@Override
		public final void onError(final String url, final int code) {
			// Only these error codes keep their address
			if ((code == -3) || (code == -1)) {
    			audio.lastBadHtml = url;
    		}
		}
	}
