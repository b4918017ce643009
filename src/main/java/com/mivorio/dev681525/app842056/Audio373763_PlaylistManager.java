/*
 * Runs playlist work in the background: LOAD reads a saved playlist file and checks its age,
 * EXPAND builds a new playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Each queued intent is handled on the IntentService worker
 * thread, but CANCEL is caught earlier in onStartCommand on the main thread so it can flag or
 * cancel the loader or expander already running. Results go out as app-local broadcasts. Every
 * status change is kept in a field and also written to SharedPreferences, so the static query
 * helpers can read it without a service instance. The static current playlist links the actions:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
 */
package com.mivorio.dev681525.app842056;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373763_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, so it is volatile for cross-thread visibility.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the stored copy, and sendError
     * reports its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Kept in a field rather than a local so that onStartCommand and onDestroy, running on the
     * main thread, can reach the loader the worker thread is using and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other classes in the package use the static getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio373763_PlaylistManager() {
        super("Audio373763_PlaylistManager");
    }

    /**
     * Reads the persisted status name and maps it back with valueOf, returning UNKNOWN when the
     * key has never been written; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev681525.app842056.Audio373763.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The static helpers read only the stored copy, so the status must pass through here to be
     * visible outside this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when the playlist is null, the filename is null
     * or empty, or the save throws IOException; for example an empty filename skips the save
     * entirely, leaves saveSucceeded false and sends the error with that empty filename attached.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSucceeded = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader; onDestroy checks for SAVING status so
            // that it does not cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveSucceeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        if (!saveSucceeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra carries the current status name, which tells receivers which kind of
     * failure occurred (error or cancellation during load, expand or save); filename and playlist
     * id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly is what loader.isCancelled reports afterwards,
                    // which loadPlaylist and the LOAD branch both check once load returns.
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
        // A loader that is loading is cancelled, but while status is SAVING the loader is left to
        // finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;        // cancel loading, but not saving
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called serially by the Android system for each started Intent.
     * So action requests are handled one at a time in the order they are received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else {
                    // A null or empty filename fails at once with ERROR_LOADING and no load is
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Cancellation is tested after loading finishes, whatever loadPlaylist returned,
                // so a cancel from any of the three sources wins over a successful load.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        bcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
                        bcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel; the STATUS extra
                    // then holds whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist; with
                // none it ends in ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    // Each id defaults to 0 when its extra is absent, so callers must supply all
                    // four array resource ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME");
                    // The save flag is read unless the filename is empty; savePlaylist itself
                    // rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion starts ends here without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so that a CANCEL or onDestroy
                            // on the main thread can cancel it mid-way.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The current playlist's description, author, artwork and image
                                // URL carry over; the tracks come from the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE action writes the
                            // expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            bcast.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        // Saving runs after the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current at the time this intent is handled, which may
                // be null and then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is young enough,
     * setting FRESH and telling AudioService; a stale file sets STALE, a missing file NOT_FOUND
     * and other IOExceptions ERROR_LOADING, each returning null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadStatus;
            try {
                long loadStartMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // a cancelled or failed load returns null without changing the status
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is the load start time minus the loader's timestamp. With a maximum of
                    // 86,400,000 ms and a timestamp 90,000,000 ms before the start, the age
                    // exceeds the limit and the result is STALE; a timestamp later than the start
                    // gives a negative age, which also counts as stale, and a maximum of 0 or less
                    // skips the check.
                    long loadMilliSecs = loadStartMilliSecs - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (loadMilliSecs < 0 || loadMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it,
                // which lets a missing file report its own status.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build names through it to match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev681525.app842056.Audio373763.PlaylistManager.";
    }

    /**
     * Like the other static queries, it reads the last stored status, so it reflects the most
     * recent setStatus from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * commit writes synchronously; setStatus is reached from onHandleIntent, so the wait happens
     * on the worker thread.
     */
    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev681525.app842056.Audio373763.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, so the saved file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio373763_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
}
