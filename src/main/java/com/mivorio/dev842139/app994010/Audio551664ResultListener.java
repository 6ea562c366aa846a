/*
 * Ties one AudioItem to its Audio551664: results go to showTrackInfo for that item, and errors
 * with code -3 or -1 are recorded.
 */
package com.mivorio.dev842139.app994010;

final class Audio551664ResultListener implements DialogListener.ResultListener {
    final Audio551664 owner;
    final AudioItem track;

    Audio551664ResultListener(Audio551664 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // The result is shown against the stored track, not the owner's pendingItem.
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the failed address in lastBadHtml. Other codes are
        // ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

}
