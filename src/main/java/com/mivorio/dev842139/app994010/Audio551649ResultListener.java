/*
 * Passes the result of a request for one AudioItem to showTrackInfo on the outer Audio551649,
 * whether the request succeeded or failed.
 */
package com.mivorio.dev842139.app994010;

final class Audio551649ResultListener implements DialogListener.ResultListener {
    final Audio551649 outer;
    final AudioItem item;

    Audio551649ResultListener(final Audio551649 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 store the address whose status page failed.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
        // Failure still goes through showTrackInfo, with an empty result in place of real data.
        outer.showTrackInfo(item, AudioResult.empty());
    }
}
