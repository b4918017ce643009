/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Callers send ACTION_LOAD (built by
 * createLoadIntent), ACTION_EXPAND or ACTION_SAVE intents. onHandleIntent dispatches on the
 * action, records each step through setStatus, and ends with a loaded, not-loaded, expanded, saved
 * or error broadcast. Status is persisted in private SharedPreferences so the static getStatus
 * helpers can answer from any component. The loaded or expanded playlist is kept in a static field
 * that the expand and save actions read. ACTION_CANCEL is handled in onStartCommand, which sets
 * flags the worker checks between steps.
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

public class Audio373734_PlaylistManager extends IntentService
{
	private static final String PREFIX =
		"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.";
	static final String PREFERENCES_NAME =
		"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager";
	/**
	 * Extras use their own prefix, which does not start with PREFIX, so getPrefix does not cover
	 * them.
	 */
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev681525.app842056.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load, or the saver created in savePlaylist, so the main
	 * thread can mark it CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Static, so it outlives each service instance; the loaded and expanded broadcast helpers set
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Only an ACTION_CANCEL start sets this, and nothing resets it, so every later load or expand
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio373734_PlaylistManager()
	{
		super("Audio373734_PlaylistManager");
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status =
				PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio373734_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
	 * accepted; a load intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context appContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, appContext,
								   Audio373734_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so they can only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING)
		{
			// During SAVING, playlistStore holds the saver created in savePlaylist rather than a
			// loader.
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a job
		// already running in onHandleIntent instead of waiting behind it; super still queues the
		// CANCEL intent, which onHandleIntent then ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistBuilder != null)
				playlistBuilder.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														   86400000L);

				// quit quickly if the file was not supplied
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null covers not found, stale, failed, cancelled and I/O error; loadPlaylist has
				// already set NOT_FOUND, STALE or ERROR_LOADING, while a failed read leaves the
				// status at LOADING.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// quit out quickly if we've been asked to cancel
				if ((cancelled) ||
					((playlistStore != null) && (playlistStore.isCancelled())) ||
					((playlistBuilder != null) && (playlistBuilder.isCancelled())))
				{
					// Cancellation takes priority, so even a playlist that loadPlaylist returned
					// is discarded here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcast whether we have the playlist
				if (playlist == null)
				{
					// The status lets receivers tell the causes apart; with the one-day default, a
					// file stamped two days before the load arrives here with STALE.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
					broadcastPlaylistLoaded(filename, playlist);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				// Expand works on the static playlist left by an earlier load or expand, not on a
				// file.
				Playlist currentPlaylist = getCurrentPlaylist();

				setStatus(PlaylistStatus.EXPANDING);

				// nothing to expand
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String currentPlaylistId = currentPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save =
					(!"".equals(filename) &&
					 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// skip expanding if we've been asked to cancel
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					// main logic
					Resources res = getResources();
					if (res != null)
					{
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// build runs.
						playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistBuilder != null)
						{
							// Each resource id must name a string array, and the four arrays go to
							// expand together.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copying these fields, together with the id and title passed to the
							// constructor, makes the expanded playlist keep the current one's
							// identity and metadata.
							playlistBuilder.description = currentPlaylist.description;
							playlistBuilder.author = currentPlaylist.author;
							playlistBuilder.artwork = currentPlaylist.artwork;
							playlistBuilder.imageUrl = currentPlaylist.imageUrl;
							playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// quit out quickly if we've been asked to cancel
				if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
				{
					// The cancelled flag is only checked before building, so a cancel that arrives
					// during expand is seen here through the builder's own flag.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					// This replaces the static current playlist with the expanded one, so a later
					// ACTION_SAVE writes the expanded list.
					broadcastPlaylistExpanded(playlist);

					if (save)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// load playlist
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before reading, so the age measures the file at the moment the
				// load began.
				long loadTimeMillisecs = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// if reading was cancelled or failed then don't go any further
				if (playlistStore.isCancelled() || playlistStore.isFailed())
					return null;

				// if maximum age was specified and the file time is outside the max age
				// then return a null playlist and STALE
				long deltaMillisecs = loadTimeMillisecs - playlistStore.timestamp;
				// Example: with the one-day limit of 86400000 ms, a file stamped 90000000 ms
				// before the load gives a delta over the limit and becomes STALE. A timestamp in
				// the future gives a negative delta and is stale too. A max age of 0 or less
				// disables the check.
				if (maxAgeMillisecs > 0 &&
					(deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// load the playlist from the loader object
				playlist = playlistStore.createPlaylist(this);

				// return a successfully loaded playlist
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only on a fresh load; stale, missing or failed loads
				// skip it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// Both exceptions return null and end in the not-loaded broadcast, not an error
				// broadcast, carrying NOT_FOUND or ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast when the
	 * playlist is null, the filename is null or empty, or writing throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistStore so that, while the status is SAVING, onDestroy leaves it
			// alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try
			{
				playlistStore.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every caller runs on the worker thread, so the synchronous commit in storeStatus does not
	 * block the main thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			// The static playlist is set before sending, so a receiver can fetch it with
			// getCurrentPlaylist using the id in the broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		//noinspection ConstantConditions
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			currentPlaylist = playlist;
			String id = playlist.id;
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		//noinspection ConstantConditions
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		//noinspection ConstantConditions
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status names the cause, for example ERROR_LOADING, CANCELLED_EXPANDING or
		// ERROR_SAVING; the filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		//noinspection ConstantConditions
		broadcastManager.sendBroadcast(intent);
	}
}
