/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file with an
 * age check, expands the current playlist from four resource string arrays, and saves it back to a
 * file. Results go out as local broadcasts. setStatus records each step both in the volatile field
 * and in private shared preferences, so other components can read progress through the static
 * getStatus helpers without a service instance. A load or expand result is kept in the static
 * currentPlaylist, which later expand and save requests work on, so a load or setCurrentPlaylist
 * must come first. A cancel intent is caught in onStartCommand on the calling thread and flags the
 * loader or expander that is running.
 */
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

public class Audio373804_PlaylistManager extends IntentService {
	/**
	 * Shared by both the outgoing broadcast actions and the incoming request actions, and returned
	 * by getActionPrefix so that receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.";
	
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev681525.app842056.PlaylistManager.extra.";
	
	// broadcast action constants
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// action intentions constants
	private static final String ACTION_CANCEL =ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// extras constants
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Name of the private preferences file that holds the last status under the key STATUS; it
	 * outlives this service instance, so getStatus still answers when no service is running.
	 */
	private static final String STATUS_PREFS_KEY =
		"com.mivorio.dev681525.app842056.Audio373804.PlaylistManager";
	
	/**
	 * Set in onCreate; every broadcast goes through it, so it is local to this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so callers and later service instances share it; onHandleIntent writes it from the
	 * worker thread.
	 */
	private	static Playlist currentPlaylist;
	/**
	 * The four fields below are volatile because onStartCommand and onDestroy write or read them
	 * on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio373804_PlaylistManager() {
		super("Audio373804_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
	 * loads; an intent that lacks this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio373804_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		
		return intent;
	}
	
	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, because callers hold only a context;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs =
			context.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (statusPrefs == null)
			return status;
		if (statusPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The status extra carries whatever failure state was set just before the call; filename and
	 * playlist id are added only when the caller knows them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, load failure, stale age, missing file or I/O error. setStatus runs
	 * only in the stale, not-found, I/O and fresh cases, so a loader that reports cancelled or
	 * failed leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		Playlist playlist = null;
		
		try {
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			
			// The time is taken before loading, so load time does not count toward the age. For
			// example, now=1,000,000 and timestamp=900,000 gives an age of 100,000, which is fresh
			// under a one-day limit of 86,400,000. A negative age, meaning the save time is in the
			// future, counts as stale.
			long age = now - loader.timestamp;
			
			// A max age of zero or less skips the age test entirely, as createLoadIntent's 0 does.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.createPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the new playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel an unfinished loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Unlike the loader, a running expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Each intent is handled one at a time on a single worker thread, so a load, an expand and a
	 * save queued to this service never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		Playlist playListFromFile = null;
		
		if (ACTION_LOAD.equals(action)) {
			// load the playlist from the specified file
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Cancellation is checked after this call even when loading succeeded, so a late
			// cancel throws away the loaded playlist and reports CANCELLED_LOADING instead of
			// LOADED.
			playListFromFile = loadPlaylist(filename, maxAge);
			
			// cancellation may have occurred during the loading process
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playListFromFile != null) {
				if (playListFromFile != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// set the static value before the broadcast is sent
					Audio373804_PlaylistManager.currentPlaylist = playListFromFile;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListFromFile.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING after a loader failure.
				Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	
		    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	
		    	broadcastManager.sendBroadcast(broadcastIntent);
		    }
		} else if (ACTION_EXPAND.equals(action)) {
			// expand the current playlist
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = Audio373804_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist expandedPlaylist = null;
			
			String playlistId = playlist.id;

			// Each resource id falls back to 0 when its extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag to be true and the filename not to be empty; a null filename
			// passes this test and then fails in savePlaylist with ERROR_SAVING.
			boolean saveAfterLoading =
				!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

			// cancellation may have occurred before we got to start expanding
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before expanding starts, so a cancel from onStartCommand
					// or onDestroy on the main thread can reach it while it runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] filesArray = resources.getStringArray(filesResId);
						String[] tracksArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String [] trackTypesArray = resources.getStringArray(trackTypesResId);
						
						// copy the playlist's own properties to the expander
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expander.imageUrl = playlist.imageUrl;
						
						// The arrays are passed in this order: files, titles, descriptions, track
						// types. build returns the new Playlist that replaces currentPlaylist
						// below.
						expandedPlaylist = expander.expand(filesArray, tracksArray, descriptionsArray, trackTypesArray)
								.build();
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}
			
			// cancellation may have occurred while we were expanding the playlist
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast goes out, as on the load path, so a receiver
					// that calls getCurrentPlaylist sees the expanded playlist.
					currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs only after the EXPANDED broadcast; savePlaylist then moves the status on to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterLoading)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With SAVING set first, onDestroy will not mark the loader cancelled while the save
			// runs.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(Audio373804_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled on the calling thread by onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, which is how a cancel
	 * can reach work already running on the worker thread; the cancel intent is still queued and
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader to write it out and stores it in the loader
	 * field, so onDestroy checks this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once setStatus returns, getStatus called from another thread
	 * sees the new value.
	 */
	private void putStatusPref(String key, PlaylistStatus val) {
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (statusPrefs == null)
			return;
		
		SharedPreferences.Editor editor = statusPrefs.edit();
		if (editor != null) {
			editor.putString(key, val.name());
			editor.commit();
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay the same.
	 */
	private void setStatus(PlaylistStatus val) {
		status = val;
		putStatusPref("STATUS", val); // persist our status
	}
}
