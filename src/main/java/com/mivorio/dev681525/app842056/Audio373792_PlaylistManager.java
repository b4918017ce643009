/*
 * Runs playlist load, expand, save and cancel requests for an IntentService, one intent at a time
 * on its worker thread, and announces each outcome through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can
 * query progress through the static readStatus, isLoading, isExpanding and isSaving helpers
 * without binding. A successful load or expand replaces the static currentPlaylist before its
 * broadcast goes out. Expand and save both work on that shared playlist. Cancel intents are
 * handled in onStartCommand on the main thread, which sets flags and cancels the loader or
 * expander that the worker checks after each step.
 */
package com.mivorio.dev681525.app842056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373792_PlaylistManager extends IntentService {
    /**
     * Serves three roles: the shared preferences file name, and the prefix for the action and
     * broadcast names. Changing it changes all of them.
     */
    public static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373792"
            + ".PlaylistManager";

    // Extras use a prefix without the "Audio373792" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app842056.PlaylistManager"
            + ".extra";

    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";

    // Used for expanding
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            ".SAVE_AFTER_EXPANDING";

    // Used for expanding
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    // Used for expanding
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            ".TRACK_TYPES_RES_ID";

    static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast" +
            ".PLAYLIST_NOT_LOADED";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast" +
            ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast" +
            ".PLAYLIST_EXPANDED";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

    /**
     * Set to true only in onStartCommand on the main thread and read on the worker thread, hence
     * volatile. Nothing here ever sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * onHandleIntent may be using it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds whichever loader is working now: a reading loader during load, or one wrapping the
     * playlist during save. onDestroy uses status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loader;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus, and broadcastError reports it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio373792_PlaylistManager() {
        super("Audio373792_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks the extra
     * gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio373792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable. In the cancelled or failed case the status stays LOADING. Only a fresh load
     * returns a playlist and sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started and
                // not from when reading ended.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                long playlistAge = now - loader.timestamp;
                // For example, a max age of one day is 86,400,000 ms. A timestamp two days old
                // gives an age of 172,800,000 ms, which is marked STALE. A timestamp in the future
                // gives a negative age, which is stale too.
                if (maxAgeMillis > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus( PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends
                // BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the "STATUS" key that setStatus writes. If the stored string is not a PlaylistStatus
     * constant name, valueOf throws IllegalArgumentException. If nothing is stored, the result is
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String enumStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(enumStr);
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here, so a caller sees true for both phases.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus != null
                && (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)) {
                loading = true;
        }
        return loading;
    }

    /**
     * True only for EXPANDING. A plain load gives false.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus != null && playlistStatus == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /**
     * A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
     * broadcast that has no playlist id. Otherwise the status goes SAVING, then SAVED with a saved
     * broadcast, or ERROR_SAVING when an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        setStatus( PlaylistStatus.SAVING);

        // Storing the save loader in the field exposes it to onStartCommand's cancel. onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveFilename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * Updates the field and then writes it through, so both the broadcasts and the static readers
     * see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * EXPANDING also counts as saving, like isLoading. An expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus != null
                && (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the value is on disk before the next step or broadcast. A
     * value that is not a PlaylistStatus is skipped, but the empty edit is still committed.
     */
    private void saveStatus(String key, Object value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                if (value instanceof PlaylistStatus) {
                    PlaylistStatus newStatus = (PlaylistStatus) value;
                    editor.putString(key, newStatus.name());
                }
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the error kind apart by EXTRA_STATUS, which holds the current status name.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it must be set before
        // onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless a save is in progress, which lets
        // a save finish even as the service is destroyed. The expander is always cancelled if it
        // is still pending or running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time. The cancel flags
     * set on the main thread are checked between steps.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so isLoading reports true from the
                // very start.
                setStatus( PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is one day. Callers that use
                // createLoadIntent pass 0, which means the age is not checked.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of three signals counts as a cancel here: the service flag, a cancelled
                // loader, or a cancelled expander. Each one reports CANCELLED_LOADING instead of
                // the loaded or not-loaded broadcast.
                if (cancelled || loader != null && loader.isCancelled() || expander != null
                        && expander.isCancelled()) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist gets the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra shows why no playlist was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader stopped on its own.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding builds on whatever playlist was last loaded or expanded. With none,
                // the request goes straight to ERROR_EXPANDING.
                Playlist oldPlaylist = Audio373792_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // A missing id defaults to 0. The getStringArray calls below need all four to
                    // be real array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before this intent began work, reporting it
                    // with the old playlist's id.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // The new playlist keeps the old one's description, image URL,
                                // author and artwork. Only the tracks come from the resources.
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expanding is reported as CANCELLED_EXPANDING
                    // with the old id, even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus( PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist that was current before the expand,
                        // called before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist, no resources, or the built playlist
                // is null.
                setStatus( PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING);
                // Saves the shared current playlist. If none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio373792_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still active.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on and queued. A cancel intent then does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
