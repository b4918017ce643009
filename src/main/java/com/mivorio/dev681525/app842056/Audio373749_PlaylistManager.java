/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts to receivers in the same process. A load reads
 * a file through Playlist.PlaylistLoader, can reject it by age, and puts the result in a static
 * slot. An expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and replaces that slot, and a save writes the slot's playlist to a
 * file. Each status change is also written to private SharedPreferences, so the static helpers can
 * report progress without a service instance.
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

public class Audio373749_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL is acted on in onStartCommand on the main thread; the other three actions are
     * handled on the worker thread in onHandleIntent.
     */
    static final String ACTION_LOAD = "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.action.CANCEL";
    /**
     * These actions are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
     * receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = 
        "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager.broadcast.ERROR";
    /**
     * Each resource ID extra falls back to 0 when the intent lacks it.
     */
    static final String EXTRA_FILES_RES_ID = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns the age check off; an absent extra becomes one day in
     * onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private LocalBroadcastManager       localBroadcastManager;
    /**
     * Static, so every instance shares it and it outlives this service while the process lives;
     * load, expand and setCurrentPlaylist write it.
     */
    private static Playlist             currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while the worker thread reads them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus     status        = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared on this instance; read after loading and
     * before expanding.
     */
    private volatile boolean            cancelled;

    /**
     * With the trailing dot removed, this prefix becomes the SharedPreferences file name in
     * saveStatus and getStatus.
     */
    public static String getPrefix() { return "com.mivorio.dev681525.app842056.Audio373749.PlaylistManager."; }

    public Audio373749_PlaylistManager() {
        super("Audio373749_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one by one, so a cancel seen only in
        // onHandleIntent would wait until the running load or expand ended; catching it here
        // reaches that work while it runs.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which also cancels a loader or expander that is still
            // running or pending.
            stopSelf();
        }

        // The super call still queues every intent, cancel included, and onHandleIntent does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 3600 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                // A missing or empty filename ends as ERROR_LOADING before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested after loadPlaylist and before its result, so a cancel
                    // during the load wins even over a playlist read in full, and
                    // CANCELLED_LOADING replaces whatever status loadPlaylist set.
                    if (cancelled || 
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The slot is updated before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier load or by
                // setCurrentPlaylist; with none there the result is ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // The ID is taken now so the cancel and error broadcasts below can name the
                    // playlist.
                    final String playlistId = playlist.id;
                    final int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false; a null filename keeps the extra's value, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    Playlist expandedPlaylist = null;
                    // Tested before any resources are read, so a cancel that arrived before this
                    // intent was dequeued skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander goes into the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
                                    playlist.title);
                            if (playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                // The four arrays come from the resource IDs in the extras and
                                // reach expand in the order files, titles, descriptions, track
                                // types.
                                String[] files = resources
                                    .getStringArray(filesResId);
                                String[] titles = resources
                                    .getStringArray(titlesResId);
                                String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                                // These fields are copied from the source so the built playlist
                                // keeps its author, image URL, description and artwork.
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = 
                                    playlistExpander.expand(files, titles, descriptions, 
                                            trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancel state is tested before its result, so a cancel during
                    // expand gives CANCELLED_EXPANDING even when a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the slot changes before the broadcast goes out.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs on the same worker thread right after the broadcast, so
                        // the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A save writes whatever playlist the static slot holds now.
                setStatus(PlaylistStatus.SAVING);

                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field supplies the status extra on broadcasts, and the stored copy serves the static
     * helpers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Filename and playlist ID are added only when not null, so receivers must handle either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes the preference synchronously on the calling thread, so the status is stored
     * before the next step or broadcast.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; any ContextWrapper in the app can read it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they work from components that hold
     * no reference to this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns the age check off, so a file of any age loads.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                packageContext, Audio373749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores the new loader in the field first so cancels can reach it; returns null on cancel,
     * failure, a stale file, a missing file or an I/O error, and only success sets FRESH and
     * notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus resultingStatus = null;
            try {
                // The time is read before the load, so time spent reading doesn't count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // These early returns leave the status unchanged.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }
                long lastModified = playlistLoader.timestamp;
                long age = now - lastModified;

                // a positive maxAge rejects playlists that are too old or dated in the future
                if (maxAge > 0L && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                resultingStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultingStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Applied after the try so each exception path sets exactly one status.
            if (resultingStatus != null) {
                setStatus(resultingStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            IOException exception = null;
            try {
                playlistLoader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                exception = e;
            }

            // Success broadcasts SAVED with the filename; an I/O failure sends an ERROR broadcast
            // with ERROR_SAVING.
            if (exception != null) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        }
    }

    /**
     * Lets other components fill the slot before sending EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // cancel unfinished loading, but leave a save in progress alone
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // Only a running or pending loader is flagged, so one that has finished keeps its
                // own state.
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
