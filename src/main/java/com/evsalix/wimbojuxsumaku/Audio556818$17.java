package com.evsalix.wimbojuxsumaku;

final class Audio556818$17 implements MetadataCallback {
	final Audio556818 outer;
   	final AudioItem item;

   	Audio556818$17(Audio556818 audio, AudioItem audioItem) {
      	outer = audio;
      	item = audioItem;
   	}


	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.cancelCheckToRemoveGettingTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// A null metadata still opens the dialog, with artist, album and year blanked so no values
		// from an earlier track remain.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else  {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.displayTrackInfo();
		outer.showingTrackInfo = true;
		outer.nukeTrackInfo();
		outer.showDialog(2);
	}
}
