/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies of tracks. The playlist is either built from
 * string-array resources or obtained from the Audio373824_PlaylistManager service, which loads,
 * expands and saves it as a JSON file and whose results arrive here as local broadcasts. The
 * activity adopts that playlist and hands it to the audio service, sharing one Playlist object
 * when both refer to the same list. onStart binds both services and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters them, so broadcast-driven UI
 * updates only arrive between those two calls. A row's context menu uses its group id to pick an
 * action and its item id to carry the row position, covering track info, sharing, downloads and
 * setting a track as a system sound once the needed permissions are granted.
 */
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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and menu building in
 * onCreateContextMenu.
 */
public class Audio373824 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {


	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity and only used to ask whether the parent reachable
	 * through the "material" key exists.
	 */
	private static MivorioActivity.ActivityHelper themeResolver = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getIndex, and the value is later passed
	 * to AppInfo.getAppName when building the fallback share text.
	 */
	int defaultColor = -1;

	/**
	 * Only overwritten when the toolbar swatch supplies a color other than -1, and then used as
	 * the background of the music controls row.
	 */
	private int toolbarColor;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting
	 * on a permission; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Despite its name this holds the playlist row position of the pending sound request, because
	 * applySoundSetting and requestWriteSettingsPermission store their position argument here; -1
	 * means nothing is pending.
	 */
	private int pendingSoundType = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle; it is saved in instance state and compared with the
	 * no_track string to decide whether service updates may overwrite the title.
	 */
	private String statusText;

	/**
	 * Created lazily by showToast and then reused, so each later message replaces the text of the
	 * same Toast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next buttons and the time and title texts; this
	 * starting value holds until applyThemeColors runs.
	 */
	private int normalColor = -536870913;

	/**
	 * Tint for the shuffle and repeat indicators in their off state; starts equal to normalColor
	 * and may be replaced by the toolbar theme's secondary text color.
	 */
	private int accentColor = -536870913;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most playback code
	 * checks it for null because it is unset until binding completes.
	 */
	private AudioService audioService;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds when
	 * it is false.
	 */
	private boolean serviceBound;

