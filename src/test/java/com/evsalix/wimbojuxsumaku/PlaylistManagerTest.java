/*
 * Checks the playlist manager intent service under Robolectric by driving its SAVE, LOAD, EXPAND
 * and CANCEL actions and reading the broadcasts it sends back. Each test sets the service's static
 * current playlist and builds intents with FILENAME and other extras. It then runs them through
 * run(), which handles one intent, lets Host deliver pending broadcasts and reduces the latest one
 * to an "action status" string. State carries over between calls within a test: the static current
 * playlist, files in the app's file directory and the STATUS entry in the service's
 * SharedPreferences. setUp resets Host before registering for broadcasts.
 */
package com.evsalix.wimbojuxsumaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are both built from this prefix plus "action." or "broadcast." and a
     * name, while extras use the separate literal EXTRA prefix.
     */
    private static final String PREFIX = Audio556818_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.evsalix.wimbojuxsumaku.PlaylistManager.extra.";

    /**
     * Holds the captured broadcasts in arrival order; tests read the newest from the end, or a
     * remembered index when one intent sends several.
     */
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Registers only the five broadcasts the service can answer with, after reset.
        received = Host.receive(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private static Intent intent(String action, String filename) {
        // An explicit intent aimed at the service class, with no data Uri; the action name is
        // appended to PREFIX + "action.".
        Intent intent = new Intent(PREFIX + "action." + action, null, Host.app(), Audio556818_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent through the service and returns the last broadcast, its action and status. */
    private String run(Intent intent) {
        // handleIntent runs the intent on the test thread, and Host.idle then delivers the
        // broadcasts it queued. If nothing arrived, get(-1) throws IndexOutOfBoundsException.
        Robolectric.buildIntentService(Audio556818_PlaylistManager.class, intent).create().handleIntent();
        Host.idle();
        Intent last = received.get(received.size() - 1);
        // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
        // "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND". A missing STATUS becomes "null" through
        // string concatenation.
        return last.getAction().substring(PREFIX.length()) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist sample() {
        // The four arrays are parallel, so item i takes file, title, description and type from
        // index i.
        return new Playlist.PlaylistExpander("id1", "Mine").expand(new String[] {"http://a/1", "http://a/2"},
                new String[] {"One", "Two"}, new String[] {"d1", "d2"}, new String[] {"stream", "file"}).toPlaylist();
    }

    private static String[] flatten(Playlist playlist) {
        // Item i fills slots 4i to 4i+3, so the two-item sample gives eight strings. Playlists
        // compare by field content rather than by object identity.
        String[] flat = new String[playlist.items.size() * 4];
        for (int i = 0; i < playlist.items.size(); i++) {
            AudioItem item = playlist.items.get(i);
            System.arraycopy(new String[] {item.file, item.title, item.description, item.type}, 0, flat, i * 4, 4);
        }
        return flat;
    }

    @Test
    public void saveWritesWhatLoadReadsBack() {
        Playlist saved = sample();
        Audio556818_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("broadcast.PLAYLIST_SAVED null", run(intent("SAVE", "list")));

        // Clearing the current playlist makes sure the loaded one really came from the file.
        Audio556818_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED null", run(Audio556818_PlaylistManager.createLoadIntent(Host.app(), "list")));
        Playlist loaded = Audio556818_PlaylistManager.getCurrentPlaylist();
        assertEquals("id1", loaded.id);
        assertEquals("Mine", loaded.name);
        assertArrayEquals(flatten(saved), flatten(loaded));
        // Loading also hands the same playlist to AudioService.playlist.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void expandFromResourcesThenSave() {
        // The empty playlist supplies the id; the expanded result keeps "id2".
        Audio556818_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id2", "Shipped").toPlaylist());
        Intent expand = intent("EXPAND", "shipped")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("broadcast.PLAYLIST_SAVED null", run(expand));
        // Index 0 shows that PLAYLIST_EXPANDED is sent before the PLAYLIST_SAVED that ends the
        // run.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());

        Resources resources = Host.app().getResources();
        Playlist expanded = Audio556818_PlaylistManager.getCurrentPlaylist();
        assertEquals("id2", expanded.id);
        assertEquals("stream", expanded.items.get(0).type);
        assertEquals(resources.getStringArray(R.array.playlist_files)[1], expanded.items.get(1).file);
        assertEquals(resources.getStringArray(R.array.playlist_titles)[1], expanded.items.get(1).title);
        assertEquals(expanded, AudioService.playlist);

        Audio556818_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED null", run(Audio556818_PlaylistManager.createLoadIntent(Host.app(), "shipped")));
        assertArrayEquals(flatten(expanded), flatten(Audio556818_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        // A missing file gives NOT_LOADED NOT_FOUND, but an empty filename gives an ERROR
        // broadcast instead.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", run(Audio556818_PlaylistManager.createLoadIntent(Host.app(), "none")));
        assertEquals("broadcast.ERROR ERROR_LOADING", run(Audio556818_PlaylistManager.createLoadIntent(Host.app(), "")));

        Audio556818_PlaylistManager.setCurrentPlaylist(sample());
        run(intent("SAVE", "old"));
        Audio556818_PlaylistManager.setCurrentPlaylist(null);
        // Sleeping past the 5 ms max age makes the just-saved file count as stale.
        Thread.sleep(20);
        Intent stale = intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", run(stale));
        // Without a max age the one-day default applies, and the file is fresh.
        assertEquals("broadcast.PLAYLIST_LOADED null", run(intent("LOAD", "old")));

        File file = Host.app().getFileStreamPath("old");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Cutting the file to half its bytes gives ERROR_LOADING, still under PLAYLIST_NOT_LOADED.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", "old")));

        FileOutputStream out = Host.app().openFileOutput("text", Context.MODE_PRIVATE);
        out.write("no playlist here".getBytes("UTF-8"));
        out.close();
        // A readable file that holds no playlist reports LOADING as its status, unlike the
        // truncated one.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED LOADING", run(intent("LOAD", "text")));
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // With no current playlist, both EXPAND and SAVE answer with ERROR.
        assertEquals("broadcast.ERROR ERROR_EXPANDING", run(intent("EXPAND", "x")));
        assertEquals("broadcast.ERROR ERROR_SAVING", run(intent("SAVE", "x")));
        Audio556818_PlaylistManager.setCurrentPlaylist(sample());
        assertEquals("broadcast.ERROR ERROR_SAVING", run(intent("SAVE", "")));
        // No file named "x" was written by either failed save.
        assertFalse(Host.app().getFileStreamPath("x").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio556818_PlaylistManager.setCurrentPlaylist(sample());
        run(intent("SAVE", "list"));

        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, Host.app(), Audio556818_PlaylistManager.class);
        Audio556818_PlaylistManager service =
                Robolectric.buildIntentService(Audio556818_PlaylistManager.class, cancel).create().get();
        // CANCEL goes to onStartCommand on this one instance, and the later onHandleIntent calls
        // on the same instance find the cancellation already set.
        service.onStartCommand(cancel, 0, 1);

        Audio556818_PlaylistManager.setCurrentPlaylist(null);
        service.onHandleIntent(Audio556818_PlaylistManager.createLoadIntent(Host.app(), "list"));
        Host.idle();
        assertEquals(PREFIX + "broadcast.ERROR", received.get(received.size() - 1).getAction());
        assertEquals("CANCELLED_LOADING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves the current playlist null.
        assertNull(Audio556818_PlaylistManager.getCurrentPlaylist());

        Audio556818_PlaylistManager.setCurrentPlaylist(sample());
        // Remembers the count so the first broadcast from the expand is read, not the last.
        int before = received.size();
        service.onHandleIntent(intent("EXPAND", "list"));
        Host.idle();
        assertEquals("CANCELLED_EXPANDING", received.get(before).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // After a failed expand, no stored status marks work in progress, so all three queries are
        // false.
        run(intent("EXPAND", "x"));
        assertFalse(Audio556818_PlaylistManager.isExpanding(Host.app()));
        assertFalse(Audio556818_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertFalse(Audio556818_PlaylistManager.isSavingOrExpanding(Host.app()));

        for (String status : new String[] {"LOADING", "EXPANDING", "SAVING"}) {
            Host.app().getSharedPreferences("com.evsalix.wimbojuxsumaku.Audio556818.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status).commit();
            // Each query is true only for the statuses it names; for example, SAVING gives false,
            // false, true.
            assertEquals(status.equals("EXPANDING"), Audio556818_PlaylistManager.isExpanding(Host.app()));
            assertEquals(!status.equals("SAVING"), Audio556818_PlaylistManager.isLoadingOrExpanding(Host.app()));
            assertEquals(!status.equals("LOADING"), Audio556818_PlaylistManager.isSavingOrExpanding(Host.app()));
        }
    }
}
