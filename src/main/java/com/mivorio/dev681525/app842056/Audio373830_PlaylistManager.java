/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. It keeps the latest
 * result in a static field that other classes read and replace through getCurrentPlaylist and
 * setCurrentPlaylist. Every status change is stored both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus even when the service is
 * not running. Each outcome is reported as a LocalBroadcastManager broadcast carrying the
 * filename, playlist id or status name. Cancel intents are handled in onStartCommand on the main
 * thread, and the worker checks for that cancellation after loading or expanding returns. An
 * expand needs a playlist that is already in currentPlaylist.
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

public class Audio373830_PlaylistManager extends IntentService
{

        /**
         * Supplies the shared prefix for the action and broadcast names; the static initializers
         * below call it, so it must stay static and rely on no instance state.
         */
        public static String getPackagePrefix()
        {
                return "com.mivorio.dev681525.app842056.Audio373830.PlaylistManager.";
        }

        // Actions this IntentService can perform
        public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
        public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
        public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
        public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

        /**
         * These actions are sent through LocalBroadcastManager, so only receivers registered in
         * this app's process get them.
         */
        public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

        // Parameters
       public static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
       public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
       public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
       public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
       public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
       public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
       public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";

        /**
         * Key under which the status enum's name is stored in the preferences file that readStatus
         * and writeStatus share.
         */
        public static final String STATUS_PREFS = "STATUS";

        // Number of msecs in a day
        public static final long DAY_MSECS = 1000 * 60 * 60 * 24;

       /**
        * Static, so it outlives a single service instance; the worker thread replaces it after a
        * successful load or expand.
        */
       private static Playlist currentPlaylist;
       /**
        * Volatile because onStartCommand and onDestroy read these on the main thread while the
        * worker thread assigns them.
        */
       private volatile Playlist.PlaylistLoader loader;
       private volatile Playlist.PlaylistExpander expander;
       /**
        * Also sent as EXTRA_STATUS in NOT_LOADED and error broadcasts, and checked by onDestroy.
        */
       private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
       private LocalBroadcastManager broadcastManager;
       /**
        * Only a cancel intent sets this, and nothing resets it, so every later load or expand on
        * this instance reports cancellation.
        */
       private volatile boolean cancelled;

       public Audio373830_PlaylistManager()
       {
            // The name passed to super names the worker thread.
            super(Audio373830_PlaylistManager.class.getSimpleName());
       }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; stored values come from writeStatus using name(), so
     * valueOf gets a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev681525.app842056.Audio373830.PlaylistManager", Context.MODE_PRIVATE);

        if(sharedPreferences != null && sharedPreferences.contains(STATUS_PREFS))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving below, because an expand can end with a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this load accepts a file of any
     * age; without the extra the worker would use DAY_MSECS.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio373830_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

       @Override
       public void onCreate()
       {
           super.onCreate();

           // Must be set before onHandleIntent runs, because every broadcast goes through it.
           broadcastManager = LocalBroadcastManager.getInstance(this);
       }


