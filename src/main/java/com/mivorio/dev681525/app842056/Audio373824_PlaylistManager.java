/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks the step by action
 * and calls loadPlaylist, expandPlaylist or savePlaylist, which record progress through setStatus.
 * Each status is kept both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from another component. The static
 * currentPlaylist carries a loaded playlist into a later expand or save request. Cancel requests
 * are handled on the main thread in onStartCommand, which flags the loader or expander while the
 * worker is still busy with them.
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

public class Audio373824_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; the shown code writes only the STATUS key to it.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev681525.app842056.Audio373824.PlaylistManager";

    /**
     * These action strings are built from getActionPrefix() during static initialization, so that
     * method must stay static and must not use instance state.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "STATUS";

    /**
     * All of these are sent only through LocalBroadcastManager, so receivers must register with
     * that manager in the same process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    /**
     * Static, so a playlist loaded by one intent is still there for later EXPAND and SAVE intents
     * and for getCurrentPlaylist, even across service instances, while the process lives.
     */
    private static Playlist currentPlaylist; // current selected playlist
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; every
     * change should go through setStatus so the stored copy matches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // cancelled, error,
                                                                     // loading/saving,
                                                                     // loaded/saved/expanded, e.g.
    private volatile Playlist.PlaylistLoader loader; // PlaylistLoader for loading/saving
    private volatile Playlist.PlaylistExpander expander; // PlaylistExpander for expanding

    /**
     * Set only by ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio373824_PlaylistManager() {
        super("Audio373824_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which loadPlaylist
     * treats as accepting a saved playlist of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio373824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // specify 0 for no staleness check
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and the saved
     * timestamp passes the age check. Otherwise it returns null and leaves the reason in status
     * (STALE, NOT_FOUND or ERROR_LOADING), or leaves LOADING unchanged when the loader reports
     * cancel or failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel it while
        // load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load() starts, so the age is measured from the moment
                // the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less skips the check. With maxAge 86400000 and a
                    // timestamp 7200000 ms before now, age is 7200000 and the playlist is FRESH. A
                    // timestamp later than now gives a negative age and counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio373824_PlaylistManager.currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any file is touched.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a static status check made right after this call sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must run first to tell receivers which step
     * failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // to retrieve the most recently loaded/expanded playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading, isSaving and
     * isExpanding all return true.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked CANCELLED while the status is SAVING, so destroying the service
        // does not flag an active save; a pending or running load is flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only to LOAD intents built elsewhere, because
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000); // 24 hrs
                Intent broadcast;
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is reported as CANCELLED_LOADING and not
                    // broadcast as loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Reached when the playlist was stale, missing or unreadable, or when the
                        // loader failed; the status extra tells receivers which.
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist most recently loaded or expanded; when there is none, the
                // error broadcast carries no playlist id.
                p = currentPlaylist;
                if (p != null) {
                    final Playlist original = p;
                    String playlistID = p.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not; savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here, with no
                    // expand attempt.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null;
                        return;
                    }
                    else {
                        p = expandPlaylist(filesResId, typesResId, titlesResId, descResId, p);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist and the broadcast switch to the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers can see EXPANDED
                        // followed by SAVED or an error for the same request.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads four string arrays from resources and passes them to a new PlaylistExpander, together
     * with the source playlist's id, title, author, artwork, description and image URL. Returns
     * the built playlist, or null when resources are unavailable. An id of 0, the default for a
     * missing extra, makes getStringArray throw Resources.NotFoundException.
     */
    private Playlist expandPlaylist(int filesResourceId, int typesResourceId, int titlesResourceId,
            int descResourceId, final Playlist p) {
        Resources resources = getResources();
        if (resources != null) {
            expander = new Playlist.PlaylistExpander(p.id, p.title);
            if (expander != null) {
                String[] files = resources.getStringArray(filesResourceId),
                        titles = resources.getStringArray(titlesResourceId),
                        descriptions = resources.getStringArray(descResourceId),
                        trackTypes = resources.getStringArray(typesResourceId);
                expander.author = p.author;
                expander.artwork = p.artwork;
                expander.description = p.description;
                expander.imageUrl = p.imageUrl;
                return expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
