/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which updates a volatile field and a shared preference, so the static queries
 * (getStatus, isExpanding and the others) can read it from any context. The static currentPlaylist
 * is shared across commands: loading and expanding replace it before broadcasting, and expand and
 * save read it as their source. Cancellation runs on the main thread and only sets flags and
 * loader or expander states, which the worker checks after each long step. The broadcast manager
 * comes from onCreate, so every broadcast helper depends on onCreate having run.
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

/**
 * Service that loads, expands and saves playlists in the background and reports the results through local broadcasts.
 *
 * Cancelling is handled in onStartCommand so that it takes effect while another command is still being processed.
 *
 * The preference STATUS stores the current PlaylistStatus so that it is still available when the app is restarted.
 * The name of the preferences file includes the app ID to ensure uniqueness.
 */
public class Audio373769_PlaylistManager extends IntentService
{
	/**
	 * Commands this service accepts, matched by exact string equality in onHandleIntent and
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.EXPAND";
	/**
	 * Actions of the local broadcasts sent back; each also carries CATEGORY_DEFAULT, and receivers
	 * tell outcomes apart by these strings.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys; the four resource-id extras name the string arrays read by the expand command,
	 * and an absent one reads as 0.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file that holds the persisted status; it is the prefix returned by
     * getPreferencesName() without the trailing dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	// Time in milliseconds.
	private static final long DEFAULT_MAX_AGE = 60 * 60 * 24 * 1000;

	/**
	 * In-memory copy of the last status written by setStatus; onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel command and never cleared, so later load and expand commands handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Most recent loader from a load or save, kept so that a cancel or onDestroy on the main
	 * thread can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Most recent expander, kept so that a cancel or onDestroy can call cancel() on it while the
	 * worker thread is inside expand().
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast helper sends through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio373769_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audio373769_PlaylistManager");
	}

	/**
	 * Build and return an intent going to the PlaylistManager service to load the playlist from the specified file.
	 * The maximum age is set to 0, so the playlist is loaded regardless of its age.
	 *
	 * @param context The context to use.
	 * @param filename The filename of the playlist file containing items.
	 * @return The created, and properly populated, intent.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio373769_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Stored as a long because onHandleIntent reads it with getLongExtra; an int extra would
		// not be found there, and the one-day default would apply instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Runs the loader synchronously and returns a playlist only when loading was neither cancelled
	 * nor failed and the file is young enough. Otherwise it returns null after recording STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves the status unchanged when the loader was cancelled or
	 * failed without an exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Assigned to the field before loading starts, so a cancel that arrives mid-load can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus notLoadedStatus = PlaylistStatus.UNKNOWN;

			try
			{
				// The time is taken before the load, so the age is measured from when loading
				// began, not from when it finished.
				long loadCurrentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (! loader.isCancelled() && ! loader.isFailed())
				{
					// With the default 86,400,000 ms limit, a file stamped 90,000,000 ms before
					// the load is marked STALE. A negative age (a timestamp later than now) also
					// counts as stale, unless maxAge is 0 or less, which accepts any age.
					long playlistAge = loadCurrentTimeMillis - loader.timestamp;

					if (maxAge <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAge)))
					{
						Playlist newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, but currentPlaylist is not set until
						// broadcastLoaded runs.
						AudioService.onPlaylistLoaded(newPlaylist);
						return newPlaylist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file is reported as NOT_FOUND rather than as a loading error; this
				// catch must come before the IOException one because FileNotFoundException is a
				// subclass of it.
				notLoadedStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				notLoadedStatus = PlaylistStatus.ERROR_LOADING;
			}

			// notLoadedStatus is still unknown if the playlist was found to be stale or the loader stopped;
			// no further status is set in those cases.
			if (notLoadedStatus != PlaylistStatus.UNKNOWN)
			{
				setStatus(notLoadedStatus);
			}
		}

		return null;
	}

	/**
	 * Gets the prefix of the names used by this class.
	 *
	 * @return The name prefix, ending with a dot.
	 */
	public static String getPreferencesName()
	{
		return "com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that later expand and save commands use as their source.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Get the current status of playlist management from the specified caller. The status is stored in a shared
	 * preference, since the app process may be destroyed and recreated by the OS to save memory.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status was ever stored; otherwise the enum name written by
		// putStatus is turned back into a value with valueOf.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Saves through a loader that wraps the playlist. A null playlist, or a null or empty
	 * filename, skips the save and goes straight to ERROR_SAVING with an error broadcast, and an
	 * IOException from save() ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null)
		{
			if (! "".equals(filename))
			{
				// SAVING is recorded before the loader is created, so onDestroy leaves this loader
				// running instead of marking it cancelled.
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						// Returning here skips the shared failure path below.
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
			}
		}

