package com.mivorio.dev842139.app994010;

final class Audio551649ResultListener implements DialogListener.ResultListener {
    final Audio551649 outer;
    final AudioItem item;

    Audio551649ResultListener(final Audio551649 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult ar) {
        outer.showTrackInfo(item, ar);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        // Only status codes -3 and -1 store the message, the address whose status page failed.
        if (statusCode == -3 || statusCode == -1) {
            outer.lastBadHtml = message;
        }
        outer.showTrackInfo(item, AudioResult.empty());
    }
}
