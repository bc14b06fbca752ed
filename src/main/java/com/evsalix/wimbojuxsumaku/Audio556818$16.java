package com.evsalix.wimbojuxsumaku;

/**
 * Listener that routes stream info to the track info display and keeps only some error reasons.
 */
final class Audio556818$16 implements ShoutcastInfoReader.StreamListener {
	final Audio556818 outer;
   	final AudioItem item;

   	Audio556818$16(Audio556818 audio, AudioItem audioItem) {
      	outer = audio;
      	item = audioItem;
   	}


	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onStreamError(final String reason, final int kind) {
		// Only kinds -3 and -1 keep the reason in lastBadHtml; other error kinds are ignored.
		if (kind == -3 || kind == -1) {
			outer.lastBadHtml = reason;
		}
	}
}
