/*
 * Runs as an Android service that keeps the audio cache map in use, starts file downloads into it,
 * and writes the map to disk and reads it back through separate saver and loader services.
 * download() marks an item QUEUED, starts the downloader service and counts the job.
 * FileDownloaderReceiver then updates item status, sends results out as local broadcasts and, once
 * the count reaches zero, saves the map and leaves the foreground. Save and load requests are kept
 * in order through savingFilename, loadingFilename and pendingSaveFilename, so a load of a file
 * that is still being saved waits for the save to finish. A static registry lets service instances
 * and helper services share one AudioCacheMap per cache filename. The map counts as changed when
 * the last status change is newer than the last confirmed save.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements PendingLoad, so callers holding that interface can request downloads and deletes
 * directly, without sending start intents.
 */
public class AudioCacheService extends Service implements PendingLoad {

    /**
     * Cache filename of the map in cacheMap. It stays empty until switchToFile sets it. SAVE_CACHE
     * and LOAD_CACHE fall back to it when they get no name, and each download carries it so
     * replies can be matched to this map.
     */
    String currentFilename = "";

    /**
     * Uris with a download in flight. addPending creates it lazily, and the receivers set it back
     * to null once it empties, so every read must allow null. Being a set, a uri added twice is
     * held once.
     */
    private Set<String> pendingDownloads;
    /**
     * lastRequestTime is bumped on each status change and each accepted load. lastSaveTime takes
     * the start time of the last confirmed save. saveStartTime is taken when a save is started.
     * Example: a save starts at 1000, a status change comes at 1200, and SAVED arrives;
     * lastSaveTime becomes 1000, so 1200 > 1000 and the map still counts as changed.
     */
    private long lastSaveTime, lastRequestTime, saveStartTime;

    /**
     * savingFilename and loadingFilename name the save or load in flight; an empty value means
     * none. pendingSaveFilename holds a load that was asked for while that same file was still
     * being saved.
     */
    private String savingFilename, loadingFilename, pendingSaveFilename = "";

