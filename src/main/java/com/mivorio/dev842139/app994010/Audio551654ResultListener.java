/*
 * Binds one AudioItem to its Audio551664. A result is passed to showTrackInfo for that item, and
 * an error with code -3 or -1 stores the failing address in lastBadHtml.
 */
package com.mivorio.dev842139.app994010;

/**
 * Hands the info result for one item back to Audio551664.
 */
final class Audio551654ResultListener implements DialogListener.ResultListener
{
	final Audio551664	owner;
	final AudioItem			item;

    Audio551654ResultListener(final Audio551664 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final AudioResult result) {
        // The result is shown for the item this listener was built with, not for the owner's
        // current pendingItem.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the address; other error codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
