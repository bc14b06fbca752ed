/*
 * Downloads one uri per intent, on the IntentService worker thread, one intent at a time. It
 * broadcasts DOWNLOADING, then PROGRESS per chunk, and ends with DOWNLOADED, ERROR or CANCELLED. A
 * partial file is removed on cancel, and after an I/O error once it was opened. The connection is
 * always disconnected.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries all the extras of the start intent.
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread in onDestroy and checked by the worker before each chunk; volatile so
     * the worker sees it.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        File file = new File(intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.TO_PATH"));
        OutputStream out = null;
        HttpURLConnection connection = null;

        // Sent before connecting, so a receiver learns of the start even if the connection fails.
        broadcast(intent, "DOWNLOADING", null);
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.evsalix.wimbojuxsumaku.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Only 200 counts as success; for example, a 404 ends with the message "HTTP 404 "
            // followed by the server's reason text.
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.evsalix.wimbojuxsumaku.extra.UNACCEPTABLE_MIME_TYPES");
            if(contentType != null && unacceptable != null) {
                for(String mimeType : unacceptable) {
                    // A prefix match, so "text/html" rejects "text/html; charset=utf-8".
                    if(contentType.startsWith(mimeType)) {
                        broadcast(intent, "ERROR", "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long current = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for(int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                // Checked before each write, so cancelling discards the partial file rather than
                // finishing it.
                if(destroyed) {
                    out.close();
                    file.delete();
                    broadcast(intent, "CANCELLED", null);
                    return;
                }
                out.write(buffer, 0, count);
                current += count;

                // One broadcast per chunk of at most 8192 bytes; a 1 MiB body sends at least 128.
                Intent progress = broadcastIntent(intent, "PROGRESS");
                progress.putExtra("com.evsalix.wimbojuxsumaku.extra.PROGRESS_BYTES", current);
                progress.putExtra("com.evsalix.wimbojuxsumaku.extra.TOTAL_BYTES", total);
                LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
            }
            out.close();
            broadcast(intent, "DOWNLOADED", null);
        }
        catch(IOException e) {
            // The file is deleted only if it was opened, so an error before opening leaves the
            // path untouched.
            if(out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    //the file is deleted anyway
                }
                file.delete();
            }
            broadcast(intent, "ERROR", e.toString());
        }
        finally {
            if(connection != null) {
                // Runs on every exit, including the early returns for status and content type.
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent startIntent, String name) {
        Intent broadcast = new Intent("com.evsalix.wimbojuxsumaku.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras go into every broadcast, so a receiver can match its own download.
        broadcast.putExtras(startIntent);
        return broadcast;
    }

    private void broadcast(Intent startIntent, String name, String errorMessage) {
        Intent broadcast = broadcastIntent(startIntent, name);
        if(errorMessage != null) {
            broadcast.putExtra("com.evsalix.wimbojuxsumaku.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
