/*
 * Runs a music screen: it lists a playlist, drives the bound AudioService through start intents,
 * and mirrors the service's state in a seek bar, time labels, title, play/pause buttons and
 * shuffle/repeat indicators. The playlist is built straight from resource arrays, or, when those
 * arrays mark it expandable, it is loaded, expanded and saved by Audio373777_PlaylistManager. The
 * results of that work come back as local broadcasts to PlaylistManagerReceiver. onStart binds the
 * player and cache services and registers three receivers, and onStop undoes all of it, so every
 * field tied to a connection is valid only between those two calls. Once the cache service
 * connects, a background CacheSyncTask matches each track's cache state against files on disk and
 * the player's state. Long-press menus set tones through a permission chain (system
 * write-settings, then storage), share a track, manage cached downloads and open a track-info
 * dialog that fetches metadata asynchronously.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * listener of the PlaylistAdapter it creates, so all list and control input arrives in this class.
 */
public class Audio373777 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // App index to share in message
    int appNameResId = -1;

    private static boolean firstRun = true;
    // Helper for parent reachability checks
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Obtained in onCreate and used to register and unregister the three receivers, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the requested setting (1 ringtone, 2 notification, 3 alarm) while a permission request
     * is in flight, or -1 when none is. pendingPermissionTrack holds the playlist position, and
     * every exit from the flow (grant, denial, cancel, negative button) puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Starts as STREAM and is replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // For showing short messages
    private Toast toast = null;

    // Keep track of the current toolbar text color
    private int textColor = 0xdfffffff;
    // Keep track of the current accent color
    private int accentColor = 0xdfffffff;

    // Keep connection reference to the player service
    private boolean serviceBound = false;
    /**
     * Set when a bind request is issued and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding the player service twice while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Runs on every (re)connection to the player service. It caches the service, redraws the
     * playback UI, reconciles the local and service playlists, then consumes any pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose reference holds the AudioService.
            // audioService is null-checked below, so the code allows the reference to yield
            // nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Show current track
            refreshPlaybackUi();
            // Blink the time if currently paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A paused service restarts the blink timer, so on return to the screen the time
                // label flashes the way the Paused broadcast makes it do.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Three cases: the service already holds this same non-empty playlist, so the local
            // copy is swapped for the service's object; the service holds an empty playlist; or it
            // holds none, and in both of those the local playlist is handed over. Example: if the
            // service is playing track 4 of this playlist, adopting its copy makes the list
            // highlight track 4 rather than the locally stored index.
            if (playlist != null && audioService != null) {
                // Check for service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // Check for an empty playlist
                    if (servicePlaylist.size() != 0) {
                        // Same playlist is on the service, so use the service's copy
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // After this assignment the activity and the service share one
                            // Playlist object, so index or mode changes made by either side are
                            // seen by the other.
                            playlist = servicePlaylist;
                            // Clears the service's start offset and resume flag so the next play
                            // request starts the track from its beginning.
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            // Update the current adapter
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter adapter1 = (PlaylistAdapter) adapter;
                                adapter1.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Playlist is empty on the service, so set the current one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                    }
                } else {
                    // no current playlist, set to current one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // An explicit track index (from the launch intent or saved state) takes precedence
                // over the play-first flag. Both are cleared after use so a later reconnection
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }
            // Refreshed after binding because currentShuffleMode and currentRepeatMode can fall
            // back to the service's own modes once audioService is set.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its old reference, and with serviceBound
            // false the next playTrack call binds again.
            serviceBound = false;
        }
    };

    // Keep connection reference to the cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ActionCallback cacheBinding;
    /**
     * When the cache service connects, this points it at the shared cache file, merges in this
     * activity's own cache file, and starts a sync task against the merged data. The order matters
     * because the sync task reads cache items that only exist after the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the cache file
            cacheService.setCurrentFile("audio_cache.dat");
            // Load the current file
            cacheService.loadAndMerge("Audio373777" + "_cache.dat");
            // A fresh task is created on each connection. It reads the activity's fields from a
            // background thread and is cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio373777.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its reference; only the bound flag and the binding callback are
            // cleared.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // The playlist shown by this activity
    private Playlist playlist;

    // Receivers for broadcasted "intents"
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for resulting ringtone, notification or alarm setting
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers them, onStop unregisters them and sets them back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Views to hold blinking, status, position, duration, and seekbar
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved in the instance state, so the title survives recreation.
     */
    private String statusText;
    /**
     * Background color for the music controls, taken from the toolbar swatch when one is ready.
     */
    private int toolbarColor;

    // Handle cache updates
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Managed-dialog ids passed to showDialog/removeDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    final static private int DIALOG_TRACK_INFO = 2;
    final static private int DIALOG_GETTING_TRACK_INFO = 3;
    // Dialog data members
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog's description. It is written to the saved
     * state and reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    // the item to send to the track info task
    AudioItem pendingTrackInfoItem;
    // the task used to get track info
    InfoLoadTask trackInfoTask;
    // Track the state of whether track info is showing
    boolean showingTrackInfo;
    // Track which item failed to get track info
    volatile String lastFailedUrl;
    // Playlist has expansions
    private boolean playlistExpandable;
    // Auto play flag
    private boolean autoPlayFirstPending;
    // Keep track of when a screen orientation change occurs
    private boolean retainingInstance;
    // Display rotation when created
    private int displayRotation = -1;
    // Track to play automatically, -1 for none
    private int autoPlayTrack = -1;
    // The playlist view
    protected RecyclerView trackList;
    /**
     * Kept so the first visible row can be saved on pause and scrolled back to after the adapter
     * is set.
     */
    protected LinearLayoutManager trackListLayout;
    // The menu item displaying a busy indicator when refreshing
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady remembers a request to show the refresh spinner that arrived before the
     * options menu existed. refreshNeeded decides whether the refresh item stays in the menu at
     * all.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    // option to share link in options menu
    private boolean showShareAction = true;

    // Options to show in context menu
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags gate both which items onCreateContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Track whether the time indicator is on or off
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so one full on-off
     * blink takes two ticks. A null label makes the tick do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (track-info results, failure callbacks) run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service once a second while it plays: it writes the position to the seek bar and
     * label, with 0:00 when the service reports -1, and reposts itself only while isPlaying is
     * true. The loop therefore ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource serves as the toolbar title set in onCreate.
        return getString(R.string.Audio373777_activity_title);
    }

    /**
     * This is the type of the activity that allows for aggregation of "like" activities
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event key from the type name, e.g. "Audio" lowercased gives "audio", then
     * "_event" is appended to give "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Can the parent activity be reached from this one?
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent candidates come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to install this screen's layout, which must contain the
        // recycler, the controls stub and the ad container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; it is expected to call setContentView(), so the
        // findViewById lookups below have a layout to search.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio373777_activity_title);
        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up lazily and null-checked, because the same lazy lookup is repeated
        // in updatePlayPauseButtons and a layout variant may lack a control.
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
        // The recycler is not null-checked, so the layout must provide it. setHasFixedSize tells
        // RecyclerView that content changes never alter its own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackListLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayout);
        // Resolved once per instance; it is later used to name the app in share text when no track
        // text is available.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getIndex(this);
        }
        // True when the saved state shows the track-info dialog was open or a lookup was still
        // pending. It then selects a max age of 0 instead of 86400000 ms (24 hours) for the
        // playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restores the last failed lookup url stored by onSaveInstanceState under the same
            // key.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title here puts the previous text back on screen before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 when absent, meaning no autoplay is pending.
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        } else {
            trackInfoPending = false;
        }
        // Launch extras are read only on a fresh start. A recreated activity takes autoPlayTrack
        // from its saved state instead, so a rotation cannot replay the launch request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstPending = false;
        // Only when the manager service is neither loading nor expanding: an expandable playlist
        // is requested from disk, otherwise it is built at once. If the manager is busy, playlist
        // stays null until its broadcast arrives, and the expanding case shows the refresh spinner
        // meanwhile.
        if (!Audio373777_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373777_track_types, R.array.Audio373777_track_files);
            if (playlistExpandable) {
                // refreshNeeded keeps the refresh action in the options menu for expandable
                // playlists only.
                refreshNeeded = true;
                // Load the saved playlist
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist assembles from its parts, so both routes
                // label the playlist alike.
                builder.id = "Audio373777/playlist_11";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio373777_track_files,
                        R.array.Audio373777_track_titles, R.array.Audio373777_track_descriptions,
                        R.array.Audio373777_track_types);
                resourceBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
                // Saved preferences decide the modes, so a resource-built playlist opens with the
                // user's last shuffle and repeat choice.
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Called without a bound service, so this installs the adapter and restores the
                // scroll; the autoplay part waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state, playlistExpandable and refreshNeeded were already restored above;
            // only a fresh start needs to recompute them here.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio373777_track_types,
                        R.array.Audio373777_track_files);
            }
            if (Audio373777_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors for the theme's default toolbar text color, since no swatch
        // is known yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad request made in onCreate when the base class signals a delayed load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        // A null view returns early so the id switch below is never run without a view.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Set playlist, reset track, start service playing at current track index
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous/next are sent to it as rewind/skip
            // actions. Otherwise only the local cursor moves and the list redraws, so the
            // highlighted row changes without any playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting the new
            // state.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored rather than
        // passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each playlist item is added by onCreateContextMenu with its position as the item id and the
     * action as the group id. So the id gives the track and the group picks the action; ids 11 to
     * 19 are matched as literal group numbers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without an id are not playlist items
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // item is from our playlist
        int position = item.getItemId();
        boolean usedIntent = false;
        switch (item.getGroupId()) {
            // The three tone actions share one flow. Without the system write-settings grant the
            // user is first sent to the settings screen; with it, the storage permission step
            // runs, which then sets the tone. The group number 1, 2 or 3 is carried along as the
            // pending type.
            case CONTEXT_MENU_GROUP_SET_RINGTONE: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String sharedText = buildShareText(audioItem);
                            // Falls back to a generic message naming the app when the built text
                            // is empty.
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download a track and play it when done
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams qualify; other items leave
                    // the case without doing anything.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Start downloading it
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent localIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
                        localIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
                        localIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            localIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        localIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373777_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            localIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                        }
                        Intent pullIntent = Audio373777_PlaylistManager.loadIntent(this, "Audio373777_playlist.json");
                        localIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pullIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, localIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD start intent on the application context, carrying
                            // the autoplay intent as an extra.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                String url = audioItem.uri;
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
                                // Set autoplay
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            // Marks the action as playback-related so the analytics calls after
                            // the switch run.
                            usedIntent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Cache a track
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Start caching the track
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.uri;
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
                            // Don't autoplay
                            boolean autoplay = false;
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", autoplay);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancel download of a cached track
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Play track
            case 14:
            case 15: {
                playTrack(position);
                usedIntent = true;
                break;
            }
            // Pause the current playback
            case 16: {
                // Pause and stop act only when the service holds this same playlist and the chosen
                // row is its current track. A long-press on any other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only act on the current track of the playlist on the service
                    if (playlistMatch) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0; // reset track
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Stop a track from playing
            case 17: {
                // Tell the service to stop
                if (audioService != null && playlist != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only act on the current track of the playlist on the service
                    if (playlistMatch) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0; // reset track
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Clear the stop point of the track
            case 18: {
                // Rewinds the track's saved point. For the service's current track the service
                // also resets and seeks to 0, and the stored size is zeroed when the cache service
                // is bound. For any other track only the cache entry is zeroed. The list redraws
                // only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changedItem = false;
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The current track of the playlist on the service is also rewound
                    if (playlistMatch && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0; // reset track
                        audioService.setResumePending(false);
                        audioService.seekTo(0); // seek to start
                        // Set track position to 0
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changedItem = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changedItem = true;
                    }
                    if (changedItem) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete a downloaded cached track
            case 19: {
                // check for a playlist to work with
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.uri;
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Show track info
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Group ids not listed here go to the base class, which then decides the return value.
            default:
                // Pass the call up!
                return super.onContextItemSelected(item);
        }

        // Playback-related actions feed the analytics hooks; every case that breaks out of the
        // switch reports the item as handled.
        if (usedIntent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Used when settings cannot be written. It records the pending request and asks the user to
     * open the system write-settings screen; the result comes back in onActivityResult with
     * request code 50, which then resumes the storage step.
     */
    private void requestSettingsPermission(int setting, int track) {
        // Have to take back to settings to have the user enable rights.
        pendingPermissionType = setting;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener is attached to both buttons, so the button code decides:
                // positive opens the settings screen, anything else abandons the request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the settings dialog
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Second step of the tone flow. Without the storage permission it requests it, with an
     * explanation dialog first if the system says one is due, using the type (1 to 3) as the
     * request code. With the permission already granted it sets the tone at once and clears the
     * pending state.
     */
    private void requestStoragePermissionThenSet(int type, int position) {
        // Save options, request storage permission, then set ringtone/notification/alarm
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Runs later, when the user taps OK, so the request code is read
                                // from the field that still holds the type.
                                ActivityCompat.requestPermissions(Audio373777.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps menu type to ringtone type: 1 and 2 pass through, but 3 becomes 4, the
                // alarm value that setRingtone and getSetRingtoneLabel expect.
                case 1: {
                    // Set ringtone
                    setRingtone(position, 1);
                    break;
                }
                case 2: {
                    // Set notification sound
                    setRingtone(position, 2);
                    break;
                }
                case 3: {
                    // Set alarm sound
                    setRingtone(position, 4);
                    break;
                }
            }
            // Reset
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the result is true. From
     * Marshmallow on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Composes share text from the item's fields. The title comes first, then the non-empty
     * artist, album and year in parentheses, comma-separated. A remote item then gets " " plus its
     * uri. With no title only the uri is used. Example: title "Intro", artist "Band", album "Live"
     * gives "Intro (Band, Live)"; album alone gives "Intro (Live)".
     */
    private String buildShareText(AudioItem audioItem) {
        String sharedText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    sharedText = title + " (";
                    if (hasArtist) {
                        sharedText += artist;
                        if (hasAlbum) {
                            sharedText += ", " + album;
                        }
                        if (hasYear) {
                            sharedText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            sharedText += album;
                            if (hasYear) {
                                sharedText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                sharedText += year;
                            }
                        }
                    }
                    sharedText += ")";
                } else {
                    sharedText = title;
                }

                if (audioItem.isRemote()) {
                    if (sharedText.length() > 0) {
                        sharedText += " ";
                    }
                    sharedText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    sharedText = audioItem.uri;
                }
            }
        }

        // The result always passes through the listening_to format, including when the composed
        // text is empty or the item is null.
        return getString(R.string.listening_to, sharedText);

    }

    /**
     * Static helpers that act on a given activity. clearTrackInfo drops the in-flight lookup task
     * and the pending item, so neither is saved or cancelled later.
     */
    static void clearTrackInfo(Audio373777 a) {
        a.trackInfoTask = null;
        a.pendingTrackInfoItem = null;
    }

    /**
     * Pushes the stored track-info fields into the dialog view through setTrackInfoTexts.
     */
    static void refreshTrackInfoViews(Audio373777 a) {
        setTrackInfoTexts(a.trackInfoView, a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription);
    }

    /**
     * Resets the remembered description scroll, so the next dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio373777 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum acceptable
     * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * receiver expands the playlist in the second case.
     */
    private void loadPlaylistIfStale(long staleInMillisecs) {
        Intent localIntent = new Intent("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.action.LOAD", null, this, Audio373777_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373777_playlist.json");
        localIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInMillisecs);
        startService(localIntent);
    }

    /**
     * Completion path of a metadata lookup, which may run on a worker thread. It clears the
     * pending state right away so a save does not persist a finished lookup, then posts to the UI
     * thread to swap the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // With no info, compared by reference against TrackInfo.empty(), only the item
                    // title is shown and the stream section stays empty.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // either show title or title and stream title
                        if (info.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after a blank
                            // line, since two line separators are inserted between them.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block: online or offline (online is non-zero
                        // when up), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcast = "" + getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + getString(R.string.metadata_max_listeners, info.maxListeners) + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // for now just use added shoutcast data
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, refreshes the indicator,
     * saves the mode name under PLAYLIST_MODE and toasts when a message is given. Callers from the
     * options menu pass null, so no toast is shown there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately unless hasSameOrder reports it in the
            // same order as the local one, which was shuffled above. With no local playlist it is
            // always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // store value in preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum name is stored so readShuffleModePref can turn it back into a mode with
                // valueOf. commit writes synchronously before the toast.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle icon in the accent color. SHUFFLE only
     * changes the tint to the text color and keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Repeat needs no reordering, so the service is told through its setter and the local playlist
     * field is set directly. The mode name is then saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Store the mode in preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain repeat icon, and both
     * use the text color. OFF and unlisted modes use the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by button code. Dismissing with
     * back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service holds this playlist, so a service playing another playlist leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean keepPauseShowing) {
        boolean showPause = keepPauseShowing && isPlayingCurrentPlaylist();

        // Update play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as not different, so a lookup is never started for it.
     */
    private boolean isDifferentFromLastFailed(String currentUrl) {
        if (currentUrl != null) {
            return !currentUrl.equals(lastFailedUrl);
        } else return false;
    }

    /**
     * One Toast is created and reused, so quick repeated taps replace the text instead of queueing
     * several messages. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * -1 means use the toolbar theme's primary text color; without that theme attribute, textColor
     * keeps its previous value. The accent color starts as the text color and is replaced by the
     * theme's secondary text color when the theme exists. Play, pause, prev, next, the title and
     * both times get the text color; the shuffle and repeat indicators get the accent.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            // The default color
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) { // get theme id from attribute
                swatchTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = swatchTextColor;
            }
        } else {
            // Use swatchTextColor passed in
            textColor = swatchTextColor;
        }
        // By default, the accent color is the same as the text color
        accentColor = textColor;
        // Then do any overrides to get the color to be used for accent colors
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) { // get theme id from attribute
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Set the play and pause image colors
        ImageView imageControl = (ImageView) findViewById(R.id.play);
        if (imageControl != null) {
            imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.pause);
        if (imageControl != null) {
            imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the title view and current time text colors
        TextView textControl = (TextView) findViewById(R.id.track_title);
        if (textControl != null) {
            textControl.setTextColor(textColor);
        }
        textControl = (TextView) findViewById(R.id.time_current);
        if (textControl != null) {
            textControl.setTextColor(textColor);
        }
        // Set the previous and next button colors
        imageControl = (ImageView) findViewById(R.id.prev);
        if (imageControl != null) {
            imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.next);
        if (imageControl != null) {
            imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the shuffle and repeat button colors
        imageControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageControl != null) {
            imageControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageControl != null) {
            imageControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the total time text colors
        textControl = (TextView) findViewById(R.id.time_total);
        if (textControl != null) {
            textControl.setTextColor(textColor);
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no radio. A missing TelephonyManager is treated as a
     * phone, so the ringtone option stays available.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // if phone can't be placed, then it's not a phone
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and, for ringtones (type 1) only, a phone radio. Each failure toasts its own reason.
     * On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        // Check for external storage to copy the file to
        if (isExternalStorageMounted()) {
            // Check for playlist
            if (playlist != null) {
                // Get the item
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams can't be set
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Run the setter service
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", audioItem);
                        localIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(localIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws. That is why callers turn menu type 3 into
     * 4 before reaching this method.
     */
    private String getSetRingtoneLabel(int type) {
        int resId = 0;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * True only when external storage is mounted read-write; the read-only state does not qualify.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The view is looked up once and cached. onStop does not clear this one, unlike the title and
     * seek bar.
     */
    private void setTotalTime(String text) {
        // Get the view if not already set, then set it's text
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * If the options menu has not been created yet, the request is remembered in
     * progressWhenReady, and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            // Set refresh icon to progress
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a menu created later does not show a spinner left over
     * from a finished expansion.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            // Set it back to a menu item
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Makes the index current in the local playlist and then looks the item up through the
     * adapter, so the index refers to adapter rows. Nothing happens without an item or a service
     * reference. Clearing titleView makes refreshPlaybackUi replace the title with the service's
     * now-playing text.
     */
    private void playTrack(int trackIndex) {
        // Make the track current in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(trackIndex) : null;
        if (currentTrack != null) {
            if (audioService != null) {
                // Set playlist and reset track index
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                // Start the service playing the selected track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // clear the title view so it can be refreshed
                titleView = null;
                // Binding with the same play intent both starts and reconnects; an already-bound
                // service just gets its UI refreshed.
                if (!serviceBound) {
                    serviceBinding = true;
                    // Bind to the player service
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file for the playback modes, unlike restoreListScroll and saveListState,
     * which use this activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        // get the preference manager
        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatModePref yields OFF when nothing is stored, so the playlist, service and default
     * fallbacks are reached only when it returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Get value from preferences
        Playlist.RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Get value from preferences
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode readMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            readMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return readMode;
    }

    /**
     * Same scheme as readRepeatModePref, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode readMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            readMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return readMode;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated first, so the text is saved with the instance state even when the
        // view cannot be found.
        statusText = trackTitle;
        // Get the view if not already set, then set it's text
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String text) {
        // Get the view if not already set, then set it's text
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00. Used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Scrolls to the first row recorded by saveListState, or to row 0 when none is stored.
     */
    private void restoreListScroll() {
        // Get preferences and restore the index of the first item shown
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            // Set the index of the first item shown
            if (trackListLayout != null) {
                trackListLayout.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, with NO_POSITION stored as 0. When a playlist exists,
     * it also stores the playlist's playback state name and current index in the same preferences.
     */
    private void saveListState() {
        if (trackListLayout != null) {
            // Find the first completely visible item
            int firstItem = trackListLayout.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            // Save the index so it can be used in restoring list scroll
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    // Store the player state and current track of the playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the scroll. A pending autoplay starts only if the service is stopped, or paused on a
     * different playlist, so it never interrupts active playback. autoPlayTrack is consumed
     * whether or not it played.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373777));
        } else {
            PlaylistAdapter adapter1 = (PlaylistAdapter) trackList.getAdapter();
            if (adapter1 != null) {
                adapter1.setPlaylist(playlist);
            }
        }
        // After setting the new adapter, restore the list scroll, and handle an autoplay
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check whether there is a playlist on the service and whether it matches
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Done using trackIndex, it's consumed
                autoPlayTrack = -1;
            } else if (autoPlayFirstPending) {
                // Handle autoplay if flag was set before list refresh
                // Check whether there is a playlist on the service and whether it matches
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending there is nothing to consume, so the method ends here.
                return;
            }
            autoPlayFirstPending = false;
        }
    }

    /**
     * Redraws the playback area from the service. When the service holds this playlist the seek
     * bar is enabled, its max is the duration, the title, position and total time are filled in,
     * polling starts if playing, and a seek listener is attached. Otherwise everything is zeroed,
     * the title reads no_track and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update the seekbar view by starting the updating task
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the title view to current
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current position
                    int currentPos = audioService.getPosition();
                    // The service reports -1 when it has no position; that case shows the start.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only come from the user and only reach the service when it holds this
                // playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek to the new position
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // does nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // does nothing
                    }
                });

                // The pause button is requested only while the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Set time labels
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Refresh the playlist adapter to update the list
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist isSamePlaylist reports equal to the local one,
     * whether playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;

        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playingCurrentPlaylist = true;
        }

        return playingCurrentPlaylist;
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. If the service's playlist
     * differs from the local one and also from the new one, the service is left alone. Otherwise
     * the current index is kept when it still points at the service's current item, or else found
     * in the new playlist by item and then by uri. The service's state is copied over before the
     * hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item now sits at 5 in the
                    // new list; indexOf finds 5, and an item missing from the list gives -1, which
                    // isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The manager's static current playlist must be set before the SAVE intent starts the service,
     * because the manager saves that playlist; the file name matches the one used for loading.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.action.SAVE", null, this, Audio373777_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373777_playlist.json");
        Audio373777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, owner and current modes,
     * then asks it to fill the playlist from the four resource arrays and save the result to the
     * playlist file. PLAYLIST_EXPANDED later installs the result, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        // Send an intent to the playlist manager to expand the playlist
        Intent i = new Intent("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373777_PlaylistManager.class);
        // Set the playlist options
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio373777" + "/" + "playlist_11";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Make a new playlist and save it as the manager's current playlist
        Audio373777_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set the resource ids for use in the expansion
        i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373777_track_files);
        i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373777_track_titles);
        i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373777_track_descriptions);
        i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373777_track_types);
        i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373777_playlist.json");
        i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Set the menu item
        showRefreshMenu();
    }

    /**
     * Stops the blink timer and leaves the time label visible; it does nothing until both the
     * timer and the label exist.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Group ids shared by onCreateContextMenu and onContextItemSelected. Groups 1 to 3 double as
     * the type passed into the tone permission flow and as its permission request codes.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;


    /**
     * Each item gets the row position as its id, which onContextItemSelected reads back. Track
     * info is offered only when the row has an item, and ringtone only on devices with a phone
     * radio. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the grant now exists and a
        // request is still pending, the flow continues to the storage step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Reset
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu types, mapped to ringtone types 1, 2 and 4 as in
     * requestStoragePermissionThenSet. A denied grant does nothing, and the pending state is
     * cleared in every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * A -1 swatch color leaves the controls background as it is. The text color is applied
     * regardless, and -1 there means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout lLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (lLayout != null) {
                lLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(vibrantTextColor);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they agree with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleGroup = shuffleItem.getSubMenu();
            if (shuffleGroup != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int targetId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleGroup.findItem(targetId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatGroup = repeatMenu.getSubMenu();
            if (repeatGroup != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int targetId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatGroup.findItem(targetId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon; the nested null check
        // repeats the outer one.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the option
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner request deferred by
        // showRefreshMenu is applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            // remove the option
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to the base class overload with a false flag; its return value is
        // this method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true. The shuffle cases leave optionHandled false, so they also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Track whether an option was handled
        boolean optionHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expansion that follows replaces
                // the adapter contents.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                optionHandled = true;
                break;
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionHandled = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no_track placeholder, with
                // a remote item's uri appended. Otherwise the local current item is used via
                // buildShareText, and an empty result falls back to naming the app.
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    // use current track info
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    // Append the current track url
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get the current track title and url
                    share = buildShareText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                // Start the share activity
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                optionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Tell the service to stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                optionHandled = true;
                break;
        }
        return optionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * DIALOG_TRACK_INFO fills the dialog from the stored fields; DIALOG_GETTING_TRACK_INFO starts
     * the metadata lookup each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Runs only while showingTrackInfo is set; it is set in showTrackInfo and cleared
                // by OK or cancel.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the view text
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    // Track info
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream, description) follows one rule: a
                    // non-empty field shows its heading, divider and text, and an empty or null
                    // one hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post, after layout, because scrollTo
                            // before layout has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem currentItem = pendingTrackInfoItem;
                    // Live streams go to the Shoutcast lookup unless the uri equals the last
                    // failed one, in which case the dialog opens at once with empty info.
                    if (currentItem.type.isLiveStream()) {
                        if (isDifferentFromLastFailed(currentItem.uri)) {
                            // Get shoutcast info
                            pendingTrackInfoItem = currentItem;
                            // The callback holds this activity and the item, which is how the
                            // task's result reaches showTrackInfo.
                            ShoutcastInfoTask.DownloadListener callback = new Audio373777$16(this, currentItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = currentItem;
                        TrackInfoCallback callback = new Audio373777$17(this, currentItem);
                        // Asset items open a file descriptor from the app's assets, prefixed with
                        // the playlist folder when one is set. Example: folder "media" and uri
                        // "a.mp3" open "media/a.mp3".
                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String folder = currentItem.uri;
                                String mediaPath = playlist != null ? playlist.folder : null;
                                if (mediaPath != null && !"".equals(mediaPath)) {
                                    folder = mediaPath + "/" + folder;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(folder);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio373777$18(this, currentItem));
                                }
                            }
                        } else {
                            // Any other item is looked up remotely by its uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(currentItem.uri);
                        }
                    }
                } else {
                    // Reached when the dialog is re-prepared with no pending item, e.g. after the
                    // lookup already finished; a callback is posted to the UI thread.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio373777$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Managed dialogs are created once and reused until removeDialog. So trackInfoView is inflated
     * once per info dialog, and the progress dialog is removed after each lookup so the next
     * showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cleanup when ok is clicked
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog;
                // with no task it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending lookup item, the failed url, the dialog fields and flags, the autoplay
     * index and the title. The description scroll is read from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            // store pending item info for retrieval
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position to restore it
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Store the scroll position
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // set the flag that the instance was kept
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreListScroll finds the latest row
        // after any return.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists it refreshes ads and brings the list up to date. A manager status
     * of EXPANDED expands again, and SAVED reloads the file if it is younger than 1000*60*60*24
     * ms, which is 86,400,000 ms or 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the items in the list
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio373777_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if not too old
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START intent unless already bound or binding. The cache service
        // is bound on every start, matching the unconditional unbind in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the player service
            Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, so a start without an
        // intervening stop cannot register it twice.
        if (audioServiceReceiver == null) {
            // Setup a filter for this activity's receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register a receiver to listen to returned intents
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Setup a filter for this activity's receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register a receiver to listen to returned intents
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Setup a filter for this activity's receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register a receiver to listen to returned intents
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws immediately from whatever service state is known; onServiceConnected redraws
        // again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if expandable
        if (playlistExpandable && !Audio373777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop cache actions
        if (cacheSyncTask != null) {
            // Cancelling makes the sync loop stop early and keeps onPostExecute from touching the
            // list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from the player service
        if (serviceBound || serviceBinding) {
            // An established or pending binding is released, and serviceBinding is reset with it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        // Stop listening for intent broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Stop listening for set ringtone broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Stop listening for playlist manager broadcasts
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the title view to force update
        titleView = null;
        // Clear the seekbar
        seekBar = null;
        // Track the state of the menu
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup so its callback does not find a destroyed activity;
        // audioService is dropped and the blink timer stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Release player
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();

    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so events from another
     * playlist never change this screen. Each state broadcast ends with a list redraw so the
     * highlighted row follows the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what the intent is and do what is needed
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            // Reset seekbar and current time
                            resetProgress();
                            // Show the play button
                            updatePlayPauseButtons(false);
                            startBlinking();
                            // Set title to blank
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            // Show the total time
                            // Switch from the play button to the pause button
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        }
                        case Paused:
                            // Switch from the pause button to the play button
                            updatePlayPauseButtons(false);
                            // A pause makes the time label blink until playback resumes or stops.
                            if (blinkTimer != null) {
                                blinkTimer.start(); // Start blinking
                            }
                            break;
                        // While preparing, the title shows the service's now-playing text, the
                        // pause button appears and the time reads 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Hide the play button
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    // Update the adapter to show the current item
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int currentPos = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. When the service is stopped, a
                    // real title is replaced by a blank rather than the new text.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // check for value
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // clear now playing
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title; a missing message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local
     * one, keep the saved modes, are synced into the service and redisplayed. A failed load
     * triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine what the intent is and do what is needed
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service has no playlist or the same one
                boolean autoPlay = false;
                // autoPlay is decided before the local playlist is replaced, so it compares the
                // service with the previous playlist. It can only become true when audioService is
                // non-null, which the later dereference relies on.
                if (audioService != null) {
                    autoPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // The modes are read before adopting the loaded playlist, because
                // currentRepeatMode and currentShuffleMode can fall back to the playlist's own
                // fields.
                Playlist.RepeatMode savedRepeat = currentRepeatMode();
                Playlist.ShuffleMode savedShuffle = currentShuffleMode();
                Playlist savedPlaylist = Audio373777_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // revert to preferred repeat and shuffle modes
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded playlist is saved right back through the manager so its stored
                    // copy carries the reapplied modes.
                    savePlaylist();

                    if (autoPlay) {
                        // Set current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Display the current track
                    refreshPlaybackUi();
                    // As in onServiceConnected, a paused service restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist and set the adapter when done
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service has no playlist or the same one
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode savedRepeat = currentRepeatMode();
                Playlist.ShuffleMode savedShuffle = currentShuffleMode();
                Playlist savedPlaylist = Audio373777_PlaylistManager.getCurrentPlaylist();
                // Same adoption as the loaded case but without a save, since the expansion request
                // already asked the manager to save.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // revert to preferred repeat and shuffle modes
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (autoPlay) {
                        // Set current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide the menu item
                hideRefreshMenu();
            } else if ("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev681525.app842056.Audio373777.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local statusText shadows the field, so the displayed title is untouched. The
                // status string must be a PlaylistStatus name or valueOf throws.
                String statusText = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches cache states with the disk and the player on a background thread. For each track
     * with a loaded cache entry, the cached flag is checked against the file, queued items can be
     * auto-downloaded, and stale PLAYING/STREAMING marks are reset. The service's current track
     * then gets its live state. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio373777 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedPlaylist = false;
            // The fields are read once at the start; the loop then works on these snapshots.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // do the full check, including player state
                    boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Get the current track that has been played or is playing
                    AudioItem currentTrack = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // Go through the playlist to check on queued and active items
                    int itemCount = currentPlaylist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            // Check for a cache item to work with
                            if (activity.cacheService.isLoaded(audioUrl)) {
                                // Get the current cache item
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                // A flagged item keeps its flag only if caching is enabled, it has
                                // a file name and the file exists at the service's path. With
                                // caching disabled every flagged item is cleared.
                                if (cacheItem.cached) {
                                    // Check if the cached file exists on the currently mounted paths
                                    boolean localFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // Build the file path from the download folder and the cache file name
                                        String localPath = activity.cacheService.getItemPath(audioUrl);
                                        localFileExists = new File(localPath).exists();
                                    }
                                    // If the file is gone then reset it's state
                                    if (!localFileExists) {
                                        activity.cacheService.setItemFlag(audioUrl, false);
                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the cached file exists on the currently mounted paths
                                    boolean localFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // Build the file path from the download folder and the cache file name
                                        String localPath = activity.cacheService.getItemPath(audioUrl);
                                        localFileExists = new File(localPath).exists();
                                    }
                                    if (localFileExists) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                                CacheItem.CacheState playState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on, and
                                // never for live streams.
                                if (autoDownloadEnabled && playState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // download queued items
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if (playState == CacheItem.CacheState.PLAYING || playState == CacheItem.CacheState.STREAMING) {
                                    // Check if the current item is playing
                                    if (!playingCurrentPlaylist || !isCurrentTrack) {
                                        // The item is not the current one, so set it to stopped
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        changedPlaylist = true;
                                    }
                                }
                            }
                            // Update the state of the current item
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    // Set cache state to playing
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changedPlaylist = true;
                                } else if (audioService.isPaused()) {
                                    // Set cache state to paused
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // all we have is the playlist and the cache, so we'll use them as-is
                    // Go through the playlist to check on cached items
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            // Check for a cache item to work with
                            if (activity.cacheService.isLoaded(audioUrl)) {
                                // Get the current cache item
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.cached) {
                                    // Check if the cached file exists on the currently mounted paths
                                    boolean localFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // Build the file path from the download folder and the cache file name
                                        String localPath = activity.cacheService.getItemPath(audioUrl);
                                        localFileExists = new File(localPath).exists();
                                    }
                                    // If the file is gone then reset it's state
                                    if (!localFileExists) {
                                        activity.cacheService.setItemFlag(audioUrl, false);
                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the cached file exists on the currently mounted paths
                                    boolean localFileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // Build the file path from the download folder and the cache file name
                                        String localPath = activity.cacheService.getItemPath(audioUrl);
                                        localFileExists = new File(localPath).exists();
                                    }
                                    if (localFileExists) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // There is a playlist but no cache
            }

            // The flag is autoboxed to the Boolean that onPostExecute unboxes.
            return changedPlaylist;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Refresh the list if the cache states changed
            Boolean playerError = (Boolean) result;
            // onPostExecute runs on the UI thread, so the adapter can be refreshed here; that
            // happens only when the task was not cancelled and reported a change.
            if (!isCancelled() && playerError && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
