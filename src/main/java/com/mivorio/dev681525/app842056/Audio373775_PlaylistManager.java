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
 * An {@link IntentService} subclass for expanding, loading and saving playlists.
 * <p/>
 * The current status of the service is kept in its shared preferences under the key "STATUS",
 * and the results are sent out as local broadcasts.
 */
public class Audio373775_PlaylistManager extends IntentService {
    /**
     * Prefix of the action and broadcast strings used by this service.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string starts with this prefix; the EXTRA_ keys use a
        // different one.
        return("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.");
    }

    /** Name of the shared preferences holding the status of this service. */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager";

    /*
     * Action string to load a playlist from a file.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.LOAD";

    /*
     * Action string to expand the current playlist from string-array resources.
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.EXPAND";

    /*
     * Action string to save the current playlist to a file.
     */
    public static final String ACTION_SAVE =
            "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.SAVE";

    /*
     * Action string to cancel loading or expanding a playlist.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.CANCEL";
    
    /**
     * Sent with the file name and playlist id once LOAD produced a playlist.
     */
    public static final String PLAYLIST_BROADCAST_ACTION_LOADED =
           "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent with the file name after a successful save.
     */
    public static final String PLAYLIST_BROADCAST_ACTION_SAVED =
           "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent when LOAD ended without a playlist and without cancellation; EXTRA_STATUS tells the
     * cause.
     */
    public static final String PLAYLIST_BROADCAST_ACTION_NOT_LOADED =
           "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent with the id of the expanded playlist.
     */
    public static final String PLAYLIST_BROADCAST_ACTION_EXPANDED =
           "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** status code for this service and the playlist holders. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** 
     * Flag to indicate that a cancel action has been received.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /** The cached playlist. */
    private static Playlist currentPlaylist;
    
    public Audio373775_PlaylistManager() {
        super("Audio373775_PlaylistManager");
    }

    /**
     * Creates an Intent to start this service with action ACTION_LOAD for the given file.
     * 
     * @param context
     * @param filename
     * @return an Intent instance to be used to start this service with method startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio373775_PlaylistManager.ACTION_LOAD, null,
                                   context, Audio373775_PlaylistManager.class);
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_FILENAME, filename);
        // Without max age set up, any existing playlist will be re-loaded -- 
        // and be treated as freshly loaded.
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Try to load the playlist from the given file.
     * Set status according to the result.
     *
     * @param fileName The file the playlist is stored in.
     * @param maxAgeMillisecs The maximum age of the stored playlist; not checked if not positive.
     *
     * @return The loaded playlist if succeeded, null otherwise
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;

        // Kept in a field so onStartCommand and onDestroy can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return(playlist);
        }

        try {
            // Taken before loading, so the time spent reading the file does not add to the
            // playlist's age.
            long savedTimestamp = System.currentTimeMillis();
            loader.load(this, fileName);
            // Returns without setting a status; onHandleIntent then sees the cancelled loader and
            // reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                return(playlist);
            }

            long ageMillisecs = savedTimestamp - loader.timestamp;
            // Zero or a negative max age skips the check; a negative age (saved timestamp in the
            // future) always counts as stale. Example: with the one-day default of 86400000 ms, a
            // playlist saved 90000000 ms ago is STALE and null is returned.
            if ((0 < maxAgeMillisecs) && 
                ((ageMillisecs < 0) || (maxAgeMillisecs < ageMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return(playlist);
            }
            
            playlist = loader.createPlaylist(this);
            statusTemp = PlaylistStatus.FRESH;
            setStatus(statusTemp);
            
            // hand the freshly loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);

            return(playlist);
        } catch (FileNotFoundException fe) {
            // A missing file is an expected case: no stack trace, status NOT_FOUND.
            statusTemp = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            statusTemp = PlaylistStatus.ERROR_LOADING;
        }

        // set error status.
        setStatus(statusTemp);

        return(playlist);
    }

    /**
     * Read from the service's sharedPreference for status.
     *
     * @return the status of the service or UNKNOWN if sharedPreference not found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs =
            context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return(statusTemp);
        }
        if (prefs.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException.
            statusTemp = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(statusTemp);
    }

    /**
     * Static, so the cache outlives a single service instance; broadcastLoaded and
     * broadcastExpanded also overwrite it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Write the given value under the given key into the service's sharedPreference.
     *
     * @see #readStatus(android.content.ContextWrapper)
     */
    private void saveStatus(String field, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

	SharedPreferences.Editor editor = prefs.edit();
	if (editor != null) {
            editor.putString(field, value.name());
            // commit() writes synchronously, so readStatus from another component sees the new
            // status once this returns.
            editor.commit();
        }
    }
    
