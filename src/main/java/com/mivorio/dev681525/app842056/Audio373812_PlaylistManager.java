/*
 * Runs as an IntentService that loads a playlist file, expands the cached playlist with
 * string-array resources, and saves it, handling one request at a time on a worker thread and
 * reporting each result as a local broadcast. A successful load or expand is stored in the static
 * loadedPlaylist, which later EXPAND and SAVE requests read, so a load must succeed before either
 * can do more than report an error. Every status change goes through setStatus, which also writes
 * the status name to SharedPreferences so that readStatus and the helpers below it can query it
 * from elsewhere. CANCEL requests are acted on in onStartCommand on the main thread, which sets
 * volatile flags and cancels the current loader or expander; onHandleIntent checks them after
 * loading and after expanding.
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

public class Audio373812_PlaylistManager extends IntentService
{

	/**
	 * Used as the SharedPreferences file name by putStatus and readStatus, not as a broadcast
	 * action.
	 */
	private static final String BROADCAST_NAME = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.";

	// Actions
	static final String LOAD_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.action.LOAD";
	static final String EXPAND_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.action.EXPAND";
	static final String SAVE_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.action.SAVE";
	static final String CANCEL_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.action.CANCEL";

	// Broadcasts
	static final String PLAYLIST_LOADED = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR = "com.mivorio.dev681525.app842056.Audio373812.PlaylistManager.broadcast.ERROR";

	// Extras
	static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the expand intent's filename is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Used when a load intent carries no max age
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each load and each save, and kept in a field so onStartCommand and onDestroy
	 * can cancel the one in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// Cache of playlist loaded by service.
	private static Playlist loadedPlaylist;

	/**
	 * Constructor
	 */
	public Audio373812_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio373812_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		
		Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio373812_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// HOURS_TO_MILLISECS = number of hours * 60 * 60 * 1000 MUST BE LONG
		final long HOURS_TO_MILLISECS = 0 * 60 * 60 * 1000;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, HOURS_TO_MILLISECS);
		return intent;
	}

	/**
	 * Returns null on a cancelled or failed loader, a stale file or an exception; a failed loader
	 * leaves the status at LOADING, which is then reported in PLAYLIST_NOT_LOADED.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (this.loader != null)
		{
			try
			{
				// Taken before load so the age is measured from when the request started, not
				// after the file I/O.
				long startMillis = System.currentTimeMillis();
				loader.load(this,  filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					return playlist;
				}
				
				// Calculate playlist age so we can decide if we can reuse the
				// cache copy or not
				long ageMillis = startMillis - loader.timestamp;
				
				// A negative age means timestamp is after the start time, and that also counts as
				// stale. Example: with a max of 86400000 and timestamp 90000000 ms before start,
				// the playlist is STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// FRESH is set only after createPlaylist returns, and AudioService is told before the UI
				// broadcast.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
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

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING the loader is left running, so a save in progress is not marked cancelled; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{

		// Signal loader to cancel
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD_PLAYLIST.equals(action))
			{
				// Set status
				setStatus(PlaylistStatus.LOADING);

				// Get filename
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				
				// Get max age of which to use cache copy (if exists)				
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Filename MUST be supplied
				if (filename == null || "".equals(filename))
				{
					// A null or empty filename is reported as ERROR with status ERROR_LOADING,
					// carrying the filename extra only if it is not null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Load canceled?
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled()))
					{
						// This branch also catches a cancelled loader and an expander
						// cancelled by an earlier request.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Playlist loaded successfully?
					else if (playlist != null)
					{
						// Signal message to UI
						if (playlist != null)
						{
							// The playlist is cached before the broadcast is sent, so a receiver
							// that calls getLoadedPlaylist sees the new one.
							Intent _intent = new Intent();
							_intent.setAction(PLAYLIST_LOADED);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cache the loaded playlist
							setLoadedPlaylist(playlist);
							_intent.putExtra(EXTRA_FILENAME, filename);
							_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Signal message to UI
							this.broadcastManager.sendBroadcast(_intent);
						}

					}

					else
					{
						// Signal message to UI
						Intent _intent = new Intent();
						_intent.setAction(PLAYLIST_NOT_LOADED);
						_intent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status name gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING for a failed loader.
						_intent.putExtra(EXTRA_STATUS,
								this.status.name());
						_intent.putExtra(EXTRA_FILENAME, filename);

						// Signal message to UI
						this.broadcastManager.sendBroadcast(_intent);
					}
				}
			}

			else if (EXPAND_PLAYLIST.equals(action))
			{
				// EXPAND works on the cached playlist from an earlier load or expand; without one
				// it reports ERROR_EXPANDING with no extras.
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist previously loaded
				Playlist loadedPlaylist = getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					String playlistID = loadedPlaylist.id;

					// Get resources required to expand the playlist
					int filesResId = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);

					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, e.g. a null name with the save flag set
					// reaches savePlaylist, which rejects it and broadcasts ERROR with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename);

					if (saveAfterExpanding)
					{
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					Playlist expandedPlaylist = null;
					// A cancel already received stops the expand before the resource arrays are
					// read.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					// Construct playlist
					else if (loadedPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// Expand playlist
							this.expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);

							if (this.expander != null)
							{
								String files[] = res
										.getStringArray(filesResId);
								String titles[] = res
										.getStringArray(titlesResId);
								String descriptions[] = res
										.getStringArray(descriptionsResId);
								String trackTypes[] = res
										.getStringArray(trackTypesResId);

								// Copy defaults from loaded playlist via
								// expander
								this.expander.description = loadedPlaylist.description;
								this.expander.author = loadedPlaylist.author;
								this.expander.artwork = loadedPlaylist.artwork;
								this.expander.imageUrl = loadedPlaylist.imageUrl;

								// Build the expanded playlist and convert it
								// to a playlist
								expandedPlaylist = this.expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Check for cancelled
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					// Check for success
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the cache is replaced, and gets the playlist
						// as it was before expanding.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						// Signal message ot UI
						if (expandedPlaylist != null)
						{
							Intent _intent = new Intent();
							_intent.setAction(PLAYLIST_EXPANDED);
							_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cache the expanded playlist
							setLoadedPlaylist(expandedPlaylist);
							_intent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							// Signal message to UI
							this.broadcastManager.sendBroadcast(_intent);
						}

						// A save here sends PLAYLIST_SAVED or ERROR after PLAYLIST_EXPANDED has
						// gone out.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist,  filename);
						}
					}
					// Nope
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_PLAYLIST.equals(action))
			{
				// Saves the cached playlist; with none cached, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				savePlaylist(loadedPlaylist,  filename);

			}

			else if (CANCEL_PLAYLIST.equals(action))
			{
				// Already handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents and handles them one by one, so a cancel must be acted on here,
	 * on the main thread, to reach a request already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancel loading?
			if (CANCEL_PLAYLIST.equals(action))
			{
				this.cancelled = true;
				// Signal loader to cancel
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Stops the service after signalling; onDestroy then cancels any loader or
				// expander still running or pending.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename, or an IOException from save, ends in
	 * ERROR_SAVING and an ERROR broadcast; only success returns early with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null && filename != null && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Prepare loader with contents to be saved
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Signal message to UI
				broadcastPlaylistSaved(filename);
				return;

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is also persisted, so the field and the stored value change together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		Audio373812_PlaylistManager.this.status = status;
		putStatus("STATUS", Audio373812_PlaylistManager.this.status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent1 = new Intent();
		intent1.setAction(PLAYLIST_SAVED);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra(EXTRA_FILENAME, filename);

		// Signal message to UI
		Audio373812_PlaylistManager.this.broadcastManager.sendBroadcast(intent1);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is current before
	 * the next step runs.
	 */
	private void putStatus(String prefName, PlaylistStatus status)
	{
		// Save last status (success or fail)
		SharedPreferences prefs = getSharedPreferences(BROADCAST_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra is always set; filename and playlist id are added only when not null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		// Signal message to UI
		Audio373812_PlaylistManager.this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist loaded)
	{
		loadedPlaylist = loaded;
	}

	// Reads the last status stored by putStatus
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				BROADCAST_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{

				// Stored values are enum names written by putStatus, which valueOf maps back to
				// the constant.
				status = PlaylistStatus
						.valueOf(prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

}
