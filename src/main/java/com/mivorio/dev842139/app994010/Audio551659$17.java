package com.mivorio.dev842139.app994010;

/**
 * Replaces dialog 3 with dialog 2 and fills the dialog fields from the fetched track info and the
 * item.
 */
final class Audio551659$17
  implements com.mivorio.dev842139.app994010.TrackInfoListener
{

    final Audio551659 this$0;
    final AudioItem val$item;

    Audio551659$17(Audio551659 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio551659.access$5300(this$0);
        this$0.dialogUrl = val$item.url;
        // Without track info, title, artist and album become empty strings rather than null.
        if (trackinfo != null)
        {
            this$0.dialogTitle = trackinfo.title;
            this$0.dialogArtist = trackinfo.artist;
            this$0.dialogAlbum = trackinfo.album;
        } else
        {
            this$0.dialogTitle = "";
            this$0.dialogArtist = "";
            this$0.dialogAlbum = "";
        }
        // The comment always starts empty, whatever the track info holds.
        this$0.dialogComment = "";
        this$0.dialogFilename = val$item.filename;
        Audio551659.access$5100(this$0);
        this$0.dialogPending = true;
        Audio551659.access$5500(this$0);
        this$0.showDialog(2);
    }
}
