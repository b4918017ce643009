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
 * Handles one intent at a time on a worker thread. Each status is also written to shared
 * preferences, so the static getters can report it when no instance is running.
 */
public class Audio373827_PlaylistManager extends IntentService
{
	private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373827.PlaylistManager";

	private static final String ACTION_PREFIX = "com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";

	public Audio373827_PlaylistManager()
	{
	    super("Audio373827_PlaylistManager");
	}

  /**
   * Creates an intent that starts this service to load the playlist from the given file.
   *
   * @see IntentService
   */
  static Intent newLoadIntent(Context context, String filename)
  {
  	Intent i = new Intent(ACTION_LOAD, null, context, Audio373827_PlaylistManager.class);
  	i.putExtra(EXTRA_FILENAME, filename);
  	// Always load the playlist no matter how old...
  	i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

  	return i;
  }

  /**
   * Volatile because onStartCommand and onDestroy read or change these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance. It is replaced only after a load or expand
   * succeeds.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

	/** 
	 * Loads playlist data from file into data structures.
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before read(), so the age is measured from when reading began.
				long timeNow = System.currentTimeMillis();

				// FileNotFoundException is an IOException, so its catch has to stay before the
				// general one or it would be unreachable.
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillisecs = timeNow - loader.timestamp;
					
					// Load the playlist if maxAgeMillisecs is 0 or if it isn't older than that;
					// a negative age counts as stale...
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exc)
			{
				// This is nothing to worry about, it could be because 
				// the playlist hasn't been created yet...
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
  /**
   * Utility method to get the status of the playlist that is loaded.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  {
  	// Get the Shared Preferences...
    final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (prefs != null)
    {
    	if (prefs.contains("STATUS"))
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
  	return result;
  }

  /**
   * Utility method to get the action prefix used by this class.
   */
  public static String getActionPrefix()
  {
  	return ACTION_PREFIX;
  }
  
  /**
   * Notify this service of a new current playlist.
   * @param playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
  	currentPlaylist = playlist;
  }
  
  private void saveStatus(String key, PlaylistStatus status)
	{
		// Save the status in Shared Preferences...
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final android.content.SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
      	editor.putString(key, status.name());
      	// commit() writes synchronously. That is acceptable here because callers run on the worker
      	// thread.
      	editor.commit();
      }
    }
	}
	
  private void setStatus(PlaylistStatus status)
  {
  	this.status = status;
  	saveStatus("STATUS", status);
  }
  
	/**
	 * Broadcast an event to let any receivers know that an error occurred.
	 * @param filename
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus with the error state
		// before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast an event to let any receivers know that the playlist was saved successfully.
	 * @param filename
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist, or null if it wasn't set yet.
	 * @return
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** 
	 * Checks if the playlist is busy expanding.
	 */
    static boolean isExpanding(ContextWrapper ctx)
    {
  		return getStatus(ctx) == PlaylistStatus.EXPANDING;
  	}
    
    /**
     * Checks if the playlist is busy loading.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
    	PlaylistStatus status = getStatus(ctx);
    	// EXPANDING also counts as loading, and below as saving, because an expand can end with a
    	// save.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist is busy saving.
     */
    static boolean isSaving(ContextWrapper ctx)
    {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled. During a save, loader holds the writer
		// created in savePlaylist.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING, with the filename broadcast as given.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				Playlist playlist = null;
				
				// Set before the filename check, so even a rejected request moves out of any
				// previous state.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);		    		
				// If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day. newLoadIntent passes 0, which means any age is accepted.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// Only load the playlist if a filename was provided...
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				// If loading was cancelled, don't store the result, just return...
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Store this playlist as the current playlist...
					Audio373827_PlaylistManager.currentPlaylist = playlist;
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					// Let the listener know that the playlist was not loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart from this extra.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				/*
	        	 * Triggers the expansion process.
	        	 * Broadcasts an event informing receivers if the task is successful.
	        	 * Also broadcasts events for errors.
				 */

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist curPlaylist = Audio373827_PlaylistManager.currentPlaylist;

				// Nothing to expand without a current playlist...
				if (curPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				// Captured now because currentPlaylist is replaced on success; error broadcasts
				// still need the original id.
				String playlistId = curPlaylist.id;

				// Each id must name a string array resource. The default 0 is not a valid id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Save after expanding the playlist if requested and the filename isn't empty...
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// If expansion was cancelled, don't store the result, just return...
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, curPlaylist.id);
					return;
				}
				// Expand the currently stored playlist if there is one...
				else if (curPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.title = curPlaylist.title;
							expander.author = curPlaylist.author;
							expander.description = curPlaylist.description;
							expander.artwork = curPlaylist.artwork;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If expansion was cancelled, don't store the result, just return...
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					// Do NOT overwrite the original playlist that was loaded from disk; only swap the references if it was successful...
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(curPlaylist);

					// Make sure we broadcast the event before we save the playlist...
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Store this playlist as the current playlist...
						Audio373827_PlaylistManager.currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding)
					{
						// Runs after the expanded broadcast, so a save failure sends ERROR after
						// receivers have already seen the expansion.
						savePlaylist(playlist, filename);
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio373827_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				/* 
				 * The cancel intent is handled in onStartCommand().
				 */
			}
		}
	}

	/* 
	 * Check for a cancel intent...
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				// onStartCommand runs on the main thread, so this flag reaches a load or expand
				// already running on the worker thread. The CANCEL intent itself is still queued
				// and is ignored in onHandleIntent.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();			
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
