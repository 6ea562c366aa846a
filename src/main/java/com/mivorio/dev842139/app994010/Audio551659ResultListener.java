/*
 * Holds one AudioItem and its owning Audio551664. A result is passed to showTrackInfo for that
 * item, and an error code of -3 or -1 stores the failing address in the owner's lastBadHtml.
 */
package com.mivorio.dev842139.app994010;

/**
 * Result listener bound to one AudioItem; it forwards each result for that item to the owning
 * Audio551664.
 */
final class Audio551659ResultListener
  implements com.mivorio.dev842139.app994010.DialogListener.ResultListener
{

    final Audio551664 owner;
    final AudioItem item;

    Audio551659ResultListener(Audio551664 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the address; all others are ignored.
        if (code == -3 || code == -1)
        {
            // A later error with code -3 or -1 overwrites the address stored here.
            owner.lastBadHtml = url;
        }
    }
}
