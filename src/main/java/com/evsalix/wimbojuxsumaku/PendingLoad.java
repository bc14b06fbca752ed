/*
 * Declares the cache's download and delete operations and the listener for status changes.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.PendingIntent;

/**
 * Downloads into and deletes from the audio cache.
 */
public interface PendingLoad {

    boolean download(String uri, boolean attemptOverwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String uri);

    interface Listener {
        /**
         * AudioCacheMap.setStatus calls this on the thread that changed the status.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
