package com.mivorio.dev842139.app994010;

/**
 * Hands the info result for one item back to Audio551664.
 */
final class Audio551654$16 implements DialogListener.ResultListener
{
	final /* synthetic */ Audio551664	this$0;
	final /* synthetic */ AudioItem			item;

    Audio551654$16(final Audio551664 audio551654, final AudioItem audioItem) {
        this.this$0 = audio551654;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final AudioResult result) {
        this.this$0.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int n) {
        // Only codes -3 and -1 keep the message; other error codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = errorMessage;
        }
    }
}
