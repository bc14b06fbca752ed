/*
 * Keeps the CacheItem of each uri in a ConcurrentHashMap. Setters create entries lazily, and
 * getters never create one. The map saves as a count followed by uri, path and downloaded triples;
 * read rebuilds each status from the flag. mergeFrom folds in another loaded map and deletes
 * duplicate files in the background, reporting each result through deleteCallback.
 */
package com.evsalix.wimbojuxsumaku;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uri to CacheItem map of one cache file. Service threads and the main thread both touch it.
 */
public class AudioCacheMap {

    /** The shared empty placeholder that a service replaces with a map of its own. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * Called on whatever thread runs setStatus; volatile so that a listener set on another thread
     * is seen.
     */
    volatile PendingLoad.Listener statusListener;
    /**
     * Read when a delete finishes, not when the merge started, so a callback set in the meantime
     * still gets the result.
     */
    volatile DeleteCallback deleteCallback;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * If two threads create the same uri at once, putIfAbsent keeps the first item and the loser
     * adopts it, so both write into one CacheItem.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            CacheItem existing = items.putIfAbsent(uri, item);
            if(existing != null) {
                item = existing;
            }
        }
        return item;
    }

    void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // Read into a local once, so a listener cleared between the check and the call cannot
        // cause a null call.
        PendingLoad.Listener listener = statusListener;
        if(listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    void setPath(String uri, String path) {
        item(uri).path = path;
    }

    void setProgress(String uri, int pct) {
        item(uri).progress = pct;
    }

    void setDownloadedFlag(String uri, boolean flag) {
        item(uri).downloaded = flag;
    }

    /**
     * Unlike the setters, this and the getters below never add an entry.
     */
    boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // Returns "" for an unknown uri; a stored path is returned as it was set.
        return item != null ? item.path : "";
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is new each time and is not stored, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache folder. The map holds no Context, so it lies in the public music storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the uri's last path segment.
     */
    String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null) {
            name = Integer.toHexString(uri.hashCode());
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes the other map's entries that this one lacks. Where both hold a downloaded file for one
     * uri at different paths, this map's file stays and the other's is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            final CacheItem theirs = entry.getValue();
            // An entry missing here takes the other map's CacheItem object itself, so both maps
            // share it.
            CacheItem ours = items.putIfAbsent(uri, theirs);
            // A delete happens only when both entries are downloaded and the paths differ; an
            // equal path would be this map's own file.
            if(ours != null && ours.downloaded && theirs.downloaded && !ours.path.equals(theirs.path)) {
                final String path = theirs.path;
                // FileDeleter is an AsyncTask, so the callback runs on the main thread after the
                // delete.
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if(callback != null) {
                            callback.onDeleteResult(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    void write(DataOutput out) throws IOException {
        // A snapshot, so the count written matches the entries written even if the map changes
        // meanwhile.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for(Map.Entry<String, CacheItem> entry : entries) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    void read(DataInput in) throws IOException {
        // A zero or negative count reads no entries.
        for(int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            // item() reuses an existing entry, so reading into a non-empty map overwrites path and
            // flag for uris it already holds.
            CacheItem item = item(uri);
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // Progress is not stored, and status comes only from the flag: downloaded gives
            // DOWNLOADED, anything else READY.
            item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
        }
    }
}
