/*
 * Shows a list of audio tracks with a playback control bar and drives playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio373800_PlaylistManager, which replies through local broadcasts that PlaylistManagerReceiver
 * turns into a new list. AudioServiceReceiver and the periodic progressUpdater keep the seek bar,
 * times, title and play/pause buttons in step, but only while the service is playing this
 * activity's playlist. onStart binds both services and registers the receivers, and onStop undoes
 * all of it, so nearly every member checks for a null service or view first. Shuffle and repeat
 * choices persist in SharedPreferences. The per-track context menu leads to sharing, downloads, a
 * metadata dialog filled by background tasks, and setting a sound, which passes a write-settings
 * check and then a storage-permission step.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.concurrent.TimeUnit;

/**
 * Receives clicks on the control-bar buttons through onClick, row taps through onItemClick, and
 * row long-presses through onCreateContextMenu, all coming from the PlaylistAdapter built in
 * refreshList.
 */
public class Audio373800 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * One static helper is shared by every instance. isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String analyticsEventName() {
        String result = "Audio".toLowerCase();
        result += "_event";
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373800_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means not resolved yet. onCreate fills it once, and it is later passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Holds the swatch colour from onToolbarSwatchReady, which also paints the control bar
     * background with it.
     */
    private int toolbarColor;
    /**
     * Both colours start out equal and are replaced by applyThemeColors from onCreate. activeColor
     * tints play, pause, previous, next and the time and title texts. inactiveColor tints the
     * shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several paths compare it with the no_track string before deciding
     * whether to overwrite the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable says the resource track lists must go through the playlist
     * manager. It selects the load-or-build path in onCreate, the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved
     * across recreation so that the menu rebuilt after rotation matches.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed. showRefreshAction and hideRefreshAction can only expand or collapse it while it is
     * set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it through showRefreshAction, which clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Set to true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * One file name is passed to the manager for load, save and expand and to createLoadIntent, so
     * every path reads and writes the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio373800_playlist.json";

    /**
     * Used as the playlist id both when the list is built directly in onCreate and when
     * expandPlaylist builds the empty list it hands to the manager.
     */
    private static final String STORAGE_DIRECTORY = "Audio373800/playlist_17";
    /**
     * Named preferences file that holds only the shuffle and repeat modes. The scroll position
     * goes instead to the activity's own getPreferences file.
     */
    private static final String PREFERENCES_FILE = "com.mivorio.dev681525.app842056.AudioActivity";

    /**
     * Defaults are stored as enum constant names so that getString followed by valueOf round-trips
     * them. A stored string that names no constant would make valueOf throw.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_MODE_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL.name();
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String REPEAT_MODE_DEFAULT = Playlist.RepeatMode.OFF.name();

    private LocalBroadcastManager localBroadcastManager;

    // Scroll position
    private static final String PREFS_SCROLL_INDEX = "listIndex";

    // Saved player state
    private static final String PREFS_PLAYER_STATE = "playerState";
    /**
     * Written by saveScrollPosition beside the scroll index, from the playlist's playback state
     * and current index.
     */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";


    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so the null check stops double
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ActionCallback cacheObserver;
    /**
     * A new task starts each time the cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no request is pending. The pair carries a set-sound request across the asynchronous
     * permission prompt and the system write-settings screen. The type is also used as the
     * permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * These flags are checked both when the context menu is built and when its items are handled,
     * so clearing one hides the entry and also ignores a stale selection.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Index of a track to start on launch, or -1 for none. It comes from the intent or saved state
     * and is used once, by refreshList or onServiceConnected, whichever runs with a bound service,
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static final String EXTRA_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * State of the track info dialog. These fields are written to the instance state and read back
     * in onCreate, so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Bundle keys for the metadata fetch and the track info dialog. They are used only by
     * onSaveInstanceState and onCreate.
     */
    private static final String STATE_GETTING_TRACK = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Non-null only while metadata for this item is being fetched behind DIALOG_GETTING_TRACK.
     * onCreate treats a restored non-null value as a dialog in progress and loads the playlist
     * with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoLoadTask metadataTask;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen.
     */
    private Toast toast = null;

