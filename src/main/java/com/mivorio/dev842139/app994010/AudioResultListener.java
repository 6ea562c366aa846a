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
		public final void onResult(final AudioResult audioData) {
			audio.showTrackInfo(item, audioData);
		}

		@Override
		public final void onError(final String s, final int type) {
			// Only these error types keep their message
			if ((type == -3) || (type == -1)) {
    			audio.lastBadHtml = s;
    		}
		}
	}
