/*
 * Holds one immutable playlist entry; PlaylistFile writes its four strings as file, title,
 * description, type.
 */
package com.evsalix.wimbojuxsumaku;

/**
 * One entry of a playlist. The type is "stream" for a live radio stream, "file" for an audio file.
 */
class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(final String file, final String title, final String description, final String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
