/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step goes through setStatus, which
 * updates a volatile field and commits the same status to private shared preferences, so other
 * components can poll it through readStatus and the static is... helpers. The loaded or expanded
 * playlist lives in a static field, and EXPAND and SAVE work on whatever it holds, so a successful
 * LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in onStartCommand, which
 * runs on the main thread, so it can mark the running loader or expander cancelled while a job is
 * still in progress.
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

public class Audio373780_PlaylistManager extends IntentService {
	/**
	 * Holds the last status set by setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * copy it into their STATUS extra, and onDestroy reads it on the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel the job that is running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, by CANCEL. Once set, any later LOAD or EXPAND handled by the same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.action.LOAD", null,
				context, Audio373780_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which runs only when
		// maxAgeMillisecs > 0.
		intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Audio373780_PlaylistManager() {
		super("Audio373780_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, reading fails, the cache is stale, or the loader
	 * is cancelled or failed. That last path leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// set in global so we can cancel
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist playlist = null;
		try {
			// The age is measured from the moment loading began, not from when it finished.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			// A negative age means the timestamp is after startTime and counts as stale. With
			// a max of 86400000, an age of 90000000 is stale.
			long ageMillisecs = startTime - loader.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The Playlist is built only after the staleness check passes, so stale data is never
			// turned into a Playlist or handed to AudioService.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist
			// and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// valueOf throws if the stored text is not a PlaylistStatus name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Matches the prefix of the action and broadcast names, but not the extra keys, which lack the
	 * Audio373780 segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Example: a SAVE that arrives before any playlist was loaded has a null playlist and ends
		// here with ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field with a loader used for saving. onDestroy leaves the loader alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are both updated, so in-process broadcasts and outside pollers
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is on disk before the worker thread goes to
		// the next step. Its boolean result is ignored.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set the error status before they call
		// this.
		intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the preference rather than the field, so they need no reference to a
		// running service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast method can rely on this
		// field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only a running or pending loader outside SAVING is marked cancelled. The expander is
		// cancelled separately below.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null 
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME");
			// The default of 86400000 applies only when the extra is missing. createLoadIntent
			// always sets it to 0.
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result can leave the status unchanged. Example: a loader that failed without
			// throwing returns null with the status still LOADING, and LOADING is what the
			// PLAYLIST_NOT_LOADED broadcast carries.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel flag, or a cancelled loader or expander, is reported as CANCELLED_LOADING
			// rather than PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);

		} else if ("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			// Taken as a local copy, so a concurrent setCurrentPlaylist does not change the source
			// partway through the expansion.
			Playlist source = currentPlaylist;
			boolean saveAfterExpanding = false;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}
			playlistId = source.id;
			int filesResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty check. With the flag set, savePlaylist then reports
			// ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypesString = resources.getStringArray(trackTypesResId);
						// The source's metadata is copied onto the expander before expand, so it
						// can carry over into the built playlist.
						playlistExpander.description = source.description;
						playlistExpander.author = source.author;
						playlistExpander.artwork = source.artwork;
						playlistExpander.imageUrl = source.imageUrl;
						// The four arrays are passed in the order files, titles, descriptions,
						// track types.
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypesString).build();
					}
				}
			}
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the source playlist, before currentPlaylist is replaced by the
			// expanded one.
			AudioService.onPlaylistExpanded(source);
			
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			if (saveAfterExpanding) {
				// The status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and a
				// PLAYLIST_SAVED or ERROR broadcast follows the expand broadcast.
				savePlaylist(playlist, filename);
			}

		} else if ("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever the static field holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);

		} else if ("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent calls wait behind the current job. The intent still goes to super,
			// and its onHandleIntent branch does nothing.
			if ("com.mivorio.dev681525.app842056.Audio373780.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation checks on the loader
				// and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
