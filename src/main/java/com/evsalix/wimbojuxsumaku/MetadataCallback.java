/*
 * Delivers the tags of a file read by TrackMetadata.
 */
package com.evsalix.wimbojuxsumaku;

/**
 * Receives a file's tags on the main thread; null when the file has no readable tag.
 */
interface MetadataCallback {
	void onMetadata(TrackMetadata metadata);
}
