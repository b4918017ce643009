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
 * A service for handling actions to load, expand or save playlists on
 * a background thread via an {@link android.app.IntentService}. If requests come in
 * for actions when processing an existing action (but before that task is complete) they
 * are queued and will be processed one after the other.<p/>
 * Calling activities can ensure that only one of these requests is processed at a
 * time by checking the status of the currently executing action via the getStatus()
 * method.
 */
public class Audio373821_PlaylistManager extends IntentService {

	/**
     * Intent actions supported by the service.
     */
	public static final String ACTION_LOAD 	 	= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.action.LOAD";	// Loads from file.
	public static final String ACTION_EXPAND 	= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.action.EXPAND";  // Expands and builds a new playlist from the current one using track data looked up via resource ids.
	public static final String ACTION_SAVE      = "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.action.SAVE";	// Saves the current playlist to file.
	public static final String ACTION_CANCEL    = "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.action.CANCEL";	// Cancels the active operation.

	/**
	 * Broadcast actions sent by the service on completion of specific operations. In many cases the
	 * results are broadcast to allow for async processing but status can also be accessed directly
	 * via the getStatus() method.
	 */
	public static final String BROADCAST_LOADED			= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_SAVED			= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED		= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR			= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_NOT_LOADED		= "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS		 				= "com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME 	 				= "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID 				= "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	    = "com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  		= "com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID		    	= "com.mivorio.dev681525.app842056.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences holding the last status, and the key of the status in them.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Flag indicating whether the user has cancelled the current operation.
	 */
	private volatile boolean cancelled;

	/**
	 * Current playlist instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * PlaylistLoader instance used for load or saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * PlaylistExpander instance used for expanding.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Last status for any operation executed by the manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** 
	 * Broadcast manager used to send broadcasts when operations are complete.
	 */	                              
	private LocalBroadcastManager broadcastManager;

	/**
	 * Instantiates a new instance of the playlist manager with the specified name.
	 */
	public Audio373821_PlaylistManager() {
		// The name is given to the IntentService worker thread; all queued intents run one at a
		// time on it.
		super("Audio373821_PlaylistManager");
	}

	/**
	 * Creates an intent to request the specified file is loaded as the current playlist.
	 * @param context The context in which this intent will be executed.
	 * @param filename The name of the playlist file to load.
	 * @return The intent containing the action and parameters.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so it is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio373821_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so loads made through this intent accept a
		// playlist of any age. Without the extra, onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads an instance of the playlist identified by the specified filename.
	 * @param filename The filename of the playlist file to load.
	 * @param maxAgeMilliSecs An optional maximum age for the playlist. Use values &lt;=0 to disable
	 * i.e. playlists of any age are accepted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null on cancellation, failure, a stale playlist or an exception; callers tell
		// these apart by the status and the cancel flags.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);							
				// A loader that is cancelled or has failed without throwing leaves the status
				// unchanged, and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// && binds before ||, so this reads maxAge <= 0 || (age >= 0 && age <=
					// maxAge). With maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the result is STALE. A timestamp ahead of now gives a negative age and is
					// STALE too.
					if (maxAgeMilliSecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMilliSecs) {
						playlist = playlistLoader.createPlaylist(this);
						// Save status of load operation.
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before currentPlaylist changes. currentPlaylist is
						// only set in broadcastLoaded, which is skipped if the load is then seen
						// as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Playlist is too old or has an invalid timestamp (i.e. negative age).
						// Set the status to represent this and return no playlist.
						setStatus(PlaylistStatus.STALE);
					}
				}				
			}			
			catch (FileNotFoundException e) {
				// Save status indicating the specified playlist wasn't found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				// Save status indicating a generic error.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}	
		return playlist;
	}

	/**
	 * Gets the last status of the IntentService (only relates to the last
	 * activity i.e. loading or saving of the playlist).
	 * @param context The context holding the saved status.
	 * @return The last status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status lives in private preferences so the static getters can read it from any
		// ContextWrapper, not just from this service instance.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			// valueOf needs the stored text to be an exact PlaylistStatus constant name; renaming
			// a constant makes an older stored value throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix related to all actions broadcast by this service.
	 * @return The prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_ keys, which
		// lack the Audio373821 segment.
		return "com.mivorio.dev681525.app842056.Audio373821.PlaylistManager.";
	}

	/**
	 * Sets the current playlist for all manager instances to know about.
	 * @param playlist The playlist to use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified filename.
	 * @param playlist The populated playlist instance to save.
	 * @param filename The filename to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast carrying that filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save status of saving operation.
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Save status of saving operation.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps the error status and broadcast below for the failure
					// paths only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}			
		}
		// Save status indicating a generic error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the specified status in the last status property and private store.
	 * @param status The status to save.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts and the onDestroy check; the stored copy
		// serves the static getters.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * Broadcasts results of a save operation.
	 * @param filename The filename used to identify the saved playlist.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Saves the specified status in the private shared preferences.
	 * @param key The key of the status value e.g. STATUS
	 * @param status The status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error condition so it can be handled and displayed to the user as is appropriate.
	 * @param filename The filename used to identify a request to load or save.
	 * @param playlistId The id of the playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so callers must call setStatus before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether the service is currently busy expanding a playlist.
	 * @param context The context containing the stored statuc data.
	 * @return True if a playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the service is currently busy loading a playlist.
	 * @param context The context containing the stored statuc data.
	 * @return True if a playlist is being loaded or expanded, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An expansion counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the manager service is currently saving a playlist.
	 * @param context The context containing the stored statuc data.
	 * @return True if a playlist is being saved or expanded, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// An expansion counts as saving as well, since it can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets up the broadcast manager used to send results.
	 */	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent and the broadcast helpers use it without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Prior to destruction cancels the active load or expand operation.
	 */
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not marked cancelled; only load or download work is
		// stopped.
		boolean saving = status == PlaylistStatus.SAVING;
		if (!saving && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				// Cancel the current load or download operation by changing the state of the loader.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}	
		super.onDestroy();
	}

