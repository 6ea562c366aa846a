package com.mivorio.dev842139.app994010;

/**
 * Result listener bound to one AudioItem; it forwards each result for that item to the owning
 * Audio551664.
 */
final class Audio551659$16
  implements com.mivorio.dev842139.app994010.DialogListener.ResultListener
{

    final Audio551664 this$0;
    final AudioItem val$item;

    Audio551659$16(Audio551664 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        this$0.showTrackInfo(val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only message codes -3 and -1 update the status message; all others are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
