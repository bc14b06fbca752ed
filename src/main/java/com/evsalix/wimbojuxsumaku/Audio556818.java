/*
 * Shows the playlist in a list screen and, on a click, the track info of the chosen item. On
 * creation it registers for the playlist manager's local broadcasts and binds the audio cache
 * service. It then either shows the playlist the manager already holds or starts a load; a failed
 * load seeds an empty playlist and asks the manager to expand one from resource arrays and save
 * it. A click opens progress dialog 3, posts a timeout and starts one of three result paths. Each
 * path removes dialog 3, cancels the timeout, fills the package-visible trackInfo fields, builds
 * the text and recreates dialog 2.
 */
package com.evsalix.wimbojuxsumaku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: lists the playlist and shows the track info of the item clicked. A long click
 * downloads the item into the audio cache.
 */
public class Audio556818 extends ListActivity {

	/**
	 * Package-visible; the same name is used for the initial load and as the save target after
	 * expanding.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Passed to the cache service through switchToFile every time the binding connects.
	 */
	static final String AUDIO_CACHE_FILENAME = "audio_cache";
	private static final String PLAYLIST_ID = "default";
	/**
	 * Twenty seconds after a click, TrackInfoTimeout runs unless a result path has cancelled it
	 * first.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000L;

	/**
	 * Written only by StreamInfoListener.onStreamError.
	 */
	String lastBadHtml;
	/**
	 * These fields are package-visible so the static nested listeners can fill them;
	 * displayTrackInfo and onCreateDialog read them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Every path that shows dialog 2 sets this to true first.
	 */
	boolean showingTrackInfo;