    /**
     * A stream URI equal to this value skips the Shoutcast fetch, and the dialog then shows empty
     * info. It is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Created with no Looper argument while the activity is constructed, so it binds to the main
     * thread and every runnable posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Toggled on every blink tick, and it decides the visibility set on the next tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up the view. Because blinkVisible
            // starts false, the first tick hides the time and the next shows it again, alternating
            // from then on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Rotation of the default display captured in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotationValue = -1;

    /**
     * Builds the screen in a fixed order: control-bar stub, button listeners, recycler, saved
     * state, launch extras, then the playlist path. Saved state must be read before the playlist
     * path because restoringTrackInfo and the restored flags decide the load max age and the
     * refresh action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373800_activity_title);

        // The music controls layout is inflated into the stub. Passing -1, the no-id value, keeps
        // the id the inflated layout already has, which onToolbarSwatchReady later uses to find
        // the control bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // The buttons are looked up once and cached in fields that updatePlayPauseButtons also
        // fills lazily, so the same view objects are shared by both.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when adapter contents change. This relies
        // on row changes never changing its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only on the first onCreate of this instance. -1 marks it as not yet set.
        if (themeColor == -1) {
            themeColor = AppInfo.getIndex(this);
        }

        // True when the info dialog was open or a metadata fetch was pending before recreation. In
        // that case the playlist is loaded with a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is pushed back into the title view at once, so the bar does not
            // flash empty before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATUS_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATUS_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATUS_PLAYLIST_IS_EXPANDABLE);
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation the value saved under
        // "AutoPlayTrack" is used instead, so a rotation does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so a play-first-track request never survives into a new
        // instance.
        pendingPlaylistRefresh = false;

        // When the manager is not already loading or expanding, the playlist is obtained now.
        // Otherwise the pending work will answer through PlaylistManagerReceiver, and only the
        // flags are set here.
        if (!Audio373800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio373800_track_types, R.array.Audio373800_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // The one-day limit is 86,400,000 milliseconds. While track info was showing or
                // being fetched, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? TimeUnit.DAYS.toMillis(1) : 0;
                loadPlaylist(maxAge);

            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // with the current shuffle and repeat modes and shown at once. No broadcast is
                // involved.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = STORAGE_DIRECTORY;

                pe = pe.fromResources(this, R.array.Audio373800_track_files, R.array.Audio373800_track_titles, R.array.Audio373800_track_descriptions, R.array.Audio373800_track_types);
                pe.createMode = Playlist.CreateMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();

                playlist = pe.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here for the menu. After recreation the
            // restored values are kept. An ongoing expansion shows the refresh progress, deferred
            // through startProgressWhenReady when the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio373800_track_types, R.array.Audio373800_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio373800_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Passing WHITE makes applyThemeColors derive the active colour from the toolbar theme
        // instead of using the value itself.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Handles state, position, now-playing text and error broadcasts from AudioService. Every
     * broadcast is dropped while the service is playing another playlist, so this screen only
     * mirrors its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString))  {
                    // Preparing shows the title at once and resets progress to zero, so the bar
                    // shows the new track before playback starts.
                    case Preparing:
                        // Show track title immediately
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop sets the field to null. The
                    // title is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar reloads duration and position and schedules progressUpdater,
                    // which keeps the bar moving while playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused player makes the current time blink until another state calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the whole list is redrawn so rows can reflect the new
                // playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only while the seek bar view is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // player is stopped unless the title already reads no_track. For example, when
                // stopped with the title "Song A", a new text of "Song B" is shown as "".
                String nowPlaying = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if (!"com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch, and their message replaces the title
                // when present.
                String errorText = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the user's modes. NOT_LOADED falls back to expanding. An ERROR whose status is
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because isSamePlaylist must compare the
                // service's list with the playlist that was on screen, not with the newly loaded
                // one.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so that any fallback inside getShuffleMode or
                // getRepeatMode sees the old list. They are then written onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio373800_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list before the adapter does, so the current track
                    // index is carried over before the rows are redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight back so that the stored file carries the modes just applied.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused player resumes the blinking time, which a new list would otherwise
                    // leave steady.
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        AudioService.PlaybackState state = audioService.getState();
                        switch (state) {
                            case Paused:
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so a full expansion from the resource arrays starts
                // instead.
                expandPlaylist();

            } else if ("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED but with no save here, because the expand intent already
                // asks the manager to save after expanding. The progress is hidden even when no
                // new list came back.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio373800_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();

            } else if (!"com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING has an effect here.
                String statusString = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound. When the service has no list yet, it simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list does not match the activity's playlist, the new list is
                // accepted only if it is the same playlist. A different playlist makes the method
                // return with the service untouched.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to find the current track in the new playlist
                    int track = currentPlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(currentPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // Maintain the current track
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The new list takes the service's playback state, which saveScrollPosition later
                // writes to preferences.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached both for a matching list and for a service with no list, and playback of the
            // new list starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * When true and the service is bound, refreshList or onServiceConnected plays track 0 and
     * clears it.
     */
    private boolean pendingPlaylistRefresh;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Bundle keys for the status text and refresh flags, used only in onSaveInstanceState and
     * onCreate.
     */
    static final String STATUS_TEXT = "StatusText";
    static final String STATUS_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String STATUS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATUS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is measured only while the info dialog is showing. Otherwise the last
        // stored offset is not written and restores as 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            // Written only when non-null, so getParcelable returns null on restore when no fetch
            // was pending.
            savedInstanceState.putParcelable(STATE_GETTING_TRACK, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(STATUS_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATUS_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATUS_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the inflated view from the
     * track fields. For the progress dialog it starts the metadata fetch, so showing that dialog
     * is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows track_has_no_title.
                        String title = ((trackTitle == null) || (trackTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackTitle;
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field either shows its heading, divider line and text together
                    // or hides all three. A null and an empty string both count as missing. The
                    // same pattern repeats for album, year, Shoutcast and description.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new description text
                            // has been laid out, otherwise scrollTo would be clamped to the old
                            // content height. It runs only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK:
                // Live streams ask a Shoutcast server unless their URI equals lastBadHtml. Other
                // items read tags from a packaged asset or a remote file. Each task reports
                // through the callback object created for it.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // Streaming audio only. Use ShoutcastInfoTask
                        if (!isNewHtml(pendingTrackItem.uri)) {
                            showTrackInfo(pendingTrackItem, TrackInfo.empty());

                        } else {
                            final AudioItem item = pendingTrackItem;
                            ShoutcastInfoTask.DownloadListener callback = new Audio373800$16(this, item);

                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;

                        TrackInfoCallback callback = new Audio373800$17(this, item);

                        // Asset paths are prefixed with the playlist folder when there is one. For
                        // example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3", while a
                        // null or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;

                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String filename = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(getAssets().openFd(filename));

                            } catch (IOException e) {
                                // A failed open clears the fetch state and posts Audio373800$18
                                // with the item, so the dialog change happens on the UI thread
                                // after this prepare call returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio373800$18(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, as can happen when the dialog is shown again without
                    // one, Audio373800$19 is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio373800$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Dialog ids for showDialog, removeDialog and the two dialog callbacks. They must differ from
     * ids used by the superclass, which receives every other id.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK = 3;

    /**
     * Creates each managed dialog once. The info view is kept in trackInfoView for onPrepareDialog
     * and refreshTrackInfoViews. Closing it with OK or by cancelling clears showingTrackInfo, so
     * it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            }
            break;

            case DIALOG_GETTING_TRACK: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item, and
                // removes the dialog so the next showDialog builds and prepares a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned as an action icon. Refresh survives only when needRefreshAction is set. A
     * progress request made before the menu existed is replayed once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current mode. Any shuffle mode other than
     * SEQUENTIAL checks "on", and a repeat mode outside ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem menuItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled when it consumes the item. Anything not handled also reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                // Stop is sent as a start-service intent carrying the service's own stop action to
                // its class.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
            // Share text prefers the service's now-playing title formatted into listening_to,
            // followed by the URI for remote items. With no track it falls back to the playlist's
            // current item, and when nothing applies it uses the app name.
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        String theUrl = item2.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += theUrl;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildShareText(item2);
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;

        // Repeat changes are ignored until a playlist exists.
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

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // The scroll position is saved first so that refreshList, which restores it after the
        // expanded list arrives, returns to the same row.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For expandable lists the manager's stored status decides what happens on return: EXPANDED
     * starts a new expansion and SAVED reloads with a one-day limit. Every other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio373800_PlaylistManager.readStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    long maxAge = TimeUnit.DAYS.toMillis(1);
                    loadPlaylist(maxAge);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first fully visible row is saved on every pause, so a later refreshList can scroll back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * The metadata task and service reference are dropped, and the blinker is stopped, before the
     * activity is torn down so that none of them touches destroyed views.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Checks, off the main thread, every cache record of the playlist against the files on disk
     * and the player's state. It returns a Boolean that tells onPostExecute whether to redraw. The
     * activity field must be set before execute, as cacheConnection does, and isCancelled ends the
     * loops early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio373800 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean needListUpdate = false;
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            if (list != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistIsPlaying = list.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another list an empty item is compared against
                    // each row, so the player-state branch below never runs for this list.
                    AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean playlistItemIsCurrent = playlistItem.isSameAs(currentItem);

                            // Only items the cache service has records for are checked. A cached
                            // flag is cleared when caching is off or the file is gone. A
                            // DOWNLOADED item without the flag gets the flag when its file exists,
                            // and otherwise falls back to NONE.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needListUpdate = true;
                                    }

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needListUpdate = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (cacheQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked as playing or streaming is stopped
                                    // when it does not belong to the track now playing in this
                                    // list.
                                    if (!playlistIsPlaying || !playlistItemIsCurrent) {
                                        // Playlist isn't playing or a different
                                        // item is playing. Make sure all
                                        // downloading stops
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needListUpdate = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. Any other player state leaves
                            // the record as it is.
                            if (playlistIsPlaying && playlistItemIsCurrent) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, cacheState);
                                needListUpdate = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only check the downloaded files
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A cached item whose file is still present, or an uncached one
                                // that is not DOWNLOADED, is skipped by continue, so only records
                                // that changed set needListUpdate.
                                if (item.cached) {
                                    if (cacheEnabled && activity.isCacheFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);

                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needListUpdate = true;
                            }
                        }
                    }
                }
            }

            return needListUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean built by doInBackground. The list is redrawn only
            // when the task was not cancelled and something changed.
            boolean needListUpdate = (Boolean) result;

            if (!isCancelled()) {
                if (needListUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * that the file at the service's path for that name exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Binds the player service only when it is neither bound nor already binding, and binds the
     * cache service every time because onStop always unbinds it. It then registers the three
     * receivers and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start by binding to an existing AudioService if possible
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // serviceBindPending is set before binding, so a second onStart before the connection
            // arrives does not bind again. BIND_AUTO_CREATE creates the service when it is not
            // running.
            final Intent startIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            // Each filter adds the default category, so the local broadcasts sent to it must carry
            // that category to be delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is busy with it, cancels the cache sync, unbinds
     * both services, and unregisters the receivers. It also drops the cached title and seek bar
     * views so they are looked up again after onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap its own
        // write of the same file.
        if (playlistIsExpandable && !Audio373800_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Always looks the seek bar up again. While the service plays this list, it loads duration,
     * position and times, schedules progressUpdater every second during playback, and installs the
     * drag listener. Otherwise the bar is disabled, the times read 0:00, and the title shows
     * no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!(audioService == null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's text only when no title view is
                    // cached yet, there is no status, or the status is no_track, so an error
                    // message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curValue = audioService.getPosition();
                    String trackTimeString;
                    // A position of -1 means the player has none yet, and the bar and time then
                    // show zero.
                    if (curValue != -1) {
                        seekBar.setProgress(curValue);
                        trackTimeString = TimeFormatter.format(curValue);

                    } else {
                        seekBar.setProgress(0);
                        trackTimeString = "0:00";
                    }

                    setCurrentTimeText(trackTimeString);

                    int totalTime = audioService.getDuration();
                    trackTimeString = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(trackTimeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the player only while it plays this list. The time text follows the
                // thumb either way. Programmatic progress changes are ignored because fromUser is
                // false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            String trackTimeString = TimeFormatter.format(progress);
                            setCurrentTimeText(trackTimeString);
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

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.action.LOAD", null, this, Audio373800_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", Audio373800.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.action.SAVE", null, this, Audio373800_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", Audio373800.PLAYLIST_FILENAME);
        // The manager takes the list from the static current-playlist slot, so it must be set
        // before the save intent is sent.
        Audio373800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty list carrying this screen's id and current modes becomes the manager's current
        // playlist. The four resource ids tell the manager what to expand, and
        // SAVE_AFTER_EXPANDING stores the result under the same file name. The refresh progress
        // shows until PLAYLIST_EXPANDED or an expansion error arrives.
        final Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373800_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = Audio373800.STORAGE_DIRECTORY;
        pe.createMode = Playlist.CreateMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Playlist playlist = pe.build();
        Audio373800_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373800_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373800_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373800_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373800_track_types);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", Audio373800.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. With a bound service it also consumes autoPlayTrack, or else a pending
     * refresh that plays track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373800);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The && binds tighter, so this plays when the player is stopped, or when it
                    // is paused on a different list. A player paused on this same list keeps its
                    // track.
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingPlaylistRefresh) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                } else {
                    // Returns early when neither request is pending, which leaves
                    // pendingPlaylistRefresh as it is.
                    return;
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio373800.PREFERENCES_FILE, MODE_PRIVATE);
    }

    /**
     * Because loadShuffleMode returns a value whenever preferences are available, the fallbacks
     * (playlist, then service, then the default) are used only when getPrefs returns null.
     * getRepeatMode uses the same order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                String defaultValue = Audio373800.PLAYLIST_MODE_DEFAULT;
                result = Playlist.ShuffleMode.valueOf(defaultValue);
            }
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Audio373800.PLAYLIST_MODE_DEFAULT;
            String s = prefs.getString(Audio373800.PLAYLIST_MODE_KEY, defaultValue);
            result = Playlist.ShuffleMode.valueOf(s);
        }
        return result;
    }

    /**
     * Applies the mode to the activity's list, shuffling it for SHUFFLE. On the service's list the
     * second shuffle is skipped when hasSameOrder reports the two orders already agree. The choice
     * is committed synchronously and a toast is shown only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equal = false;
                if (playlist != null) {
                    equal = p.hasSameOrder(playlist);
                }
                if (!equal) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio373800.PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. Every other mode resets the shuffle icon
     * and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                String defaultValue = Audio373800.REPEAT_MODE_DEFAULT;
                result = Playlist.RepeatMode.valueOf(defaultValue);
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Audio373800.REPEAT_MODE_DEFAULT;
            String s = prefs.getString(Audio373800.REPEAT_MODE_KEY, defaultValue);
            result = Playlist.RepeatMode.valueOf(s);
        }
        return result;
    }

    /**
     * The service's repeat mode is set before the list's field, and the choice is committed to
     * preferences so getRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio373800.REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
     * tinted active for ALL_TRACKS and inactive otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ind = (ImageView)findViewById(R.id.indicator_repeat);
        if (ind != null) {
            switch (mode) {
            case OFF:
                ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ind.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the activity-private preferences, not PREFERENCES_FILE. When nothing is stored it
     * scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(Audio373800.PREFS_SCROLL_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and -1 comes back.
     * The list's playback state and current index are written in the same commit.
     */
    private void saveScrollPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Audio373800.PREFS_SCROLL_INDEX, index);

                	if (playlist != null) {
                		editor.putString(Audio373800.PREFS_PLAYER_STATE, playlist.playbackState.name());
                		editor.putInt(Audio373800.PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. It says nothing about whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
    	boolean result = false;
    	if (audioService != null) {
    		if (playlist != null) {
    			result = playlist.isSamePlaylist(audioService.getPlaylist());
    		}
    	}
    	return result;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Play hands this list to the service and asks it to start at the list's current index, or 0
     * when there is no list. Previous and next go to the service while it plays this list, and
     * otherwise move the list's own cursor and redraw. The indicators toggle shuffle and cycle
     * repeat through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * These values serve as the pending type, as the permission request code, and as cases in
     * onRequestPermissionsResult, so they must stay distinct from each other and from
     * WRITE_SETTINGS_REQUEST.
     */
    static final int STORAGE_REQUEST_SET_RINGTONE = 1;
    static final int STORAGE_REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int STORAGE_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * The request is recorded first so the asynchronous paths can finish it. When permission is
     * already granted the sound is set at once and the record cleared. Otherwise a rationale
     * dialog or the system prompt follows, and onRequestPermissionsResult completes the request.
     */
    private void handleStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, storagePermission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch(type) {
            case STORAGE_REQUEST_SET_RINGTONE:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_REQUEST_SET_ALARM_SOUND:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't select the "Never ask again" checkbox.
                String promptText = getString(R.string.file_save_permission_request);
                showConfirmDialog(promptText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored pending type doubles as the request code,
                                        // which equals the type passed into this method.
                                        ActivityCompat.requestPermissions(Audio373800.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                }
                            });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * On return from the system write-settings screen, permission is checked again. When granted,
     * the saved request continues to the storage-permission step. When refused, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
            break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the sound type and the saved track is used. The pending pair is
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case STORAGE_REQUEST_SET_RINGTONE: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case STORAGE_REQUEST_SET_NOTIFICATION_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case STORAGE_REQUEST_SET_ALARM_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * From API 23 the system setting is checked. Older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request and asks for confirmation before opening the system screen that grants
     * write-settings to this package. The answer returns through onActivityResult with
     * WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        String promptText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(promptText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri myAppUri = Uri.parse("package:com.mivorio.dev681525.app842056");
                                intent.setData(myAppUri);
                                Audio373800.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio373800.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The menu item's id carries the track index and its group selects the action. Group 6 opens
     * track info. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean logEvent = false;
                switch (groupId) {
                    // Setting a sound needs write-settings permission first and storage permission
                    // second. Without the first, the system screen is requested and
                    // handleStoragePermission runs after returning.
                    case 1: // Ringtone
                        if (contextRingtoneEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(STORAGE_REQUEST_SET_RINGTONE, trackIndex);
                            } else {
                                requestWriteSettingsPermission(STORAGE_REQUEST_SET_RINGTONE, trackIndex);
                            }
                        }
                        break;

                    case 2: // Notification sound
                        if (contextNotificationEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(STORAGE_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                            } else {
                                requestWriteSettingsPermission(STORAGE_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                            }
                        }
                        break;

                    case 3: // Alarm sound
                        if (contextAlarmEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(STORAGE_REQUEST_SET_ALARM_SOUND, trackIndex);
                            } else {
                                requestWriteSettingsPermission(STORAGE_REQUEST_SET_ALARM_SOUND, trackIndex);
                            }
                        }
                        break;

                    case 4: // Share
                        if (contextShareEnabled) {
                            int toastId = 0;
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    String text = buildShareText(item2);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    toastId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                toastId = R.string.error_no_playlist;
                            }

                            if (intent != null) {
                                Audio373800.this.startActivity(intent);
                            } else if (toastId != 0) {
                                Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    case 14:
                    case 15: // Play
                        playTrack(trackIndex);
                        logEvent = true;
                        break;

                    case 11: // Stream and cache
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                if (item2.isDownloadable()) {
                                    if (!item2.type.isLiveStream()) {
                                        // A distinct request code from IdGenerator keeps each
                                        // PendingIntent separate. Otherwise intents differing only
                                        // in extras would be merged into one and their track index
                                        // overwritten.
                                        int notificationId = IdGenerator.next();

                                        Playlist currentPlaylist = playlist;
                                        String title = item2.title;
                                        Intent audioIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
                                        audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
                                        audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373800_PlaylistManager.getPrefsName());
                                        if (title != null && !title.isEmpty()) {
                                            audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio373800_PlaylistManager.createLoadIntent(this, Audio373800.PLAYLIST_FILENAME);
                                        // The play intent carries its own PendingIntent for
                                        // reloading this playlist, so the service can rebuild the
                                        // list when it starts from the download callback.
                                        audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, audioIntent, 0);

                                        // With the cache service bound, the download is asked for
                                        // directly with the play PendingIntent to fire afterwards.
                                        // When it is not bound, a DOWNLOAD intent with AUTOPLAY
                                        // true asks the service to do the same.
                                        if (pendingIntent != null) {
                                            if (cacheService != null) {
                                                String uri = item2.uri;
                                                boolean onlyCache = false;
                                                boolean alwaysDownload = true;
                                                cacheService.download(uri, onlyCache, alwaysDownload, pendingIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", item2.uri);
                                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(intent);
                                            }
                                            logEvent = true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 12: // Download
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                if (item2.isDownloadable()) {
                                    if (!item2.type.isLiveStream()) {
                                        // With no bound cache service the download goes through a
                                        // service intent with AUTOPLAY false. Otherwise the bound
                                        // service is called directly.
                                        if (cacheService == null) {
                                            intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", item2.uri);
                                            intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                                            startService(intent);

                                        } else {
                                            cacheService.downloadItem(item2.uri);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 19: // Delete download
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", item2.uri);
                                    startService(intent);

                                } else {
                                    cacheService.deleteItem(item2.uri);
                                }
                            }
                        }
                        break;

                    case 13: { // Stop caching
                        if (playlist != null) {
                            if (cacheService != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    cacheService.cancelDownload(item2.uri);
                                }
                            }
                        }
                    }
                    break;

                    case 16:
                        // Pause and stop act only when the service holds this list and the row is
                        // its current track. Both clear startPosition and any pending resume
                        // before sending the action.
                        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex)))) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex)))) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 18: // restart
                        if ((audioService != null) && (playlist != null)) {
                            // Restart rewinds the playing row before resetting its cached size to
                            // 0. A row that is not playing only has its size reset, which needs
                            // the cache service.
                            boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                            boolean needListRefresh = false;
                            if (playlistIsPlaying) {
                                audioService.startPosition = 0;
                                audioService.setResumePending(false);
                                // The playing track is rewound to 0 before its cache size is reset.
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                                }
                                needListRefresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                                    needListRefresh = true;
                                }
                            }

                            if (needListRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                if (logEvent) {
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                // Track info
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    // Set before showDialog because onPrepareDialog reads it to choose and start
                    // the metadata task.
                    pendingTrackItem = item2;
                    showDialog(DIALOG_GETTING_TRACK);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. For example, title
     * "T", album "A" and year "Y" give "T (A, Y)". Remote items add a space and the URI. With no
     * title only the URI is used. The result is always formatted into listening_to.
     */
    private String buildShareText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                track = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Null or empty text shows nothing. Reusing one Toast makes rapid toggles replace the message
     * instead of queueing several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the player reports playing. The loop ends once
     * playback stops, the service is dropped, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curValue = audioService.getPosition();
                    if (curValue != -1) {
                        seekBar.setProgress(curValue);
                        String trackTimeString = TimeFormatter.format(curValue);
                        setCurrentTimeText(trackTimeString);

                    } else {
                        seekBar.setProgress(curValue);
                        String trackTimeString = "0:00";
                        setCurrentTimeText(trackTimeString);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative indexes are ignored. Any other index is handed to playTrack, which also returns
     * when the adapter has no item there.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its id and a group number that onContextItemSelected maps
     * to an action. Nothing is added for an invalid index. The ringtone entry appears only on
     * devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int selectedTrackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(selectedTrackIndex)) {
                AudioItem item = playlist.getItem(selectedTrackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, selectedTrackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (contextRingtoneEnabled) {
                    if (isCellularPhone()) {
                        menu.add(1, selectedTrackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (contextNotificationEnabled) {
                    menu.add(2, selectedTrackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (contextAlarmEnabled) {
                    menu.add(3, selectedTrackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (contextShareEnabled) {
                    menu.add(4, selectedTrackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }

    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item. The ringtone
     * type also needs a phone radio. Each failure shows its own toast, and otherwise
     * SetRingtoneService receives the item, the list folder and the sound type.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Streaming is not supported
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        boolean allowed = true;
                        if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            allowed = false;
                        }

                        if (allowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types passed by setAsSound. Any other value throws.
     */
    private String getSoundTypeName(int type) {
        int result = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(result);
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state, so a read-only mount fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device with no telephony service is treated as a phone. Otherwise any phone type other
     * than NONE counts.
     */
    private boolean isCellularPhone() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when no menu item exists, so a later menu build does
     * not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * WHITE means: take the active colour from the toolbar theme's primary text colour. Any other
     * value is used as given. The inactive colour comes from the same theme's secondary text
     * colour, with the active colour passed as the fallback argument, and then every control is
     * tinted.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = defaultColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

    	ImageView ind = (ImageView) findViewById(R.id.play);
    	if (ind != null) {
    		ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

    	ind = (ImageView) findViewById(R.id.pause);
    	if (ind != null) {
    		ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        ind = (ImageView) findViewById(R.id.prev);
        if (ind != null) {
            ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.next);
        if (ind != null) {
            ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The default colour is always
     * passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    /**
     * Null until the connection delivers the service, and set back to null in onDestroy. Nearly
     * every member checks it before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The two flags together stop duplicate binds, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * The binder is expected to be a ServiceBinder whose reference yields the service. After
     * connecting, the UI is refreshed and the lists are reconciled: an empty service list takes
     * this one, while the same playlist makes this screen adopt the service's object, so both
     * share indices and state. Any pending auto-play is then consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                AudioService.PlaybackState state = audioService.getState();
                switch (state) {
                    case Paused:
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // The adapter is switched to the service's object so the rows show its current
                    // index and state.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    // Update the displayed playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each connection selects the service's current data file, merges this screen's cache file
     * into it, and starts a new CacheSyncTask for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio373800_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio373800.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Looked up lazily by their setters. onStop clears seekBar so it is found again after restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until the time view is known. It forces the time visible so a blink does not
     * leave it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Sets the list index, then takes the row's item from the adapter and returns when there is
     * none. It hands the list to the service and sends PLAY with the index. It binds with that
     * same intent when not yet bound, and otherwise refreshes the seek bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem itemToPlay = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            itemToPlay = adapter.getItem(trackIndex);
        }

        if (itemToPlay == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the saved
     * state and the comparisons with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A null URI never counts as new. Any other URI counts unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // Fills the track info fields shown by the track info dialog
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // Empty info is recognised by reference, so only the shared TrackInfo.empty() object takes
        // the plain branch. A song title is appended after a blank line, for example "Station"
        // then two separators then "Song". Listener counts and bitrate fill the Shoutcast text.
        // Artist, album and year are always cleared.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Forgets the running task and the pending item without cancelling anything.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Pushes the current track fields into the inflated info view.
     */
    void refreshTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    /**
     * The next info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The fetch state is cleared at once, but the dialog swap is posted to the main-thread
     * handler. That lets metadata callbacks call this from any thread while removeDialog and
     * showDialog still run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

}
