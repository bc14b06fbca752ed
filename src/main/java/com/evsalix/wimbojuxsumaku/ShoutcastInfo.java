/*
 * Holds what one stream announced about itself and joins the non-empty values into text, stream
 * title first and one value per line.
 */
package com.evsalix.wimbojuxsumaku;

/**
 * What a Shoutcast or Icecast stream tells of itself in its icy headers and metadata.
 */
class ShoutcastInfo {
	final String name;
	final String genre;
	final String url;
	final String bitrate;
	final String streamTitle;

	ShoutcastInfo(final String name, final String genre, final String url, final String bitrate,
			final String streamTitle) {
		this.name = name;
		this.genre = genre;
		this.url = url;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * The text the track info shows: the values given, one a line.
	 */
	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder();
		for (String value : new String[] { streamTitle, name, genre, url,
				bitrate == null ? null : bitrate + " kbps" }) {
			// Empty values are skipped as well, such as the empty stream title used when no
			// metadata block was read.
			if (value != null && value.length() > 0) {
				// A newline goes only before the second and later values, so the text never starts
				// or ends with a blank line.
				text.append(text.length() > 0 ? "\n" : "").append(value);
			}
		}
		return text.toString();
	}
}
