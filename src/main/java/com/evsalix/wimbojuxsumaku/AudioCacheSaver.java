/*
 * Saves one registered AudioCacheMap to its private file on the IntentService worker thread and
 * replies with a local broadcast. It goes into the foreground on creation, and AudioCacheUpdater
 * reuses that static helper and the static write.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the registered cache map of FILENAME to that private file and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so the service goes into the foreground at once, on
     * the channel AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater posts under the same notification id, so both services show one
        // notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache").
                        setContentTitle(service.getString(R.string.status_saving_cache)).
                        setSmallIcon(android.R.drawable.stat_notify_sync).
                        build());
    }

    /**
     * MODE_PRIVATE replaces the file's contents; the stream is closed even when writing throws.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cacheMap.write(out);
        }
        finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this is done at creation, before any intent.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
        // Only a map registered with AudioCacheService is saved; with none registered, the reply
        // is ERROR and the file is untouched.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if(cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                // A write failure is only logged, and the result stays ERROR.
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries only FILENAME, which receivers use to tell the saves apart.
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
