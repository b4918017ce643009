/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Callers build intents that carry a filename or
 * string-array resource ids, and createLoadIntent builds the load intent. onHandleIntent
 * dispatches on the action: the private load and save helpers drive a Playlist.PlaylistLoader, and
 * expansion drives a Playlist.PlaylistExpander. Every step records a PlaylistStatus both in the
 * volatile status field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. The static currentPlaylist passes data
 * between requests: expansion and save read it, and a successful load or expansion replaces it
 * before broadcasting. A CANCEL intent is handled in onStartCommand, on the main thread, by
 * flagging the loader or expander that is running.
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

public class Audio373815_PlaylistManager extends IntentService {
    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.action.";
    private static final String BCAST_ACTION_PREFIX = "com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.";
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373815.PlaylistManager";

    private static final String EXTRA_PF = "com.mivorio.dev681525.app842056.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PF + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PF + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PF + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PF + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME              = EXTRA_PF + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PF + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PF + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = EXTRA_PF + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PF + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_EXPAND   = INTENT_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD     = INTENT_ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE     = INTENT_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL   = INTENT_ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PLAYLIST_EXPANDED     = BCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED       = BCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = BCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = BCAST_ACTION_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance. The load and expand paths replace it just
     * before their success broadcasts, and the expand and save paths read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value persisted by setStatus. It is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent on the main thread and checked by the worker between steps.
     * Nothing shown clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return "com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPANDING status also counts as saving, because an expansion can finish with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPANDING status also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp. An intent without this extra would get the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio373815_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Audio373815_PlaylistManager() {
        super("Audio373815_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service context is usable only once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Otherwise a pending or running load is marked
        // CANCELLED so the worker's isCancelled checks can stop it.
        if ((status != PlaylistStatus.SAVING) && (loader!=null)) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            // Handled here on the main thread because onHandleIntent runs requests one by one, so
            // a cancel queued behind a long load would only be seen after that load finished.
            // super still queues the CANCEL intent, and it matches no branch in onHandleIntent.
            if (ACTION_CANCEL.equals(i.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(i, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING. When the filename is
                // null, the error broadcast carries no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancelled during load?
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Cancellation wins over the load result: a playlist that did load is dropped
                    // and never becomes current, and the status reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result keeps the status loadPlaylist set (STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader failed), and that status goes
                // into the not-loaded broadcast.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, not on one named by the intent, so a
                // load or setCurrentPlaylist must have set it first.
                Playlist playlist = Audio373815_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The unexpanded playlist is kept because playlist is reassigned to the expanded
                // result, and the service is notified with the original.
                final Playlist sourcePlaylist = playlist;
                playlistId = playlist.id;

                int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename         = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a filename. An empty one forces the flag off, while
                // a null one still reads the flag, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Build the expanded playlist from the string array resources.
                Resources r = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    r = getResources();

                    if (r == null) {
                        playlist = null;
                    } else {
                        // The expander takes its id and title from the source playlist and, below,
                        // its description, author, artwork and image URL. It then builds a new
                        // playlist from the four string arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander == null)
                            playlist = null;
                        else {
                            // Each resource id comes from the intent and defaults to 0 when its
                            // extra is absent.
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // Cancelled during expansion?
                if ((expander != null) && expander.isCancelled()) {
                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result and reports CANCELLED_EXPANDING with the source id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // The service hears about the expansion before the broadcast goes out, and
                    // broadcastPlaylistExpanded makes the expanded playlist current.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    broadcastPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Runs only after a successful expansion and saves the expanded playlist.
                // savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING, each
                // with its own broadcast.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                Playlist p = Audio373815_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so any receiver that calls getCurrentPlaylist sees the new
            // playlist. Only the id travels in the intent.
            Audio373815_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as broadcastPlaylistExpanded: the playlist becomes current first, then
            // the broadcast is sent with the filename and id.
            Audio373815_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, for example STALE versus NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and id extras are each added only when non-null. The status name is always
     * included so receivers can tell cancellations from errors.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist p = null;

        try {
            // The time is taken before the load starts, so the age is measured from the request
            // and not from when reading finished.
            long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                // Cancelled or failed
                p = null;
            } else {
                long ageMillis = nowMillis - loader.timestamp;

                // With the one-day limit of 86400000, a file stamped 90000000 ms before the
                // request has an age over the limit, so it is STALE. A timestamp in the future
                // gives a negative age and is also STALE. A maxAgeMillis of 0 or less skips both
                // tests.
                if ((maxAgeMillis > 0) &&
                        ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    p = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is notified only for fresh playlists; stale ones are never
                    // built.
                    AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            p = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            p = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, goes straight to the error path without
        // replacing the loader.
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while status is SAVING, onDestroy leaves this
            // save-side loader untouched.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for bad input and when save throws IOException. A successful save returns
        // before this point.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. The static is* checks see only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_KEY, s);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses a fixed preferences name, so any context of the app reads the same value the
        // service wrote.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String defValue = PlaylistStatus.UNKNOWN.name();
                String statusStr = prefs.getString(STATUS_KEY, defValue);
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    private void saveStatus(String s, PlaylistStatus v) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(s, v.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the worker goes on to the next step.
                editor.commit();
            }
        }
    }
}
