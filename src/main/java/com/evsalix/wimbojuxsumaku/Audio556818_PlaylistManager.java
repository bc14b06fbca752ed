package com.evsalix.wimbojuxsumaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the worker thread. Status is mirrored in
 * shared preferences so the static queries can read it from any context.
 */
public class Audio556818_PlaylistManager extends IntentService {

	/**
	 * Static and shared across the process. Successful LOAD and EXPAND replace it, as does
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * An IntentService subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	public Audio556818_PlaylistManager() {
		super("Audio556818_PlaylistManager");
	}

	/**
	 * Static method for loading a playlist from a file on a background thread.
	 * Status and error broadcasts with extra information to any receiver are emitted after
	 * the intent service has finished doing it's job.
	 *
	 * @param context the caller's context
	 * @param playlistFilename the playlist file to load
	 * @return an Intent that can be passed to {@link android.content.Context #startService(Intent)}
	 */

	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio556818_PlaylistManager.class);
		intent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
		// gets the one-day default (86400000 ms = 24*60*60*1000) in onHandleIntent.
		intent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	
	public static String getActionPrefix() {
		return "com.evsalix.wimbojuxsumaku.Audio556818.PlaylistManager.";
	}
	/**
	 * Loads the playlist from a file in internal storage
	 * Must call this in a background thread using an
	 * IntentService via a static method like {@link #createLoadIntent(Context,String)}.
	 *
	 * @param playlistFilename the name of the file in the app's private file system
	 * @param maxAgeMilliSecs only accept the file if it was saved within this many milliseconds (no limit if not positive)
	 *
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null) {
			try {
				// The age is measured from before loading starts. With maxAge 86400000, a file
				// saved 90000000 ms earlier is STALE and null is returned.
				long millisSinceEpochNow = System.currentTimeMillis();

				this.playlistLoader.load(this, playlistFilename);

				//
				// Check whether loading was cancelled or failed
				//
				if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.PlaylistFile.State.FAILED) {
					long fileAgeMilliSecs = millisSinceEpochNow - playlistLoader.savedTimeMillis;
					// A negative age means the saved time is later than now, and it counts as
					// stale whenever a limit applies.
					if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService is told about the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						playlist = new Playlist(this.playlistLoader, this);

						//
						// Update playlist status
						//
						setStatus(PlaylistStatus.FRESH);

						//
						// Inform AudioService that a new playlist has been loaded
						//
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is a
				// subclass and would otherwise be swallowed as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				//
				// Could not open it for reading
				//
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				//
				// Error occurred while trying to read it
				//
			}
		}
		return playlist;
	}


	/**
	 * Called to set the app's current {@link Playlist}. This is done so that 
	 * there is a central place that can be queried for app's current playlist.
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio556818_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * 
	 * Writes the playlist to the filesystem in the app's private storage space
	 * Status and error broadcasts with extra information to any receiver are emitted after
	 * the intent service has finished doing it's job.
	 * <br/>
	 * Must call this in a background thread using an IntentService.
	 *<br/>
	 *<br/>Broadcasts PLAYLIST_SAVED with the filename if the save succeeded,
	 * or ERROR with the status and filename otherwise.
	 * 
	 * @param playlist the playlist object to save
	 * @param playlistFilename the name of the file in the app's private file system
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {

		// A null playlist or a null or empty filename is rejected without touching storage.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			//
			// Update playlist status
			//
			setStatus(PlaylistStatus.ERROR_SAVING);
			//
			// Broadcast error
			//
			broadcastError(playlistFilename, null);
		}
		else {
			//
			// Update playlist status
			//
			setStatus(PlaylistStatus.SAVING);

			//
			// Create the instance of the playlist file
			//
			this.playlistLoader = new Playlist.PlaylistFile(playlist);

			if (this.playlistLoader != null) {
				
				try {
					this.playlistLoader.state = Playlist.PlaylistFile.State.WORKING;
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
						playlistLoader.write(out);
						playlistLoader.state = Playlist.PlaylistFile.State.DONE;
					} 
					catch (IOException e) {
						playlistLoader.state = Playlist.PlaylistFile.State.FAILED;
						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts ERROR. A
						// failure in flush or close also ends up there.
						throw e;
					}
					finally {
						if (out != null) {
							try {
								out.flush();
							}
							finally {
								out.close();
							}
						}
					}
					//
					// Update status
					//
					setStatus(PlaylistStatus.SAVED);

			        //
					// Broadcast success
					//
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(localIntent);
				} 
				catch (IOException e) {
					e.printStackTrace();
					//
					// Update playlist status
					//
					setStatus(PlaylistStatus.ERROR_SAVING);
					//
					// Broadcast failure
					//
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Saves the playlist status in shared preferences
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		//
		// Update the saved status
		//
		SharedPreferences sp = getSharedPreferences("com.evsalix.wimbojuxsumaku.Audio556818.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error to any local listeners
	 * @param playlistFilename 
	 * @param playlistId 
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers set the status before calling this.
		broadcastIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	/**
	 * Is the playlist in the process of being expanded?
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * @return the app's current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Is the playlist in the process of being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Is the playlist in the process of being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Read the saved playlist status
	 * @param contextWrapper the caller's context
	 * @return the current playlist status value
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evsalix.wimbojuxsumaku.Audio556818.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that no longer matches a
			// constant.
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through LocalBroadcastManager, so only receivers in this process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//
		// Ensure any file-writing operation doesn't leave playlist
		// in an inconsistent state
		//
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.state == Playlist.PlaylistFile.State.IDLE || this.playlistLoader.state == Playlist.PlaylistFile.State.WORKING) {
					this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
    	if (this.playlistExpander != null) {
    		if (this.playlistExpander.workState == Playlist.PlaylistExpander.eWorkState.IDLE || this.playlistExpander.workState == Playlist.PlaylistExpander.eWorkState.WORKING) {
    			this.playlistExpander.cancel();
    		}
    	}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the filename is validated, so observers see activity
				// even for a rejected request.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME");
				final long playlistMaxAgeMilliSecs = intent.getLongExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMilliSecs);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist was loaded.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null) {
									
						//
						// Set the current playlist
						//
						if (playlist != null) {						
							//
							// Broadcast playlist loaded
							//
							Intent localIntent = new Intent();
							// currentPlaylist is assigned before sendBroadcast, so a receiver
							// calling getCurrentPlaylist gets this playlist.
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							// Set the app's current playlist
							//
							Audio556818_PlaylistManager.currentPlaylist = playlist; 
							localIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", playlistFilename);
							localIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}	
					}
					else {
						
						//
						// Broadcast playlist not loaded
						// and the reason
						//
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader failed or was cancelled.
						localIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on currentPlaylist, so a playlist must already be loaded or set.
				// Otherwise ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist playlist = Audio556818_PlaylistManager.currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					final Playlist expandedPlaylist;
					// Callers must supply all four resource ids; a missing extra is read as 0.
					final int filesResId = intent.getIntExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResId = intent.getIntExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int descriptionsResId = intent.getIntExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int trackTypesResId = intent.getIntExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String playlistFilename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(playlistFilename))
							&& intent.getBooleanExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//
						// Broadcast error
						//
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is seeded with the current index, repeat, shuffle and
							// position so the expanded playlist keeps the playback state.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								this.playlistExpander.currentIndex = playlist.currentIndex;
								this.playlistExpander.repeat = playlist.repeat;
								this.playlistExpander.shuffle = playlist.shuffle;
								this.playlistExpander.position = playlist.position;
								expandedPlaylist = this.playlistExpander.expand(
										resources.getStringArray(filesResId), 
										resources.getStringArray(titlesResId), 
										resources.getStringArray(descriptionsResId), 
										resources.getStringArray(trackTypesResId))
								.toPlaylist();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// A cancel arriving during expansion through onStartCommand takes priority
					// over any result.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//
						// Broadcast error
						//
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						//
						// Inform AudioService that an expanded playlist is available
						//
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						//
						// Broadcast playlist expanded
						//
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							// currentPlaylist is replaced by the expanded playlist before the
							// broadcast, so receivers read the new one.
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							// Set the app's current playlist
							//
							Audio556818_PlaylistManager.currentPlaylist = expandedPlaylist; 
							localIntent.putExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}						

						//
						// Save the playlist
						//
						if (saveAfterExpanding) {
							// Saving runs after the PLAYLIST_EXPANDED broadcast, so the status
							// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						//
						// Broadcast error
						//
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//
					// Broadcast error
					//
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if it is null, the result is
				// ERROR_SAVING.
				final Playlist playlist = Audio556818_PlaylistManager.currentPlaylist;
				final String playlistFilename = intent.getStringExtra("com.evsalix.wimbojuxsumaku.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			// CANCEL is acted on here, on the main thread, because onHandleIntent would only reach
			// it after the current job. The flags set here are checked by the running work.
			// stopSelf ends the service, and IntentService then drops any queued intents.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
