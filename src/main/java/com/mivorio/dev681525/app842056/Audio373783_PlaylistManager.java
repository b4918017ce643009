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

/*
 * Service that runs in its own thread handling received intents.
 */
public class Audio373783_PlaylistManager extends IntentService {
	// delay before a playlist is considered old enough to be refetched 
	private static final long MAX_AGE_DEFAULT = 86400000L;	// 1 day, in millisecs
	
	/**
	 * Broadcast actions reuse this prefix and getActionPrefix returns it, so renaming it changes
	 * every action string that senders and receivers match on.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.";
	// Action codes of the available methods
	private static final String ACTION_BASE_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_BASE_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_BASE_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_BASE_CANCEL = ACTION_BASE + "action.CANCEL";
	
	/**
	 * Extras use their own prefix, which differs from ACTION_BASE. Both sides must build keys from
	 * these constants.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev681525.app842056.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	// shared preferences holding the last status of the manager
	private static final String PREFERENCES_NAME = "com.mivorio.dev681525.app842056.Audio373783.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), which getStatus reads back with valueOf. Renaming an enum
	 * constant makes a previously stored value throw.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// broadcasters and broadcast intent actions
	private LocalBroadcastManager broadcaster;
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	/**
	 * Static, so it outlives this service instance. It is replaced only on a successful load, on
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio373783_PlaylistManager() {
		super("Audio373783_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because IntentService queues intents. In onHandleIntent it
			// would only run after the current load or expand finished. The flag stays set for the
			// rest of this instance.
			if (ACTION_BASE_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// Still queued like any other intent. CANCEL reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	/**
	 * Processing loading and other intents (excluding cancel)
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			Playlist playlist = null;
			
			if (ACTION_BASE_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Handle LOAD intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// By default, playlist older than MAX_AGE_DEFAULT milli-secs are considered old and ignored,
				// and reloading ends up in STALE. 
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				// A missing or empty filename gives ERROR_LOADING. The error broadcast carries no
				// filename extra when it is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// filename is bad => inform anyone listening and stop processing
					sendError(filename, null);
					
					return;
				}
				// A maxAge of 0 or less skips the age check (createLoadIntent sends 0). The 1 day
				// default applies only when the extra is absent.
				playlist = loadPlaylist(filename, maxAge);
				
				// cancelled? quit.
				if (cancelled) {
					// Either the flag or the loader/expander state can mark a cancel. Both cases
					// report CANCELLED_LOADING and send no loaded/not-loaded broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				
				// cancelled load or expand ?
				if ((loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				

				// A null result covers stale, not found, I/O error and failed load. The status set
				// in loadPlaylist goes out in EXTRA_STATUS.
				if (playlist != null) {
					// succesfully loaded.
					
					// inform any listener that the playlist has been loaded
					sendPlaylistLoaded(playlist, filename);
				} else {
					// inform the playing listener that the playlist can NOT be loaded. 
					sendPlaylistNotLoaded(filename);
				}
			} else if (ACTION_BASE_EXPAND.equals(action)) {
				// Handle EXPAND intent
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the static playlist, so later replacements don't affect this
				// expand.
				Playlist newPlaylist = currentPlaylist;
				String filename = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				
				String playlistId = null;
				
				if (newPlaylist == null) {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				
				playlistId = newPlaylist.id;
				// A missing id defaults to 0. Resources.getStringArray throws NotFoundException
				// for 0, and nothing here catches it, so callers must send all four ids.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newExpandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, newPlaylist.id);
					return;
				} else if (newPlaylist != null) {
					// expand the current playlist with the track resources
					Resources res = getResources();
					if (res != null) {
						expander = 
							new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The current playlist's description, author, artwork and image URL
							// carry over before the resource arrays are passed to expand.
							expander.description = newPlaylist.description;
							expander.author      = newPlaylist.author;
							expander.artwork     = newPlaylist.artwork;
							expander.imageUrl    = newPlaylist.imageUrl;
							
							Playlist.PlaylistExpander builder = expander.expand(files, titles, descriptions, trackTypes);
							newExpandedPlaylist = builder.build();
						} else {
							newExpandedPlaylist = null;
						}
					} else {
						newExpandedPlaylist = null;
					}
				} else {
					newExpandedPlaylist = null;
				}
				
				// cancelled expande?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				
				if (newExpandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// updates audioService playlist
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newExpandedPlaylist != null) {
						sendPlaylistExpanded(newExpandedPlaylist);
					}
					
					if (saveAfterExpanding) {
						// Runs after the expanded broadcast. Status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(newExpandedPlaylist, filename);
					}
				} else {
					// inform the playing listener that the playlist can NOT be expanded. 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if (ACTION_BASE_SAVE.equals(action)) {
				// Handle SAVE intent
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current. A null playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_BASE_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
			
		}		
		
	}

	// Loads a playlist using its format but no expanding.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) 
			return playlist;
		
		try {
			long now, millisSinceCreation;
			// Taken before load, so load time doesn't add to the age. Example: timestamp
			// 90,000,000 ms before now exceeds 86,400,000, giving STALE. A negative age, meaning
			// creation in the future, is also STALE.
			now = System.currentTimeMillis();

			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}

			
			millisSinceCreation = now - loader.timestamp;
			if ((maxAge > 0) 
				&& ((millisSinceCreation < 0) || (millisSinceCreation > maxAge)))
			{
				// stale
				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}
			
			
			// Reached only for a fresh file. Stale or failed loads never update AudioService.
			playlist = loader.createPlaylist(this);
			
			// loaded a fresh playlist
			setStatus(PlaylistStatus.FRESH);
			
			// updates audioService playlist
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException  e) {
			// Must come before IOException because it is a subclass. Java rejects the reverse
			// order.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	// Saves a playlist to the given file.
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that doesn't reach SAVED falls through to ERROR_SAVING plus an error
		// broadcast.
		if ((playlist != null) && (filename != null) 
			&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces loader. onDestroy leaves it running while status is SAVING, so saves are
			// not interrupted.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) 
				return;
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts. The preference serves the static queries from
	 * other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before broadcasting, so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(broadcastIntent);

	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());			
				// commit writes synchronously on the worker thread, so getStatus sees the value at
				// once.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current playlist.
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if a playlist is currently being expanded.
	 * @return true if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Based on the last persisted status. It stays EXPANDING until setStatus writes another
		// value, even across restarts.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is currently being loaded or expanded.
	 * @return true if a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = getStatus(context);
		
		return ((lastStatus == PlaylistStatus.LOADING) || (lastStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if a playlist is currently being saved or expanded.
	 * @return true if a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = getStatus(context);
		
		return ((lastStatus == PlaylistStatus.SAVING) || (lastStatus == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_BASE_LOAD, null, context, Audio373783_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the staleness check, so any readable file loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Returns last status saved by the manager. If none was saved then UNKNOWN is returned.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant.
			if (sharedPreferences.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	@Override
	public void onDestroy() {
		// cancels any running loader
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancels any running expander
		if ((expander != null) 
			&& (expander.isRunning() 
				|| expander.isPending())) 
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
}