	/**
	 * Set before bindService so a second onStart does not bind again while the first bind is still
	 * in flight; cleared in onStop.
	 */
	private boolean serviceBinding = false;

	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it if
	 * null, onStop unregisters and clears it, so registration never happens twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcast manager through which all three receivers are registered and unregistered.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These five flags are all true here; they gate which context-menu entries are added and
	 * whether the matching context actions run.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Reconciles the activity's playlist with the one the audio service already holds and then
	 * performs any auto-play requested by the launching intent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service, so audioService may still come
			// back null and later steps check it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs before playlist reconciliation, so the controls first reflect whatever the
			// service was already playing.
			updatePlaybackUi();
			// When the service is paused on this same playlist, the current-time text starts
			// blinking as a paused indicator.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
				AudioService.PlaybackState.Paused) {
				BlinkTimer timer = blinkController;
				if (timer != null) {
					timer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist simply takes the activity's playlist,
				// starting from position 0 with no pending resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(Audio373824.this.playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				} else if (Audio373824.this.playlist.isSamePlaylist(servicePlaylist)) {
					Audio373824.this.playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the intent or saved state wins over the generic auto-play
				// flag; both are reset afterwards so a later rebind does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed after the playlist swap because getShuffleMode and
			// getRepeatMode may fall back to the playlist or service values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Handles controlling the blinking of current time (status) text.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time text if statusVisible is true and hides it otherwise, then
			// flips the flag, so consecutive ticks alternate visible and invisible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Toggles the flag used to control blinking of current time (used as
	 * status indicator).
	 */
	private boolean statusVisible = false;

	/**
	 * Created with the activity on the main thread and used to post dialog work back to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured once in onCreate; -1 means the display could not be obtained.
	 */
	private int displayRotation = -1;

	/**
	 * Playlist row to start as soon as both the playlist and the service are ready; -1 means none.
	 * It comes from the launching intent or from saved state.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Whether the playlist is built by the playlist manager's expand step; decided from the
	 * track-type and track-file arrays and saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * When true and no explicit track is set, the first track is started once the playlist and
	 * service are ready; onCreate starts it as false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set when {@link #onRetainCustomNonConfigurationInstance()} is called and
	 * cleared again when the activity pauses.
	 */
	private boolean retainingConfig;

	/**
	 * Gets the name of the analytics event for playing a track.
	 *
	 * @return Event name
	 */
	private static String getEventName() {
		// Always yields "audio_event".
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}

	/**
	 * Gets the analytics tag, which is the title of the activity.
	 *
	 * @return Analytics tag
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio373824_activity_title);
	}

	/**
	 * Gets the analytics category, which is the activity type.
	 *
	 * @return Analytics category
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * List of playlist rows; its adapter is created on the first refreshPlaylistView and
	 * afterwards only given new playlists.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The playlist shown in the list; it can be replaced by the service's instance or by the
	 * playlist manager's, and SyncTask reads it from a background thread.
	 */
	private Playlist playlist;

	/**
	 * Only cleared when the cache service disconnects.
	 */
	private ActionCallback cacheBindingTask;

	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up again on every updatePlaybackUi and cleared in onStop, so a stale view from a
	 * stopped activity is not kept.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * The refresh menu item, only non-null while the options menu contains it; showRefreshAction
	 * expands its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when a refresh indicator was asked for before the menu existed; onCreateOptionsMenu then
	 * shows it. Saved across recreation.
	 */
	private boolean refreshSpinPending;

	/**
	 * Whether the refresh action belongs in the options menu; it is true for expandable playlists.
	 */
	private boolean refreshAction;

	/**
	 * Set when the cache service connects; when it is null, cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * Background reconciliation of cache state started on each cache-service connection and
	 * cancelled in onStop.
	 */
	private SyncTask syncTask;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return Audio373824.themeResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A swatch color of -1 leaves the controls background unchanged, but the text color is
		// applied in either case.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Applies the given text color to the player controls; -1 takes it from
	 * the toolbar theme.
	 *
	 * @param color Color to apply or -1
	 */
	private void applyThemeColors(int color) {
		// A color of -1 is resolved from the toolbar theme's primary text color; if the theme
		// attribute resolves to 0 the previous normalColor stays in force.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}
		// The accent starts as the normal color and is only replaced by the theme's secondary text
		// color when a toolbar theme exists, with normalColor given as its fallback.
		accentColor = normalColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
		}
		// Playback buttons and time texts take the normal color with SRC_IN, which recolors the
		// icon shape; the shuffle and repeat indicators take the accent color until their update
		// methods retint them.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(normalColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(normalColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores dialog, title and auto-play state, then decides
		// whether to load, expand or build the playlist before applying theme colors.
		super.onCreate(savedInstanceState);

		// Stored before anything that might register receivers or send local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373824_activity_title);

		// The controls are inflated from a stub; passing -1 as the inflated id leaves the inflated
		// root with the id from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached only if not already found; every control routes its clicks to
		// onClick, which dispatches on view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// A fixed-size RecyclerView with a vertical LinearLayoutManager; layoutManager is kept for
		// saving and restoring the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled once, since -1 is its unset value.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getIndex(this);
		}
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		// Restores the track-info dialog state, title text, refresh flags and pending auto-play
		// track written by onSaveInstanceState; a non-null parcelled item means a fetch was in
		// progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}

		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so a recreated activity keeps the
		// auto-play track from saved state instead.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// If the playlist manager is not already loading, the activity starts a load or builds the
		// playlist itself; otherwise it waits for the manager's broadcast.
		autoPlayPending = false;
		if (!Audio373824_PlaylistManager.isLoading(this)) {
			// The playlist isn't in the manager; load a saved expanded playlist
			// if the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio373824_track_types,
				R.array.Audio373824_track_files);
			// An expandable playlist is loaded from its saved JSON file, and the refresh menu
			// action is enabled.
			if (playlistExpandable) {
				refreshAction = true;
				// 86400000 milliseconds is 24 hours; the manager is asked for a saved copy no
				// older than that.
				long maxAge = 86400000L;
				// While a track-info dialog is being restored, a maxAge of 0 accepts a saved copy
				// of any age.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// Expansion disabled but playlist not in the manager so we have
				// to make a non-expanded playlist ourselves.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same id that expandPlaylist uses, so both ways of building the list give
				// playlists the code compares as the same.
				builder.id = "Audio373824/playlist_23";
				builder = builder.fromResources(this, R.array.Audio373824_track_files, R.array.Audio373824_track_titles,
					R.array.Audio373824_track_descriptions, R.array.Audio373824_track_types);
				builder.createMode = Playlist.CreateMode.AUTOMATIC;
				// The built playlist starts with the saved shuffle and repeat modes rather than
				// its own defaults.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// This playlist is ready at once, so the list is filled immediately instead of
				// waiting for a broadcast.
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// If we don't have saved state try to determine if we should
			// expand the playlist.
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability; after recreation the restored value
				// is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio373824_track_types,
					R.array.Audio373824_track_files);
				refreshAction = playlistExpandable;
			}
			// If the playlist is being expanded, show the refresh progress.
			if (Audio373824_PlaylistManager.isExpanding(this)) {
				// Shows the refresh indicator, or marks it pending until the menu exists.
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation; it stays -1 if no default display is available.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the text color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Updates the seek bar and time text from the service once, and keeps rescheduling itself
	 * every 1000 ms only while the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				// A position of -1 means the service has none, so the text shows "0:00".
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service, or resets
	 * them to the idle state when the service is not on this playlist.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when the view has not been found yet, no status
					// is set, or it shows the no_track text, so an error or stream text is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time;
					int position = audioService.getPosition();
					// A position of -1 from the service is shown as 0 progress and "0:00", and
					// likewise for a duration of -1.
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					time = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						time = TimeFormatter.format(totalTime);
					}
					setTotalTimeText(time);

					// Starts the once-per-second progress updater only while playing; it stops
					// itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek; they seek the service only while it is on
				// this playlist, but the time text follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause is shown only when the caller says playing
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that counts as the same as this one, whatever its
	 * playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaylistPlaying = audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaylistPlaying;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing as an action the share item is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so showRefreshAction can expand it later; a refresh requested
		// before the menu existed is shown now.
		if (refreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is about to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem ii = submenu.findItem(resId);
				if (ii != null) {
					ii.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Defaults to the off entry if the repeat mode matches no case.
				int resId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem ii = submenu.findItem(resId);
				if (ii != null) {
					ii.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On returning to a stopped activity, an expandable playlist is expanded again or reloaded
	 * according to the status the manager last recorded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If we returned to the activity and the playlist is expandable,
		// re-expand it or reload the saved one.
		if (playlistExpandable) {
			// Ads are refreshed only on this expandable-playlist path.
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio373824_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reloads the saved playlist if it is at most 24 hours old.
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Notes that the activity is being recreated for a configuration change.
	 *
	 * @return An Object containing non-configuration state or null
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the recreation as a configuration change before handing back whatever the
		// superclass retains.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog, refresh and status state.
	 *
	 * @param outState Bundle to store into
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The in-flight item is written only when a fetch is running, so onCreate can tell a fetch
		// was in progress by finding it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The track-info scroll offset is captured now, because trackInfoView is only valid while
		// the dialog exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Refresh flags, expandability and the auto-play track are saved so a recreated activity
		// resumes the same refresh and auto-play behavior.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
		outState.putBoolean("NeedRefreshAction", refreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the superclass's delayed ad handling, the content ad is loaded into this layout again.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles clicks on the player controls.
	 *
	 * @param v View that was clicked
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; previous and next go to the service only while it
		// holds this playlist, otherwise they move the activity's own playlist cursor.
		if (v != null) {
			int id = v.getId();
			// Play always hands this playlist to the service and asks it to start at the
			// playlist's current index, or 0 with no playlist, using player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						Audio373824.this,
						audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio373824.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio373824.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(),
						null, Audio373824.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(),
						null, Audio373824.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle not currently on so turn it on
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					// Shuffle currently on so turn it off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						// Off->1
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// 1->All
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// All->off
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Context items carry the row position as their item id and the action as their group id; an
	 * item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		int position = id;
		boolean shouldUpdateList = false;
		boolean handled = true;
		if (id != -1) {
			switch (item.getGroupId()) {
				default:
					handled = super.onContextItemSelected(item);
					break;

				// Groups 1 to 3 set a sound; when system settings cannot be written yet, the user
				// is first sent to grant that permission and the request resumes in
				// onActivityResult.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applySoundSetting(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applySoundSetting(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applySoundSetting(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				// Shares a text built from the chosen row, falling back to an app-name text when
				// that text is empty; a missing item or playlist only shows a toast.
				case 4:
					if (shareEnabled) {
						String nowPlaying = "";
						int message;
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) {
									// Just share the app
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								message = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							message = R.string.error_no_playlist;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the chosen item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the fetch.
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;

				// Downloads a non-live, downloadable track and plays it when done: the play
				// intent, which itself carries a pending playlist-load intent, is wrapped in a
				// PendingIntent given to the cache service.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator so
							// successive requests do not collide with earlier ones.
							int alarmRequestCode = IdGenerator.next();
							PendingIntent onSuccess;
							Playlist targetPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
							if (targetPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", targetPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX",
								Audio373824_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio373824_PlaylistManager.createLoadIntent(this,
								"Audio373824_playlist.json");
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							onSuccess = PendingIntent.getService(this, alarmRequestCode,
								playIntent, 0);
							if (onSuccess != null) {
								// A bound cache service is called directly; otherwise the download
								// is started by intent with auto-play set and the same success
								// PendingIntent attached.
								if (cacheService != null) {
									cacheService.download(selectedItem.uri, false, true, onSuccess);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", onSuccess);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download without playing; the bound service is used when present, otherwise an
				// intent with auto-play false.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							Intent downloadIntent;
							if (cacheService == null) {
								downloadIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.downloadItem(selectedItem.uri);
							}
						}
					}
					break;

				// Cancelling a download only works while the cache service is bound.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				// Groups 14 and 15 both simply play the row.
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop are only sent when the row is the current track of the playlist
				// the service holds, and clear any pending resume first.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, Audio373824.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
								null, Audio373824.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Restarts the row: the current playing track is seeked to 0, and its stored cache
				// size is reset to 0 whenever the cache service is bound; the list redraws only if
				// something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playingTrack = canPlay && playlist.isCurrentIndex(position);
						if (playingTrack) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getItemUri(position),
									0);
							}
							shouldUpdateList = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(position),
								0);
							shouldUpdateList = true;
						}
						if (shouldUpdateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the row's cached copy, directly through the bound service or by a DELETE
				// intent.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							} else {
								cacheService.deleteItem(selectedItem.uri);
							}
						}
					}
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}


	/**
	 * Creates the track info dialog and the progress dialog shown while the
	 * track info is being fetched.
	 *
	 * @param dialogId
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 3 is the indeterminate progress shown while track info is fetched; dialog 2 is
		// the track info itself.
		Dialog dialog;
		switch (dialogId) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog so
				// the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio373824.this.infoTask != null) {
							Audio373824.this.infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
				// The inflated view is kept because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio373824.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio373824.this.showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Updates text in dialogs and any other preparations before a dialog is shown.
	 *
	 * @param dialogId
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every showDialog, so the dialog always shows the current track-info fields.
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case 2:
				// Each of artist, album, year, stream data and description is shown with its
				// heading and divider only when its text is non-empty, and hidden as a group
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows the track_has_no_title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The restore scroll is posted so it runs after the dialog has laid
							// out; it is only done when a description is shown.
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Starts the fetch for the pending item: live streams use ShoutcastInfoTask unless
				// the address last gave bad HTML, assets use AssetInfoTask and other items
				// RemoteInfoTask.
				final AudioItem requestedItem = pendingItem;
				if (requestedItem != null) {
					if (requestedItem.type.isLiveStream()) {
						if (isNewHtml(requestedItem.uri)) {
							pendingItem = requestedItem;
							ShoutcastInfoTask.DownloadListener cb = new Audio373824$16(this, requestedItem);
							ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
							infoTask = task;
							task.execute(requestedItem.uri);
						} else {
							// A stream whose address last returned bad HTML skips the fetch and
							// goes straight to the dialog with empty info.
							showTrackInfo(requestedItem, TrackInfo.empty());
						}
					} else {
						pendingItem = requestedItem;
						TrackInfoCallback cb = new Audio373824$17(this, requestedItem);
						// Asset paths are prefixed with the playlist folder when it is set; for
						// example folder "music" and uri "a.mp3" open "music/a.mp3".
						if (requestedItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(cb);
							infoTask = task;
							try {
								String path = requestedItem.uri;
								String subfolder = playlist != null ? playlist.folder : null;
								if (subfolder != null && !"".equals(subfolder)) {
									path = subfolder + "/" + path;
								}
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio373824$18(this, requestedItem));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(cb);
							infoTask = task;
							task.execute(requestedItem.uri);
						}
					}
				} else {
					// With no pending item, for example after a restore without one, a runnable is
					// posted instead of starting a fetch.
					if (handler != null) {
						handler.post(new Audio373824$19(this));
					}
				}
				break;
		}
	}

	/**
	 * Shows the track info dialog for the given item once its info has been fetched.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		// Fetch state is cleared at once, while removing the progress dialog and showing the info
		// dialog is posted, so that work runs on the handler's thread whichever thread calls here.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio373824.this.removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio373824.this.showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from the item and, for streams, the
	 * server metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// Artist, album and year are always set to empty here, so those sections stay hidden; the
		// description comes from the item.
		String shoutcast;
		// The empty info is detected by identity with TrackInfo.empty(); only real stream data
		// adds the song title and the listener block.
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line, then the
			// song title.
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
				? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			// Builds one line each for online status, current and unique listeners, peak
			// listeners, max listeners and bitrate, separated by the platform line separator.
			shoutcast = new StringBuilder()
				.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackInfo.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackInfo.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(trackInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Checks whether the address differs from the last one that returned bad HTML.
	 */
	private boolean isNewHtml(String url) {
		// A null address is never new; any other address is new unless it equals lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Guarded by both flags so an in-flight bind is not repeated; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.START",
				null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// Bound on every start and unbound on every stop; its connection starts a SyncTask on each
		// connect.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			// Listens for the service's state, text, position, track and error broadcasts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Listens for the ringtone service's success and error broadcasts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}


		if (playlistReceiver == null) {
			// Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Sets the selected item as the requested sound once storage permission is granted.
	 *
	 * @param requestCode  Request code associated with the permission request
	 * @param permissions  String[] of required Android permissions
	 * @param grantResults Permissions grant results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		// Request codes 1 to 3 match the context groups and map to the ringtone, notification and
		// alarm types; pendingSoundType holds the row position here.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the result, including denials and other request
		// codes.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && !Audio373824_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The sync task results are no longer needed.
		if (syncTask != null) {
			// Cancelling before unbinding stops the reconciliation loop at its next isCancelled
			// check.
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding is also done when only a bind is in flight, so the connection does not outlive
		// the activity.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next start looks the views up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The list's scroll position and playlist state are written on every pause.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Does appropriate cleanup and releases resources prior to the activity being destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel any pending track info request so it doesn't hold onto the
		// destroyed context.
		if (infoTask != null) {
			// A running track-info fetch is cancelled and the service reference dropped before the
			// activity goes away.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Stops the blinking timer so it no longer touches the time view.
		blinkController.stop();
		super.onDestroy();
	}

	/**
	 * Handle option menu clicks by routing to appropriate action.
	 *
	 * @param item MenuItem clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.ShuffleMode mode;
		switch (item.getItemId()) {
			// Refresh saves the scroll position first, then rebuilds the playlist through the
			// manager and shows the refresh indicator.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The share text comes from the service when it has a track, otherwise from the
			// playlist's current item; an empty result falls back to an app-name text.
			case R.id.share:
				String message = "";
				int messageResId = R.string.listening_to;
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
						// The listening_to text gets the now-playing text unless it is empty or
						// equals no_track; a remote current item then has a space and its address
						// appended.
						message = getString(messageResId, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							message = buildNowPlayingText(currentItem);
						}
					}
				}
				if (message.length() == 0) {
					// Just share the app
					message = getString(messageResId, AppInfo.getAppName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;

			// This item always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items change the mode but leave handled false, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;

			// The repeat items only act, and only count as handled, when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		// Anything not handled here is passed to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * On connect, points the cache service at its current data file, merges this screen's saved
	 * cache data and starts a fresh SyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio373824_cache.dat");
			syncTask = new SyncTask();
			syncTask.activity = Audio373824.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flags are cleared; cacheService keeps its reference.
			cacheBound = false;
			cacheBindingTask = null;
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Checks whether the cached copy of a file exists on storage.
	 */
	private boolean isCachedFileExisting(String fileName) {
		// False when the service is unbound or the name is empty; otherwise asks the service for
		// the item's path and checks the file exists.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * current track and player state from the service's playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service's playlist is replaced only when it is missing, counts as the same as the
		// new one, or matches the activity's current playlist; any other playlist the service
		// holds is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current index is kept when it points at the item the service is playing;
					// otherwise the service's current item is looked up in the new list, first as
					// an item and then by address.
					int current = servicePlaylist.getCurrentIndex();
					if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = newPlaylist.indexOf(item);
							if (current == -1) {
								current = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							current = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The new playlist takes the service's playback state before replacing the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Helper method to get the shuffle mode of the current playlist.
	 *
	 * @return Current shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		// First see if we have an explicitly stored value for the shuffle mode.
		// If not, determine the shuffle mode from the playlist.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		// The saved value falls back to SEQUENTIAL when nothing is stored, so the playlist and the
		// service are only consulted if no preferences object is returned.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Helper method to get the repeat mode of the current playlist.
	 *
	 * @return Current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// First see if we have an explicitly stored value for the repeat mode.
		// If not, determine the repeat mode from the playlist.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		// As with shuffle, the saved value falls back to OFF when nothing is stored, so the
		// playlist and service are only used without a preferences object.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Helper method to get the saved repeat mode for the current playlist, if any.
	 *
	 * @return Current repeat mode if any, null if no preferences
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// Reads the stored name from the shared player preferences, defaulting to OFF.
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Helper method to get the saved shuffle mode for the current playlist, if any.
	 *
	 * @return Current shuffle mode if any, null if no preferences
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist later, then restores the
	 * scroll position and handles any requested auto-play.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio373824));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean same;
			// Auto-play only starts when the service is stopped, or paused on a different
			// playlist, so it does not cut into playback of this list; the requested track is
			// cleared either way.
			if (autoPlayTrack >= 0) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else {
				// Without any auto-play request, autoPlayPending is left untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Gets the preferences holding the user's shuffle and repeat choices.
	 *
	 * @return Player preferences
	 */
	private SharedPreferences getPlayerPrefs() {
		// Shuffle and repeat choices live in a named preferences file shared by the app, unlike
		// the scroll position, which uses this activity's own preferences.
		return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the saved first row, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible; commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int pos) {
		// Negative positions are ignored.
		if (pos >= 0) {
			int trackIndex = pos;
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Entries are only added for a valid row, each with the row position as its item id; the
		// ringtone entry also requires a phone service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Hands the current playlist to the audio service, then starts the service
	 * playing the specified track.
	 *
	 * @param position
	 */
	private void playTrack(int position) {
		// Sets the playlist cursor, then plays only if the adapter has an item at that position
		// and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				audioService.setResumePending(false);
				Intent startService = new Intent(audioService.getPlayAction(),
					null, Audio373824.this, audioService.getClass());
				startService.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
				startService(startService);
				// Clearing the title view forces the next title update to look it up again.
				titleView = null;
				// If the service is not bound, the start intent is also used to bind it, so
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The second argument is the row position; it and the request code stay pending until the
	 * storage permission outcome is known.
	 */
	private void applySoundSetting(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingSoundType = type;
		// Without WRITE_EXTERNAL_STORAGE, the request is made now or after a rationale dialog, and
		// the pending values are finished in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first; the permission is requested once the user
				// confirms.
				String rationale =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive button requests the permission with the pending request
							// code; the negative button and cancelling both drop the pending
							// request.
							case DialogInterface.BUTTON_POSITIVE:
								// The result is passed to onRequestPermissionsResult().
								ActivityCompat.requestPermissions(Audio373824.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							default:
								// Negative is a cancel action
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingSoundType = -1;
						}
					});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// With permission already held, the request code picks the RingtoneManager type and
			// the pending request is cleared at once.
			switch (requestCode) {
				case 1:
					setItemAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setItemAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setItemAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system screen to
	 * grant write-settings access to this package.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		// Explain first; the system settings screen for granting the
		// permission is opened once the user confirms.
		String rationale =
			getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opened with request code 50, which onActivityResult matches to resume
						// the pending request.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
						startActivityForResult(intent, 50);
						// Processing is finished in onActivityResult when the
						// user returns.
						break;

					default:
						// Negative is a cancel action
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Continue setting the sound once the write settings permission is granted
		if (requestCode == 50) {
			// On return, a granted write permission resumes the pending request through
			// applySoundSetting, which then checks storage permission; otherwise the request is
			// dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					applySoundSetting(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean result;
		// Before API 23 no runtime check exists, so writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// API 23 and above require the write settings permission to be granted.
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Refuses when external storage is not mounted, there is no playlist or item, the item is a
	 * live stream, or a ringtone is asked for on a device without phone service.
	 */
	private void setItemAsSound(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// The toast names the sound type through getSoundTypeName, which only accepts
					// the three RingtoneManager types.
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// Let the service set the selected file as the ringtone,
						// notification sound or alarm sound.
						Intent streamIntent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type; its outcome comes back as a local broadcast.
						streamIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
						streamIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						streamIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(streamIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a toast.
	 *
	 * @param message
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks if the device has a phone service. Used to decide whether to
	 * offer setting the audio item as a ringtone.
	 *
	 * @return true if phone type not none or unknown, false if type none
	 */
	private boolean hasPhoneService() {
		// A missing telephony service counts as having one; otherwise any phone type other than
		// NONE does.
		boolean hasPhoneService = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// If we don't have access to the phone service just assume we do
			hasPhoneService = true;
		} else {
			int type = tm.getPhoneType();
			if (type != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = true;
			}
		}
		return hasPhoneService;
	}

	/**
	 * Checks if external storage is mounted.
	 *
	 * @return true if external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state; read-only mounts count as not mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Gets a description of the sound type
	 *
	 * @param type One of the values from RingtoneManager:  TYPE_RINGTONE,
	 *             TYPE_NOTIFICATION, or TYPE_ALARM
	 * @return Description of the ringtone type
	 */
	private String getSoundTypeName(int type) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Builds the "listening to" text for sharing the given item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from the parts present, appends the address for
		// remote items, and wraps the result in the listening_to text.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; title
				// "Song" with only album "B" gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items append a space and their address after a non-empty title.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the address alone is used, and with neither the text stays
				// empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Handles notification that the sound was successfully or unsuccessfully set.
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both the success and the error action are received here and neither changes any
			// state.
			if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound has been set.
			} else if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}

	/**
	 * Track-info dialog contents, saved and restored with instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The running fetch, cancelled from the progress dialog or in onDestroy.
	 */
	InfoLoadTask infoTask;
	/**
	 * Address whose last response was bad HTML; volatile, so a write from any thread is seen by
	 * later checks.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track-info dialog, saved with instance state and reset to 0 for each
	 * newly shown dialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress.
	 */
	AudioItem pendingItem;

	/**
	 * Clears the in-flight fetch state on the given activity.
	 */
	static void clearTrackInfo(Audio373824 a) {
		a.infoTask = null;
		a.pendingItem = null;
	}

	/**
	 * Passes the stored fields to setTrackInfoTexts in the order view, title, artist, album, year,
	 * stream data, description.
	 */
	static void refreshTrackInfoViews(Audio373824 a) {
		setTrackInfoTexts(a.trackInfoView, a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription);
	}

	static void prepareTrackInfoDialog(Audio373824 a) {
		a.trackInfoScrollY = 0;
	}

	/**
	 * Reacts to playlist manager results by adopting the manager's playlist, starting an expansion
	 * when nothing was loaded, or hiding the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles notifications from the playlist manager.
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service if it has no playlist or
				// is playing this one.
				boolean force = false;
				// Computed before the playlist is replaced: the service is made to take the new
				// list if it has none or holds the same playlist as the old one.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null) {
						force = true;
					} else {
						force = serviceList.isSamePlaylist(playlist);
					}
				}

				// Saved modes are read first so the manager's playlist takes the user's current
				// shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio373824_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Rebuild the UI with the new items
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded playlist is written back through the manager.
					savePlaylist();

					if (force) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// If the service is paused on this list after the update, the time text starts
					// blinking.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() ==
						AudioService.PlaybackState.Paused) {
						BlinkTimer timer = blinkController;
						if (timer != null) {
							timer.start();
						}
					}
				}
			}

			else if ("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist so we have to expand the playlist.
				expandPlaylist();
			}

			else if ("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service if it has no playlist or
				// is playing this one.
				boolean force = false;
				// Same handling as a load, except no save is requested here; expandPlaylist asks
				// the manager to save after expanding. The refresh indicator is hidden whether or
				// not a playlist came back.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null) {
						force = true;
					} else {
						force = serviceList.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio373824_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Rebuild the UI with the new items
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (force) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}

			else if ("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			}

			else if ("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status name is not a PlaylistStatus constant; only an
				// expansion error stops the refresh indicator.
				String statusName = intent.getStringExtra(
					"com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the progress indicator since expanding failed.
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles state, position, text and error broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * All service broadcasts are ignored unless the service holds this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
				intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name, since valueOf throws for anything
				// else, null included.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, a pause button and zero progress; Stopped
					// resets progress and blanks a real title; Playing refreshes everything;
					// Paused starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}
				// Rows redraw after every state change so their playing marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped and the title shows
				// something else, the new text is blanked instead.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here; the state broadcasts update the UI.
			} else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Updates the UI to indicate repeat mode has changed.  Replaces
	 * icon.
	 *
	 * @param mode New repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF uses the plain repeat icon in the accent color and ONE_TRACK the repeat-one icon;
		// the tint after the switch applies color, which is normalColor for every mode except OFF.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			Drawable icon;
			int color = normalColor;
			switch (mode) {
				case OFF:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(icon);
					color = accentColor;
					break;

				case ONE_TRACK:
					icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(icon);
					break;

				case ALL_TRACKS:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(icon);
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio373824.this, R.attr.colorPrimary));
					break;

				default:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(icon);
					color = accentColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the UI to indicate shuffle mode has changed.  When shuffle is
	 * on the indicator uses the normal color, otherwise the accent color.
	 *
	 * @param mode New shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL sets the shuffle icon in the accent color; SHUFFLE keeps the current icon and
		// tints it with the normal color.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			Drawable icon;
			int color = normalColor;
			switch (mode) {
				case SEQUENTIAL:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(icon);
					color = accentColor;
					break;

				case SHUFFLE:
					break;

				default:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(icon);
					color = accentColor;
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the new shuffle mode on this playlist and the service's playlist,
	 * saves it and shows a toast with newText if it is not null or empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String newText) {
		// Shuffling the activity's playlist and the service's copy is needed only when they are
		// separate objects in a different order; hasSameOrder skips a second shuffle.
		Playlist streamPlaylist = playlist;
		if (streamPlaylist != null) {
			streamPlaylist.shuffleMode = mode;
			// Switching back to SEQUENTIAL only sets the mode field here and does not reorder the
			// list.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				streamPlaylist.shuffle();
			}
		}
		Playlist serviceCopy = null;
		if (audioService != null) {
			serviceCopy = audioService.getPlaylist();
		}
		if (serviceCopy != null) {
			serviceCopy.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = streamPlaylist == null || !serviceCopy.hasSameOrder(streamPlaylist);
				if (needsShuffle) {
					serviceCopy.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by name under PLAYLIST_MODE, where getSavedShuffleMode reads
				// it back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (newText != null && newText.length() > 0) {
			showToast(newText);
		}
	}

	/**
	 * Sets the new repeat mode, saves it and shows a toast with newText if it
	 * is not null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String newText) {
		// The service gets the mode through its setter and the playlist through its field; the
		// name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (newText != null && newText.length() > 0) {
			showToast(newText);
		}
	}

	/**
	 * Sets the track title (status) text shown in the UI.
	 *
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// The text is remembered in statusText even when the view cannot be found.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets the total playing time of the current track in the UI.
	 *
	 * @param time
	 */
	private void setTotalTimeText(String time) {
		// The view is found once and cached; missing views are skipped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the current playing time of the current track in the UI.
	 *
	 * @param time
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Resets the seek bar and current time to the start.
	 */
	private void resetProgress() {
		// The seek bar is looked up again if onStop has cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stops the status blinker and makes status text visible.
	 */
	private void stopStatusBlink() {
		// Nothing happens until the time view has been found; after stopping, the view is left
		// visible.
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it is not older than maxAge.
	 *
	 * @param maxAge Maximum age in milliseconds
	 */
	private void loadPlaylist(long maxAge) {
		// The receiver registered in onStart handles the resulting PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED actions.
		Intent playlistLoadIntent = new Intent("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.action.LOAD",
			null, this, Audio373824_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
			"Audio373824_playlist.json");
		playlistLoadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistLoadIntent);
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		// The playlist is handed to the manager through its static current playlist before the
		// save intent, which names only the file.
		Intent playlistSaveIntent = new Intent("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.action.SAVE",
			null, this, Audio373824_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
			"Audio373824_playlist.json");

		Audio373824_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistSaveIntent);
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Builds an empty playlist with the fixed id and saved modes, hands it to the manager with
		// the track resource arrays to fill it from, and asks for a save once done.
		Intent expandIntent = new Intent("com.mivorio.dev681525.app842056.Audio373824.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio373824_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio373824/playlist_23";
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio373824_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio373824_track_files);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio373824_track_titles);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio373824_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio373824_track_types);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
			"Audio373824_playlist.json");
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Without the menu item, only the pending flag is set so onCreateOptionsMenu can show the
	 * indicator later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			// Show the menu action to indicate the list is refreshing
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinPending = false;
		} else {
			refreshSpinPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no menu item to collapse.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinPending = false;
	}

	/**
	 * Brings the cache status of the playlist's items up to date with the
	 * cached files and the player state.
	 */
	final class SyncTask extends AsyncTask {
		/**
		 * Reads the activity's playlist, services and recycler view from the background thread,
		 * reconciles cache flags and states with the files on disk and the player, and redraws the
		 * list if anything changed.
		 */
		Audio373824 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// References are captured once so a later replacement of the activity's fields does
			// not switch lists mid-loop.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					// The current item is compared against AudioItem.empty() when the service
					// holds a different playlist.
					AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached item whose file is missing, or with caching disabled,
								// loses its cached flag; a DOWNLOADED item gets the flag if its
								// file exists, otherwise its state goes back to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileExisting(uri))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileExisting(uri)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded when auto-download is allowed; items
								// marked playing or streaming that are not the service's current
								// track are set to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isPlayingList || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED; when
							// it is neither playing nor paused it is left unchanged.
							if (isPlayingList && isCurrent) {
								CacheItem.CacheState playingStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playingStatus = CacheItem.CacheState.STREAMING;
									} else {
										playingStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playingStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, playingStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flags are reconciled; each change
					// sets changed, and items already consistent are skipped.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileExisting(uri)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileExisting(uri)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only if the task was not cancelled and at least one item
			// changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
