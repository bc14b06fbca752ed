/*
 * Reads an MP3 file's tags off the main thread and delivers the result on it. read starts a thread
 * that runs readTags, then posts the outcome to the main looper, so the callback always runs later
 * and never inside read.
 */
package com.evsalix.wimbojuxsumaku;

import android.os.Handler;
import android.os.Looper;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The artist, album and year of an MP3 file, from its ID3v2 tag or else its ID3v1 tag.
 */
class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	/**
	 * Also takes the ID3v2 tag, which mp3agic's ID3v2 type extends from ID3v1, so both tag kinds
	 * fill the same three fields.
	 */
	private TrackMetadata(final ID3v1 tag) {
		artist = tag.getArtist();
		album = tag.getAlbum();
		year = tag.getYear();
	}

	/**
	 * Reads the tags of the file at path on a background thread; the callback runs on the main
	 * thread.
	 */
	static void read(final String path, final MetadataCallback callback) {
		// The handler is bound to the main looper rather than the caller's, so read works from any
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final TrackMetadata metadata = readTags(path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onMetadata(metadata);
					}
				});
			}
		}).start();
	}

	private static TrackMetadata readTags(final String path) {
		try {
			final Mp3File mp3File = new Mp3File(path);
			// When a file has both tags, the ID3v2 values win.
			if (mp3File.hasId3v2Tag()) {
				return new TrackMetadata(mp3File.getId3v2Tag());
			}
			if (mp3File.hasId3v1Tag()) {
				return new TrackMetadata(mp3File.getId3v1Tag());
			}
		}
		catch (IOException | UnsupportedTagException | InvalidDataException e) {
			e.printStackTrace();
		}
		// Null reaches the callback when the file has no tag or cannot be parsed.
		return null;
	}
}
