/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a volatile field and in shared preferences,
 * so other components can poll it through the static getStatus helpers. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist passes
 * a playlist between actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so running
 * EXPAND or SAVE before a successful LOAD finds null and ends in an error status. A CANCEL intent
 * is handled in onStartCommand, which can run while onHandleIntent is still busy with an earlier
 * intent.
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

public class Audio373787_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is reachable from the static accessors;
     * it is read and written without synchronization.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only in onStartCommand and never cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The preferences file and key under which setStatus stores the status enum name for getStatus
     * to read back.
     */
    static final String PreferencesName = "com.mivorio.dev681525.app842056.Audio373787.PlaylistManager";
    static final String PlaylistPrefKey_Status = "STATUS";

    public static final String actionPrefix = "com.mivorio.dev681525.app842056.Audio373787.PlaylistManager.";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    private static final String Extra_Filename = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
    private static final String Extra_MaxAgeMillis = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String Extra_SaveAfterExpanding = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String Extra_FilesResId = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
    private static final String Extra_TitlesResId = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
    private static final String Extra_DescriptionsResId = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String Extra_TrackTypesResId = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = actionPrefix + "broadcast.ERROR";

    public static final String Extra_PlaylistId = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
    public static final String Extra_Status = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";

    public Audio373787_PlaylistManager() {
        super("Audio373787_PlaylistManager");
    }

    /**
     * Stores a max age of 0, which turns off the staleness check in loadPlaylist; the 24-hour
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio373787_PlaylistManager.class);
        intent.putExtra(Extra_Filename, filename);
        intent.putExtra(Extra_MaxAgeMillis, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the data is stale, the loader was cancelled or
     * failed, or an IOException occurred. On success it sets FRESH and notifies AudioService
     * before the caller broadcasts. A cancelled or failed loader leaves the status as the caller
     * set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The current time is read before load runs, so time spent loading does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // A negative diff means timestamp is later than now; that is treated as
                    // stale too.
                    long diff = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                    // diff exceeds the limit and the result is STALE with a null playlist; with
                    // maxAgeMillis 0 this test is skipped entirely.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // item too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so any component can query it
     * without a service reference. A stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PlaylistPrefKey_Status)) {
            String statusStr = sp.getString(PlaylistPrefKey_Status, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() { return actionPrefix; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * with an error broadcast. Otherwise a new loader wrapping the playlist replaces
     * playlistLoader, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both stores are updated on every change: the field feeds the broadcasts, and the preference
     * feeds getStatus callers outside this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(PlaylistPrefKey_Status, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra_Filename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String prefName, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the error detail, so callers set the final status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra_Status, status.name());
        if (filename != null)
            intent.putExtra(Extra_Filename, filename);
        if (playlistId != null)
            intent.putExtra(Extra_PlaylistId, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so they reflect the last status written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write can finish; otherwise a
        // running or pending loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning()
                    || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Extra_Filename);
                // The fallback of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the intent
                // lacks the extra.
                long maxAge = intent.getLongExtra(Extra_MaxAgeMillis, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A set cancel flag, a cancelled loader or a cancelled expander all
                    // lead to CANCELLED_LOADING instead of a result.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // On success the playlist becomes currentPlaylist and its id is broadcast,
                        // which lets later EXPAND or SAVE intents work on it.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                responseIntent.putExtra(Extra_Filename, filename);
                                responseIntent.putExtra(Extra_PlaylistId, playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            // The broadcast carries the status that loadPlaylist left, for example
                            // STALE or NOT_FOUND.
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(Extra_Status, status.name());
                            responseIntent.putExtra(Extra_Filename, filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local at the start, so the expansion works
                // on a single source even if the static changes meanwhile.
                Playlist src = currentPlaylist;
                String playlistId = null;
                Playlist result = null;
                String filename;
                boolean saveAfterExpanding;
                if (src != null) {
                    playlistId = src.id;

                    // A missing extra gives 0, and that value is passed to getStringArray
                    // unchanged.
                    int filesResId = intent.getIntExtra(Extra_FilesResId, 0);
                    int titlesResId = intent.getIntExtra(Extra_TitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(Extra_TrackTypesResId, 0);
                    filename = intent.getStringExtra(Extra_Filename);
                    // A null filename also counts as new here, because "".equals(null) is false;
                    // saving then reaches savePlaylist, which reports ERROR_SAVING.
                    boolean newFile = !"".equals(filename);
                    saveAfterExpanding = newFile && intent.getBooleanExtra(Extra_SaveAfterExpanding, false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (playlistExpander != null) {
                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = src.description;
                                playlistExpander.title = src.title;

                                result = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Catches a cancel that arrived during expand; such a result is discarded even if
                // build returned one.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(src);
                    if (result != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        responseIntent.putExtra(Extra_PlaylistId, result.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Extra_Filename);
                savePlaylist(playlist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect immediately instead of waiting behind queued work. The CANCEL intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // active, unless a save is in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
