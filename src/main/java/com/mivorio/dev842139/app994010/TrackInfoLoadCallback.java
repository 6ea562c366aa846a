package com.mivorio.dev842139.app994010;

/**
 * Fills the owner's track info fields and then shows dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio551647 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio551647 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// dialog 3 shows loading progress, dialog 2 shows the track info
		owner.removeDialog(3);
		Audio551647.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Genre is always blank, even when TrackInfo is present.
		owner.trackInfoGenre = "";
		owner.trackInfoDescription = item.description;

		Audio551647.access$5100(owner);
		owner.showTrackInfo = true;
		Audio551647.access$5500(owner);
		owner.showDialog(2);
	}
}
