/*
 * Shows an audio playlist screen and drives playback. It gets the playlist from resource arrays,
 * either directly or through Audio373769_PlaylistManager, which loads or expands a saved JSON
 * file, and shows it in a RecyclerView. Play, pause, skip, seek, shuffle and repeat requests go to
 * a bound AudioService as action intents. A second binding to AudioCacheService starts
 * CacheSyncTask, which matches per-item cache states to files on disk and to the player. Services
 * are bound and three local broadcast receivers registered in onStart, and all are released in
 * onStop; the receivers feed playback and playlist results back into the controls and list.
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

public class Audio373769 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Intent extra and saved-state key for the playlist index to start playing once both the
     * playlist and the service exist; -1 means no request.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Saved-state keys written in onSaveInstanceState and read back in onCreate. Each one pairs
     * with a field below so that the track-info dialog, the refresh spinner and the title text
     * survive recreation.
     */
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Ids of the managed dialogs built in onCreateDialog. TRACK_INFO_DIALOG shows the fetched
     * fields. GET_TRACK_INFO_DIALOG is the progress dialog, and showing it starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Storage-permission request codes, one per sound type. handleStoragePermission and
     * onRequestPermissionsResult each map a code back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int RINGTONE_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_STORAGE_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume the
     * stored sound request when the user comes back.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static boolean autoRefresh = true;
    /**
     * Which sound type and list row a permission or settings prompt was raised for, so that the
     * result callback can finish the job later; -1 means nothing is pending. Dialog dismissal and
     * the result handlers reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track-info state. infoTask is the running lookup and trackInfoItem the item it is for. The
     * string fields hold what the info dialog shows, and trackInfoScrollY is that dialog's scroll
     * offset; all are saved across recreation.
     */
    InfoLoadTask infoTask;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Tint for play, pause, prev, next and the time and title texts. applyThemeColors replaces
     * this default with the toolbar theme's primary text colour or with a palette colour.
     */
    private int accentColor = 0xDFFFFFFF;
    boolean showingTrackInfo;
    /**
     * Tint for the shuffle and repeat indicators in their off state. It is derived from
     * accentColor as the toolbar theme's secondary text colour.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Service objects taken from the binders. serviceBinding marks a bindService call made for
     * AudioService; onStart tests it so it does not bind twice, and onStop tests it so a pending
     * bind is still undone.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a later service title may overwrite it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Views looked up lazily by the setters and cached here. onStop clears trackTitleView and
     * seekBar so the next start looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Switches for the context-menu entries and the share action; onCreateContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the blinker's next tick; it flips each time the tick runs, so the
     * current time shows and hides in turn.
     */
    private boolean blinkVisible = false;
    /**
     * Consumed, that is set back to -1, by whichever of onServiceConnected or refreshList first
     * finds both the playlist and the service present, so the request plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played on the same trigger as autoPlayTrack and cleared at the same
     * time.
     */
    private boolean refreshOnStart;
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * refreshItem is the toolbar refresh action. It stays null until the options menu is built, or
     * when no refresh action is wanted. While it is null, startProgressWhenReady records a spinner
     * request so that onCreateOptionsMenu can start the spinner later.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ActionCallback actionCallback;
    /**
     * True when the resource track list needs expanding by the playlist manager. In that case the
     * playlist is loaded from, expanded into and saved to a JSON file instead of being built
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * isNewHtml compares a live stream's URI with this value; on a match, the stream's info lookup
     * is skipped. Being volatile, a write from another thread is seen at once.
     */
    volatile String lastBadHtml;

    /**
     * Returns the fixed string audio_event.
     */
    private static String getEventName() {
        String packageName = "Audio";
        return packageName.toLowerCase() + "_event";
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onStart registers it with
     * the local broadcast manager and onStop removes it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist becomes this screen's
     * playlist, a failed load starts an expansion instead, and an expand error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacePlaying is true when a service exists and either has no playlist or has
                // one that isSamePlaylist matches; a service already holding a different playlist
                // keeps it. For example, a null service gives false, and a service with a null
                // playlist gives true.
                boolean replacePlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode can fall back to the current playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through this static slot; the intent does not
                // carry it.
                Playlist loadedPlaylist = Audio373769_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replacePlaylist carries the service's current track into the new playlist
                    // first. The adapter and indicators are then refreshed, and the result is
                    // saved back through the manager.
                    replacePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // startPosition is zeroed each time the service receives a new playlist, both
                    // here and in the other hand-over paths.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blinker, so it is restarted here when
                    // the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState pbState = audioService.getState();

                        if (pbState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built anew from the
                // resource arrays; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but with no savePlaylist call, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean replacePlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio373769_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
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
     * Updates the transport controls from AudioService broadcasts. Every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                // A null state extra makes valueOf throw NullPointerException, and an unknown name
                // makes it throw IllegalArgumentException.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(value);

                switch (status) {
                    // While preparing, the title shows the service text, pause is shown, and the
                    // bar and time go back to zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows no_track. A stopped
                    // player therefore leaves either an empty line or the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads the duration and position and restarts the
                    // one-second progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Pausing shows the play button and starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the list matches the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the bar, whose maximum refreshPlaybackUi
                    // sets from getDuration, so both values are in the same unit.
                    int value = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(value);
                    setTimeCurrent(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes no_track. While the service is stopped, a new
                // title is blanked unless the line currently shows no_track.
                if (now == null || now.length() == 0) {
                    now = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        now = "";
                    }
                }
                setTrackTitle(now);
            } else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                if (error != null) {
                    // An error message replaces the title text; a null message leaves the title
                    // unchanged.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * On connect, the cache service's data files are set up and a CacheSyncTask starts; onStop
     * cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The binder is expected to be a ServiceBinder; its serviceReference field yields the
            // AudioCacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // The cache file is set and this screen's own file merged in before the sync task
            // reads any item states.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio373769_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be assigned before execute, because doInBackground reads the playlist,
            // the services and the recycler through it.
            cacheTask.owner = Audio373769.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            actionCallback = null;
        }
    };

    /**
     * On connect, the service and the local playlist are reconciled, any pending autoplay runs,
     * and the controls and indicators are resynchronised.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState pbState = audioService.getState();

                if (pbState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service takes this playlist. A service already on the same playlist wins,
            // and its instance replaces the local one so both share one current index and state. A
            // service holding a different, non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();

                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePl)) {
                    playlist = servicePl;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePl);
                }
                // A pending autoplay request runs now that the service exists, and is cleared so
                // it cannot run again; refreshList does the same if the playlist arrives later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnStart = false;
                } else if (refreshOnStart) {
                    playTrack(0);
                    refreshOnStart = false;
                }
            }
            // The indicators are redrawn after connect because getRepeatMode and getShuffleMode
            // can now fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It copies getPosition into the seek bar and
     * time label, and reposts itself only while isPlaying is true, so a pause or stop ends the
     * loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();

                // -1 means the service has no position. The bar receives -1, which ProgressBar
                // clamps to its minimum, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    /**
     * Handler on the main looper, created with the activity. Dialog changes from info-task
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text: the title, then album, artist and year in brackets, comma-separated with
     * empty parts left out, then the URI for remote items. With no title it uses the URI alone.
     * For example, title Song, artist Band and year 1999 with no album give Song (Band, 1999). The
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasPlay = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = item.title;
                if (hasPlay || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasPlay) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if(hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install; from 6.0 on, the system is
     * asked each time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Asks the user to confirm, then opens the system screen that grants WRITE_SETTINGS to this
     * package. The request code and row are kept in fields so that onActivityResult can continue
     * with handleStoragePermission. Cancel, back or any other button clears them.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The data URI names this package so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * True when the device reports a phone radio type. A missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Second gate before setting a sound. If WRITE_EXTERNAL_STORAGE is already held, setAsSound
     * runs at once and the pending fields are cleared. Otherwise the permission is requested, with
     * an explanation dialog first when the system suggests one, and onRequestPermissionsResult
     * finishes the job using pendingItemIndex.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }

                                // Request the permission. The result will be received in onRequestPermissionResult().
                                ActivityCompat.requestPermissions(Audio373769.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code chooses the RingtoneManager type. Any other code sets nothing, but
            // the pending fields are still cleared.
            switch (requestCode) {
                case RINGTONE_STORAGE_PERMISSION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_STORAGE_PERMISSION_REQUEST_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * On return from the write-settings screen, the stored request continues only if the
     * permission is now granted and both pending values are set; otherwise it is dropped.
     * canWriteSettings is checked again because the user decides on that screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only the three type constants.
     */
    private String getSoundTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Checks before handing off to SetRingtoneService: storage must be mounted, a playlist and an
     * item at this position must exist, the item must not be a live stream, and a ringtone needs a
     * phone radio. Each failure shows a long toast naming the reason. On success the service is
     * started with the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        Playlist cur = null;

        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(Audio373769.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                cur = playlist;
            }
            if (cur == null) {
                Toast.makeText(Audio373769.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                // isValidIndex guards getItem, so an out-of-range position such as -1 ends in the
                // could-not-get-item toast.
                AudioItem item = cur.isValidIndex(position) ? cur.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(Audio373769.this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio373769.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio373769.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", cur.folder);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio373769.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A row tap plays the tapped index; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry's group id selects the action in onContextItemSelected,
     * and its item id carries the row position; for example, on row 7, share is added with group 4
     * and item id 7.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6,position,0,R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its switch and a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1,position,0,R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the row position in the item id; an item id of -1 goes to
     * the superclass. Groups 1 to 3 first make sure WRITE_SETTINGS is granted, then storage
     * permission, and only then call setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(RINGTONE_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else {
                        handleStoragePermission(RINGTONE_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else {
                        handleStoragePermission(NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(ALARM_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else {
                        handleStoragePermission(ALARM_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // When the built text is empty, the share text names the app instead.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIconColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(Audio373769.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio373769.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the matching info task.
            case 6:
                if (playlist == null) {
                    return true;
                }

                AudioItem infoItem = playlist.getItem(itemIndex);

                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
                break;
            // Download, then play. A PLAY intent for this row, holding the playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist JSON, is wrapped in a
            // PendingIntent and handed to the cache service as its autoplay intent. The bound
            // cache service is used when present; otherwise the service is started with a DOWNLOAD
            // intent carrying the same values.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemIndex);

                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because the system matches
                        // PendingIntents by request code and intent, not by extras; reusing a code
                        // could return an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist curPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio373769_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio373769_PlaylistManager.buildLoadIntent(this,
                                "Audio373769_playlist.json");
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", service);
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
            // Download without playing; non-downloadable items and live streams are skipped.
            case 12:
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                if (cacheService == null) {
                    final Intent intent2 = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                    intent2.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                    startService(intent2);
                } else {
                    cacheService.downloadItem(audioItem.uri);
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop in group 17, act only when the row is the current track of the
            // playlist the service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean curTrack = match && playlist.isCurrentIndex(itemIndex);

                    if (curTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean curTrack = match && playlist.isCurrentIndex(itemIndex);

                    if (curTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track this also seeks to zero. In both branches, when the cache
            // service is bound, the item's cached size is set to 0 and the list is redrawn.
            case 18:
                boolean refreshList = false;

                if (audioService != null && playlist != null) {
                    Playlist servicePl = audioService.getPlaylist();
                    boolean curTrack = playlist.isSamePlaylist(servicePl) && playlist.isCurrentIndex(itemIndex);

                    if (curTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when it is not bound, by
            // starting the service with a DELETE intent.
            case 19:
                audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem == null) {
                    break;
                }
                if (cacheService == null) {
                    final Intent intent2 = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                    startService(intent2);
                } else {
                    cacheService.deleteItem(audioItem.uri);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order of lookup: the stored preference, then the playlist's mode, then the service's, then
     * OFF. loadRepeatMode returns OFF when nothing is stored, so the fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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

    /**
     * Same order for shuffle: the stored preference, then the playlist, then the service, then
     * SEQUENTIAL. loadShuffleMode already defaults to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. It saves the first fully visible row together with
     * the playlist's playback state and current index in the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        // With no fully visible row, findFirstCompletelyVisibleItemPosition returns -1, which is
        // stored as 0.
        if (index == -1) {
            index = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity goes
                // on pausing.
                editor.commit();
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
     * activity-private file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if a stored name no longer matches a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }


    /**
     * True for a non-null string that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the item's path and checks that the file exists. Returns false
     * when no service is bound or the name is empty. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCacheFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    // Used by the track-info helpers $17 and $18: drop the pending lookup, refresh the shown
    // dialog from the fields, reset its scroll position.
    static void clearTrackInfo(Audio373769 audio) {
        audio.infoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * Passes the stored strings to setTrackInfoTexts in the order title, artist, album, year,
     * shoutcast, description; artist comes before album.
     */
    static void refreshTrackInfoViews(Audio373769 audio) {
        setTrackInfoTexts(audio.trackInfoView, audio.trackInfoTitle, audio.trackInfoArtist, audio.trackInfoAlbum, audio.trackInfoYear, audio.trackInfoShoutcast, audio.trackInfoDescription);
    }

    /**
     * The next info dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio373769 audio) {
        audio.trackInfoScrollY = 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Gate for most playback UI. True only when the service and the playlist both exist and
     * isSamePlaylist matches the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return  audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Puts a playlist built from id, modes and owner into the manager's static slot, then asks
     * Audio373769_PlaylistManager to expand the resource arrays into it and save the result to the
     * JSON file. PLAYLIST_EXPANDED or ERROR later stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio373769_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // The same id string as in onCreate's direct build, so both paths produce playlists under
        // one id.
        pe.id = "Audio373769" + "/" + "playlist_8";
        pe.createMode = Playlist.CreateMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio373769_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373769_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373769_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373769_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373769_track_types);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373769_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.SAVE", null,
                        this, Audio373769_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373769_playlist.json");
        Audio373769_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS. onCreate
     * sends 0 while track info is being restored and 86,400,000 ms (one day) otherwise. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent =
                new Intent("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.action.LOAD", null,
                        this, Audio373769_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373769_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call or swaps its playlist, restores the scroll position,
     * then runs any pending autoplay. Autoplay starts only if the service is stopped, or paused on
     * a different playlist, so it does not interrupt current playback. The request is dropped
     * either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio373769));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ppEquals = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ppEquals)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshOnStart = false;
            } else if (refreshOnStart) {
                boolean ppEquals = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ppEquals)) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, updates the indicator and
     * stores the mode as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist localPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides hold the same instance, it was already shuffled above and
                // hasSameOrder is true, so it is not shuffled twice. A differing order, or no
                // local playlist, shuffles the service copy.
                boolean left = playlist == null || !localPlaylist.hasSameOrder(playlist);

                if (left) {
                    localPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and the playlist, redraws the indicator and stores the mode as
     * REPEAT_MODE; a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when showPause is true and the
     * service is on this playlist; for example, while another playlist plays, play stays visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean playVisible = !showPause || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loaded once from AppInfo.getIndex in onCreate; -1 means not loaded yet. The share fallback
     * passes it to AppInfo.getAppName.
     */
    int appIconColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373769_activity_title);

        // The transport controls are inflated into the stub before the buttons they contain are
        // looked up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent = getIntent();

        if (appIconColor == -1) {
            appIconColor = AppInfo.getIndex(this);
        }
        boolean refresh;

        // refresh is true when a track-info dialog or lookup was in progress; later it makes the
        // playlist load use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            refresh = showingTrackInfo || trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title goes back into the view before any service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            refresh = false;
        }

        if (intent != null) {
            // A recreated activity keeps only a request not used yet, so the launch request plays once.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) :
                savedInstanceState.getInt(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        refreshOnStart = false;

        // With the manager idle, an expandable list is loaded from the saved JSON, and a failed
        // load leads to expansion; a plain list is built straight from the resource arrays. With
        // the manager busy, only the flags are set and the spinner resumed; the running job's
        // broadcast delivers the playlist.
        if (!Audio373769_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373769_track_types, R.array.Audio373769_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, that is one day.
                long maxAgeMillis = (showingTrackInfo || refresh) ? 0 : 1000l * 60 * 60 * 24;  /* One day */
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                pe.id = "Audio373769" + "/" + "playlist_8";
                pe = pe.fromResources(this,
                        R.array.Audio373769_track_files,
                        R.array.Audio373769_track_titles,
                        R.array.Audio373769_track_descriptions,
                        R.array.Audio373769_track_types);
                pe.createMode = Playlist.CreateMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio373769_track_types, R.array.Audio373769_track_files);
            }
            if (Audio373769_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a teardown for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from stopped, with an expandable list: an EXPANDED status from the manager leads
     * to a new expansion, and the method returns; a SAVED status reloads the JSON with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio373769_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000l * 60 * 60 * 24);
            }
        }
    }

    /**
     * A running info lookup is cancelled, which keeps AsyncTask from calling onPostExecute. The
     * blinker is stopped and the service reference dropped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Finishes a storage request. When granted, setAsSound runs for pendingItemIndex with the type
     * the code implies. Denial, or a code the base class handles, just clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private int screenRotation = -1;

    /**
     * With primaryColor -1, accentColor comes from the toolbar theme's primary text colour and
     * stays at its default if there is no toolbar theme; any other value becomes the accent.
     * iconColor is then the theme's secondary text colour for that accent, or the accent itself.
     * The accent tints play, pause, prev, next and the texts; iconColor tints shuffle and repeat.
     */
    private void applyThemeColors(int primaryColor) {

        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                Context c = ThemeUtils.getThemedContext(this, toolbarThemeId);

                primaryColor = ThemeUtils.getPrimaryTextColor(c);
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            Context c = ThemeUtils.getThemedContext(this, toolbarThemeId);

            iconColor = ThemeUtils.getSecondaryTextColor(c, accentColor);
        }

        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Runs each time showDialog displays a managed dialog, so it refreshes both dialogs on every
     * show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each optional field shows its heading, divider and text only when it is
                // non-empty; otherwise all three are set to GONE.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Scrolling is posted so it runs after layout; a scrollTo before the
                            // text has a height would be clamped to zero.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Showing the progress dialog starts the lookup for trackInfoItem. Live streams use
            // ShoutcastInfoTask unless their URI equals lastBadHtml. Assets are opened through
            // AssetManager for AssetInfoTask, and other items go to RemoteInfoTask. The task is
            // kept in infoTask so that cancelling the dialog or destroying the activity can cancel
            // it.
            case GET_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!isNewHtml(item.uri)) {
                            // A stream whose URI matches lastBadHtml is not fetched again; an
                            // empty TrackInfo is shown instead.
                            postTrackInfo(item, TrackInfo.empty());
                        } else {
                            trackInfoItem = item;

                            final ShoutcastInfoTask.DownloadListener cb = new Audio373769$16(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(cb);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoCallback cb = new Audio373769$17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            infoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    // For example, folder music and uri a.mp3 open music/a.mp3.
                                    url = folder + "/" + url;
                                }

                                // openFd throws for a compressed asset as well as for a missing
                                // one, and both cases land in the IOException branch.
                                AssetFileDescriptor afd = getAssets().openFd(url);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The lookup state is cleared, and the failure handling is posted
                                // so it runs after onPrepareDialog returns.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio373769$18(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted rather than run inline, so the dialog changes happen after
                    // onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Audio373769$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the info fields. With stream data, the title gains the current song after a blank
     * line, and the shoutcast field lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Otherwise only the item title is used and the shoutcast
     * field is empty. Artist, album and year are cleared, and the description comes from the item.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String newline = System.getProperty("line.separator");

        // The check compares object identity, so only the object returned by TrackInfo.empty()
        // counts as no data.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            // online is a number; any non-zero value selects the online status text.
            int statusId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String curTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            trackInfoShoutcast = getString(statusId) + newline +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoTitle = curTitle;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then on the main thread discards the progress dialog and
     * opens the info dialog. removeDialog, rather than dismissal, makes the managed progress
     * dialog be built fresh on the next request.
     */
    void postTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    showTrackInfo(item, trackInfo);
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value except SHUFFLE, sets the shuffle icon tinted with iconColor.
     * SHUFFLE keeps the current drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int iconColor;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.iconColor;
                    break;

                case SHUFFLE:
                    iconColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.iconColor;
                    break;
            }
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accent, and
     * ALL_TRACKS the repeat icon in accent. The final setColorFilter decides the tint in every
     * case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int iconColor;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.iconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.iconColor;
                    break;
            }
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373769_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves what onCreate restores. autoPlayTrack is saved as it stands, so a request already used
     * (-1) is not replayed after rotation. The dialog's scroll offset is read from its ScrollView
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_AUTO_PLAY_TRACK, autoPlayTrack);
        // trackInfoItem is set only while a lookup is pending; restoring it makes the recreated
        // activity load the playlist with a max age of 0.
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Loads the content ad into its layout again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Transport buttons send action intents to AudioService through startService, using action
     * strings the service object supplies.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the service this playlist first and starts at its current
                // index, or at 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next control the service only when it plays this playlist; otherwise they
            // just move the local current index and redraw the list.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track it is currently on.
    private void replacePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();

            if (servicePl != null) {
                Playlist.checkConsistency();
                // When the service's playlist differs from the old local one, only a playlist the
                // same as the new one is taken further. The index comes from the service playlist
                // or, if that item is not the service's current one, is searched for in the new
                // list by item and then by URI. For example, index 3 whose item sits at 5 in the
                // new list gives 5.
                if (!servicePl.matches((Object) playlist)) {
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePl.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list shows the same state as the
                // player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called once per managed dialog id until removeDialog is called. The info dialog keeps its
     * inflated view in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View v = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                v = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = v;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears showingTrackInfo, so onPrepareDialog and a
                                // later recreation no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                String message = getString(R.string.getting_track_info);
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(message);
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the pending lookup, forgets its item and
                // discards the dialog so the next request builds it fresh; with no task running,
                // it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar when enabled. Refresh is kept, and remembered in refreshItem,
     * only when needRefreshAction is set; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the sub-menu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes
        int checkbox;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                checkbox = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleSubMenu.findItem(checkbox);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        checkbox = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkbox = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkbox = R.id.repeat_mode_all;
                        break;
                    default:
                        checkbox = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(checkbox);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * done starts true. Cases that set it false pass on to the superclass, including the shuffle
     * choices after they are applied and the repeat choices when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            // The scroll position is saved before expanding so the rebuilt list returns to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                done = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                done = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    done = false;
                }
                break;
            // Share text prefers the service's now-playing title, followed by the URI of a remote
            // current item. Without a service track, it formats the playlist's current item; with
            // neither, it names the app.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        nowPlaying += ((nowPlaying.length() > 0) ? " " : "") + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() !=  -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIconColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                done = false;
                break;
        }

        if (!done) {
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh action view when the menu exists. Otherwise refreshItem is null, and the
     * request is stored so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean postpone = refreshItem == null;

        if (!postpone) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = postpone;
    }

    /**
     * Collapses the refresh action and drops any stored start request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A real primary colour becomes the controls' background. The dark variant becomes the accent,
     * and -1 falls back to the toolbar theme in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColorDark);
    }

    private int toolbarColor;

    /**
     * Binds both services and registers the three receivers; onStop undoes each step. AudioService
     * is bound with a START intent, and the serviceBinding flag keeps a second onStart from
     * binding again before the connection arrives. refreshPlaybackUi then runs with whatever
     * service reference is still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it without a flag check.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373769.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters the receivers, drops the cached views so the
     * next start looks them up again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio373769_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or still binding, because a pending bind also holds the connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Resyncs the seek bar, times, title and buttons from the service. With the service on this
     * playlist, it enables seeking, copies duration and position, and restarts the one-second poll
     * if the service is playing. Otherwise it disables the bar, zeroes both times, shows no_track,
     * stops blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when there is no title view
                    // yet or the view shows no_track, so an error message stays up.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curTime = audioService.getPosition();

                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setTimeCurrent(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int maxTime = audioService.getDuration();

                    if (maxTime != -1) {
                        setTimeTotal(TimeFormatter.format(maxTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                            /* Start progress timer */
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this playlist, but the time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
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
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the bar if needed, then sets it and the time label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * The text goes into statusText even when the view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the timer and leaves the time visible, since a stop could fall on an invisible tick.
     * Nothing happens before the time view has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist's current index. If the adapter has an item there and the service exists,
     * it gives the service this playlist and starts it with PLAY for that index; otherwise only
     * the index moves. trackTitleView is dropped so it is looked up again. The same intent is used
     * to bind when not yet bound; otherwise the UI is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        /**
         * Set by the caller before execute; the task reads the playlist, the services and the
         * recycler view through it.
         */
        Audio373769 owner;

        @Override
        protected final Object doInBackground(Void... p) {
            // The references are read once, so the loop works on one playlist even if the activity
            // swaps its fields meanwhile.
            Playlist localPl = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changes = false;

            if (localPl != null && owner.cacheService != null) {
                // With verify false, every disk check fails, so cached flags are cleared and
                // DOWNLOADED items drop to NONE.
                boolean verify = CacheSettings.isCachingEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    Playlist servicePl = audioService.getPlaylist();
                    boolean match = localPl.isSamePlaylist(servicePl);
                    // curItem comes from the service only when the playlists match; otherwise the
                    // comparison below is against AudioItem.empty().
                    AudioItem curItem = match ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = localPl.size();

                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem ai = localPl.getItem(position);

                        if (ai != null) {
                            String uri = ai.uri;

                            boolean curTrack = ai.isSameAs(curItem);

                            // For items the cache knows, a cached flag with no file on disk is
                            // cleared. A DOWNLOADED item is flagged as cached if its file exists
                            // and reset to NONE if not.
                            if (owner.cacheService.isLoaded(uri)) {
                                CacheItem curItemInfo = owner.cacheService.getItem(uri);

                                if (curItemInfo.cached) {
                                    boolean existsOnDisk = verify && owner.isCacheFileOnDisk(uri);

                                    if (!existsOnDisk) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                } else if (curItemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean existsOnDisk = verify && owner.isCacheFileOnDisk(uri);

                                    if (existsOnDisk) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                CacheItem.CacheState cacheState = curItemInfo.state;

                                // With auto-download on, QUEUED items that are downloadable and
                                // not live streams are started. PLAYING or STREAMING states on any
                                // item other than the service's current track become STOPPED.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        owner.cacheService.downloadItem(ai.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!match || !curTrack) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other player state it is
                            // left as is and the loop moves on.
                            if (match && curTrack) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    cacheState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.cacheService.setItemStatus(uri, cacheState);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the disk checks run. Items already cached with their
                    // file present, and items in other states, are skipped without counting as a
                    // change.
                    int size = localPl.size();

                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem ai = localPl.getItem(position);

                        if (ai != null) {
                            String url = ai.uri;
                            if (owner.cacheService.isLoaded(url)) {
                                CacheItem ci = owner.cacheService.getItem(url);
                                boolean existsOnDisk;

                                if (ci.cached) {
                                    existsOnDisk = verify && owner.isCacheFileOnDisk(url);
                                    if (existsOnDisk) {
                                        continue;
                                    } else {
                                        owner.cacheService.setItemFlag(url, false);
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    existsOnDisk = verify && owner.isCacheFileOnDisk(url);
                                    if (existsOnDisk) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // changes is boxed to a Boolean, which onPostExecute reads back.
            return changes;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only if this pass changed something and the task was not cancelled.
            Boolean changesMade = (Boolean) result;

            if (!isCancelled() && changesMade && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running sync task, created when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
}
