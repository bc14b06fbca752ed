/*
 * Defines the app's immutable playlist and two builders for it. PlaylistFile reads and writes a
 * binary playlist file, and PlaylistExpander assembles one from parallel string arrays. Both hold
 * a volatile state that another thread can set to CANCELLED; their loops check it before each item
 * and then leave the state as it is.
 */
package com.evsalix.wimbojuxsumaku;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's playlist: its items and the playback state that goes with them.
 */
public class Playlist {
	final String id;
	final String name;
	final int currentIndex;
	final boolean repeat;
	final boolean shuffle;
	final long position;
	final List<AudioItem> items;

	/**
	 * Copies the fields of a loaded file.
	 */
	Playlist(final PlaylistFile playlistFile, final Context context) {
		this(playlistFile.id, playlistFile.name, playlistFile.currentIndex, playlistFile.repeat,
				playlistFile.shuffle, playlistFile.position, playlistFile.items);
	}

	private Playlist(final String id, final String name, final int currentIndex, final boolean repeat,
			final boolean shuffle, final long position, final List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.currentIndex = currentIndex;
		this.repeat = repeat;
		this.shuffle = shuffle;
		this.position = position;
		// Copied and then wrapped, so later changes to the source list, such as an expander adding
		// items, never show here.
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}


	/**
	 * A playlist as it is stored in the app's private file system.
	 */
	static class PlaylistFile {
		enum State { IDLE, WORKING, DONE, FAILED, CANCELLED }

		/** Marks a file as a playlist. */
		private static final int MAGIC = 0x504c5331;

		/**
		 * Volatile so that a cancel set from another thread stops the item loop in load.
		 */
		volatile State state = State.IDLE;
		/**
		 * Set by load from the file and by write to the current time.
		 */
		long savedTimeMillis;
		private String id = "";
		private String name = "";
		private int currentIndex;
		private boolean repeat;
		private boolean shuffle;
		private long position;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistFile() {
		}

		PlaylistFile(final Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			currentIndex = playlist.currentIndex;
			repeat = playlist.repeat;
			shuffle = playlist.shuffle;
			position = playlist.position;
			items.addAll(playlist.items);
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, a cut-off one IOException.
		 * Ends DONE, FAILED for a file that is no playlist, or as it is once cancelled.
		 */
		void load(final Context context, final String filename) throws IOException {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// A file without the marker ends FAILED, and every field keeps its default.
				if (in.readInt() != MAGIC) {
					state = State.FAILED;
					return;
				}
				savedTimeMillis = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				currentIndex = in.readInt();
				repeat = in.readBoolean();
				shuffle = in.readBoolean();
				position = in.readLong();
				// Cancelling between items keeps the items read so far, and the state stays
				// CANCELLED.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					// Java evaluates arguments left to right, so the four reads match the write
					// order: file, title, description, type.
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = State.DONE;
				}
			}
			finally {
				in.close();
			}
		}

		void write(final DataOutputStream out) throws IOException {
			// The save time is taken anew on every write, before the header.
			savedTimeMillis = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeLong(savedTimeMillis);
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeInt(currentIndex);
			out.writeBoolean(repeat);
			out.writeBoolean(shuffle);
			out.writeLong(position);
			// This layout must stay in step with load: header fields first, then the count, then
			// four strings per item.
			out.writeInt(items.size());
			for (AudioItem item : items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.type);
			}
		}
	}


	/**
	 * Builds a playlist from the parallel arrays of files, titles, descriptions and track types.
	 */
	static class PlaylistExpander {
		enum eWorkState { IDLE, WORKING, DONE, CANCELLED }

		/**
		 * Volatile so that cancel from another thread stops the loop in expand.
		 */
		volatile eWorkState workState = eWorkState.IDLE;
		private final String id;
		private final String name;
		/**
		 * Never set in this class, so a built playlist has index 0, no repeat, no shuffle and
		 * position 0.
		 */
		int currentIndex;
		boolean repeat;
		boolean shuffle;
		long position;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			workState = eWorkState.CANCELLED;
		}

		boolean isCancelled() {
			return workState == eWorkState.CANCELLED;
		}

		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			// The bound comes from files, so titles, descriptions and trackTypes must each be at
			// least as long, or indexing throws.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				workState = eWorkState.DONE;
			}
			// Returns itself so a caller can chain toPlaylist.
			return this;
		}

		Playlist toPlaylist() {
			// Can be called at any state; it copies the items gathered so far, even after a
			// cancel.
			return new Playlist(id, name, currentIndex, repeat, shuffle, position, items);
		}
	}
}
