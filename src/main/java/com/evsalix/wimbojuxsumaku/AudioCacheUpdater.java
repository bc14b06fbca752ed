/*
 * Records one finished download in a cache file on the IntentService worker thread. It prefers the
 * map registered with AudioCacheService, falls back to the file, then to a new map, and writes the
 * result back. It replies with all the extras of its start intent.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and writes that file.
 * Replies SAVED or ERROR with the extras of its start intent.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped, and no reply is sent.
        if(intent == null ||
                !"com.evsalix.wimbojuxsumaku.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.KEY");
        String result = "ERROR";
        try {
            // Using the registered map makes the change visible in memory as well as on disk.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if(cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map; any other read failure skips to ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.PATH"));
            cacheMap.setDownloadedFlag(key, true);
            // setStatus also notifies the map's statusListener, if any, on this worker thread.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, not only this entry.
            AudioCacheSaver.write(this, filename, cacheMap);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras are copied, so receivers can match the KEY and PATH they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
