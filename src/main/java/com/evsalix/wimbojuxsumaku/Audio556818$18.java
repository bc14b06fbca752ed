package com.evsalix.wimbojuxsumaku;

final class Audio556818$18 implements Runnable {
	final Audio556818 outer;
   	final AudioItem item;

   	Audio556818$18(Audio556818 audio, AudioItem audioItem) {
      	outer = audio;
      	item = audioItem;
   	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelCheckToRemoveGettingTrackInfoDialog();
		outer.nukeTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.displayTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