		// Reached by every failure above: invalid input, or an IOException during save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together, so the static status queries see the same
	 * value the broadcasts report.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS_KEY, newStatus);
	}

	private void broadcastSaved(String filename)
	{
		Intent savedPlaylistIntent = new Intent();
		savedPlaylistIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedPlaylistIntent);
	}

	private void putStatus(String prefKey, PlaylistStatus statusValue)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor presetPreferencesEditor = sharedPreferences.edit();

			if (presetPreferencesEditor != null)
			{
				presetPreferencesEditor.putString(prefKey, statusValue.name());
				// commit() writes synchronously; every setStatus call shown runs on the worker
				// thread.
				presetPreferencesEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS tells receivers which failure or cancellation happened; the filename and
	 * playlist-id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers always set the status just before calling, so this is the outcome they have just
		// recorded.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Return whether playlist information is being expanded.
	 *
	 * @param context The context whose preferences hold the status.
	 * @return True if playlist information is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus curStatus = getStatus(context);
		// Reads the persisted value, so it answers even when this service instance is not running.
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus curStatus = getStatus(context);
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		boolean cancelLoader = false;

		// A loader is skipped while the status is SAVING, so destroying the service never marks an
		// in-progress save as cancelled; a load is marked only when it is running or pending.
		if ((status != PlaylistStatus.SAVING) && loader != null)
		{
			cancelLoader = loader.isRunning() || loader.isPending();
		}

		if (cancelLoader)
		{
			// Setting the state to CANCELLED is how cancellation reaches the loader, both here and
			// in onStartCommand.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean cancelExpander = false;

		if (expander != null)
		{
			cancelExpander = expander.isRunning() || expander.isPending();
		}

		if (cancelExpander)
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// Handles ACTION_CANCEL right away: cancels any loading and expanding, then stops this service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// onHandleIntent checks this flag after a load and before an expansion, so a
				// cancel that arrives between those points is still honoured.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf() with no start id stops the service no matter which commands came
				// later, which leads to onDestroy and its own cancellation checks.
				stopSelf();
			}
		}

		// The cancel intent is still passed to super, so it is also queued for onHandleIntent,
		// where that branch does nothing.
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
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole command.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get the one-day limit; buildLoadIntent passes 0 to
				// accept a file of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if (filename != null && ! "".equals(filename))
				{
					Playlist loadPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation wins over success: a playlist loaded just before a cancel is
					// dropped. An expander still cancelled from an earlier expand command also
					// counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (loadPlaylist != null)
					{
						broadcastLoaded(filename, loadPlaylist);
					}
					else
					{
						// The NOT_LOADED broadcast carries whatever status loadPlaylist left:
						// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed
						// without an exception.
						broadcastNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The source is the shared static playlist, set by an earlier load or expand or by
				// setCurrentPlaylist.
				Playlist srcPlaylist = currentPlaylist;

				// Fail if there is no playlist to expand.
				if (srcPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept in a local so the later error broadcasts can report the source id.
				String srcPlaylistId = srcPlaylist.id;
				Playlist finalPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else
				{
					// Each extra is the id of a string array resource; the four arrays are passed
					// to expand() in the order urls, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);

						if (expander != null)
						{
							final String[] urls = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Only the id and title go through the constructor, so the rest of the
							// source playlist's metadata is copied here to carry it into the built
							// playlist.
							expander.description = srcPlaylist.description;
							expander.author = srcPlaylist.author;
							expander.artwork = srcPlaylist.artwork;
							expander.imageUrl = srcPlaylist.imageUrl;
							finalPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand() returns, so a cancel that arrived during expansion
				// discards the result even when a playlist was built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);
					return;
				}

				if (finalPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist; broadcastExpanded then makes the
					// expanded one current.
					AudioService.onPlaylistExpanded(srcPlaylist);
					broadcastExpanded(finalPlaylist);
					// An optional save runs after the expanded broadcast, and savePlaylist then
					// replaces EXPANDED with SAVED or ERROR_SAVING.
					boolean saveAfterLoading = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename skips the save; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					if (saveAfterLoading && ! "".equals(expandedFilename))
					{
						savePlaylist(finalPlaylist, expandedFilename);
					}
				}
				// Expanding failed.
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; a missing playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

            // Cancel
			else if (ACTION_CANCEL.equals(action))
			{
				// Deliberately empty: onStartCommand handles ACTION_CANCEL!
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent loadedPlaylistIntent = new Intent();
			loadedPlaylistIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so receivers that react to the
			// broadcast find it through getCurrentPlaylist.
			currentPlaylist = playlist;
			loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
			loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(loadedPlaylistIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent expandedPlaylistIntent = new Intent();
			expandedPlaylistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before the broadcast goes
			// out.
			currentPlaylist = playlist;
			expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(expandedPlaylistIntent);
		}
	}

	/**
	 * Sent when a load ended with neither a playlist nor a cancellation; EXTRA_STATUS holds the
	 * reason loadPlaylist recorded.
	 */
	private void broadcastNotLoaded(String filename)
	{
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(notLoadedIntent);
	}
}
