package com.mivorio.dev842139.app994010;

/**
 * Passes a retriever result for one item on to Audio551677.showTrackInfo.
 */
final class Audio551677ResultListener implements TrackInfoRetriever.ResultListener {
	final AudioItem item;
	final Audio551677 audio;

	Audio551677ResultListener(Audio551677 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult audioResult) {
		Audio551677.showTrackInfo(this.audio, this.item, audioResult);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// keep the response of a failed lookup
		if((responseCode == -3)
				|| (responseCode == -1)) {
			// Other response codes leave the previously kept html in place.
			this.audio.lastBadHtml = html;
		}
	}
}