    /**
     * Set in onCreate. Every broadcast method and receiver registration needs it, so none of them
     * works before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy. The null checks in onCreate keep any of them from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it outlives a single service instance. It maps a cache filename to the
     * AudioCacheMap shared under that name. It is created on the first registration, and a
     * ConcurrentHashMap allows access from other threads.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null map removes the entry instead of storing it, since ConcurrentHashMap rejects null
     * values. A null or empty filename changes nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0) return;

        if(caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if(caches == null) return;

        if(cacheMap != null) {
            caches.put(filename,cacheMap);
        }
        else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() <= 0) return null;

        if(caches != null) {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Reads a persisted flag named "notfound_" plus the filename from this service's private
     * preferences. It defaults to false, and an empty filename always gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if(filename.length() <= 0) return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
        if(prefs == null) return false;

        return prefs.getBoolean("notfound_" + filename,false);
    }

    /**
     * Only ever writes true here, using apply(), which commits asynchronously. A null or empty
     * filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
        if(prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_" + filename,true);
        editor.apply();
    }

    /**
     * Saves the current map under currentFilename only when something changed after the last
     * confirmed save.
     */
    private void saveCurrent() {
        if(hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Refused for an empty name, a null map, or while the same file is already saving. The map is
     * put into the static registry under the filename and the intent carries only the name.
     * saveStartTime is recorded so the SAVED reply can mark exactly what was saved.
     * startForegroundService is used because the saver is started as a foreground service on newer
     * platforms.
     */
    private void startSave(String filename, AudioCacheMap updatedMap) {
        if(filename == null || filename.length() <= 0 || updatedMap == null || filename.equals(savingFilename)) return;

        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, updatedMap);

        saver.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME", filename);

        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Reuses a map already registered for the name. If there is none, a fresh map is registered
     * and a disk load is started. The load's LOADED reply comes back later through
     * AudioCacheLoaderReceiver, which accepts it only when the name equals currentFilename, as set
     * at the end here. With performDelete set, the previous map's entries are merged into the
     * reused map before it replaces cacheMap.
     */
    void switchToFile(String filename, boolean performDelete) {
        //check if someone else has the AudioCacheMap for this filename already
        AudioCacheMap newCacheMap = getCacheMap(filename);

        if(newCacheMap == null) {
            //we didn't find a cache map so make a new one
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);

            //try to load the saved one from disk if exists
            load(filename);
        }
        else {
            // A shared map may still hold callbacks into another holder, so both listeners are
            // pointed at this service before the map is used.
            newCacheMap.deleteCallback = mapListener;
            newCacheMap.statusListener = statusListener;

            if(performDelete && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Receives delete results from the map itself. A success is sent as DELETED, and a failure as
     * ERROR with a localized message that includes the path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if(success) {
                broadcastDeleted(uri,path);
            }
            else {
                broadcastErrorMessage(uri,AudioCacheService.this.getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Replaced in onCreate when it is null or the shared EMPTY_MAP, and set to null in onDestroy.
     * The delegating accessors below check it for null for that reason.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * An optional in-process observer. statusListener forwards status changes to it when it is not
     * null.
     */
    private PendingLoad.Listener listener;

    /**
     * Attached to every map this service uses. Setting lastRequestTime here makes any status
     * change mark the map as unsaved. The STATUS_CHANGE broadcast is then sent before the
     * in-process listener is told.
     */
    private PendingLoad.Listener statusListener = new PendingLoad.Listener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();

            broadcastStatus(uri,status);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri,status);
            }
        }
    };

    /**
     * Counts only downloads started by download(). Finish, cancel and error handlers decrease it
     * and clamp it at zero. Reaching zero saves the map and removes the foreground notification.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so progress updates and the foreground notification share one builder
     * and its settings. It posts to the "audio_cache" channel, which onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: a save confirmed at 500 sets lastSaveTime to 500. A status change at 700 makes this
     * true until a later save starting at 700 or later is confirmed.
     */
    private boolean hasChangedSinceSave() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Safe to call with a null uri or before any download, since both cases give false.
     */
    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null &&
                pendingDownloads.contains(uri);
    }

    private void addPending(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean downloadDefault(String uri) {
        return download(uri,false,false,null);
    }

    /**
     * Returns true when the uri is already pending, already on disk, or a download was started. It
     * returns false when there is no map, the uri is empty, or no network is available. Nothing is
     * queued in the false case.
     */
    @Override
    public boolean download(final String uri, boolean attemptOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if(isPending(uri)) {
            return true;
        }

        if(cacheMap != null && uri != null && uri.length() > 0) {
            String path;
            // Unless overwrite is requested, a file already on disk ends the request with READY
            // and ALREADY_IN_CACHE. It is neither added to pendingDownloads nor counted in
            // activeDownloads, which only downloads actually started raise.
            if(!attemptOverwrite && cacheMap.hasItem(uri)) {
                // An item known to the map still counts as a miss when its file is gone from disk,
                // and the code below then downloads it again.
                path = cacheMap.getFilePath(uri);

                if(new File(path).exists()) {
                    //broadcast already downloaded
                    cacheMap.setStatus(uri,CacheItem.Status.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI",uri);
                    broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH",path);
                    localBroadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }

            //make sure a network is available for the download
            if(NetworkUtils.isAvailable()) {
                //show the download notification and keep the service in the foreground
                Notification loadingNotification = getNotificationBuilder().
                        setContentText("").
                        build();

                // The count is raised before startForeground. Each matching finish, cancel or
                // error broadcast lowers it once.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, loadingNotification);

                // Setting QUEUED fires statusListener, which bumps lastRequestTime, so the map now
                // counts as unsaved.
                cacheMap.setStatus(uri,CacheItem.Status.QUEUED);

                //make sure the directories exist
                new File(cacheMap.getDirectory()).mkdirs();

                // The new path is stored in the map first, so getFilePath below returns the path
                // just created.
                path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);

                //create an intent with the required info to start a service that will do
                //the download
                Intent downloader = new Intent(this,FileDownloader.class);
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI",uri);
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY",autoPlay);
                // The receivers compare this name with currentFilename to tell downloads for this
                // map apart from ones for other cache files.
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.AUDIO_CACHE_FILENAME",currentFilename);
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.TIMESTAMP",System.currentTimeMillis());

                if(autoPlayIntent != null) {
                    downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY_INTENT",autoPlayIntent);
                }

                // The downloader is always sent false here. attemptOverwrite only decides whether
                // the cache-hit check above is skipped.
                downloader.putExtra("com.evsalix.wimbojuxsumaku.extra.OVERWRITE",false);
                // Responses typed text/html are listed as unacceptable for the download.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.evsalix.wimbojuxsumaku.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
                startService(downloader);

                // Added only after the downloader is started. A repeat request for the same uri
                // then returns true at the top without starting a second download.
                addPending(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any uri the map holds, even one with an empty path, where nothing else
     * happens. Returns false for a null, empty or unknown uri. An existing file is deleted
     * asynchronously. A missing file counts as deleted at once, and then no DELETED broadcast is
     * sent.
     */
    @Override
    public boolean delete(final String uri) {
        //do a normal delete, but this time broadcast the results
        if(cacheMap != null && uri != null && uri.length() > 0 && cacheMap.hasItem(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if(path != null && path.length() > 0 ) {
                File file = new File(path);
                if(file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                // After a confirmed delete the item stays in the map but is marked
                                // not downloaded and READY, so a later download fetches it again.
                                cacheMap.setDownloadedFlag(uri, false);
                                cacheMap.setStatus(uri,CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    // execute returns at once; the result arrives later through the callback
                    // above.
                    deleter.execute(path);
                    return true;
                }

                //the path given refers to a file that does not exist
                //treat as if the file delete succeeded
                cacheMap.setDownloadedFlag(uri, false);
                cacheMap.setStatus(uri,CacheItem.Status.READY);
            }
            return true;
        }

        return false;
    }

    /**
     * Does nothing for an empty name or one already loading, so a repeated request while that load
     * runs starts no second loader.
     */
    void load(String filename) {
        if(filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;

        // A load of a file still being saved waits for the saver's reply, which starts it.
        if(filename.equals(savingFilename)) {
            pendingSaveFilename = filename;
            return;
        }

        // loadingFilename is set before the loader starts, so the loader's reply can be matched,
        // and stale or foreign replies are ignored.
        Intent loader = new Intent(this,AudioCacheLoader.class);

        loader.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME",filename);

        loadingFilename = filename;
        startService(loader);

        // A deferred load that is now running no longer needs to be remembered.
        if(filename.equals(pendingSaveFilename)) {
            pendingSaveFilename = "";
        }
    }

    /**
     * Saves the current map under a given name; startSave still refuses a name that is already
     * saving.
     */
    void saveCache(String updatedFilename) {
        startSave(updatedFilename,cacheMap);
    }

    /**
     * This and the accessors below delegate to the current map. When cacheMap is null, as after
     * onDestroy, each does nothing or returns a neutral value.
     */
    public void setStatus(String uri, CacheItem.Status flag) {
        if(cacheMap != null) {
            cacheMap.setStatus(uri, flag);
        }
    }

    public boolean isCached(String uri) {
        if(cacheMap != null) {
            return cacheMap.isCached(uri);
        }

        return false;
    }

    public boolean hasItem(String uri) {
        if(cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public String getFilePath(String uri) {
        if(cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }

        return "";
    }

    public CacheItem getItem(String uri) {
        if(cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        // Returns the empty item instead of null, so callers need no null check.
        return CacheItem.empty();
    }

    public void setProgress(String uri, int pct) {
        if(cacheMap != null) {
            cacheMap.setProgress(uri, pct);
        }
    }

    public void setDownloadedFlag(String uri, boolean flag) {
        if(cacheMap != null) {
            cacheMap.setDownloadedFlag(uri, flag);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance, giving them direct access to
        // its methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: the broadcast manager must exist before the receivers below are
        // registered with it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils is given the application context here; download() relies on it through
        // NetworkUtils.isAvailable().
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // IMPORTANCE_LOW with lights, vibration and badge off keeps download progress quiet, and
        // VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //notify channel must be created for build SDK code v26+
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel mChannel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map that is missing or is the shared EMPTY_MAP is replaced by a private one with this
        // service's delete callback.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Ensures status changes on the starting map mark it as unsaved and are broadcast.
        cacheMap.statusListener = statusListener;

        //register download service broadcast receiver
        if(downloaderReceiver == null) {
            //filter to ignore everything but what we need
            IntentFilter filter = new IntentFilter("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Covers the whole download lifecycle: started, progress, done, cancelled and error.
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //register saver broadcast receiver
        if(saverReceiver == null) {
            //filter to ignore everything but what we need
            IntentFilter filter = new IntentFilter("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as an empty string so the equals checks against saver replies and new
                // save requests work before any save.
                savingFilename = "";
            }
        }

        //register loader broadcast receiver
        if(loaderReceiver == null) {
            //filter to ignore everything but what we need
            IntentFilter filter = new IntentFilter("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,filter);
                // Same for loads: empty means no load is in flight.
                loadingFilename = "";
            }
        }

        //register updater broadcast receiver
        if(updaterReceiver == null) {
            //filter to ignore everything but what we need
            IntentFilter filter = new IntentFilter("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The updater's replies report downloads written into cache files other than the
            // current one.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies arriving after this point no longer reach this
        // instance.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the saveCurrent call below start even if an earlier
            // save of the same file never replied.
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //before destroying cache save current to disk if it has changed
        saveCurrent();

        // The map may stay in the static registry after this service is gone, so its callbacks
        // into this instance are cut.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch below handles one start-intent action. Any other action just falls through
        // to the return.
        String action = intent.getAction();

        if(action.equals("com.evsalix.wimbojuxsumaku.AudioCache.action.START")) {
            //nothing to do here
        }
        else if(action.equals("com.evsalix.wimbojuxsumaku.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
            //fall back to the current cache file
            if((filename == null || filename.length() <= 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save. Without it, the save always runs.
            if(!intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.ONLY_IF_CHANGED",false) ||
                    hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.evsalix.wimbojuxsumaku.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
            //fall back to the current cache file
            if((filename == null || filename.length() <= 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Goes through load(), so a file still being saved is deferred until its save reply
            // arrives.
            load(filename);
        }
        else if(action.equals("com.evsalix.wimbojuxsumaku.AudioCache.action.SET_ITEM")) {
            //not handled
        }
        else if(action.equals("com.evsalix.wimbojuxsumaku.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");
            boolean attemptOverwrite = intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.OVERWRITE",false);
            boolean autoPlay = intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY",false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY_INTENT");

            // The download result is not reported to the sender; broadcasts report progress
            // instead.
            download(url,attemptOverwrite, autoPlay,autoPlayIntent);
        }
        else if(action.equals("com.evsalix.wimbojuxsumaku.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");

            delete(url);
        }
        // START_NOT_STICKY tells the system not to restart the service with a null intent after it
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Despite its name, the first argument is sent as the FILE extra. Callers here pass a uri.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI",url);
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI",url);
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is sent as its enum name, so receivers can turn it back with valueOf.
     */
    void broadcastStatus(String uri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.STATUS", status.name());
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILE",uri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI",url);
        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Pending bookkeeping and the download count change only for uris this
     * service still has as pending. A SAVED reply is broadcast as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.PATH");

                    // The autoplay intent is fired as soon as the entry is saved. A cancelled
                    // PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY",false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore if cancelled
                            }
                        }
                    }

                    if(isPending(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri,path);

                        // Example: with one active download, 1 becomes 0, so the map is saved and
                        // the foreground is dropped. If the count was already 0, -1 is clamped
                        // back to 0 and the same cleanup runs.
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri,path);
                    }
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.KEY");

                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.KEY");

                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A normal LOADED is accepted only for currentFilename.
     * Merge-and-delete loads are handled apart and never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // Merge-and-delete folds a cache file that is not current into the map in use.
                    // The loaded map, found in the static registry, takes in the current map's
                    // entries. It then becomes cacheMap and is registered under currentFilename.
                    // The source file is deleted, marked not found, and its name dropped from the
                    // registry. Nothing happens if the registry has no map for it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.MERGE_AND_DELETE",false);
                    if(mergeAndDelete) {
                        //merge the loaded cache into the current one, then delete the loaded file
                        boolean success = false;
                        if(filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if(newCacheMap != null) {

                                if(newCacheMap != null) {
                                    newCacheMap.deleteCallback = mapListener;
                                    newCacheMap.statusListener = statusListener;

                                    if(newCacheMap != cacheMap && cacheMap != null) {
                                        newCacheMap.mergeFrom(cacheMap);
                                    }

                                    cacheMap = newCacheMap;
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                //delete the file
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if(file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });

                                    // The delete result is ignored; the file is marked not found
                                    // whether or not removal succeeds.
                                    deleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this,filename);

                                if(filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if(success) {
                            // A merge changes the current map, so lastRequestTime is bumped to
                            // make it count as unsaved.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // performDelete=true merges the map in use into the one the registry holds
                        // for this name. If the registry has none, switchToFile calls load(),
                        // which returns at once because loadingFilename still equals this name.
                        switchToFile(filename,true);

                        if(filename.equals(pendingSaveFilename)) {
                            pendingSaveFilename = "";
                        }

                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so the load() call inside switchToFile above cannot start
                        // a second loader.
                        loadingFilename = "";
                    }
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
                // Replies for a name other than the load in flight are ignored.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.MERGE_AND_DELETE",false);

                if(mergeAndDelete) {
                    // For merge-and-delete, a missing source file is only recorded as not found;
                    // no error is broadcast.
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.MERGE_AND_DELETE",false);

                // Errors during merge-and-delete are dropped silently.
                if(mergeAndDelete) return;

                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Replies are accepted only for the name in savingFilename, so stale replies are ignored.
     * Every accepted outcome clears savingFilename and then starts the load that was waiting on
     * this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    //valid save
                    //update save/load timing trackers; a change made while the saver wrote
                    //may not be in the file, so only what preceded the save counts as saved
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);
                    // Cleared before the deferred load, otherwise load() would see the name still
                    // saving and defer it again.
                    savingFilename = "";

                    if(pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        load(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    //valid cancelled event from the audio cache saver service

                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        load(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
            else if("com.evsalix.wimbojuxsumaku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    //valid error event from the audio cache saver service
                    broadcastError();
                    savingFilename = "";

                    if(pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        load(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A broadcast counts for this service when its cache filename matches currentFilename, or when
     * the uri is in the current map. Progress is shown only in the foreground notification.
     * Completed downloads for other cache files are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra never matches, so such broadcasts count only when the current
            // map holds the uri.
            boolean isMainCacheFile = filename != null && filename.equals(currentFilename);

            //a download has started
            if ("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isMainCacheFile ||
                        cacheMap.isCached(uri))) {
                    String path = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH");

                    cacheMap.setStatus(uri,CacheItem.Status.DOWNLOADING);
                    // Also records downloads that were not started through download() here, so
                    // later events find them pending.
                    addPending(uri);

                    broadcastDownloading(uri, path);
                }
            }
            //handle the case where the download has completed
            if ("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(isMainCacheFile || cacheMap.isCached(uri)) {
                        String path = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH");

                        // The downloaded flag and DOWNLOADED status are set before anything else,
                        // so the status broadcast goes out before DOWNLOADED.
                        cacheMap.setDownloadedFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        if(intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY",false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evsalix.wimbojuxsumaku.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //ignore if cancelled
                                }
                            }
                        }

                        // Worked out before the removal below, because removing the uri would make
                        // isPending false.
                        boolean doRemove = isMainCacheFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Only downloads for this map or ones still pending lower the count. The
                        // same clamp at zero then triggers the save and the foreground stop.
                        if (doRemove && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }

                    // Runs for every completed download whose filename differs from
                    // currentFilename, including ones the current map also holds. Forwarding needs
                    // a filename, a uri and a path.
                    if(!isMainCacheFile) {
                        //this was a background download for another cache map
                        //pass the result on to the updater service
                        String path = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 && uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updater = new Intent("com.evsalix.wimbojuxsumaku.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                    getApplicationContext(),AudioCacheUpdater.class);
                            // All original extras, including any autoplay intent, are copied
                            // first. The updater also gets the filename, and the uri and path
                            // under KEY and PATH, which its SAVED reply returns.
                            updater.putExtras(intent.getExtras());

                            updater.putExtra("com.evsalix.wimbojuxsumaku.extra.AUDIO_CACHE_FILENAME",filename);
                            updater.putExtra("com.evsalix.wimbojuxsumaku.extra.KEY",uri);
                            updater.putExtra("com.evsalix.wimbojuxsumaku.extra.PATH",path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            //handle the case where global progress is updated
            else if("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && (isMainCacheFile || cacheMap.isCached(uri))) {
                    long current = intent.getLongExtra("com.evsalix.wimbojuxsumaku.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evsalix.wimbojuxsumaku.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH");

                    String title = "";
                    if(path != null) {
                        // Takes the last path segment as the notification text, trying '/' before
                        // '\\'. Example: "/data/audio/clip.mp3" gives "clip.mp3". A path with
                        // neither separator is used whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        title = (pos >= 0) ? path.substring(pos + 1) : path;
                    }

                    // Create a notification
                    Notification notification = getNotificationBuilder().
                            setContentText(title).
                            setProgress((int) total, (int) current, false).
                            build();

                    // Issue the notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            //handle the case where the global download is cancelled
            else if("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isMainCacheFile || cacheMap.isCached(uri))) {
                    // CANCELLED is set even when the count below is left alone because the uri is
                    // not pending.
                    cacheMap.setStatus(uri,CacheItem.Status.CANCELLED);

                    if(isMainCacheFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            //handle the case where the global download hits an error
            else if("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isMainCacheFile || cacheMap.isCached(uri))) {
                    // ERROR is set on the item before the broadcast, so STATUS_CHANGE goes out
                    // before the ERROR broadcast.
                    cacheMap.setStatus(uri,CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.ERROR_MESSAGE");

                    // A non-empty message is sent under ERROR_MESSAGE with the uri under FILE.
                    // Otherwise the generic error with an empty FILE is sent.
                    if(message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evsalix.wimbojuxsumaku.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }

                    // Same cleanup as for cancel. The error was already reported, so only the
                    // pending entry and the count change here.
                    if(isMainCacheFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
