package com.mivorio.dev842139.app994010;

/**
 * Passes a status result for one item on to Audio551664.showTrackInfo.
 */
final class Audio551677ResultListener implements DialogListener.ResultListener {
	final AudioItem item;
	final Audio551664 audio;

	Audio551677ResultListener(Audio551664 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult audioResult) {
		this.audio.showTrackInfo(this.item, audioResult);
	}

	@Override
	public final void onError(String url, int code) {
		// keep the address of a failed lookup
		if((code == -3)
				|| (code == -1)) {
			// Other codes leave the previously kept address in place.
			this.audio.lastBadHtml = url;
		}
	}
}
