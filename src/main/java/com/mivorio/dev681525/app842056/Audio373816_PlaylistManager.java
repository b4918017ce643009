/*
 * Runs playlist jobs on the IntentService worker thread: load from a file, expand with
 * string-array resources, save to a file, and cancel. Each job records its progress through
 * setStatus, which writes both the volatile status field and SharedPreferences, so the static
 * helpers such as isLoading can read it from any component that has a context. Results go out as
 * local broadcasts carrying the file name, playlist id or status name. The static loadedPlaylist
 * links the jobs: LOAD or setLoadedPlaylist fills it, and later EXPAND and SAVE intents work on
 * it. Cancel requests are handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after each step.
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

public class Audio373816_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app842056.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373816.PlaylistManager";
	/**
	 * Action and broadcast names start with getPrefix(), but extra names start with EXTRA_PREFIX,
	 * so the two naming schemes differ; ACTION_LOAD, for example, ends in "action.LOAD".
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Sole SharedPreferences key, written by saveStatus and read by getStatus.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String BROADCAST_BASE_NAME = getPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Static, so it is shared by every intent and every service instance for the life of the
	 * process; it is set by a successful LOAD, by a successful EXPAND and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader from the latest load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it affects every later LOAD or EXPAND
	 * handled by this instance; SAVE does not read it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 makes loadPlaylist skip the age test (maxAge <= 0), so any readable file
	 * counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio373816_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L); // force reload
		return intent;
	}

	/**
	 * Reads the persisted status, not the field, so it works without a bound service; EXPANDING
	 * counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio373816_PlaylistManager()
	{
		super("Audio373816_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy with another job; the cancel intent is still passed on to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save in progress is left to finish so a file write is not cut short; loads and expansions
	 * are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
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
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if (playlistFile != null && !"".equals(playlistFile))
				{
					Playlist playlist = loadPlaylist(playlistFile, maxAge);
					// Checks all three cancel sources; expander may remain from an earlier EXPAND
					// in this same instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
						return;
					}
					// On null, loadPlaylist has already set why: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent processingIntent = new Intent();
							processingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							processingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getLoadedPlaylist already see it.
							loadedPlaylist = playlist;
							processingIntent.putExtra(EXTRA_FILENAME, playlistFile);
							processingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(processingIntent);
						}
					}
					else
					{
						final Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME, playlistFile);
						broadcaster.sendBroadcast(doneIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String loadedPlaylistId = null;
				// This local hides the static field of the same name, which is why the write
				// further down qualifies it with the class name.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					loadedPlaylistId = loadedPlaylist.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist(playlist, null) runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Kept in a field so that a cancel or onDestroy can reach it
								// mid-expansion.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null)
								{
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = loadedPlaylist.description;
									expander.title = loadedPlaylist.title;
									expander.artwork = loadedPlaylist.artwork;
									playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before success, so an expansion that was cancelled
					// but still built a playlist reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// onPlaylistExpanded gets the playlist as it was before expansion; the expanded
						// one replaces the static field below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null)
						{
							Intent processingIntent = new Intent();
							processingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							processingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio373816_PlaylistManager.loadedPlaylist = playlist;
							processingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(processingIntent);
						}
						// Saving runs in the same handler, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, saveToFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With nothing loaded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFile);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early; a null playlist, a null or empty file name and an IOException all
	 * fall through to the shared ERROR_SAVING tail, while other exceptions propagate.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile)
	{
		// Save updated playlist
		if (playlist != null && playlistFile != null && !"".equals(playlistFile))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy, seeing status SAVING, leaves it running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFile);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	private void broadcastSaved(String playlistFile)
	{
		Intent processingIntent = new Intent();
		processingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		processingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		processingIntent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcaster.sendBroadcast(processingIntent);
	}

	/**
	 * Takes the status name from the current field, so every caller sets the status first; file
	 * name and id are attached only when non-null.
	 */
	private void broadcastError(String playlistFile, String playlistId)
	{
		final Intent processingIntent = new Intent();
		processingIntent.setAction(BROADCAST_ERROR);
		processingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		processingIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null)
		{
			processingIntent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null)
		{
			processingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(processingIntent);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh, and in that case sets FRESH; a
	 * stale file sets STALE, a missing one NOT_FOUND and an IOException ERROR_LOADING, all
	 * returning null.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge)
	{
		Playlist playlist = null;
		Audio373816_PlaylistManager.this.playlistStore = new Playlist.PlaylistLoader();
		if (Audio373816_PlaylistManager.this.playlistStore != null)
		{
			try
			{
				// See if cached file is fresh
				long now = System.currentTimeMillis();
				playlistStore.load(this, playlistFile);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					long lastUpdated = playlistStore.timestamp;
					long age = now - lastUpdated;
					// With the one-day default and a file saved two hours ago, age is 7200000 ≤
					// 86400000, so it is fresh; a timestamp in the future gives a negative age and
					// counts as stale unless maxAge <= 0.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// It is fresh, so load it
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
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

	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		String statusName = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs != null)
			{
				if (prefs.contains(Audio373816_PlaylistManager.STATUS_KEY))
				{
					statusName = prefs.getString(Audio373816_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
					status = PlaylistStatus.valueOf(statusName);
				}
			}
		}
		return status;
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents work on, without a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio373816_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.";
	}
}
