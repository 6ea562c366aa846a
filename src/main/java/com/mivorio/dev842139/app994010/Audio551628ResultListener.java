/*
 * Binds one AudioItem to its Audio551664: results go to showTrackInfo for that item, and errors
 * with code -3 or -1 are recorded in lastBadHtml.
 */
package com.mivorio.dev842139.app994010;

final class Audio551628ResultListener implements DialogListener.ResultListener {
    final Audio551664 outer;
    final AudioItem audioItem;

    Audio551628ResultListener(Audio551664 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        // The stored item is passed along, so the owner shows the result for the item this
        // listener was made for.
        this.outer.showTrackInfo(this.audioItem, audioResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the address. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
