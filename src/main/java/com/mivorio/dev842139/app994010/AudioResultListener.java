package com.mivorio.dev842139.app994010;

/**
 * Forwards MediaRetriever results for one item to Audio551633. Error types other than the two kept
 * below are dropped silently.
 */
final class AudioResultListener implements MediaRetriever.ResultListener {
		private final Audio551633 audio;
		private final AudioItem item;
		
		AudioResultListener(final Audio551633 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(final AudioData audioData) {
			audio.onAudioDataRetrieved(item, audioData);
		}

		@Override
		public final void onError(final String s, final int type) {
			// Only these error types keep their message
			if ((type == -3) || (type == -1)) {
    			audio.lastErrorMessage = s;
    		}
		}
	}
