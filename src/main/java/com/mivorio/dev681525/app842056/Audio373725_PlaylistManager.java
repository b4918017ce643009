/*
 * Runs playlist work one intent at a time on a background worker thread. A load intent reads a
 * stored playlist and checks its age. An expand intent builds a full playlist from the shared
 * current playlist plus four resource string arrays. A save intent writes a playlist to a file.
 * Each step records a PlaylistStatus in a field and in private shared preferences, so readStatus
 * and the is-helpers can poll it, and each outcome goes out as a local broadcast. Cancel intents
 * are acted on in onStartCommand so they can stop the loader or expander the worker is using, and
 * the static currentPlaylist carries the result of a load or expand into later expand and save
 * intents.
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

public class Audio373725_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; status is also sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets this flag, so once it is set, later load and expand handling in
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; other components read and replace it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Names both the shared preferences file that holds the status and the prefix returned by
	 * getPrefix.
	 */
	private static final String PREFS = "com.mivorio.dev681525.app842056.Audio373725.PlaylistManager";
	
	public static final String ACTION_ = "com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_ + "LOAD";
	public static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	public static final String ACTION_SAVE = ACTION_ + "SAVE";
	public static final String ACTION_CANCEL = ACTION_ + "CANCEL";
	public static final String BROADCAST_ = "com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	
	private static final String EXTRA_ = "com.mivorio.dev681525.app842056.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_ + "FILENAME"; 
	public static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_ + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
	
	public Audio373725_PlaylistManager() {
		super("Audio373725_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which makes loadPlaylist accept the stored playlist however old it is;
	 * without this extra, onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio373725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is writing a file and is left alone; otherwise a
		// loader that is running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	Playlist playlist = null;
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	playlist = loadPlaylist(filename, maxAge);
	            	// Cancellation is checked before the result, so a playlist that did load is
	            	// still dropped and reported as CANCELLED_LOADING if a cancel arrived while it
	            	// was loading.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		broadcastLoaded(filename, playlist);
	            	} else {
	            		// A null result without a cancel means stale, missing, unreadable or
	            		// failed; whatever status loadPlaylist left is what this broadcast
	            		// carries.
	            		broadcastNotLoaded(filename);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expansion starts from the playlist left by an earlier load or expand; if there
            	// is none, playlist stays null and the outcome is ERROR_EXPANDING with no playlist
            	// id.
            	Playlist filePlaylist = currentPlaylist;
            	String playlistId = null;
            	String filename = "";
            	boolean saveAfterExpanding = false;
            	if (filePlaylist != null) {
                	playlistId = filePlaylist.id;
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Requires both the flag and a non-empty filename; a missing filename extra is
                	// turned down later by savePlaylist as ERROR_SAVING.
                	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	if (cancelled) {
                		playlist = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, filePlaylist.id);
                		return;
                	} else if (filePlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		                	// The expander takes the source playlist's id and title plus its
		                	// description, author, artwork and image URL, then expand consumes the
		                	// four parallel resource arrays and build returns the new playlist.
		                	expander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.title);
		                	if (expander != null) {
			                	String[] files = resources.getStringArray(filesResId);
			                	String[] titles = resources.getStringArray(titlesResId);
			                	String[] descriptions = resources.getStringArray(descriptionsResId);
			                	String[] trackTypes = resources.getStringArray(trackTypesResId);
			                	expander.description = filePlaylist.description;
			                	expander.author = filePlaylist.author;
			                	expander.artwork = filePlaylist.artwork;
			                	expander.imageUrl = filePlaylist.imageUrl;
			                	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
	                	}
                	}
            	}
            	// As with loading, a cancel during expand takes precedence over a built result.
            	if (filePlaylist != null && expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the source playlist, while broadcastExpanded stores
            		// the expanded one as currentPlaylist.
            		AudioService.onPlaylistExpanded(filePlaylist);
            		broadcastExpanded(playlist);
            		// Saving runs after the expanded broadcast, so receivers get EXPANDED first;
            		// savePlaylist then moves status to SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value under key
	 * STATUS once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}
	
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
	 * IOException from the write; success broadcasts SAVED and returns early. The loader is kept
	 * in the field, and status SAVING stops onDestroy from cancelling it mid-write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
        	try {
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending, so a receiver that calls
			// getCurrentPlaylist on this broadcast gets the loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Load and save errors pass a filename and expand errors pass a playlist id; only non-null
	 * values become extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
            	// now is taken before load, so the age is measured from the start of loading.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);

            	// A cancelled or failed load leaves playlist null and does not change status here.
            	if (!loader.isCancelled() && !loader.isFailed()) {
                	long loadTime = loader.timestamp;
                	// Example: with maxAge 86400000, a timestamp 3600000 ms before now gives age
                	// 3600000, so the playlist is FRESH, while 90000000 ms gives STALE; a
                	// timestamp later than now gives a negative age, which is also STALE.
                	long age = now - loadTime;
                	// a non-positive maxAge accepts a playlist of any age
                	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    	playlist = loader.createPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(playlist);
                	} else {
	            		setStatus(PlaylistStatus.STALE);
                	}
            	}
        	} catch (FileNotFoundException e) {
        		// Caught before IOException because it is a subclass, so a missing file is
        		// reported as NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	return(playlist);
    }

	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString(name, value.name());
                edit.commit();
    		}
    	}
	}
	
	/**
	 * Returns the status last saved by any instance, or UNKNOWN if none was saved; Enum.valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the saved status, so they report the last recorded step even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean expanding = status == PlaylistStatus.EXPANDING;
		return(expanding);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean expanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return(expanding);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		boolean expanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return(expanding);
	}
	
	public static String getPrefix() {
		return PREFS + ".";
	}
}
