/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act from the main thread in onStartCommand. Each step records a
 * PlaylistStatus through setStatus, both in a field and in shared preferences, so getStatus and
 * the static checks can read it from any component. Results go out as local broadcasts carrying
 * the status name, filename or playlist id. Expand and save both work on the static
 * currentPlaylist, which setCurrentPlaylist or a successful load or expand replaces.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio373708_PlaylistManager extends IntentService {

	/**
	 * Action and event names use prefix, extras use extraPrefix, and PREFS_NAME names the
	 * preferences file that holds the status under the key STATUS.
	 */
	static private final String prefix = "com.mivorio.dev681525.app842056.Audio373708.PlaylistManager.";
	static private final String extraPrefix = "com.mivorio.dev681525.app842056.PlaylistManager.";
	static private final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373708.PlaylistManager";

	/**
	 * Age limit in milliseconds for a loaded playlist; zero or less turns the check off.
	 */
	static final String EXTRA_MAX_AGE = extraPrefix + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

	static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";

	static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";

	static final String ACTION_CANCEL = prefix + "action.CANCEL";
	static final String ACTION_EXPAND = prefix + "action.EXPAND";
	static final String ACTION_LOAD = prefix + "action.LOAD";
	static final String ACTION_SAVE = prefix + "action.SAVE";

	static final String EVENT_ERROR = prefix + "broadcast.ERROR";
	static final String EVENT_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	static final String EVENT_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	static final String EVENT_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String EVENT_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

	/**
	 * Shared by all service instances through setCurrentPlaylist and getCurrentPlaylist; expand
	 * and save read it, and successful load or expand broadcasts overwrite it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Builds a load request with a max age of 0, so the saved playlist is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio373708_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	public Audio373708_PlaylistManager() {
		super("Audio373708_PlaylistManager");
	}

	/**
	 * Returns a playlist and sets FRESH only when the load neither fails nor is cancelled and
	 * passes the age check; otherwise it sets STALE, NOT_FOUND or ERROR_LOADING and returns null.
	 * A cancelled or failed load returns null with the status untouched, so onHandleIntent checks
	 * cancellation itself.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
			return null;
		}
		try
		{
			// Taken before loading so the age is measured from when this request began.
			long start = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
				long age = start - this.loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a file stamped two hours
				// before start has age 7,200,000 and is accepted, while one stamped 25 hours
				// before is STALE. A timestamp after start gives a negative age, also STALE.
				if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                    loadedPlaylist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else {
				return null;
			}
		}
		catch (FileNotFoundException cnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException io) {
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it answers without a service instance; a stored string that
	 * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return prefix;
	}

	/**
	 * Expand and save work on whatever playlist is set here, so set it before sending those
	 * intents.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast; an IOException from save falls through to the same path.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here keeps a successful save out of the error lines below.
				return;
			}
			catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving; otherwise a running or pending loader is marked
		// cancelled through its state field.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 60*60*24*1000 = 86,400,000 ms, which fits in an int; only
				// used when the extra is absent, since createLoadIntent always sets 0.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 60*60*24*1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, max_age);
					// Checked before the result, so a cancel seen on the flag, loader or expander
					// turns even a loaded playlist into CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}

					if (loadedPlaylist != null)
					{
						sendLoadedBroadcast(loadedPlaylist, filename);
						return;
					}
					else {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a failed load.
						Intent event = new Intent();
						event.setAction(EVENT_PLAYLIST_NOT_LOADED);
						event.addCategory(Intent.CATEGORY_DEFAULT);
						event.putExtra(EXTRA_STATUS, status.name());
						event.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(event);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist loadedPlaylist = null;
				final String playlistId = playlistToExpand.id;
				// Each id must name a string array; the default 0 is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist gets null
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistToExpand.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {

						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Shuffle and repeat carry over into the
							// expanded playlist.
							this.expander.shuffleMode = playlistToExpand.shuffleMode;
							this.expander.repeatMode = playlistToExpand.repeatMode;
							loadedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expanding so a cancel that arrived during expand wins over any
				// result.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				if (loadedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expanding, while the
                    // broadcast and currentPlaylist get the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
					sendExpandedBroadcast(loadedPlaylist, null);
					// Saving comes after the expanded broadcast, so the status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(loadedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so getStatus elsewhere sees the new value as soon as setStatus
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, value.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Also makes the expanded playlist the current one; filename is used only when playlist is
	 * null.
	 */
	private void sendExpandedBroadcast(final Playlist playlist, final String filename) {
        if (playlist != null) {
			Intent event = new Intent();
			event.setAction(EVENT_PLAYLIST_EXPANDED);
			event.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
			event.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(event);
		}
		else {
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendLoadedBroadcast(final Playlist playlist, final String filename) {
        boolean playlistNotLoaded = playlist == null;

        if (!playlistNotLoaded) {
			Intent event = new Intent();
			event.setAction(EVENT_PLAYLIST_LOADED);
			event.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
			event.putExtra(EXTRA_FILENAME, filename);
			event.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(event);
		}
		else {
			Intent event = new Intent();
			event.setAction(EVENT_PLAYLIST_NOT_LOADED);
			event.addCategory(Intent.CATEGORY_DEFAULT);
			event.putExtra(EXTRA_STATUS, status.name());
			event.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(event);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void sendSavedBroadcast(final String filename) {
		Intent event = new Intent();
		event.setAction(EVENT_PLAYLIST_SAVED);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(event);
	}

	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent event = new Intent();
		event.setAction(EVENT_ERROR);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			event.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			event.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(event);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