       @Override
       public void onDestroy()
       {
            // Only the loader is spared, since savePlaylist reuses the loader field for writing.
            if(status != PlaylistStatus.SAVING)
            {   // Leave the loader alone while it is saving
                if(loader != null && (loader.isRunning() || loader.isPending()))
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
            if(expander != null && (expander.isPending() || expander.isRunning()))
            {
                expander.cancel();
            }

            super.onDestroy();
       }

       @Override
       public int onStartCommand(Intent intent, int flags, int startId) {
           if (intent != null) {
              final String action = intent.getAction();
              // This runs on the main thread when the intent arrives, so it can flag a job the
              // worker is already handling; the intent still reaches onHandleIntent, where it does
              // nothing.
              if (ACTION_CANCEL.equals(action)) {
                  cancelled = true;
                  if(loader != null)
                  {
                      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                  }
                  if(expander != null)
                  {
                        expander.cancel();
                  }
                  // Stopping the service leads to onDestroy, which cancels the loader and expander
                  // again if they are still pending or running.
                  stopSelf();
              }
           }
           return super.onStartCommand(intent, flags, startId);
       }

       /**
        * The IntentService calls this method from the default worker thread with
        * the intent that started the service. When this method returns, IntentService
        * stops the service, as appropriate.
        */
       @Override
       protected void onHandleIntent(Intent intent)
       {
        Intent broadcastIntent;
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the caller sent no max age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MSECS);

                // An empty or null filename is rejected before any loader is created, and the
                // status ERROR_LOADING goes out in the error broadcast.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist returns; the expander test also catches a cancelled
                // expander left from an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist leaves the status that loadPlaylist set (STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed without an exception),
                // and that status goes out as EXTRA_STATUS.
                if(playlist != null)
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // We successfully loaded the playlist
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {   // Our current playlist is unchanged
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } // end if loading action
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the rest of this expansion is unaffected if the static field is
                // replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                String myPlaylistId = null;
                if(sourcePlaylist != null)
                {
                    myPlaylistId = sourcePlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
                // so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;

                // A null filename passes this test, so saving can be enabled; savePlaylist then
                // rejects the null and reports ERROR_SAVING.
                if(!"".equals(filename))
                {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;
                Resources resources;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myPlaylistId);
                    return;
                }
                else if(sourcePlaylist != null && (resources = getResources()) != null)
                {
                    // The new expander takes the source's id and title; the metadata copied below
                    // carries over description, author, artwork and image URL.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if(expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.imageUrl = sourcePlaylist.imageUrl;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Catches a cancel that arrived while expand or build was running.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myPlaylistId);
                    return;
                }

                if (playlist != null)
                {   // Our current playlist was expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the source playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (playlist != null)
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the shared one before receivers are told.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if(save)
                    {
                        // Saving happens after the EXPANDED broadcast, so receivers get that first
                        // and then a SAVED or error broadcast.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {   // Our current playlist is unchanged and not expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, myPlaylistId);
                }

            } // end if expanding action
            else if(ACTION_SAVE.equals(action))
            {
                // This may be null if nothing was loaded; savePlaylist then sets ERROR_SAVING and
                // broadcasts an error.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Write the Playlist to the Store - including Playlist ID
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } // end if saving action
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        } // end if intent is not null
    } // end onHandleIntent()

    /**
     * Returns null unless the file loads, the loader is neither cancelled nor failed, and the file
     * is fresh enough. For example, with maxAgeMillisecs = 86,400,000 and a timestamp 25 hours
     * old, age = 90,000,000 > 86,400,000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before load, so the time spent loading does not add to the
                // file's computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;
                    // A maxAgeMillisecs of 0 or less turns the age check off. A negative age
                    // (timestamp after now) is treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    // If playlist file is too old - don't load it
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService hears of the loaded playlist before onHandleIntent
                        // publishes it in currentPlaylist and broadcasts it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException fi)
            {
                // Couldn't find it locally
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ei)
            {
                // After an IOException the status becomes ERROR_LOADING and null is returned;
                // onHandleIntent then sends NOT_LOADED with that status.
                ei.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Checks its inputs first, so a null playlist or a null or empty filename never reaches
        // the loader.
        if(playlist == null || filename == null || "".equals(filename))
        {   // Something went wrong and we found no playlist so quit
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Write the Playlist to the Store - including Playlist ID
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Sent only after save returns without throwing, and after the status has become
                // SAVED.
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ei)
            {
                ei.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // The broadcast names the file that was written and adds the default category, like the
        // other broadcasts here.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by name; filename and playlist id are added only when non-null, so
        // receivers can tell that they are absent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status)
    {
        // Updates the field and the preferences together on every change, so readStatus matches
        // what the broadcasts report.
        this.status = status;
        writeStatus(STATUS_PREFS, status);
    }

    // Save status to preferences
    private void writeStatus(String key, PlaylistStatus status)
    {
        // Uses the same preferences file name as readStatus, which is required for callers outside
        // the service to see the value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev681525.app842056.Audio373830.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the worker thread waits until the value is
                // stored; its boolean result is ignored.
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code replace the shared playlist; the next expand or save intent works on
        // whatever is stored here.
        currentPlaylist = playlist;
    }

}
