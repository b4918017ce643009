/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each step
 * records a PlaylistStatus both in the volatile field and in shared preferences under "STATUS", so
 * other components can poll it through the static getStatus helpers. A playlist that is loaded or
 * expanded becomes the static current playlist, which later expand and save requests read. A
 * cancel intent is handled in onStartCommand on the main thread, before the intent is queued, and
 * sets the flags on the loader and expander that the worker checks after each step.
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

// Loads, expands and saves playlists in the background and reports the
// results through local broadcasts.
public class Audio373777_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name begins with this prefix; the broadcast helpers add their
	 * suffixes to getActionPrefix(), so the actions they send equal the public constants below.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.";

	//intent action handled in onStartCommand
	public static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	//intent action handled in onHandleIntent
	public static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	//intent action handled in onHandleIntent
	public static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	//intent action handled in onHandleIntent
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	// Expand intent extra: save the playlist after expanding
	public static final String EXTRA_EXPAND_SAVE_TO =
			"com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//Expand intent extra: resource for file names
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
	//Expand intent extra: resource for titles
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
	//Expand intent extra: resource for descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	//Expand intent extra: resource for track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // intent and broadcast extra: filename
	public static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
	//Load intent extra: the maximum age limit for a file
	//0 or less = no limit
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Broadcast extra with the playlist id, put on loaded and expanded broadcasts and on error
	 * broadcasts when an id is known.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
	//Error/not loaded broadcast extra: status
	public static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";

	// Playlist Expanded broadcast action
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_EXPANDED";
	// Playlist Loaded broadcast action
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_LOADED";
	// Playlist Load Error broadcast action
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_NOT_LOADED";
	// Error broadcast action
	public static final String PLAYLIST_ERROR_BROADCAST_ACTION = ACTION_PREFIX + 
			"broadcast.ERROR";
	// Playlist Saved broadcast action
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + 
			"broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the private preferences file that holds the persisted status name under the key
	 * "STATUS".
	 */
	public static final String PREFERENCES_NAME = 
			"com.mivorio.dev681525.app842056.Audio373777.PlaylistManager";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in int arithmetic before it
	 * widens to long; it is the default maximum age when a load intent has no age extra.
	 */
	static final long DAY = 1000 * 60 * 60 * 24;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The latest expander and loader are kept in fields so the cancel paths in onStartCommand and
	 * onDestroy can reach them from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Static, so it outlives any one service instance and is shared by load, expand and save
	 * requests.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Latest status, mirrored to preferences by setStatus; broadcastError puts its name in the
	 * error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an explicit load intent with a maximum age of 0, which loadPlaylist treats as no age
	 * limit.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				Audio373777_PlaylistManager.ACTION_LOAD, null, context,
        		Audio373777_PlaylistManager.class);
			intent.putExtra(Audio373777_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio373777_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
					0l);
		return intent;
	}
	
	public Audio373777_PlaylistManager() {
		// IntentService needs a name for its worker thread; the class's simple name is used.
		super(Audio373777_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and is not too old;
	 * otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in the status.
	 * Example: maxAgeMillis = DAY and a file timestamp 25 hours old give loaderAge = 90,000,000 >
	 * 86,400,000, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is read before the load, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				// The loader is already in the field here, so onDestroy and onStartCommand can
				// cancel it while load runs.
				loader.load(this, filename);
				boolean expired = false;
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With a limit set, a negative age (a timestamp later than now) also counts as
					// expired.
					long loaderAge = now - loader.timestamp;
					if (maxAgeMillis > 0l) {
						boolean noTimeTravel = false;
						if (loaderAge < 0l)
							noTimeTravel = true;
						if (noTimeTravel || (loaderAge > maxAgeMillis)) {
							expired = true;
						}
					}
					if (!expired) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because the try block returns.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent; valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null) {
			String key = "STATUS";
			if (sp.contains(key)) {
				String value = sp.getString(key, PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(value);
			}
		}
		return ps;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ((ps == PlaylistStatus.LOADING) ||
				(ps == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ((ps == PlaylistStatus.SAVING) ||
				(ps == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio373777_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty file name, or an IOException from save, ends in ERROR_SAVING and an error
	 * broadcast that carries the file name; success ends in SAVED and a saved broadcast. The
	 * loader field is replaced by one that wraps the playlist, so a cancel during the save targets
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String sFile) {
		boolean error = true;
		if ((playlist != null) && (sFile != null)) {
			if (!"".equals(sFile)) {
				setStatus(PlaylistStatus.SAVING);
				// save the playlist
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, sFile);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(sFile);
						error = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFile, null);
		}
	}

	/**
	 * The field is set first and then committed; commit writes to disk synchronously on the
	 * calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(Audio373777_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(Audio373777_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saveIntent);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current status name, so callers set the status before calling; the
	 * file name and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction(Audio373777_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loader in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to DAY, while loadIntent passes 0 for no limit.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DAY);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load, through any of three signals, and
					// wins even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// yay playlist! LOADED
							if (playlist != null) {
								// (should never be null)
								Intent loadedIntent = new Intent();
								loadedIntent
										.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// set current playlist
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// no playlist loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells listeners why no playlist came back, using the status
							// loadPlaylist left, such as STALE or NOT_FOUND.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// call must come first.
				Playlist playlist = Audio373777_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty file name and the flag; a null name passes this
					// test and is then rejected in savePlaylist with ERROR_SAVING.
					boolean save = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_EXPAND_SAVE_TO, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.imageUrl = playlist.imageUrl;
								// The expander copies the playlist's metadata and, from the four
								// resource arrays, builds a new playlist.
								expanded = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked after expansion and takes precedence over a built
					// result.
					if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                    } else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while the
						// expanded one becomes current.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set current playlist
							setCurrentPlaylist(expanded);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (save) {
							// The save runs after the expanded broadcast, so listeners see
							// EXPANDED before SAVING and SAVED.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist is current; the error broadcast carries neither
					// file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is also set inside savePlaylist when the arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio373777_PlaylistManager.currentPlaylist;
				savePlaylist(playlist, intent
						.getStringExtra(Audio373777_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                	expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