	/**
	 * Built by displayTrackInfo and read only when dialog 2 is created; it starts empty, so a
	 * dialog built before any result has no message.
	 */
	private String trackInfoText = "";
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	/**
	 * Bound to the main looper, so the timeout and ShowItemTrackInfo run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept as one instance so removeCallbacks can cancel exactly this pending timeout.
	 */
	private final Runnable checkToRemoveGettingTrackInfoDialog = new TrackInfoTimeout(this);

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// PLAYLIST_NOT_LOADED takes this branch; PLAYLIST_LOADED and PLAYLIST_EXPANDED both
			// fall to the else branch.
			final String prefix = Audio556818_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// A fresh expander that has expanded nothing yields a playlist with zero items,
				// and it becomes current before the expand service runs.
				Audio556818_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).toPlaylist());
				final Intent expand = new Intent(prefix + "action.EXPAND", null, Audio556818.this,
						Audio556818_PlaylistManager.class);
				// The four array resources are parallel: expand indexes titles, descriptions and
				// types by the index of files, so they must line up.
				expand.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
				expand.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
				expand.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
				expand.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				expand.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so the
				// next start can load it.
				expand.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			}
			else {
				// The playlist comes from the manager's current playlist, not from the broadcast's
				// extras.
				showPlaylist(Audio556818_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The cast holds only if the service's binder is a ServiceBinder of AudioCacheService.
			audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// The connection can come up again after a disconnect, so this repeats on every
			// connect.
			audioCacheService.switchToFile(AUDIO_CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// While this is null, a long click returns false and a click never takes the
			// cached-file branch.
			audioCacheService = null;
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String prefix = Audio556818_PlaylistManager.getActionPrefix();
		// LocalBroadcastManager matches an intent only if the filter holds all of the intent's
		// categories, hence the default category.
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts so the reply cannot be missed; onDestroy unregisters
		// it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// Binding is asynchronous, so audioCacheService stays null until onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Returning true consumes the long click. The list has rows only after
				// showPlaylist, so playlist is set whenever this runs.
				return audioCacheService != null && audioCacheService.downloadDefault(playlist.items.get(position).file);
			}
		});

		// A playlist the manager already holds is shown at once; otherwise the load service's
		// reply arrives through playlistReceiver.
		if (Audio556818_PlaylistManager.getCurrentPlaylist() != null) {
			showPlaylist(Audio556818_PlaylistManager.getCurrentPlaylist());
		}
		else {
			startService(Audio556818_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops the timeout from toasting for an activity that is already gone.
		cancelCheckToRemoveGettingTrackInfoDialog();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(final Playlist shownPlaylist) {
		// Kept so that click positions index the same list the adapter was built from.
		playlist = shownPlaylist;
		final List<String> titles = new ArrayList<>();
		for (AudioItem item : playlist.items) {
			titles.add(item.title);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Shows the track info of the item: read from the stream, from the cached file's tags, or
	 * else the item's own title and description.
	 */
	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		final AudioItem item = playlist.items.get(position);
		// Dialog 3 is the progress dialog built in onCreateDialog.
		showDialog(3);
		// Posted before any work starts; every result path cancels it, and the error path of a
		// stream does not.
		handler.postDelayed(checkToRemoveGettingTrackInfoDialog, TRACK_INFO_TIMEOUT_MILLIS);
		// For example, a "file" item that is not yet cached fails the second test and falls to the
		// third branch, which shows only the item's title and description.
		if ("stream".equals(item.type)) {
			new ShoutcastInfoReader(item.file, new StreamInfoListener(this, item)).start();
		}
		else if ("file".equals(item.type) && audioCacheService != null && audioCacheService.isCached(item.file)) {
			TrackMetadata.read(audioCacheService.getFilePath(item.file), new TrackMetadataListener(this, item));
		}
		else {
			// Posted rather than run, so it runs on a later pass of the main loop after this
			// handler returns.
			handler.post(new ShowItemTrackInfo(this, item));
		}
	}

	void cancelCheckToRemoveGettingTrackInfoDialog() {
		handler.removeCallbacks(checkToRemoveGettingTrackInfoDialog);
	}

	/**
	 * Builds the text of dialog 2 from the track info fields that aren't empty.
	 */
	void displayTrackInfo() {
		// Each label is a format string that takes its value. For example, with only artist "A"
		// and year "Y" set, the text is the artist line, a newline and the year line, with no
		// leading or trailing newline.
		final StringBuilder text = new StringBuilder();
		appendTrackInfo(text, R.string.track_info_artist, trackInfoArtist);
		appendTrackInfo(text, R.string.track_info_album, trackInfoAlbum);
		appendTrackInfo(text, R.string.track_info_year, trackInfoYear);
		appendTrackInfo(text, R.string.track_info_shoutcast, trackInfoShoutcast);
		appendTrackInfo(text, R.string.track_info_description, trackInfoDescription);
		trackInfoText = text.toString();
	}

	private void appendTrackInfo(final StringBuilder text, final int labelResId, final String value) {
		if (value != null && value.length() > 0) {
			// A newline goes only between entries, so empty values leave no blank lines.
			text.append(text.length() > 0 ? "\n" : "").append(getString(labelResId, value));
		}
	}

	/**
	 * Drops dialog 2, so the next showDialog(2) builds it afresh.
	 */
	void nukeTrackInfo() {
		// onCreateDialog reads the title and text only when it creates dialog 2; without removal,
		// showDialog(2) would show the earlier dialog with old text.
		removeDialog(2);
	}

	/**
	 * The stream path: streams give no tags here, so artist, album and year are blanked, and the
	 * Shoutcast line comes from shoutcastInfo.toString().
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		removeDialog(3);
		cancelCheckToRemoveGettingTrackInfoDialog();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = shoutcastInfo.toString();
		trackInfoDescription = item.description;

		displayTrackInfo();
		showingTrackInfo = true;
		// The text is built before dialog 2 is removed, so the rebuilt dialog reads the new text.
		nukeTrackInfo();
		showDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Only ids 3 and 2 are built here; any other id goes to the superclass.
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			// The title and message are read once, at creation; later changes need nukeTrackInfo
			// to take effect.
			return new AlertDialog.Builder(this)
					.setTitle(trackInfoTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Listener that routes stream info to the track info display and keeps only some error reasons.
	 */
	static final class StreamInfoListener implements ShoutcastInfoReader.StreamListener {
		final Audio556818 outer;
		final AudioItem item;

		StreamInfoListener(Audio556818 audio, AudioItem audioItem) {
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
			outer.showTrackInfo(item, shoutcastInfo);
		}

		@Override
		public final void onStreamError(final String reason, final int kind) {
			// Only error statuses and HTML pages keep the reason in lastBadHtml; other error kinds
			// are ignored.
			if (kind == ShoutcastInfoReader.ERROR_STATUS || kind == ShoutcastInfoReader.ERROR_HTML_PAGE) {
				// No dialog is removed and the timeout stays posted, so a stream error ends with
				// the timeout's toast.
				outer.lastBadHtml = reason;
			}
		}
	}

	/**
	 * Result path for cached files: it closes the progress dialog, cancels the timeout, copies the
	 * tags, blanks the Shoutcast line and rebuilds dialog 2.
	 */
	static final class TrackMetadataListener implements MetadataCallback {
		final Audio556818 outer;
		final AudioItem item;

		TrackMetadataListener(Audio556818 audio, AudioItem audioItem) {
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			outer.removeDialog(3);
			outer.cancelCheckToRemoveGettingTrackInfoDialog();
			outer.trackInfoTitle = item.title;
			// A null metadata still opens the dialog, with artist, album and year blanked so no values
			// from an earlier track remain.
			if (metadata != null) {
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
				outer.trackInfoYear = metadata.year;
			}
			else  {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// A cached file has no stream info, so a Shoutcast line from an earlier stream is
			// cleared.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;

			outer.displayTrackInfo();
			outer.showingTrackInfo = true;
			outer.nukeTrackInfo();
			outer.showDialog(2);
		}
	}

	/**
	 * Result path for items with no readable source: all tag fields are blanked, and only the
	 * title and description remain.
	 */
	static final class ShowItemTrackInfo implements Runnable {
		final Audio556818 outer;
		final AudioItem item;

		ShowItemTrackInfo(Audio556818 audio, AudioItem audioItem) {
			outer = audio;
			item = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.cancelCheckToRemoveGettingTrackInfoDialog();
			// Dialog 2 is removed before the fields are set, which still works because
			// displayTrackInfo runs before showDialog(2).
			outer.nukeTrackInfo();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;

			outer.displayTrackInfo();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Runs on the main handler after TRACK_INFO_TIMEOUT_MILLIS, unless a result path cancels it
	 * first.
	 */
	static final class TrackInfoTimeout implements Runnable {
		final Audio556818 outer;

		TrackInfoTimeout(Audio556818 audio) {
			outer = audio;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and reports the failure in a long toast; no track info dialog follows.
			outer.removeDialog(3);
			Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
