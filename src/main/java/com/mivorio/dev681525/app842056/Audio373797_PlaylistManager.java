package com.mivorio.dev681525.app842056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * @see IntentService
 * 
 *      Entry point to manage a playlist - load it from storage, expand it or
 *      save it to storage based on which {@link Intent} is executed.
 */
public class Audio373797_PlaylistManager extends IntentService {

	/**
	 * Playlist is loaded by {@link Audio373797_PlaylistManager} service. This
	 * {@link Intent} is used to trigger that service.
	 * 
	 * @param context
	 *            The context to use to create the intent.
	 * @param fileName
	 *            The name of the file to load the playlist from. This is the
	 *            file name used to save the playlist when it was saved.
	 * @return An Intent that will trigger the
	 *         {@link Audio373797_PlaylistManager} service to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio373797_PlaylistManager.class);
		// Overrides the one-day default applied in onHandleIntent, so a file of any age is
		// accepted.
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 loads the file regardless of its age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/** The current playlist for the application to use */
	private static Playlist currentPlaylist;

	/** Name of the SharedPreferences holding the service status */
	private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager";

	/**
	 * List of actions supported by this service.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.action.CANCEL";

	/** Broadcasts sent by this service */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager.broadcast.ERROR";

	/** Extras associated with broadcasts sent by this service */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";

	/** Extras used to pass information to, or get info from this service */
	private static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
	/** Parameter of ACTION_LOAD */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Parameters for ACTION_EXPAND */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** True if the stored status of the service is EXPANDING */
	static boolean isExpanding(ContextWrapper context) {
		return Audio373797_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** The prefix shared by the actions and broadcasts of this service */
	public static String getPrefix() {
		return "com.mivorio.dev681525.app842056.Audio373797.PlaylistManager" + "." ;
	}

	/** Return the status of the service - useful to see if the service is busy */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be an exact PlaylistStatus name; valueOf throws
			// IllegalArgumentException for any other value.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** True if the stored status is LOADING or EXPANDING */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus serviceStatus = Audio373797_PlaylistManager.getStatus(context);
		// EXPANDING counts as busy for both loading and saving, since an expansion can end with a
		// save.
		return (serviceStatus == PlaylistStatus.LOADING || serviceStatus == PlaylistStatus.EXPANDING);
	}

	/** True if the stored status is SAVING or EXPANDING */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus serviceStatus = Audio373797_PlaylistManager.getStatus(context);
		return (serviceStatus == PlaylistStatus.SAVING || serviceStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return the {@link Playlist} representing the current playlist.
	 * 
	 * @return The Playlist that represents the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Save the passed playlist info the current playlist for the application */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Broadcasts are used to communicate among the components of the app */
	private LocalBroadcastManager broadcastManager;

	/** The playlist loader - allows loading to be cancelled */
	private volatile Playlist.PlaylistLoader loader;
	/** The playlist expander - allows expanding to be cancelled */
	private volatile Playlist.PlaylistExpander expander;

	/** If true, the service has been asked via the onStartCommand to exit */
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Audio373797_PlaylistManager() {
		// Names the worker thread on which every onHandleIntent call runs, one intent at a time in
		// arrival order.
		super("Audio373797_PlaylistManager");
	}

	/**
	 * Load the playlist from storage.
	 * 
	 * @param fileName
	 *            The file the playlist is loaded from
	 * @param maxAgeMillis
	 *            If greater than 0, a playlist older than this is reported
	 *            as stale and not returned
	 * @return The loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The loader may be cancelled during loading without throwing an
				// exception.
				long now  = System.currentTimeMillis();
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				loader.load(this, fileName);
				// A cancelled or failed load leaves the status unchanged and returns null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A negative age means the saved time is later than now; with a positive max
					// age that is also treated as stale. Example: max age 86,400,000 and a file
					// saved 25 hours ago gives an age of 90,000,000, so STALE and null.
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// playlist was saved too long ago
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sees the result.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
 				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
 				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);		
			}
		}
		return result;
	}

	/** Save the current playlist */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty input is reported as ERROR_SAVING without creating a loader.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader; onDestroy checks for SAVING so this save is not
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
 					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/** Use setStatus to guarantee it is set correctly */
	private void setStatus(PlaylistStatus value) {
		// Keep the status in memory and also persist it
		status = value;
		// The key "STATUS" must match the key read in getStatus.
		putStatus("STATUS", value);
	}

	/**
	 * Write the status to local storage via SharedPreferences. Since the
	 * status is persistent, the values can be fetched even when receivers
	 * were not registered at the time it changed.
	 * 
	 * @param key
	 *            The key the status is stored under
	 * @param value
	 *            The status to store
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Now save to permanent preferences so no matter when the app
		// restarts it can get the status
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast that the playlist is saved
	 * 
	 * @param fileName
	 *            The name of the file saved
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send a broadcast that an error occurred
	 * 
	 * @param fileName
	 *            If desired, the name of the file
	 * @param playlistId
	 *            If desired, the id of the Playlist
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read here, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
		// broadcastManager must be set here, before any onHandleIntent call uses it to send a
		// broadcast.
		super.onCreate();
		
		// Broadcasts are used to communicate among the components of the app
		broadcastManager = LocalBroadcastManager.getInstance(this);
        }

    @Override
	public void onDestroy() {
		// Runs on the main thread while the worker thread may still be loading or expanding.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A playlist that is being saved is not cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel an expansion that is still in progress.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Intents not built by createLoadIntent have no max age extra and get the one-day
				// default of 86,400,000 ms (24 × 60 × 60 × 1000).
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading, so a cancel replaces the FRESH, STALE or other status
					// written by loadPlaylist. A cancelled expander left from an earlier expand in
					// this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// User cancelled the load. Overwrite the service status with a cancel status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result != null) {
						// Notify that the playlist loaded successfully.
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; any other outcome
							// keeps the previous playlist.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME,  fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Notify that the playlist was not loaded, along with the status explaining why.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so it must have been set by an earlier load
				// or setCurrentPlaylist.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					boolean saveAfterExpanding;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int typesResId = 0;
					String fileName = "";
					String playlistId = loadedPlaylist.id;
					// Every resource id must be supplied; a missing one gives 0, which is not a
					// valid resource id, and getStringArray then throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then reports it as
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {

								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(typesResId);
								
								// The expanded playlist keeps the loaded playlist's description,
								// author, artwork and image URL.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								expander.imageUrl = loadedPlaylist.imageUrl;
								
								result = expander.expand(
										files,
										titles,
										descriptions,
										types).build();
							}
						}
					}
					// A cancel takes precedence over any result the expander returned.
					if (expander != null && expander.isCancelled()) {
						// User cancelled the expand. Overwrite the service status with a cancel status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist from before expansion;
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						// Notify user of the new playlist
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist to the disk.
							savePlaylist(result, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// ACTION_SAVE always saves currentPlaylist, which may be null and is then reported
				// as ERROR_SAVING.
				Playlist result = currentPlaylist;
				savePlaylist(result, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, rather than after the
	 * queued work reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so it can reach a
		// loader or expander that the worker thread is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which checks the loader and expander once
			// more.
			stopSelf();
		}
		// The cancel intent is still queued by IntentService, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
