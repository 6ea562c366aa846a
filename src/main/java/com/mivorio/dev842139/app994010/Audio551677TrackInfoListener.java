package com.mivorio.dev842139.app994010;

final class Audio551677TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio551677 audio;

	Audio551677TrackInfoListener(Audio551677 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio551677.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty; the title and description always
		// come from the item.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields must all be set before this call.
		Audio551677.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio551677.hideTrackInfoViews(audio);
		audio.showDialog(2);
	}
}
