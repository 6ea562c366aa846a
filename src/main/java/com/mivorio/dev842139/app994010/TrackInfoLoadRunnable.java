package com.mivorio.dev842139.app994010;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and genre are
 * always blank.
 */
final class TrackInfoLoadRunnable implements Runnable
{
	final Audio551647 owner;
	final AudioItem item;

	TrackInfoLoadRunnable(Audio551647 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		// dialog 3 shows loading progress, dialog 2 shows the track info
		owner.removeDialog(3);
		Audio551647.access$5300(owner);
		Audio551647.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoGenre = "";
		owner.trackInfoDescription = item.description;

		Audio551647.access$5100(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
