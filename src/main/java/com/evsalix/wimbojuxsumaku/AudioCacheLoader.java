/*
 * Loads one private audio cache file into a fresh AudioCacheMap on the IntentService worker
 * thread. It registers the map with AudioCacheService and replies with a local broadcast. The
 * static read is shared with AudioCacheUpdater.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache map, registers it and replies LOADED,
 * FILE_NOT_FOUND or ERROR. Every reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Static so that AudioCacheUpdater can read a file without this service. The map gets no
     * delete callback, and the stream is closed even when reading throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            cacheMap.read(in);
            return cacheMap;
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent; nothing is sent then.
        if(intent == null) return;

        String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
        String result;
        try {
            // The map is registered only after a complete read. FileNotFoundException is an
            // IOException, so it must be caught before the general case.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // The action ends in the result word, so receivers match LOADED, FILE_NOT_FOUND or ERROR
        // by action.
        Intent broadcast = new Intent("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME", filename);
        // Copied through from the start intent; false when the start intent lacks it.
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
