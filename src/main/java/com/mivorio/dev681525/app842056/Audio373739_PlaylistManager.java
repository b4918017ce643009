/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. Each step records its progress through setStatus, which sets the
 * volatile field and also commits the value to private SharedPreferences, so the static helpers
 * such as isLoadingOrExpanding can read it from any context. Results go out as local broadcasts
 * carrying the filename, playlist ID or status name. EXPAND and SAVE work from the static
 * currentPlaylist, so they need a prior successful load, expand or setCurrentPlaylist call. CANCEL
 * is acted on in onStartCommand, outside the queue.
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
 * Background service that loads, expands and saves playlists.
 */
public class Audio373739_PlaylistManager extends IntentService {
    
    /**
     * Name of the SharedPreferences file that writeStatus writes and readStatus reads; the status
     * is stored under the PREFS_STATUS key as an enum constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";
    
    private static final String ACTION_LOAD = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev681525.app842056.Audio373739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, which is why it is
     * volatile; setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives any single service instance. It is set by a successful load or
     * expand, or by setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Default constructor.
     */
	public Audio373739_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio373739_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.
	 * @param context the context making the request.
	 * @param filename the filename of the XML file to load the playlist from (no folder path, just the name).
	 * @return the created intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent, so only this service receives it.
		Intent rv = new Intent(ACTION_LOAD, null, context, Audio373739_PlaylistManager.class);
		rv.putExtra(Audio373739_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so no staleness check
		// is made. Without this extra, onHandleIntent would fall back to 24 hours.
		rv.putExtra(Audio373739_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // load from file always.
		return rv;
	}
	
	/**
	 * Returns the playlist built from the file, or null. A stale, missing or unreadable file sets
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed loader returns null and leaves the
	 * status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist rv = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
		
			try {
				
				// Taken before load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				
				// After load, the loader's timestamp is compared with now below.
				this.loader.load(this, filename);
				
				// No status is written here; onHandleIntent detects the cancel through
				// loader.isCancelled.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					return rv;
				}
				
				// Example: timestamp 1,000 ms before now gives age 1000. A negative age means a
				// modification time in the future, which the next check also treats as stale.
				long age = now - this.loader.timestamp;
				
				// Example: with the 24-hour default of 86,400,000 and an age of 90,000,000, this
				// returns null with STALE. An age of 3,600,000 passes and the playlist is built.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return rv;
				}
				
				// The playlist is built only after the age check, so a stale file never becomes
				// the current playlist.
				rv = this.loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the new playlist before the caller sends its broadcast.
				AudioService.onPlaylistLoaded(rv);
				
			}
			
			catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return rv;
	}
	
	/**
	 * Static, so other components can ask for the status without an instance. It returns UNKNOWN
	 * when nothing is stored. The stored string must be a PlaylistStatus constant name, which
	 * writeStatus guarantees by using name(), or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio373739_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio373739_PlaylistManager.PREFS_STATUS)) {
			rv = PlaylistStatus.valueOf(prefs.getString(Audio373739_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rv;
	}
	
	/**
	 * Returns PREFS_NAME with a trailing dot appended.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
    	// A plain static assignment with no synchronisation; the next EXPAND or SAVE uses whatever
    	// value is here.
    	Audio373739_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
	 * Saves a playlist to an XML file.
	 * @param playlist the Playlist instance to save.
	 * @param filename the filename of the XML file to create (no folder path, just the name).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader wraps the playlist being saved and replaces any earlier loader in the
			// field. onDestroy does not cancel it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			}
			
			try {
				
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// The return keeps a successful save from reaching the error path below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// Reached on bad arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}
	
	/**
	 * The field and the preference change together, so code holding the instance and the static
	 * readers see the same status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatus(Audio373739_PlaylistManager.PREFS_STATUS, newStatus);
	}

    /**
     * Broadcast an intent notifying listeners that a playlist was saved.
     * @param filename the filename of the playlist that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so by the time setStatus returns, readStatus in another context
     * sees the new value. The boolean result is not checked.
     */
    private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(Audio373739_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    /**
     * Broadcast a generic message indicating that there was an error.
     * @param filename the filename involved in the error, if any.
     * @param playlistId the ID of the playlist involved in the error, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell which failure happened, so setStatus must be
        // called before this method.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the committed preference, not the field, so they report the last stored
     * status even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
		boolean rv = false;
		PlaylistStatus status = Audio373739_PlaylistManager.readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			rv = true;
		}
		return rv;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean rv = false;
		PlaylistStatus status = Audio373739_PlaylistManager.readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			rv = true;
		}
		return rv;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean rv = false;
		PlaylistStatus status = Audio373739_PlaylistManager.readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			rv = true;
		}
		return rv;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, because every broadcast uses this instance.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not marked cancelled.
		// Loads and expansions that are running or pending are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/*
     * Called on a thread when an Intent is started via {@link Context#startService}.
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action. Each branch sets a starting status first, so the static
        // helpers see the work as in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long defaultMaxAgeMillisecs = 1000L * 60L * 60L * 24L; // default = 24 hours.
            	// The default applies only when the extra is absent; createLoadIntent always
            	// supplies 0.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
            	// A null or empty filename is reported as ERROR_LOADING without touching the file
            	// system.
            	if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// A cancel request, or a cancelled loader or expander, is treated as a
                	// cancelled load. CANCELLED_LOADING is reported instead of a result.
                	if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}
                	if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners that loading completed.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                	}
                	else {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells receivers why loading failed: STALE, NOT_FOUND or
                		// ERROR_LOADING, or LOADING when the loader failed without being
                		// cancelled.
                		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                		return;
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set before any work, so isExpanding and isLoadingOrExpanding report true for the
            	// whole expansion.
            	setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio373739_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                	String playlistId = playlist.id;
                	Playlist expandedPlaylist = null;
                	// Each resource extra should carry a string-array ID. The default 0 names no
                	// resource, and getStringArray throws Resources.NotFoundException for an
                	// unknown ID.
                	final int defaultResId = 0;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	boolean saveAfterExpanding = false;
                	// When the extra is absent, filename is null and "".equals(null) is false, so
                	// the flag is still read. savePlaylist then rejects the null filename with
                	// ERROR_SAVING.
                	if (!"".equals(filename)) {
                    	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                	}
                	// Checked only once, before expanding. A cancel that arrives during expansion
                	// is seen through expander.isCancelled below.
                	if (this.cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	}
                	else if (playlist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			// A new expander goes into the field before expanding, so a CANCEL
                			// from onStartCommand reaches the one that is running.
                			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                			if (this.expander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypes = resources.getStringArray(trackTypesResId);
                				Playlist.PlaylistExpander expander = this.expander;
                				// Carry the playlist's own properties over to the expanded playlist.
                				expander.description = playlist.description;
                				expander.author = playlist.author;
                				expander.artwork = playlist.artwork;
                				expander.imageUrl = playlist.imageUrl;
                				// When build returns null, the code below reports ERROR_EXPANDING.
                				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                	// A cancelled expander is reported as cancelled, even when build returned a playlist.
                	if (this.expander != null && this.expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is passed the playlist as it was before expanding.
                		AudioService.onPlaylistExpanded(playlist);
                		if (expandedPlaylist != null) {
                			// Notify listeners that expanding completed.
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Replacing currentPlaylist before broadcasting means a later SAVE or
                			// EXPAND works on the expanded playlist.
                			currentPlaylist = expandedPlaylist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                			this.broadcaster.sendBroadcast(broadcastIntent);
                		}
                		// Saving then moves the status from EXPANDED through SAVING to SAVED or
                		// ERROR_SAVING, with its own broadcast.
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, filename);
                			return;
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	return;
                }
                // Reached when there is no current playlist, so neither a filename nor an ID is
                // sent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
        		// error.
        		this.savePlaylist(Audio373739_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// The service responds for itself to CANCEL intents in onStartCommand.
        	}
        } 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancelling here reaches the item being handled.
            if (ACTION_CANCEL.equals(action)) {
                // Respond to cancellation requests at once, before queued intents are handled.
                this.cancelled = true;
                if (this.loader != null) {
                	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                	this.expander.cancel();
                }
        		// Asks the service to stop. onDestroy then cancels any running or pending
        		// expander, and any running or pending loader unless a save is in progress.
        		stopSelf();
        	}
        }
    	
		// super queues every intent, including CANCEL, which then reaches onHandleIntent and does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
    }

}
