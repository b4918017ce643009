/*
 * Handles playlist requests on a background worker thread, one intent at a time, and reports each
 * result through local broadcasts. A LOAD request reads a playlist file and may reject it as
 * stale. An EXPAND request builds a larger playlist from string-array resources. A SAVE request
 * writes a playlist to a file. Every step is recorded as a PlaylistStatus, both in a field and in
 * private shared preferences, so the static helpers can check progress from any ContextWrapper.
 * The current playlist lives in a static field that LOAD fills, EXPAND replaces and SAVE writes
 * out.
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

public class Audio373766_PlaylistManager extends IntentService {

	/**
	 * Extras use a different prefix from actions, so intent keys must come from these constants
	 * rather than be rebuilt by hand.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app842056.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	/**
	 * The preference stores the last status as the enum constant's name, and readStatus turns it
	 * back with valueOf.
	 */
	private static final String STATUS_PREFERENCE_NAME = "com.mivorio.dev681525.app842056.Audio373766.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	private static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * The field is static so the playlist outlives this service instance, which IntentService
	 * stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * This in-memory copy of the last status supplies the status name sent in NOT_LOADED and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio373766_PlaylistManager() {
		super("Audio373766_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The status is read from preferences, and nothing in this class clears it when the service
	 * stops, so it reports whatever status was written last.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, because playlistStore then holds the saver
		// created by savePlaylist.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so the file is accepted whatever
	 * its timestamp. Intents without this extra default to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
										   Audio373766_PlaylistManager.class);

		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When the
	 * loader reports cancelled or failed, the status is left at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expiryPeriod) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request. For example, with an expiry of 86400000 and a timestamp 1000 ms before
				// now, the age is 1000 and the playlist is fresh. A timestamp in the future gives
				// a negative age, which counts as stale.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;

					if ((expiryPeriod <= 0) || ((age >= 0) && (age <= expiryPeriod))) {
						playlist = playlistStore.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String savedFilename = null;
		String playlistId = null;
		boolean saveAfterExpanding = false;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				long expiryPeriod = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename ends as ERROR_LOADING with an error broadcast and no
				// load attempt.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, expiryPeriod);

					// A cancel can hit any of three places during the load: the service flag, the
					// loader state or the expander. Any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled
						&& ((playlistStore == null) || !playlistStore.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent;

							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast is sent, so
								// receivers that call getLoadedPlaylist already see the new
								// playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING
							// or a still-LOADING state apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the currently loaded playlist. Without one, the request
				// ends as ERROR_EXPANDING with neither a filename nor an id in the broadcast.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource-id extra defaults to 0.
					filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

					savedFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// The save happens only when the flag is true and the filename is not empty. A
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding =
							!"".equals(savedFilename) && intent.getBooleanExtra(
									INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancellation is checked before any resources are read. This early exit also
					// skips the final status handling below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The source playlist's metadata is copied onto the expander
									// so the expanded playlist keeps it.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expander.imageUrl = playlist.imageUrl;


									expandedPlaylist =
											expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expansion takes precedence over any result that was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one before the
								// broadcast, so receivers read the new version.
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs on the same worker call, so the status moves on from
							// EXPANDED to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, savedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently loaded. A null playlist or missing filename
				// ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist,
									intent.getStringExtra(INTENT_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean stop = false;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				stop = true;
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
			}
		}

		if (stop) {
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
				wrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE_KEY)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * commit writes the preference before returning, so the stored status is in place before the
	 * broadcast that usually follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference(STATUS_PREFERENCE_KEY, newStatus);
	}

	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code provide the playlist that later EXPAND or SAVE requests will use.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio373766_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * playlistStore is replaced with a saving loader here, and this is also why onDestroy leaves
	 * it alone while SAVING. Every path that does not return after a successful save ends as
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast always carries the status name. The filename and playlist id are added only
	 * when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
