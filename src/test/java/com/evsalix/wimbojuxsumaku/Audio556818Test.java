package com.evsalix.wimbojuxsumaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio556818Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AudioCacheService audioCacheService;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Starts the screen as the launcher would, with the host's part done. */
    private Audio556818 start() throws Exception {
        audioCacheService = Host.bindAudioCacheService();
        return Host.startScreen();
    }

    private Audio556818 startWith(String file, String type) throws Exception {
        Audio556818_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("t", "T").expand(
                new String[] {file}, new String[] {"Item"}, new String[] {"About it"}, new String[] {type}).toPlaylist());
        return start();
    }

    private static String title(Audio556818 activity, int position) {
        ListAdapter adapter = activity.getListAdapter();
        return adapter.getCount() + " " + adapter.getItem(position);
    }

    /** The message of the track info dialog, once it shows. */
    private static String trackInfo(final Audio556818 activity) throws Exception {
        activity.getListView().performItemClick(null, 0, 0);
        Host.idleUntil(() -> activity.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    /** A loopback server that reads one request and sends the answer. */
    private static String serveOnce(final String answer) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                for (String line = request.readLine(); line != null && line.length() > 0; line = request.readLine()) {
                    // the request is not looked at
                }
                OutputStream out = socket.getOutputStream();
                out.write(answer.getBytes("ISO-8859-1"));
                out.flush();
            } catch (IOException ignored) {
                // the test sees no answer
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    /** MPEG frames with no tag, and a copy with an ID3v2 tag when an artist is given. */
    private String mp3(String artist) throws Exception {
        File raw = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < 20; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        if (artist == null) {
            return raw.getPath();
        }
        Mp3File mp3File = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(artist);
        tag.setAlbum("The Album");
        tag.setYear("1999");
        mp3File.setId3v2Tag(tag);
        String tagged = raw.getPath() + ".mp3";
        mp3File.save(tagged);
        return tagged;
    }

    @Test
    public void startExpandsAndSavesTheShippedPlaylist() throws Exception {
        Audio556818 activity = start();
        assertEquals("2 " + activity.getResources().getStringArray(R.array.playlist_titles)[0], title(activity, 0));
        assertTrue(activity.getFileStreamPath(Audio556818.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void startLoadsTheSavedPlaylist() throws Exception {
        Audio556818_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("s", "S").expand(
                new String[] {"http://a/1"}, new String[] {"Saved"}, new String[] {""}, new String[] {"file"}).toPlaylist());
        Intent save = new Intent(Audio556818_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", Audio556818.PLAYLIST_FILENAME);
        Robolectric.buildIntentService(Audio556818_PlaylistManager.class, save).create().handleIntent();
        Audio556818_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("1 Saved", title(start(), 0));
    }

    @Test
    public void streamItemShowsItsIcyInfo() throws Exception {
        String stream = serveOnce("ICY 200 OK\r\nicy-name: Test Radio\r\nicy-genre: Jazz\r\nicy-br: 128\r\n"
                + "icy-metaint: 8\r\n\r\n12345678\u0002StreamTitle='Band - Song';\0\0\0\0\0\0");
        Audio556818 activity = startWith(stream, "stream");
        assertEquals("Item|Stream: Band - Song\nTest Radio\nJazz\n128 kbps\nAbout it", trackInfo(activity));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cachedFileShowsItsTags() throws Exception {
        Audio556818 activity = startWith("http://a/track.mp3", "file");
        audioCacheService.cacheMap.setPath("http://a/track.mp3", mp3("The Artist"));
        audioCacheService.setDownloadedFlag("http://a/track.mp3", true);

        assertEquals("Item|Artist: The Artist\nAlbum: The Album\nYear: 1999\nAbout it", trackInfo(activity));
    }

    @Test
    public void otherItemShowsTitleAndDescription() throws Exception {
        assertEquals("Item|About it", trackInfo(startWith("http://a/track.mp3", "file")));
    }

    @Test
    public void noAnswerInTimeClosesTheWaitAndToasts() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Audio556818 activity = startWith("http://127.0.0.1:" + closed.getLocalPort() + "/stream", "stream");
        activity.getListView().performItemClick(null, 0, 0);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badAnswersAndMissingTags() throws Exception {
        final Audio556818 html = startWith(serveOnce("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html>busy</html>"), "stream");
        html.getListView().performItemClick(null, 0, 0);
        Host.idleUntil(() -> html.lastBadHtml != null);
        assertEquals("<html>busy</html>", html.lastBadHtml);
        assertFalse(html.showingTrackInfo);

        Host.reset();
        Audio556818 untagged = startWith("http://a/track.mp3", "file");
        audioCacheService.cacheMap.setPath("http://a/track.mp3", mp3(null));
        audioCacheService.setDownloadedFlag("http://a/track.mp3", true);
        untagged.trackInfoArtist = "earlier";
        assertEquals("Item|About it", trackInfo(untagged));
        assertEquals("", untagged.trackInfoArtist);
    }

    @Test
    public void longClickDownloadsTheItem() throws Exception {
        Audio556818 activity = startWith("http://a/track.mp3", "file");
        assertTrue(activity.getListView().getOnItemLongClickListener().onItemLongClick(activity.getListView(), null, 0, 0));
        Intent download = shadowOf(Host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("http://a/track.mp3", download.getStringExtra("com.evsalix.wimbojuxsumaku.extra.FROM_URI"));
    }
}
