/*
 * Holds one cache entry; every field is volatile because service threads write it while the main
 * thread reads it.
 */
package com.evsalix.wimbojuxsumaku;

/**
 * One cached uri: the file it is downloaded to and how far that has come.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String path = "";
    volatile Status status = Status.READY;
    volatile boolean downloaded;
    volatile int progress;

    /** An item with no file. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