	/**
	 * Handles requests to load, expand, save or cancel a playlist.
	 * @param intent The specified intent action and associated parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Save status of loading operation.
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist and then broadcast the result if successful.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (24 hours) applies only when the extra is absent.
				// The int product fits before it is widened to long.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {					
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over a result. A playlist loaded just before the cancel is
					// not broadcast and does not become current, although AudioService has already
					// received it.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled successfully so save status and broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					}
					else {
						broadcastNotLoaded(filename, playlist);
					}			
				} else {
					// Save status indicating a generic error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Save status of expanding operation.
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist by extracting the filename details into a playable format. 
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlayList = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Extract the id's of all resources related to the playlist from the intent.
					int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancel the playlist expansion if appropriate.
					if (cancelled) {
						// Cancelled before starting so we don't need to do anything special.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null){					
						// Create a playlist expander to expand the filenames in the playlist into actual media files.
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// Extract all track info into arrays using the relevant array resource id's.					
								String[] files = resources.getStringArray(arrayResId);
								String[] titles = resources.getStringArray(titleArrayResId);
								String[] descriptions = resources.getStringArray(descriptionArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypeArrayResId);

								// Assign all explicit values from the current playlist.						
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.imageUrl = playlist.imageUrl;
								// Expand and build the new playlist
								Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);
								expandedPlayList = expander.build();							
							}
						}					
					}
					
					// A cancel reported by the expander wins over any playlist it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled successfully so save status and broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} 
					else if (expandedPlayList != null) {
						// Indicate that the expanding status was successful and broadcast the playlist id for other receivers to process.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist; the expanded one becomes
						// current through broadcastExpanded.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlistId, expandedPlayList);
						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlayList, filename);
						}
					} 
					else {
						// Save status indicating a generic error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}								
				}
				else {
					// Save status indicating a generic error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save status of saving operation.
				setStatus(PlaylistStatus.SAVING);

				// Try to save any current playlist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. This is handled by the {@link #onStartCommand()} method.
			}
		}
	}

	/**
	 * Broadcasts results of a load operation.
	 * @param filename The filename used to identify the playlist.
	 * @param playlist The loaded playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast, which carries only the filename and id, so receivers read
			// the playlist itself through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts a failure to load event so it can be handled as is appropriate.
	 * @param filename The filename used to identify the playlist to load.
	 * @param playlist The playlist that failed to load (may be null).
	 */
	private void broadcastNotLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from the status, e.g. STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Broadcasts results of an expansion operation.
	 * @param playlistId The id of the playlist that was expanded.
	 * @param playlist The full expanded playlist.
	 */
	private void broadcastExpanded(String playlistId, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in broadcastLoaded, the expanded playlist becomes current before receivers are
			// told its id.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}		
	}

	/**
	 * Override onStartCommand to intercept the cancellation requests.
	 * @param intent The intent which may or may not contain an action to process.
	 * @param flags Flags representing how the service will be restarted if it's killed by the system.
	 * @param startId A unique id for this start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so a cancel does not wait behind the
			// queued work.
			if (ACTION_CANCEL.equals(action)) {
				// Attempt to cancel ourselves by setting a flag to halt the current operation then stopping
				// the service and allowing it to clean up the operation when destroyed.
				cancelled = true;
				if (playlistLoader != null) {
					// Cancel the current load or download operation by changing the state of the loader.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued;
				// onDestroy then cancels any active loader or expander.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, which queues it; onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
