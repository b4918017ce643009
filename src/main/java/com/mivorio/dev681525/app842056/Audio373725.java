package com.mivorio.dev681525.app842056;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter; onStart binds both services and registers the receivers, and
 * onStop undoes each of those steps.
 */
public class Audio373725
	extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Intent extra holding the index of a track to play on launch, with -1 meaning none; the same
	 * key is reused in the saved state so a recreated activity only keeps a request that has not
	 * been used yet.
	 */
	public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Keys under which onSaveInstanceState stores the track info dialog state and onCreate reads
	 * it back, so an open dialog or a lookup in progress comes back after recreation.
	 */
	public static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
	public static final String LAST_BAD_HTML_STATE = "LastBad7Html";
	public static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	public static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	public static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	public static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	public static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	public static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	public static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	public static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";

	/**
	 * Keys in the getAppPreferences file; the shuffle and repeat modes are stored by enum name()
	 * and read back with valueOf, so renaming an enum constant breaks stored values.
	 */
	public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	public static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Extras attached to the intents sent to AudioService and to AudioCacheService;
	 * PLAYER_TYPE_EXTRA is always sent as 0 from this class.
	 */
	private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev681525.app842056.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev681525.app842056.extra.PLAYER_TYPE";
	private static final String FROM_URI_EXTRA = "com.mivorio.dev681525.app842056.extra.FROM_URI";
	private static final String AUTOPLAY_EXTRA = "com.mivorio.dev681525.app842056.extra.AUTOPLAY";
	/**
	 * Extra that tells the playlist manager service which file to load or save.
	 */
	private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME";

	/**
	 * PLAYLIST_FILENAME is the file the manager loads and saves; EXPANDABLE_PLAYLIST is the id
	 * given to every playlist built through a PlaylistExpander here.
	 */
	private static final String PLAYLIST_FILENAME = "Audio373725_playlist.json";
	private static final String EXPANDABLE_PLAYLIST = "Audio373725/playlist_2";

	/**
	 * Keys in the activity's private preferences written by saveListState; restoreListScroll reads
	 * LIST_INDEX_KEY back to restore the list scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYBACK_STATE_KEY = "playerState";
	private static final String TRACK_INDEX_KEY = "currentTrack";

	// saved state
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	/**
	 * NEED_REFRESH_ACTION_KEY keeps whether the refresh menu item exists,
	 * PLAYLIST_IS_EXPANDABLE_KEY keeps playlistExpandable and STATUS_TEXT_KEY keeps the title line
	 * text across recreation.
	 */
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen; the permission requests for tones use the
	 * tone type 1 to 3 as their request code instead, so the two paths cannot collide.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Maximum age of a saved playlist that may be reused: 24 × 60 × 60 × 1000 = 86,400,000
	 * milliseconds.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private static boolean restoreEnabled = true;
	/**
	 * Shared across all instances; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Builds the event name by lowercasing the collection name and adding a suffix, giving
	 * "audio_event".
	 */
	private static String getEventName()
	{
		String collectionName = "Audio".toLowerCase();
		return collectionName + "_event";
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate reads it from AppInfo.getIndex; it selects the app name used in the
	 * share fallback text.
	 */
	int appThemeId = -1;

	/**
	 * Last toolbar color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int swatchColor;

	/**
	 * Mirrors the text last put in the title line by setTrackTitle; it is saved across recreation
	 * and compared with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	private boolean shareEnabled = true;

	// track info dialog state
	private View trackInfoView;
	/**
	 * Text for the track info dialog: setTrackInfo fills these, onPrepareDialog shows them and
	 * onSaveInstanceState keeps them; trackInfoScrollY is the dialog's scroll offset to restore.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being looked up and is saved as a parcelable so
	 * recreation restarts the lookup; pendingLoader is the running lookup task, cancelled by the
	 * progress dialog's cancel or by onDestroy.
	 */
	AudioItem pendingItem;
	InfoLoadTask pendingLoader;
	/**
	 * Compared by isNewBadHtml with a live stream's uri; when they are equal the lookup is skipped
	 * and empty info is shown at once. Declared volatile so a write from any thread is seen by the
	 * others.
	 */
	volatile String lastBadHtml;

	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop,
	 * so a non-null field means registered.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The list on screen; it is replaced by the player service's copy on connect, by the playlist
	 * manager's broadcasts, or built directly from resources in onCreate.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable says the track resources need the playlist manager; then the
	 * playlist arrives asynchronously and onStop saves it back.
	 */
	private boolean playlistExpandable;

	private ActionCallback serviceHelper;

	private boolean configChanging;

	/**
	 * Tone type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission; -1
	 * in both means nothing pending, and every outcome of the permission flow resets them.
	 */
	private int pendingToneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * When set, the first track starts playing once both the playlist and the service are ready.
	 */
	private boolean refreshPending;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a quick second mode change replaces the text of the shown
	 * toast instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Tint colors for the control icons and texts until applyThemeColor replaces them;
	 * inactiveColor tints the shuffle and repeat indicators when their mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once the player service connects; bindRequested is set when bindService
	 * is called, so onStart does not bind twice and onStop unbinds even before the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioService audioService;

	/**
	 * The cache service is bound in every onStart and unbound in every onStop.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * True while the track info dialog is open; the OK button and cancel both clear it, and
	 * showTrackInfo sets it.
	 */
	boolean showingTrackInfo;

	/**
	 * Gate both the context menu entries and the handling of the matching menu groups.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * needRefresh decides whether the refresh menu item is kept; refreshAnimating records a
	 * request to spin that item made before the menu existed.
	 */
	private boolean needRefresh;
	private boolean refreshAnimating;

	/**
	 * Set in onCreateOptionsMenu only when needRefresh is true; null means the refresh spinner
	 * cannot be shown yet.
	 */
	private MenuItem refreshMenuItem;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blink runnable applies next; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so posting to it runs dialog work on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Index requested for autoplay, -1 when none; it is cleared once played or dropped so a later
	 * refresh does not start it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Started on each cache service connection and cancelled in onStop so it stops scanning once
	 * the activity is hidden.
	 */
	private PlaybackSyncTask pendingSyncTask;

	/**
	 * On connect the UI is refreshed, then the two playlists are reconciled: when the service
	 * already holds a non-empty playlist that isSamePlaylist reports as this one, the activity
	 * adopts the service's instance so both share the current index; when the service holds none,
	 * it is given this one. A pending autoplay request is consumed last.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service object comes from the binder's serviceReference; the steps below check
			// audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isCurrentPlaylistPlaying() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is a different list is left alone, so the
				// service keeps playing it and this activity keeps showing its own list.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Adopt the service's copy when it holds the same playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							// The adapter must point at the adopted instance too, or rows would
							// show the old copy's current index.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				// An explicit autoplay index wins over refreshPending, and both are cleared so
				// refreshAdapter cannot start a second track.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Runs even without a playlist because the effective modes also come from saved
			// preferences or the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is given its current file and merges the named cache file, then
	 * a PlaybackSyncTask is started to reconcile the cache records with the files on disk and the
	 * playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio373725_cache.dat");
			pendingSyncTask = new PlaybackSyncTask();
			pendingSyncTask.activity = Audio373725.this;
			pendingSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			serviceHelper = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// The view is found lazily by setCurrentTimeText, so ticks before that do nothing.
			// INVISIBLE keeps the view's space so the neighbouring texts do not shift while
			// blinking.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position once a second and reposts itself only while the service reports
	 * playing, so the chain ends by itself on pause or stop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater =
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int pos = audioService.getPosition();

						// A position of -1 means the player has none yet, so the time text falls
						// back to 0:00.
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						}
						else
						{
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Walks the playlist off the main thread, correcting each cache record against whether its
	 * file exists, the caching settings and the service's live playback state; it returns true
	 * when any record changed so onPostExecute redraws the list. Written against the raw AsyncTask
	 * type, so parameters and result are plain Objects.
	 */
	final class PlaybackSyncTask
			extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute(); all fields are read through it.
		 */
		Audio373725 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if ((playlist != null) &&
				(activity.cacheService != null))
			{
				// downloadEnabled decides whether cached files count at all; queueEnabled lets
				// queued items start downloading during the scan.
				boolean downloadEnabled = CacheSettings.isCachingEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				// Brute-force scan of the playlist for cache state inconsistencies
				if (audioService != null)
				{
					// When the service plays another list, serviceItem is AudioItem.empty()
					// instead, and items are compared against that in place of the service's
					// current track.
					boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceItem = trackIsCurrent ?
						audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// The loop also stops when onStop cancels the task.
					for (int index = 0; (index < trackCount) && !isCancelled(); ++index)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(serviceItem);
							// Only items that already have a cache record are corrected; others
							// are left untouched.
							if (activity.cacheService.isLoaded(uri))
							{
								CacheItem cm = activity.cacheService.getItem(uri);
								// A record flagged cached loses the flag when caching is off or
								// its file is gone; for example switching caching off clears the
								// flag on every cached item in one pass.
								if (cm.cached)
								{
									if (!(downloadEnabled && activity.isCachedFileAvailable(uri)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cm.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadEnabled && activity.isCachedFileAvailable(uri))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not a live stream; records left in
								// PLAYING or STREAMING for a track that is not the service's
								// current one are set to STOPPED.
								CacheItem.CacheState state = cm.state;
								if (queueEnabled &&
									(state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() &&
										!item.type.isLiveStream())
									{
										activity.cacheService.downloadItem(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!trackIsCurrent || !itemIsCurrent))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED; in any other service state continue moves on without
							// marking a change.
							if (trackIsCurrent && itemIsCurrent)
							{
								CacheItem.CacheState state;
								if (audioService.isPlaying())
								{
									state = audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.cacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only the cached flag and the DOWNLOADED state are
					// reconciled; each continue skips the changed mark when the record is already
					// right.
					int trackCount = playlist.size();
					for (int index = 0; (index < trackCount) && !isCancelled(); ++index)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isLoaded(uri))
							{
								CacheItem cm = activity.cacheService.getItem(uri);
								if (cm.cached)
								{
									if (downloadEnabled && activity.isCachedFileAvailable(uri))
									{
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cm.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (downloadEnabled && activity.isCachedFileAvailable(uri))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Nothing is redrawn after cancellation, when nothing changed, or when the list view
			// is gone.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for a track. With title "Song", album "A", artist "B" and year "1999"
	 * it gives "Song (A, B, 1999)"; with only artist and year "Song (B, 1999)"; with only a year
	 * "Song (1999)". Remote items get their uri after a space, an item without a title uses its
	 * uri alone, and the result is passed through the listening_to string.
	 */
	private String buildTrackText(AudioItem item)
	{
		String trackText = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					StringBuilder sb = new StringBuilder(title);
					sb.append(" (");

					if (hasAlbum)
					{
						sb.append(album);
						if (hasArtist)
						{
							sb.append(", ").append(artist);
						}
						if (hasYear)
						{
							sb.append(", ").append(year);
						}
					}
					else if (!hasArtist)
					{
						if (hasYear)
						{
							sb.append(year);
						}
					}
					else
					{
						sb.append(artist);
						if (hasYear)
						{
							sb.append(", ").append(year);
						}
					}

					sb.append(")");
					title = sb.toString();
				}
				if (item.isRemote())
				{
					trackText = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					trackText = title;
				}
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					trackText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings right needs no runtime grant, so only newer systems ask
		// Settings.System.canWrite.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A themeColor of -1 derives the active color from the toolbar theme's primary text color,
	 * leaving the previous activeColor when there is no toolbar theme. The inactive color is the
	 * theme's secondary text color for activeColor, or activeColor itself without a toolbar theme.
	 * Buttons, title and times take the active color; the shuffle and repeat indicators start with
	 * the inactive one until their update methods run.
	 */
	private void applyThemeColor(int themeColor)
	{
		if (themeColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = themeColor;
			}
		}
		else
		{
			activeColor = themeColor;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playBtn = (ImageView)findViewById(R.id.play);
		if (playBtn != null)
		{
			playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if (pauseBtn != null)
		{
			pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prevBtn = (ImageView)findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBtn = (ImageView)findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if ((pendingToneType != -1) && (pendingTrackIndex != -1))
					{
						requestStorageThenSetTone(pendingToneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingToneType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Previous and next go to the service as rewind and skip when it holds
	 * this playlist; otherwise they only move the selection in the local playlist and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent serviceIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						serviceIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
						serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
						startService(serviceIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent serviceIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent serviceIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylistPlaying())
					{
						Intent serviceIntent =
							new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying())
					{
						Intent serviceIntent =
							new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
					// ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
					if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						// Go back to sequential play
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Context menu items carry the track index as item id and the action as group id: 1 to 3 set
	 * tones, 4 shares, 6 shows info, 11 to 19 are playback and cache actions. An id of -1 or an
	 * unknown group is passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		boolean handled = false;

		final int index = aItem.getItemId();
		if (index != -1)
		{
			handled = true;
			switch (aItem.getGroupId())
			{
				case 1: // ringtone
				{
					if (ringtoneEnabled)
					{
						// Each tone goes through the write-settings step first when needed, then
						// the storage permission, before setTrackAsTone runs.
						if (canWriteSettings())
						{
							requestStorageThenSetTone(1, index);
						}
						else
						{
							requestWriteSettingsThenSetTone(1, index);
						}
					}
				}
				break;
				case 2: // notification
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageThenSetTone(2, index);
						}
						else
						{
							requestWriteSettingsThenSetTone(2, index);
						}
					}
				}
				break;
				case 3: // alarm
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageThenSetTone(3, index);
						}
						else
						{
							requestWriteSettingsThenSetTone(3, index);
						}
					}
				}
				break;
				case 4: // share
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								String trackText = buildTrackText(item);
								if (trackText.length() == 0)
								{
									// Fallback share text built from the app name chosen by
									// appThemeId.
									trackText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appThemeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;
				case 6: // track info
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							// pendingItem must be set before showDialog, since onPrepareDialog
							// reads it to start the lookup.
							pendingItem = item;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				}
				break;
				// Builds a PLAY intent for AudioService carrying the index, the playlist id, the
				// manager prefix, the title when present and a PendingIntent that reloads the
				// playlist file, wraps it in a PendingIntent and hands it to the cache service
				// with the download request. Each PendingIntent gets its own request code from
				// IdGenerator.next() so the platform does not match it to an earlier one.
				case 11: // download, then play
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
						{
							int requestId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra(TRACK_INDEX_EXTRA, index);
							playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX",
								Audio373725_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
							}
							Intent loadIntent =
								Audio373725_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent readyIntent = PendingIntent.getService(this, requestId,
								playIntent, 0);
							if (readyIntent != null)
							{
								// A bound cache service is called directly; otherwise the DOWNLOAD
								// action is started with the uri and the wrapped play intent as
								// extras.
								if (cacheService != null)
								{
									cacheService.download(item.uri, false, true, readyIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra(FROM_URI_EXTRA, item.uri);
									cacheIntent.putExtra(AUTOPLAY_EXTRA, true);
									cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT",
										readyIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				case 12: // queue download
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Queues a download without autoplay, directly when the cache service
							// is bound or by intent when it is not.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(FROM_URI_EXTRA, item.uri);
								cacheIntent.putExtra(AUTOPLAY_EXTRA, false);
								startService(cacheIntent);
							}
							else
							{
								cacheService.downloadItem(item.uri);
							}
						}
					}
				}
				break;
				case 13: // cancel download
				{
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
				case 14: // play now
				case 15:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16: // pause
				{
					// Pause and stop act only when this playlist is in the service and the row is
					// its current index, so another row's menu cannot stop the playing track.
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (isCurrent)
						{
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							Intent serviceIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				case 17: // stop
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (isCurrent)
						{
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							Intent serviceIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				// For the playing row the service seeks to 0; in both cases the cached size is
				// reset to 0 when the cache service is bound, and the rows are redrawn if anything
				// changed.
				case 18: // restart
				{
					boolean modified = false;
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (isCurrent)
						{
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getItemUri(index), 0);
							}
							modified = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getItemUri(index), 0);
							modified = true;
						}
						if (modified)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19: // delete cached files
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							// Deletion runs through the service directly when bound, or by a
							// DELETE intent with the uri otherwise.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(FROM_URI_EXTRA, item.uri);
								startService(cacheIntent);
							}
							else
							{
								cacheService.deleteItem(item.uri);
							}
						}
					}
				}
				break;

				default:
				{
					handled = false;
				}
				break;
			}
		}
		return handled ? true : super.onContextItemSelected(aItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373725_activity_title);

		// The control bar comes from a ViewStub; with an inflated id of -1 the inflated view keeps
		// the id from its own layout.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			View bottomControls = controls.inflate();
			if (bottomControls == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		// The buttons may still be null when the stub was absent; each lookup and listener call is
		// guarded.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that content changes do not change its own size, so it can skip a
		// full layout on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appThemeId == -1)
		{
			appThemeId = AppInfo.getIndex(this);
		}

		// Restore state from savedInstanceState
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// A lookup in progress (a saved pendingItem) also counts as pending track info, which
			// later stops a saved playlist from being reused.
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);

			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Restores the title line text shown before recreation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restores the refresh spinner request and the refresh-item flag and
			// playlistExpandable saved by onSaveInstanceState.
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		else
		{
			trackInfoPending = false;
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			// A recreated activity keeps only a request not used yet, so the launch request plays once.
			autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) :
				savedInstanceState.getInt(EXTRA_AUTOPLAY_TRACK, -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is idle, an expandable list is loaded from file and a plain one is
		// built here from the resource arrays and shown at once. When the manager is busy its
		// result arrives by broadcast, so only the flags are set and the spinner runs while it
		// expands.
		if (!Audio373725_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio373725_track_types,
					R.array.Audio373725_track_files);

			if (playlistExpandable)
			{
				// Only expandable playlists offer the refresh menu item.
				needRefresh = true;
				// Reuse a saved playlist up to a day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = EXPANDABLE_PLAYLIST;
				expander = expander.fromResources(
					this,
					R.array.Audio373725_track_files,
					R.array.Audio373725_track_titles,
					R.array.Audio373725_track_descriptions,
					R.array.Audio373725_track_types);
				expander.createMode = Playlist.CreateMode.AUTOMATIC;
				// Taking the effective modes makes the built list follow the saved shuffle and
				// repeat preferences.
				expander.shuffleMode = getEffectiveShuffleMode();
				expander.repeatMode = getEffectiveRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio373725_track_types,
						R.array.Audio373725_track_files);
			}

			if (Audio373725_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 derives the colors from the toolbar theme until a toolbar swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields; OK and cancel both clear showingTrackInfo. The
	 * progress dialog's cancel stops a running lookup and removes the dialog so the next
	 * showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (pendingLoader != null)
						{
							pendingLoader.cancel(true);
							pendingLoader = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both ending tinted with the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Remembers the request, then asks for storage permission when it is missing, through a
	 * confirm dialog when the platform wants a rationale. The tone type 1 to 3 is the request
	 * code, so onRequestPermissionsResult can tell which tone to set. With the permission already
	 * granted the tone is set at once and the pending values are cleared.
	 */
	private void requestStorageThenSetTone(int requestType, int index)
	{
		pendingToneType = requestType;
		pendingTrackIndex = index;

		// Saving the tone needs external storage
		int permission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveCallback =
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio373725.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingToneType);
								}
								break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingToneType = -1;
									pendingTrackIndex = -1;
								}
								break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingToneType = -1;
							pendingTrackIndex = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request),
					positiveCallback, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound; any
			// other value sets nothing.
			switch (requestType)
			{
				case 1:
					setTrackAsTone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsTone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingToneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load PLAYLIST_FILENAME no older than the given age; the answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent startManager =
			new Intent("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.action.LOAD",
				null, this, Audio373725_PlaylistManager.class);
		startManager.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
		startManager.putExtra(
			"com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(startManager);
	}

	/**
	 * With real info the title becomes the track title, two line separators and the song title,
	 * for example "Radio", blank line, "Tune"; the stream text lists status, current and unique
	 * listeners, peak, maximum and bitrate on separate lines. A null info or the TrackInfo.empty()
	 * instance leaves the track title and an empty stream text. Artist, album and year are always
	 * cleared and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String text;
		if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;

			// A non-zero online value selects the online status text.
			int statusId = trackInfo.online != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline;

			text = getString(statusId) + lineSeparator +
				getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
				lineSeparator +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
				lineSeparator +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			text = "";
		}

		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a lookup callback, so the dialog work is posted to the main-thread
	 * handler; the pending fields are cleared at once so onSaveInstanceState no longer saves the
	 * lookup.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		pendingLoader = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(GET_TRACK_INFO_DIALOG);
						setTrackInfo(item, trackInfo);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveCallback,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveCallback)
			.setNegativeButton(android.R.string.cancel, positiveCallback)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}

	// Used by the track-info helpers $17 and $18: drop the pending lookup, refresh the shown
	// dialog from the fields, reset its scroll position.
	static void resetTrackInfo(Audio373725 a)
	{
		a.pendingLoader = null;
		a.pendingItem = null;
	}

	/**
	 * Hands the dialog view and the seven text fields to setTrackInfoTexts.
	 */
	static void updateTrackInfoText(Audio373725 a)
	{
		setTrackInfoTexts(a.trackInfoView, a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription);
	}

	static void prepareTrackInfoDialog(Audio373725 a)
	{
		a.trackInfoScrollY = 0;
	}

	/**
	 * After the user confirms, opens the system write-settings screen for this package; its return
	 * lands in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST_CODE. Declining or
	 * cancelling clears the pending tone.
	 */
	private void requestWriteSettingsThenSetTone(int requestType, int index)
	{
		pendingToneType = requestType;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener positiveCallback =
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingToneType = -1;
							pendingTrackIndex = -1;
						}
						break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingToneType = -1;
					pendingTrackIndex = -1;
				}
			};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			positiveCallback, cancelListener);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
	 * tints it with the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * Called by MivorioActivity when a custom toolbar swatch is ready.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		// -1 means no swatch color, leaving the control bar background as it is while the theme
		// color is still applied.
		if (toolbarColor != -1)
		{
			swatchColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(themeColor);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Group ids here match the cases in onContextItemSelected, and the item id is the row
		// position; the info entry is only added when the row has an item.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A device without telephony can't use a ringtone
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio373725_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Share prefers the service's now-playing text, adding the uri for a remote track, then
		// the playlist's current item, then a text built from the app name.
		final int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.refresh:
			{
				handled = true;
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
			}
			break;
			case R.id.share:
			{
				handled = true;
				String trackText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track)))
					{
						trackText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.isRemote())
					{
						if (trackText.length() > 0)
						{
							trackText += " ";
						}
						trackText += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					trackText = buildTrackText(playlist.getCurrentItem());
				}

				if (trackText.length() == 0)
				{
					trackText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appThemeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * For the info dialog each section (artist, album, year, stream status, description) shows its
	 * heading, separator line and text only when its field is non-empty, else all three are
	 * hidden. For the progress dialog it starts the lookup for pendingItem, choosing the task by
	 * track kind, or posts a handler task when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
						view.setText(text);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the scroll position once the dialog is laid out
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case GET_TRACK_INFO_DIALOG:
			{
				final AudioItem track = pendingItem;
				if (track != null)
				{
					// Live streams get a stream status lookup unless their uri equals lastBadHtml,
					// in which case empty info is shown without a lookup.
					if (track.type.isLiveStream())
					{
						if (isNewBadHtml(track.uri))
						{
							pendingItem = track;

							ShoutcastInfoTask.DownloadListener callback = new Audio373725$16(this, track);

							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							pendingLoader = task;
							task.execute(new String[] { track.uri });
						}
						else
						{
							showTrackInfo(track, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = track;

						TrackInfoCallback callback = new Audio373725$17(this, track);

						// Asset tracks are read from the assets under the playlist folder, for
						// example folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens the uri alone. Other tracks are looked up by uri with
						// RemoteInfoTask.
						if (track.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingLoader = task;
							try
							{
								String uri = track.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String path = ((folder != null) && !"".equals(folder)) ?
									folder + "/" + uri : uri;

								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								// On an asset that cannot be opened the lookup state is cleared
								// before handing the track to the posted task.
								e.printStackTrace();
								pendingLoader = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio373725$18(this, track));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingLoader = task;
							task.execute(new String[] { track.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Audio373725$19(this));
					}
				}
			}
			break;
		}
	}

	private boolean hasPhoneService()
	{
		// A device reporting phone type NONE has no telephony; a null TelephonyManager is treated
		// as having one.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Each time the menu is shown, checks the shuffle and repeat items that match the effective
	 * modes, with repeat off as the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem check;
		MenuItem folder = menu.findItem(R.id.shuffle_mode);
		if (folder != null)
		{
			SubMenu shuffleFolder = folder.getSubMenu();
			if (shuffleFolder != null)
			{
				int requestedId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				check = shuffleFolder.findItem(requestedId);
				if (check != null)
				{
					check.setChecked(true);
				}
			}
		}

		folder = menu.findItem(R.id.repeat_mode);
		if (folder != null)
		{
			SubMenu repeatFolder = folder.getSubMenu();
			if (repeatFolder != null)
			{
				Playlist.RepeatMode requestedMode = getEffectiveRepeatMode();

				int requestedId = R.id.repeat_mode_off;

				switch (requestedMode)
				{
					case ONE_TRACK:
						requestedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						requestedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				check = repeatFolder.findItem(requestedId);
				if (check != null)
				{
					check.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from requestStorageThenSetTone; a grant sets the remembered track as
		// that tone, and a denial or empty result sets nothing.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Clear pending info
		pendingToneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads a file up to a day old, any other status does nothing.
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio373725_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a lookup runs, and the scroll offset only while the info
		// dialog is open, read from its live view.
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
		}
		outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
		outState.putInt(EXTRA_AUTOPLAY_TRACK, autoPlayTrack);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if (!serviceBound && !bindRequested)
		{
			// Binding with BIND_AUTO_CREATE creates the player service if needed; the connection
			// callback then fills audioService.
			bindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null, so repeated starts do not
		// register twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Draws the current state right away; it draws again once the service connects.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when it comes from the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio373725_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (pendingSyncTask != null)
		{
			pendingSyncTask.cancel(true);
			pendingSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes the next refresh look them up again and rewrite the
		// title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels the info lookup and stops the blinker so neither works on a destroyed activity.
		if (pendingLoader != null)
		{
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Moves the playlist to the index, then starts the service's PLAY action with it when the
	 * adapter has an item there and a service reference exists. When the service is not bound yet
	 * it binds again and returns, leaving the UI refresh to onServiceConnected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent serviceIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra(TRACK_INDEX_EXTRA, index);
			startService(serviceIntent);
			// Clearing titleView lets refreshPlaybackUi write the new track's title.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is kept, or 0 when none is fully visible; commit writes
			// synchronously.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION)
			{
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, itemIndex);
					if (playlist != null)
					{
						editor.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name());
						editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Before handing a newly delivered playlist to the service, carries the playing position over
	 * when the service's list does not match the old one but isSamePlaylist matches the new one.
	 * The service's index is kept if that slot still holds its current item, otherwise the item is
	 * searched in the new list, first as an item and then by uri; for example a service at index 3
	 * whose current item now sits at 5 moves the new list to 5. An unrelated service list returns
	 * early and is left in place.
	 */
	private void setPlaylistFromReceiver(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				if (!servicePlaylist.matches(this.playlist))
				{
					// Only carry the position over when both hold the same tracks
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state so rows show it correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, stores the mode
	 * name and shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the local list, then sets the mode on the service's list and reshuffles that only
	 * when its order differs from the local one, or when there is no local list. The mode name is
	 * stored and the toast shown when given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean reshuffle = true;
				if (playlist != null)
				{
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				}

				if (reshuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	private void showToast(String toastMessage)
	{
		// Null or empty messages are ignored.
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached until onStop clears the cached views.
	 */
	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(newTitle);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for a ringtone; each failure shows a toast. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the tone type, and reports back by broadcast.
	 */
	private void setTrackAsTone(int index, int toneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (toneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent =
							new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE",
							toneType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager tone constants are accepted; anything else throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getToneTypeName(int toneType)
	{
		int stringResId;
		switch (toneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringResId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringResId = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM:
			{
				stringResId = R.string.alarm_sound;
			}
			break;
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + toneType);
			}
		}

		return getString(stringResId);
	}

	/**
	 * Looks the seek bar up again on each call and returns when it is absent. When the service
	 * holds another list or none, everything is reset to the idle state with the no_track title.
	 * Otherwise the bar's maximum becomes the duration, the title is written only when unset or
	 * still the placeholder, a position or duration of -1 shows 0:00, and polling restarts while
	 * playing.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if ((audioService == null) || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			if ((titleView == null) || (statusText == null) ||
				statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int currentPosition = audioService.getPosition();
			String text;
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				text = TimeFormatter.format(currentPosition);
			}
			else
			{
				seekBar.setProgress(0);
				text = "0:00";
			}
			setCurrentTimeText(text);
			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A drag by the user seeks only when this playlist is in the service, but the time text
		// always follows the drag.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise the request is kept in
	 * refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows pause only while playing this playlist; exactly one of the two buttons is visible.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a playlist isSamePlaylist matches, whatever its playback
		// state.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Null or empty names count as unavailable; otherwise the file at the path the cache
		// service gives must exist.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(cacheService.getItemPath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// The blink may have left the time hidden, so it is made visible again when stopping.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Neither result needs any handling here
			if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, apply the effective modes,
	 * reconcile it with the service and redraw; LOADED also saves it and refreshes the playback
	 * UI, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and an ERROR with
	 * status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist field before it is replaced; a service with no
				// playlist counts as playing this one.
				boolean playing = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist playlist = Audio373725_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio373725.this.playlist = playlist;
					Audio373725.this.playlist.repeatMode = repeatMode;
					Audio373725.this.playlist.shuffleMode = shuffleMode;
					setPlaylistFromReceiver(Audio373725.this.playlist);

					refreshAdapter();
					updateModeIndicators();
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(Audio373725.this.playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if ((audioService != null) && isCurrentPlaylistPlaying() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist playlist = Audio373725_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio373725.this.playlist = playlist;
					Audio373725.this.playlist.repeatMode = repeatMode;
					Audio373725.this.playlist.shuffleMode = shuffleMode;
					setPlaylistFromReceiver(Audio373725.this.playlist);

					refreshAdapter();
					updateModeIndicators();

					if (playing)
					{
						audioService.setPlaylist(Audio373725.this.playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes set the
	 * buttons, blinking, progress and title; position changes move the bar; text changes update
	 * the title; errors show their message in the title line.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the current track title, if any
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					case Paused:
					{
						// Paused keeps the position shown and starts blinking the time.
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their play indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent
					.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; while the service is stopped and a
				// real title is shown, the title is blanked instead.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent
					.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time or swaps its playlist, then restores the scroll position.
	 * A pending autoplay starts only when the service is stopped, or paused on another list, so a
	 * track already playing here is not interrupted; autoPlayTrack is cleared either way.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio373725));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			refreshPending = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file, so the stored modes are shared by every instance of this
		// activity.
		return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		// Missing values default to OFF; this returns null only when no preferences file is
		// available.
		return prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// The saved preference wins; the playlist, the service and SEQUENTIAL are only consulted
		// when the preferences cannot be read.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListScroll()
	{
		// Scrolls to the row saved by saveListState, or the top when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int itemIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	/**
	 * Sets the manager's current playlist to one built from an expander with the id and the
	 * effective modes, then starts the EXPAND action with the resource array ids and asks for a
	 * save afterwards. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, and
	 * the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent startManager =
			new Intent("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio373725_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = EXPANDABLE_PLAYLIST;
		expander.createMode = Playlist.CreateMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio373725_PlaylistManager.setCurrentPlaylist(expander.build());

		startManager.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio373725_track_files);
		startManager.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio373725_track_titles);
		startManager.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio373725_track_descriptions);
		startManager.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio373725_track_types);
		startManager.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
		startManager.putExtra(
			"com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startManager);
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent startManager =
			new Intent("com.mivorio.dev681525.app842056.Audio373725.PlaylistManager.action.SAVE",
				null, this, Audio373725_PlaylistManager.class);
		startManager.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);

		// The manager reads the playlist from its static current playlist, so it must be set
		// before the SAVE action starts; the PLAYLIST_SAVED answer needs no handling.
		Audio373725_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startManager);
	}
}
