package com.mivorio.dev842139.app994010;

final class Audio551649ResultListener implements AudioResultTask.ResultListener {
    final Audio551649 outer;
    final AudioItem item;

    Audio551649ResultListener(final Audio551649 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult ar) {
        outer.handleAudioResult(item, ar);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        // Only status codes -3 and -1 store the message. All other errors are ignored here.
        if (statusCode == -3 || statusCode == -1) {
            outer.errorMessage = message;
        }
    }
}
