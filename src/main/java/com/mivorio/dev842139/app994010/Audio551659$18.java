package com.mivorio.dev842139.app994010;

/**
 * Same path as Audio551659$17 but without track info: every text field is blank, and only the
 * item's URL and filename are kept.
 */
final class Audio551659$18
    implements Runnable
{

    final Audio551659 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio551659.access$5300(this$0);
        Audio551659.access$5500(this$0);
        this$0.dialogUrl = val$item.url;
        this$0.dialogTitle = "";
        this$0.dialogArtist = "";
        this$0.dialogAlbum = "";
        this$0.dialogComment = "";
        this$0.dialogFilename = val$item.filename;
        Audio551659.access$5100(this$0);
        this$0.dialogPending = true;
        this$0.showDialog(2);
    }

    Audio551659$18(Audio551659 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
