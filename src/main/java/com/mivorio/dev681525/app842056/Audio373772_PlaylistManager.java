/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * file, saving the shared playlist, or expanding it from four string-array resources. Each step
 * records a PlaylistStatus through setStatus, which keeps it both in a field and in private
 * SharedPreferences, so the static isLoading/isSaving/isExpanding helpers can read it without a
 * service instance. Results go out as local broadcasts, and the resulting playlist is kept in the
 * static sharedPlaylist so that receivers and later SAVE or EXPAND intents can reach it. A CANCEL
 * intent is handled on the main thread in onStartCommand, where it flags and cancels the loader or
 * expander that the worker is using.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 */
public class Audio373772_PlaylistManager extends IntentService {

    /**
     * onHandleIntent compares these action strings; CANCEL never reaches a branch there because
     * onStartCommand deals with it first.
     */
    static final String LOAD_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.action.LOAD";
    static final String SAVE_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.action.SAVE";
    static final String EXPAND_PLAYLIST = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.action.EXPAND";
    static final String CANCEL = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.action.CANCEL";
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check, and a missing extra
     * defaults to one day.
     */
    static final String EXTRA_MAX_AGE = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference key under which the status enum's name is stored.
     */
    private static final String STATUS_PREFKEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the job in progress so that cancellation from the main thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL; nothing here sets it back to false, so later LOAD or EXPAND intents handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND set it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio373772_PlaylistManager() {
        super("Audio373772_PlaylistManager");
    }

    // Saves a playlist to the named file.
    private void savePlaylist(Playlist p, String filename) {
        // Status is set before broadcastError, because broadcastError puts the current status into
        // the intent.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that onDestroy can see it; onDestroy does not cancel the loader
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Loads a playlist from the named file.
    private Playlist loadPlaylist(
            // The name of the file to load.
            String filename,
            // The max age of the file. If the file's timestamp indicates it's older
            // than this, return null and set status to stale.
            long maxAgeInMillis) {
        // Stays null unless the file is loaded fresh; cancel, failure, staleness, a missing file
        // and I/O errors all return null.
        Playlist p = null;

        // A new loader for each call replaces the field, so a cancel always targets the current
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before load, so the age is measured against when the load began.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load leaves p null and the status unchanged here, and the
            // caller decides what to report.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = currentTime - loader.timestamp;
                // Example: a max age of 3,600,000 ms with a timestamp 7,200,000 ms before
                // currentTime gives an age above the limit, so the status becomes STALE and null
                // is returned; a negative age (timestamp after the load began) is also stale.
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    // the file is older than the desired max age, so set status to stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only when fresh, and AudioService is told before
                    // onHandleIntent broadcasts the result.
                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch comes before IOException because FileNotFoundException is a subclass; in
            // the other order a missing file would report ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Returns UNKNOWN when no status was ever written; writeStatus stores the enum name, so
     * valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences("com.mivorio.dev681525.app842056.Audio373772.PlaylistManager",
                Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS_PREFKEY)) {
            status = PlaylistStatus.valueOf(p.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast constants; the EXTRA_ keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev681525.app842056.Audio373772.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_PREFKEY, newStatus);
    }

    // Broadcasts that a playlist was saved to the given file.
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Only ever called with STATUS_PREFKEY.
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences.Editor e;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev681525.app842056.Audio373772.PlaylistManager",
                Context.MODE_PRIVATE);
        if (p != null) {
            e = p.edit();
            if (e != null) {
                e.putString(key, newStatus.name());
                e.commit();
            }
        }
    }

    // Broadcasts an error with the current status and, where given, the
    // filename and the playlist id it concerns.
    private void broadcastError(String filename, String playlistId) {
        // The status is read at send time, so every caller sets the status first.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading and as saving in the two helpers below.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A save that runs after an expand sets SAVING, so it shows here as saving either way.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 means a load from this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST,
                null,
                context,
                Audio373772_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster exists before any
        // broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left running so the save can finish; otherwise a pending or
        // running loader is marked cancelled, and the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so CANCEL affects
        // the job already running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            if (CANCEL.equals(intent.getAction())) {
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
        // CANCEL is still handed to super and queued, but it matches no action in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                // LOADING is written before the filename is checked, so an empty name goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                p = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is checked first, so a playlist that loaded before the cancel is
                // dropped and sharedPlaylist is not changed.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers can fetch it through
                        // getSharedPlaylist.
                        sharedPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // Carries the status so receivers can tell STALE, NOT_FOUND and other outcomes
                    // apart.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When nothing has been loaded, sharedPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                p = null;
                // A local copy keeps this run on one playlist even if the static field changes.
                Playlist sp = sharedPlaylist;
                if (sp != null) {
                    String playlistId = sp.id;
                    // Any resource id missing from the intent comes back as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save; a null filename passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expander exists ends the job here with the
                    // playlist id in the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sp.id);
                        p = null;
                        return;
                    } else if (sp != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so that CANCEL or onDestroy can cancel it during
                            // expand; the title, image, description and shuffle mode are copied
                            // over from sp.
                            expander = new Playlist.PlaylistExpander(sp.id, sp.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.title = sp.title;
                                expander.imageUrl = sp.imageUrl;
                                expander.description = sp.description;
                                expander.shuffleMode = sp.shuffleMode;
                                p = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes priority over any playlist the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sp);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast;
                            // the optional save then moves the status on to SAVING and SAVED.
                            sharedPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }
}
