package com.mivorio.dev842139.app994010;

final class Audio551677ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio551677 audio;

	Audio551677ShowInfoRunnable(Audio551677 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description, with artist, album, year and shoutcast
		// left blank.
		audio.removeDialog(3);
		Audio551677.resetTrackInfo(audio);
		Audio551677.hideTrackInfoViews(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio551677.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