    /**
     * Keep the given status and store it in the shared preferences.
     *
     * @param value the new status
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set before the preferences because the broadcasts read the field.
        status = value;
        saveStatus("STATUS", value);
    }
    
    /**
     * These keys use a prefix other than getActionPrefix().
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The loader field also does the saving, so it is left alone during SAVING and a file
        // write is not cut off.
        if ((PlaylistStatus.SAVING != status) && (null != loader)) {
            // Not touching loader if it's not running.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and broadcasts their results.
     *
     * @param intent {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent writes no status and sends no broadcast.
        if (null == intent) {
            return;
        }
        
        String action = intent.getAction();
        if (Audio373775_PlaylistManager.ACTION_LOAD.equals(action)) {
            // Written first so isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(Audio373775_PlaylistManager.EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(
                Audio373775_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            // A null or empty file name fails at once with ERROR_LOADING and no load attempt.
            if ((null != fileName) && (! "".equals(fileName))) {
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (cancelled) {
                // user cancelled, abort processing of LOAD request.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Cancellation is also detected through the loader or expander state, which onDestroy
            // can set without the cancelled flag.
            if ((!((null != loader) && loader.isCancelled())) &&
                 ((null == expander) || (! expander.isCancelled()))) {
                // Broadcast acknowledgement if loading is successful.
                if (null != playlist) {
                    broadcastLoaded(fileName, playlist);
                } else {
                    broadcastNotLoaded(fileName);
                }
            } else {
                // Loading or expansion has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            return;
        }

        if (Audio373775_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String existingPlaylistId = null;

            // EXPAND only works on a playlist already cached by an earlier load, expansion or
            // setCurrentPlaylist.
            Playlist existingPlaylist = getCurrentPlaylist();
            if (null == existingPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            existingPlaylistId = existingPlaylist.id;

            // A missing resource id defaults to 0, and getStringArray(0) throws
            // Resources.NotFoundException, so all four extras must be given.
            int filesResId = intent.getIntExtra(Audio373775_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio373775_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio373775_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio373775_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            String fileName = intent.getStringExtra(Audio373775_PlaylistManager.EXTRA_FILENAME);
            // A null file name passes this test; savePlaylist then reports ERROR_SAVING instead of
            // saving.
            boolean saveAfterLoading =
                (!"".equals(fileName)) &&
                intent.getBooleanExtra(Audio373775_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                // user cancelled, no expansion is done.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
                return;
            } else if (null != existingPlaylist) {
                // The expansion itself.
                Resources resources = getResources();
                if (null != resources) {
                    expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                    if (null != expander) {
                        String[] aFiles = resources.getStringArray(filesResId);
                        String[] aTitles = resources.getStringArray(titlesResId);
                        String[] aDescriptions = resources.getStringArray(descriptionsResId);
                        String[] aTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = existingPlaylist.author;
                        expander.imageUrl = existingPlaylist.imageUrl;
                        expander.description = existingPlaylist.description;
                        expander.artwork = existingPlaylist.artwork;
                        playlist = expander.expand(aFiles, aTitles, aDescriptions,
                                                                  aTrackTypes).build();
                    }
                }
            }
            
            if ((null != expander) && expander.isCancelled()) {
                // The expansion has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylistId);
                return;
            }
            
            if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(existingPlaylist);
                if (null != playlist) {
                    broadcastExpanded(playlist);
                }
                
                // Saving the just expanded playlist if needed.
                if (saveAfterLoading) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingPlaylistId);
            }

            return;
        }
        
        if (Audio373775_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the cached playlist; if there is none, or the file name is null or empty,
            // ERROR_SAVING is broadcast.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio373775_PlaylistManager.EXTRA_FILENAME));
            return;
        }
        
        if (Audio373775_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
            return;
        }
    }
		
    /**
     * Save the given playlist using the given fileName.
     *
     * @param playlist The playlist that holds the contents to be saved.
     * @param fileName The output file to be used to store the given playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((null == playlist) || (null == fileName) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader here is why onDestroy must check for SAVING before cancelling
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

        return;
    }

    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (null == playlist) {
            return;
        }
        final Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Cached before sending, so receivers calling getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
		
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (null == playlist) {
            return;
        }
        final Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_BROADCAST_ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Cached before sending, so receivers calling getCurrentPlaylist get the expanded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String fileName) {
        final Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_BROADCAST_ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the reason for no playlist: STALE, NOT_FOUND or ERROR_LOADING, as set by
        // loadPlaylist.
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String
        PLAYLIST_BROADCAST_ACTION_ERROR =
        "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.ERROR";

    private static final String
        EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
    /**
     * An intent param containing the playlist id for loaded/expanded playlist.
     */
    public static final String
        EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Send out a broadcast message with the current status to indicate errors regarding 
     * the saving, loading and expanding of a playlist. 
     *
     * @param fileName The file of the failed action, or null if none.
     * @param playlistId The id of the playlist concerned, or null if none.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Uses the status field, so every caller sets the error status before calling this.
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(Audio373775_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(Audio373775_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(Audio373775_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * @see #readStatus(android.content.ContextWrapper)
     * @return true if this class is currently processing expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it answers from any component with a context, not only
        // from inside the service.
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @see #readStatus(android.content.ContextWrapper)
     *
     * @return true if the service is processing expansion, or loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.LOADING) || 
               (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @return true if the service is busy with saving or expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Cancel the current expansion and loading if the given intent carries the cancel action.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((null != intent) &&
            Audio373775_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Set on the main thread before the intent is queued, so it reaches a LOAD or EXPAND
            // already running. It is never cleared while this instance lives.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Stops the service regardless of pending start ids, which leads to onDestroy
            // cancelling the loader and expander.
            stopSelf();
        }

        // The CANCEL intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
