/*
 * Lists one audio playlist with a player bar, and drives an audio service and a cache service that
 * are bound in onStart and unbound in onStop. The list is either built from resource arrays or
 * loaded and expanded by a playlist manager service, whose local broadcasts swap in the new list,
 * pass it to the audio service and refresh the adapter. Playback state, position and title arrive
 * the same way, and a blink timer flashes the time while paused. Shuffle and repeat modes persist
 * in shared preferences. Each row's context menu sets ringtones, shares, manages downloads or
 * opens a track-info dialog.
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
 * Implements the click, row-click and row context-menu callbacks itself, so the control buttons
 * and the PlaylistAdapter call straight back into this activity. onCreate registers it on each
 * button, and refreshPlaylistAdapter passes it to the adapter as context and as both listeners.
 */
public class Audio373783 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens,
     * and onActivityResult matches on it. It lies outside 1 to 3, the codes used for the storage
     * permission request, so the two kinds of result cannot be confused.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 50;

    private static boolean sInitialized = true;
    /**
     * Static, so every instance of this activity shares one helper. In the shown code only
     * isParentReachable consults it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private ActionCallback serviceBinding;
    /**
     * Remembers that the refresh spinner should run while no refresh menu item exists yet.
     * showRefreshAction sets it, onCreateOptionsMenu starts the spinner when it is set, and it is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable,
     * so a list built only from resources gets no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource track list must be expanded by the
     * playlist manager. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item kept from onCreateOptionsMenu, or null when the menu dropped it or has not
     * been built yet. showRefreshAction and hideRefreshAction expand or collapse its action view
     * through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one instead of creating another toast.
     */
    private Toast toast = null;
    // The audio controls saved as member variables to avoid repeated calls to findViewById()
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. The receivers compare it with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private TextView titleView;
    private View trackInfoView;
    /**
     * The activity's own list. onServiceConnected may replace it with the service's instance when
     * both describe the same playlist, and after that the two sides share one object.
     */
    private Playlist playlist;
    /**
     * Set from the binder when the connection is made and cleared in onDestroy. Every use checks
     * it for null, because the activity runs before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True while the track-info dialog (id 2) is meant to be showing. Its buttons clear it, and
     * onCreate uses it together with the saved state to pick the load age.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * Vertical scroll of the track-info text. It is saved on rotation and restored by posting a
     * scrollTo after the dialog is laid out, and it is reset to 0 for a new dialog.
     */
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    private Audio373783.CacheSyncTask cacheTask;
    /**
     * Texts shown by the track-info dialog. setTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and all six are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3) because
     * onPrepareDialog reads it, and a saved non-null value counts as showing track info when
     * onCreate picks the load age.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadTask metadataTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value; when they are equal,
     * onPrepareDialog skips the fetch and shows empty info. It is volatile, so a write on any
     * thread is seen by the others.
     */
    volatile String lastBadHtml;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter consumes it once and resets it to -1, and the
     * saved value carries over rotation so a consumed request is not replayed.
     */
    private int autoPlayTrack = -1;
    private boolean activityResumed;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Tint for play, pause, previous, next and the time and title texts. applyThemeColors replaces
     * this starting value with the toolbar theme's primary text color or a swatch color when one
     * is found.
     */
    private int playColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from playColor.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop,
     * while serviceBindRequested is true once bindService has been called. onStart binds only when
     * both are false and onStop unbinds when either is true, so each bind is paired with one
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries. onCreateContextMenu adds an entry, and
     * onContextItemSelected acts on it, only when its switch is true.
     */
    private boolean ringtoneItemsEnabled = true;
    private boolean notificationItemsEnabled = true;
    private boolean alarmItemsEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Index from AppInfo.getIndex, computed once in onCreate, with -1 meaning not yet computed. It
     * selects the app name used as the fallback share text.
     */
    int appLogoId = -1;
    /**
     * Current phase of the pause blink. The blink runnable shows the time when it is true and
     * hides it when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it may touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Kept while the permission flow leaves the activity. pendingWriteRequest holds the action
     * code (1 ringtone, 2 notification, 3 alarm) and pendingWriteRequestType holds the list
     * position. Both are -1 when nothing is pending, and they are cleared on cancel, denial or
     * completion.
     */
    private int pendingWriteRequest = -1;
    private int pendingWriteRequestType = -1;

    /**
     * Handles the audio service bind. It refreshes the player bar and resumes the pause blink,
     * then reconciles playlists: a same-list service instance is adopted, an empty service gets
     * this list, and a service holding some other list is left alone. Any pending auto-play runs
     * last, once the service holds the list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService.
            // The null checks below cover a reference that yields null.
            Audio373783.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio373783.this.serviceBound = true;
            // Runs before reconciling, so the bar reflects whatever the service already plays even
            // if the lists are swapped afterwards.
            refreshPlaybackUi();
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service list counts as no list, so this list is handed over. A
                // non-empty list that describes a different playlist makes neither branch change
                // anything.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the service and the adapter share
                        // one Playlist, so the current index and state the service updates are
                        // what the rows show.
                        playlist = servicePlaylist;
                        // startPosition is zeroed and the resume flag cleared whenever this
                        // activity hands over or adopts a list, as before each play request in
                        // this class.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                // An explicit track from the intent wins over the generic pending flag. Both are
                // consumed here, so refreshPlaylistAdapter does not play them again.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last, so any fallback to the service's modes in
            // getShuffleMode or getRepeatMode can see the now-bound service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy, so
            // later calls still go to that object.
            Audio373783.this.serviceBound = false;
        }
    };

    /**
     * Handles the cache service bind. It points the service at its current cache file, merges this
     * activity's own cache file into it, and then starts a CacheSyncTask to bring row cache states
     * in line with the files.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio373783.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio373783.this.cacheBound = true;
            Audio373783.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio373783.this.cacheService.loadAndMerge("Audio373783_cache.dat");
            // A fresh task is made for each bind, because an AsyncTask can run only once. onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio373783.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio373783.this.cacheBound = false;
            serviceBinding = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Guarded because setCurrentTime finds the view lazily, so it may still be null. Each
            // run flips the phase, so consecutive runs alternate between visible and invisible;
            // how often it runs is up to BlinkTimer.
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays. Each run moves the seek bar and the
     * time label, then reposts itself only if the service still reports playing, so the loop ends
     * by itself on pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown. The bar is given -1, which SeekBar clamps to
                    // its minimum, and the label shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Audio373783.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item, wrapped in the listening_to string. It starts with the title,
     * adds a parenthesised list of whichever of album, artist and year are non-empty, then the uri
     * for remote items. Example: title "Song", artist "Band", year "1999" and no album give "Song
     * (Band, 1999)". With no title the uri alone is used, remote or not.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                result = title;
                // The parentheses are added only when at least one of the three parts exists, so a
                // bare title stays "Song" with no empty "()".
                if(haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            result += year;
                        }
                    }
                    result += ")";
                }
                // The uri follows a single space, so a remote "Song (Band)" becomes that text, a
                // space, then its uri.
                if(item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Receives the audio service's broadcasts and mirrors them onto the player bar. It is
     * registered in onStart and unregistered in onStop, so nothing is applied while the activity
     * is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast, including errors and position updates, is dropped unless the
            // service is bound and holds this activity's playlist. A service playing another list
            // therefore never moves this bar.
            if(!Audio373783.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a name that is not a PlaybackState constant and for a
                // null extra, so every STATE_CHANGED broadcast must carry a valid STATE.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the new title and the pause button, stops any blink, and
                    // zeroes the bar before the duration is known.
                    case Preparing:
                        if(Audio373783.this.audioService != null) {
                            Audio373783.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio373783.this.updatePlayPauseButtons(true);
                        Audio373783.this.resetCurrentTime();
                        if(Audio373783.this.seekBar != null) {
                            Audio373783.this.seekBar.setProgress(0);
                        }
                        Audio373783.this.setCurrentTime("0:00");
                        break;
                    // The title is blanked on stop unless it already reads no_track, so a "no
                    // track" label is kept.
                    case Stopped:
                        Audio373783.this.resetSeekBar();
                        Audio373783.this.updatePlayPauseButtons(false);
                        Audio373783.this.resetCurrentTime();
                        if(Audio373783.this.statusText != null && !Audio373783.this.statusText.equals(getString(R.string.no_track))) {
                            Audio373783.this.setTrackTitle("");
                        }
                        break;
                    // Playing needs a full refresh, because only refreshPlaybackUi sets the bar's
                    // maximum and starts the once-a-second updater.
                    case Playing:
                        Audio373783.this.refreshPlaybackUi();
                        Audio373783.this.updatePlayPauseButtons(true);
                        Audio373783.this.resetCurrentTime();
                        break;
                    // Paused shows the play button and starts the time blink. resetCurrentTime
                    // stops the blink again on Preparing, Stopped or Playing.
                    case Paused:
                        Audio373783.this.updatePlayPauseButtons(false);
                        Audio373783.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so they can reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position extra defaults to 0 when missing, so such a broadcast shows
                    // 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes no_track. A non-empty title that arrives while the
                // service is stopped is blanked unless the label already shows no_track, matching
                // the Stopped case above.
                String title = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if(Audio373783.this.audioService != null && Audio373783.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                Audio373783.this.setTrackTitle(title);
            } else if("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title untouched.
                String errorString = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                if(errorString != null) {
                    Audio373783.this.setTrackTitle(errorString);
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
            if("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace this list with the
     * manager's current one, carry over the current shuffle and repeat modes, and pass it to the
     * audio service. NOT_LOADED falls back to expanding from resources, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True means the service may take the new list. It is cleared when there is no service
            // or when the service holds some other non-null list; a service with no list yet
            // counts as using it.
            boolean serviceUsesPlaylist = true;
            if("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this reads: no service, or else a service list
                // exists and it is a different playlist.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio373783.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                // Modes are read before the field is replaced, so any fallback in getShuffleMode
                // or getRepeatMode sees the old list. The loaded list's own modes are then
                // overwritten.
                Playlist.RepeatMode repeatMode = Audio373783.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio373783.this.getShuffleMode();
                Playlist loadedPlaylist = Audio373783_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio373783.this.playlist = loadedPlaylist;
                    Audio373783.this.playlist.repeatMode = repeatMode;
                    Audio373783.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so any current index
                    // recovered from the service is already set when the rows are drawn.
                    syncServicePlaylist(Audio373783.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is saved straight back under the same file name.
                    savePlaylist();
                    // serviceUsesPlaylist can only be true with a non-null service, so no null
                    // check is needed here.
                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(Audio373783.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio373783.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio373783.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio373783.this.getShuffleMode();
                Playlist loadedPlaylist = Audio373783_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio373783.this.playlist = loadedPlaylist;
                    Audio373783.this.playlist.repeatMode = repeatMode;
                    Audio373783.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio373783.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(Audio373783.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                hideRefreshAction();
            } else if("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING stops the spinner; other statuses leave it as it
                // is.
                String statusString = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set this.playlist to newPlaylist first, so the matches test compares the
        // service's list with the new one. When they do not match but describe the same playlist,
        // the service's current track is located in the new list, first by item and then by uri. A
        // service holding a different playlist keeps it untouched.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 3, but its item at 3 is not the
                    // service's current item. That item is then found at 5 in newPlaylist, so 5
                    // becomes the new index. If neither lookup finds it, the index is -1 and the
                    // new list keeps its own.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a failed lookup never
                    // moves the new list's index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's current state, which saveListPosition later
                // stores.
                newPlaylist.playbackState = audioService.getState();
            }
            // This point is also reached when the service had no list at all, which hands the list
            // over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, with maxAge in milliseconds as the
     * age limit. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which is only received between onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.action.LOAD", null, this, Audio373783_PlaylistManager.class);
        String filename = "Audio373783_playlist.json";
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the player bar and list, restores saved state, then sets up the playlist in one of
     * three ways. Expandable lists are loaded through the manager, plain lists are built from
     * resource arrays at once, and if the manager is already busy the activity only waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio373783_activity_title);

        // The player bar is a ViewStub filled with music_controls. NO_ID lets the inflated root
        // keep the id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if(view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that the list view's own size does not change with
        // its contents, so item changes need not trigger a full relayout.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if(appLogoId == -1) {
            appLogoId = AppInfo.getIndex(this);
        }

        // Restore from saved state if available.
        boolean showingTrackInfo = false;
        // There are two flags here. The field records only whether the dialog was showing, while
        // the local is also true when a fetch was pending; the local matters only for choosing the
        // load age below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html" and
            // "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title so it survives rotation before the service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // The intent extra is read only on a fresh start. After recreation the saved autoPlayTrack
        // is used, which is -1 once the track has played, so it is not replayed.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false here.
        autoPlayPending = false;

        // If we're already expanding a playlist, then do not try to expand.
        boolean playlistNeedsExpanding = Audio373783_PlaylistManager.isLoadingOrExpanding(this);
        if(!playlistNeedsExpanding) {
            // Expandability is decided from the track types and files arrays. When it holds, the
            // list comes from the manager and the refresh item is shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373783_track_types, R.array.Audio373783_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // If we're pending a track or showing a track info, load without allowing a cached copy.
                if(!Audio373783.this.showingTrackInfo && !showingTrackInfo) {
                    // 86,400,000 ms is 24 hours, the age limit for a normal start. 0 is used when
                    // a dialog was showing or a fetch was pending.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously here, with no manager, no saved
                // file and no refresh item. The id is the same one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio373783/playlist_13";
                expander = expander.fromResources(this, R.array.Audio373783_track_files, R.array.Audio373783_track_titles, R.array.Audio373783_track_descriptions, R.array.Audio373783_track_types);
                expander.createMode = Playlist.CreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved flags are kept. On a fresh start they are recomputed from
            // the resources, because the manager is busy with an earlier request.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio373783_track_types, R.array.Audio373783_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If we're still expanding, show the refresh progress.
            if(Audio373783_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Handle volume buttons as media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the contentAdLayout container; onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation is recorded once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means there is no swatch color yet, so applyThemeColors takes its colors from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu and promotes share to an always-visible action when enabled. The
     * refresh item is kept only when needRefreshAction is set, and its spinner starts if a request
     * arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            // Kept so later show and hide calls can reach the item.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulled so that a later showRefreshAction only sets the flag and does not touch a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu smenu = item.getSubMenu();
            if(smenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode)  {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = smenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The scroll position is saved first, because refreshPlaylistAdapter restores it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a loaded playlist; without one the item is passed to the
            // superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // When the service holds a track, the share text comes from the service: its
            // now-playing text unless that is empty or no_track, plus the uri for remote items.
            // Otherwise the playlist's current item is described, and an empty result falls back
            // to listening_to with the app name.
            case R.id.share:
                String shareText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null && current.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeTrack(currentItem);
                    }
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLogoId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Sends the service's own stop action as a start command to its class, rather than
            // calling the service directly.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the playlist when coming back, depending on how far its expansion got.
        if(playlistExpandable) {
            AdLoader.refresh();
            // Ads are refreshed, then the manager's status picks the request: EXPANDED expands
            // again, SAVED loads with the 24-hour limit, and any other status sends nothing.
            // Broadcasts sent while the activity was stopped were not received, so this catches
            // up.
            PlaylistStatus status = Audio373783_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service at most once per start and binds the cache service every time. It
     * then registers the three local receivers if they are missing and refreshes the bar; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Checking both flags prevents a second bind while the first is still connecting.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 0, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally, matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The receivers live only from onStart to onStop, so broadcasts sent while stopped are
        // missed. onRestart's status check and the refresh below make up for that.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the bar in line with the service if it is already bound. Otherwise the bar shows
        // the idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Re-syncs the player bar from the service, looking the seek bar up again because onStop
     * clears it. With no service, or with a service on another list, the bar is disabled and reset
     * to 0:00 and no_track. Otherwise it takes the service's duration, position and title, and
     * restarts the updater when playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !Audio373783.this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTime();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet known or the label shows
                    // no_track, so an error or status message set by a broadcast is not
                    // overwritten.
                    if (Audio373783.this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // -1 means the position is unknown and is shown as 0:00; the duration below
                    // follows the same rule.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only user drags seek, so
                // the bar's own setProgress calls never send a seek back to the service, and the
                // time label follows the drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio373783.this.isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button visibility follows the live isPlaying value, not a broadcast state.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, and cancels
     * the cache sync. It then unbinds both services and unregisters the receivers. Cached views
     * are forgotten so they are looked up again after a restart, and the refresh spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio373783_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService needs a prior bind, and either flag shows that one was made, since a bind
        // may be requested but not yet connected.
        if(serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(audioCacheServiceConnection);
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setTrackTitle and refreshPlaybackUi find these views again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels the info fetch and stops the blink before the activity goes away. The service
     * reference is dropped, and the callbacks that use it check for null.
     */
    @Override
    public void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index every time the activity
        // leaves the foreground.
        saveListPosition();
        this.activityResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Collapsing the action view stops the spinner. The flag is cleared so a menu rebuilt later
     * does not restart it.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the item is missing, the request is kept in the flag and onCreateOptionsMenu replays
     * it.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Set a flag so that when the menu is created again we can start the progress.
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityResumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The dialog's scroll offset is read live
     * and saved only while the dialog is showing; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(Audio373783.this.showingTrackInfo && Audio373783.this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putInt("AutoPlayTrack", autoPlayTrack);
        state.putString("StatusText", statusText);
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, valid item, not a live
     * stream, and, for ringtones only, a telephony device. Each failure shows a toast. On success
     * the item, the playlist folder and the type go to SetRingtoneService, whose result broadcasts
     * reach SetRingtoneReceiver.
     */
    @SuppressWarnings("deprecation")
    private void setRingtone(int position, int type) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Example: on a device whose phone type is NONE, choosing ringtone shows
                        // unable_to_set_ringtone_on_wifi, while notification and alarm still go
                        // through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants, so callers must pass one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position, and its group id
     * picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        int groupId;
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                groupId = 6;
                menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the action entries, under a generic header and without
                // the info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, like the check in setRingtone.
            if (ringtoneItemsEnabled && hasTelephony()) {
                groupId = 1;
                menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationItemsEnabled) {
                groupId = 2;
                menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmItemsEnabled) {
                groupId = 3;
                menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                groupId = 4;
                menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the entry: the item id is the row position and the group id is the action. Position
     * -1 and unknown groups go to the superclass, and handled groups return true even when their
     * own checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // pendingTrack is set before showDialog(3), because onPrepareDialog reads it to start the
        // fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if(selectedItem != null) {
                    this.pendingTrack = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        Intent intent;
        switch(groupId) {
            // The ringtone, notification and alarm groups share one path. If the app may write
            // system settings, it goes straight to the storage permission step; otherwise the user
            // is first sent to the system settings screen. The group id doubles as the permission
            // request code.
            case 1:
                if(ringtoneItemsEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(notificationItemsEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(alarmItemsEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The share text is built with describeTrack, falling back to the app name, as the
            // options-menu share does for a non-playing item.
            case 4:
                if(shareItemEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLogoId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play. A PLAY intent for the audio service carries the track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file. That intent is wrapped in a PendingIntent and handed to the cache download, so
            // the download starts playback, not this method.
            case 11:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int pendingRequest = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373783_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio373783_PlaylistManager.createLoadIntent(this, "Audio373783_playlist.json");
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, pendingRequest, playIntent, 0);
                        if (autoPlay != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the service is started with the same uri and the auto-play
                            // intent as extras.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlay);
                            } else {
                                intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same item checks as above and without auto-play.
            case 12:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if(cacheService == null) {
                            intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadItem(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(position);
                logEvent = true;
                break;
            case 16:
                // Pause (16) and stop (17) touch the service only when it plays this activity's
                // list and the position is its current index. startIndex and auto-play are cleared
                // before the action is sent.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart. When the row is the service's current track on this list, playback seeks to
            // 0. In both branches the item's cached size is reset when the cache service is bound,
            // and the rows are redrawn only if something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean updateUrl = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        }
                        updateUrl = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        updateUrl = true;
                    }
                    if (updateUrl) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or through a DELETE start command when the
            // cache service is not bound.
            case 19:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if(logEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Finishes the storage permission request made in requestRingtonePermission. Codes 1, 2 and 3
     * set the ringtone, notification or alarm sound for the saved position when the first result
     * is granted. The pending pair is cleared afterwards in every case, including denial and
     * unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingWriteRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingWriteRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingWriteRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingWriteRequest = -1;
        pendingWriteRequestType = -1;
    }

    /**
     * Handles the return from the system write-settings screen. The permission is checked again
     * directly; if it is now allowed, the saved action and position go on to the storage
     * permission step, and otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            if(canWriteSettings()) {
                if(pendingWriteRequest != -1 && pendingWriteRequestType != -1) {
                    requestRingtonePermission(pendingWriteRequest, pendingWriteRequestType);
                }
            } else {
                pendingWriteRequest = -1;
                pendingWriteRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Checked on every use, because the user can withdraw the grant in system settings at any
        // time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Older versions don't require this permission.
        return true;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED, so read-only or missing
     * storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * First permission step: stores the action code and position, then asks for confirmation. OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up. Cancel, any other button and dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingWriteRequest = requestCode;
        pendingWriteRequestType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingWriteRequest = -1;
                        pendingWriteRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the
                        // package: uri points the screen at this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION);
                        break;
                    default:
                        pendingWriteRequest = -1;
                        pendingWriteRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingWriteRequest = -1;
                pendingWriteRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. When the permission is missing, it either
     * shows a rationale dialog or requests it at once, using the action code (1, 2 or 3) as
     * request code so onRequestPermissionsResult knows which sound to set. When it is already
     * granted, the sound is set at once and the pair cleared.
     */
    private void requestRingtonePermission(int requestCode, final int position) {
        pendingWriteRequest = requestCode;
        pendingWriteRequestType = position;
        if(ContextCompat.checkSelfPermission(Audio373783.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio373783.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingWriteRequest = -1;
                                pendingWriteRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds requestCode here, as set at the top of
                                // this method.
                                ActivityCompat.requestPermissions(Audio373783.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingWriteRequest);
                                break;
                            default:
                                pendingWriteRequest = -1;
                                pendingWriteRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWriteRequest = -1;
                        pendingWriteRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio373783.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns without clearing the pending pair; the permission callback or the dialog's
            // cancel paths clear it.
            return;
        }
        // Permission is already granted.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingWriteRequest = -1;
        pendingWriteRequestType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null manager
     * is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Applies the mode to this list and to the service's list, updates the indicator, saves the
     * mode and shows the optional toast. The service list is shuffled only when its order differs
     * from this list's, so a shared instance just shuffled above is not shuffled again. A null or
     * empty toast shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                String mode = shuffleMode.name();
                ed.putString("PLAYLIST_MODE", mode);
                ed.commit();
            }
        }
        if(toast != null) {
            if(toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * Creates the shared Toast on first use and afterwards only swaps its text; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with playColor and SEQUENTIAL with accentColor. Any other mode also
     * resets the icon to accentColor and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = playColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the indicator, saves the mode under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                String mode = repeatMode.name();
                ed.putString("REPEAT_MODE", mode);
                ed.commit();
            }
        }
        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain icon tinted with accentColor, and ONE_TRACK swaps to
     * the repeat-one icon. ONE_TRACK and ALL_TRACKS both end tinted with playColor by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if(button != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = playColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through the same preference-first lookup the menu uses.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped; callers check the state themselves.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Routes the player bar clicks. Play always hands this list to the service and starts the
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * holds this list; otherwise they just move this list's own index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toast;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toast);
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode does
                // nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toast;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, toast);
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, shared with any code that opens
     * the same name. The list scroll position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if(prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Returns OFF when nothing is stored, and throws the same way for an unknown stored name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if(prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Tries the preference first, then this list, then the service, then SEQUENTIAL. Because the
     * read supplies a default when no value is stored, the later fallbacks run only if getPrefs
     * yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Publishes the list through the manager's static setCurrentPlaylist before starting the SAVE
     * command, whose intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.action.SAVE", null, this, Audio373783_PlaylistManager.class);
        String filename = "Audio373783_playlist.json";
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", filename);
        Audio373783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the saved first visible row, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's own preferences. -1, returned when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisItem == -1) {
                firstVisItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", firstVisItem);
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the blink alone could leave the time hidden mid-cycle, so it is forced visible.
     * This only acts once the time view is known.
     */
    private void resetCurrentTime() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of these setters finds its view on first use and keeps it; a missing view is ignored.
     */
    private void setCurrentTime(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the receivers and the saved state
     * see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A foreColor of -1 means none was found, which leaves the bar background alone. The
     * background color then retints the controls, and -1 there makes applyThemeColors use the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int foreColor, int backColor) {
        if(foreColor != -1) {
            toolbarColor = foreColor;
            LinearLayout mcc = (LinearLayout) findViewById(R.id.music_controls);
            if(mcc != null) {
                mcc.setBackgroundColor(toolbarColor);
            }
        }
        Audio373783.this.applyThemeColors(backColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True for a non-null uri other than the last one recorded; a null uri gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Asks the cache service where the item's file lives and checks that it exists. Returns false
     * without a bound service or with an empty path.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the dialog texts. With real info, the song title is added to the title after a blank
     * line, and the stream-status text lists online status, current and unique listeners, peak,
     * maximum and bitrate on separate lines. Example: title "Radio" and song "Tune" give "Radio",
     * an empty line, then "Tune". Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastInfoText;
        // TrackInfo.empty() is compared by reference, so only that exact object counts as no info.
        if(info != null && info != TrackInfo.empty()) {
            String lineEnding = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineEnding + lineEnding + info.getSongTitle()
                    : item.title;
            shoutcastInfoText = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineEnding
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfoText = "";
        }
        trackInfoShoutcast = shoutcastInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state without touching any dialog.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrack = null;
    }

    void refreshTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * A new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. Posting through the handler lets callers on any thread use it.
     */
    void showTrackInfoLater(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio373783.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the info dialog (id 2) and the progress dialog (id 3). Activity keeps created
     * dialogs for reuse, so their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The view is kept in trackInfoView, where onPrepareDialog and onSaveInstanceState
                // find it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo, so the flag no longer
                                // counts the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a fetch runs stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info view: each of artist, album, year, stream status and description shows
     * its heading, rule and text only when non-empty, and is GONE otherwise. Id 3 starts the info
     * fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(Audio373783.this.showingTrackInfo && Audio373783.this.trackInfoView != null) {
                    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        // An empty title falls back to track_has_no_title instead of hiding the
                        // row.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out. It
                                // only runs when a description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams fetch stream status unless their uri equals lastBadHtml, in which
                // case empty info is shown at once. Other items read their metadata through a
                // background task, from the app's assets or from the uri, and both tasks report to
                // a callback built from this activity and the item.
                final AudioItem item = pendingTrack;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        if(isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio373783$16(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoLater(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoCallback trackInfoHost = new Audio373783$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHost);
                            metadataTask = assetInfoTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // callback built from this activity and the item is posted to the
                                // handler.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    handler.post(new Audio373783$18(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHost);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a callback built from this activity is posted to the
                    // handler instead.
                    if(handler != null) {
                        handler.post(new Audio373783$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The creator sets this before execute, and doInBackground reads the activity's fields
         * from the worker thread.
         */
        Audio373783 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Takes local copies of the playlist and service references at the start.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean needReset = false;

            // Nothing runs without both a playlist and a bound cache service.
            if(playlist != null && activity.cacheService != null) {
                // The names stand as written: wifiOnly holds the auto-download setting.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();

                if(audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a service on another list an empty item is used, so isSameAs matches no
                    // row.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache already knows are reconciled.
                            if(activity.cacheService.isLoaded(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                // A flagged item whose file is gone, or flagged while caching is
                                // off, loses its flag.
                                if(cached.cached) {
                                    if(!(cacheEnabled && activity.cacheFileExists(url))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        needReset = true;
                                    }
                                } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.cacheFileExists(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needReset = true;
                                }
                                // The state is read from the CacheItem fetched above.
                                CacheItem.CacheState status = cached.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (wifiOnly && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING row that is not the player's current
                                    // item on this list is marked STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needReset = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, and PAUSED when paused. A stopped player leaves the row's
                            // state as it was.
                            if(isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, status);
                                needReset = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run, and playing states are
                    // left alone.
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.cacheService.isLoaded(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if(cached.cached) {
                                    if(cacheEnabled && activity.cacheFileExists(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if(cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.cacheFileExists(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needReset = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return needReset;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. Rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean needReset = (Boolean) result;
            if(!this.isCancelled() && needReset && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes position current in this list. If the adapter has an item there and a service is
     * known, it hands the list over and sends PLAY with that index. The title view is forgotten so
     * the next title update finds it again. If the service is not bound yet, the same intent is
     * bound, and the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Takes playColor from the argument, or for -1 from the toolbar theme's primary text color,
     * and derives accentColor as the theme's secondary text color for it. Play, pause, previous,
     * next and the three texts get playColor; the two mode indicators get accentColor.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and color -1, playColor keeps its previous value and
            // accentColor equals it.
            if(themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                playColor = color;
            }
        } else {
            playColor = color;
        }
        accentColor = playColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), playColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(playColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(playColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(playColor);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    private void refreshPlaylistAdapter() {
        // The adapter is created once, and after that only its playlist is swapped. Auto-play runs
        // only when the service is stopped, or paused on another list. autoPlayTrack is consumed
        // whether or not it played.
        if(recycler == null) {
            return;
        }
        if(recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373783));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
            if(pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // Restored after the adapter is set, so the scroll applies to the new rows.
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist and autoPlayTrack is 2, so
                // row 2 plays. If the service were paused on this list, nothing would play.
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean controlPlaying = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(controlPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(controlPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes a playlist built from the id, modes and owner class as the manager's current list.
     * It then sends EXPAND with the four resource array ids, the file name and a save-after flag,
     * and starts the spinner. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // The intent's component is built with the application context.
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373783.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio373783_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio373783/playlist_13";
        playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio373783_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373783_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373783_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373783_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373783_track_types);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373783_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
