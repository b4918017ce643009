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
 * onCreate registers this class as the click listener for every control button, and
 * PlaylistAdapter gets it as both row-click and context-menu listener, so taps and long presses on
 * rows all come back here keyed by row position.
 */
public class Audio373766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog calls: showDialog creates a dialog once through
     * onCreateDialog and fills it through onPrepareDialog on every show, while removeDialog
     * discards the instance so the next show builds it again.
     */
    private static final int DLG_TRACK = 2;
    private static final int DLG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, distinct from the codes 1, 2 and 3 that
     * applyAfterPermission passes to requestPermissions; onActivityResult matches on it to resume
     * a stored sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListScroll can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the adapter. When the bound service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance, so the current index and
     * playback state then live in one shared object.
     */
    private Playlist playlist;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and nulled when that item is removed;
     * while it is null showRefreshAction only records the request in progressRunning.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog is up; cleared by its OK button or by cancelling, saved
     * across recreation, and while true onCreate loads the saved playlist with a zero age limit
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before DLG_PROGRESS is shown, because
     * onPrepareDialog reads it to choose and start the lookup, and it is cleared when the result
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    InfoLoadTask pendingTask;
    /**
     * Compared with an item's URI by isNewHtml; a live stream whose URI equals it gets empty info
     * without a lookup. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable in onCreate. When true the playlist goes through the manager
     * service, the refresh menu item is kept, onStop saves the list and onRestart may reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True when refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is found; saved across recreation.
     */
    private boolean progressRunning;

    /**
     * Set only in onServiceConnected; playTrack binds again while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and nulled
     * after unregistering in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service, or null before the connection; most context-menu cache actions fall
     * back to start intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Reconciliation task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean autoPlayPending;

    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState skip their dialog work while it is null.
     */
    private View trackInfoView;
    private boolean retainingInstance;

    /**
     * View references found lazily by findViewById and cached. onStop nulls titleView and seekBar
     * so they are fetched again, and playTrack nulls titleView to make updatePlayerUi replace the
     * title.
     */
    private TextView titleView;
    private TextView statusBlinkView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flashes the elapsed-time text: each tick shows statusBlinkView when blinkState is true and
     * hides it otherwise, then flips the flag. It is started when playback pauses on this list and
     * stopped by showTitleBlinker, which leaves the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (statusBlinkView != null) {

                statusBlinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The loop ends on its own: it reposts only while isPlaying() is true and does nothing once
     * playerService or seekBar is null, as after onStop nulls seekBar. updatePlayerUi is what
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // While we're playing, this callback will update the progress display every second

            if (playerService != null) {

                if (seekBar != null) {

                    int ix = playerService.getPosition();

                    // -1 is treated as no position, so the time text reads 0:00 instead of a
                    // formatted value.
                    if (ix != -1) {

                        seekBar.setProgress(ix);
                        setCurrentTimeText(TimeFormatter.format(ix));
                    }
                    else {

                        seekBar.setProgress(ix);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Contents of the track-info dialog: filled by showTrackInfo, read by onPrepareDialog, and
     * saved to and restored from the instance state so the dialog can be rebuilt after recreation.
     * trackInfoScrollY is the description scroll offset to restore.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Service instance taken from the binder's reference; null before the connection and after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService playerService;
    /**
     * On connect: store the service, refresh the controls, restart the blinker if this list is
     * paused, then reconcile the two playlists and run any pending auto-play, and finally redraw
     * the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {

            // The null checks that follow cover a get() that returns null; serviceBound is set
            // either way.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (playerService != null && isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {

                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && playerService != null) {

                Playlist servicePlaylist = playerService.getPlaylist();

                // A service with no playlist, or an empty one, takes this one and is reset to
                // start from the beginning without resuming.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setResumePending(false);
                }
                else {

                    // When both describe the same playlist, the service's instance is adopted here
                    // and in the adapter, so the current index and playback state shown in the
                    // rows follow what the service plays. A different playlist in the service is
                    // left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;

                        playerService.startPosition = 0;
                        playerService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit index from the launch intent wins over autoPlayPending. Unlike
                // refreshPlaylistView, this path plays without checking whether the service is
                // stopped or paused, and the requests are cleared after use so they run once.
                if (autoPlayTrackIndex >= 0) {

                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Redrawn after the connection since getShuffleMode and getRepeatMode can fall back to
            // the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {

            // Only serviceBound changes here; playerService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is told its current file and merges this screen's own cache
     * file, and then a new CacheSyncTask reconciles cache entries with the playlist in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio373766_cache.dat");
            // The task is created only after cacheService is stored, because doInBackground reads
            // it through owner.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio373766.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {

            cacheBound = false;
            actionCallback = null;
        }
    };

    /**
     * -1 until onCreate fills it from AppInfo.getIndex; used to pick the app name in share text.
     */
    int themeId = -1;

    private ActionCallback actionCallback;

    /**
     * Sound assignment waiting on a permission step: request id 1, 2 or 3 and the row position,
     * with -1 for none. Both survive the settings screen and the permission prompt, and every
     * cancel, decline or completion resets them to -1.
     */
    private int requestType = -1, requestItemId = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private int toolbarSwatchColor;
    /**
     * normalColor tints the controls and the active indicators, highlightColor the inactive
     * indicators; applyThemeColors overwrites both defaults.
     */
    private int normalColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;

    /**
     * Switches for the row context menu entries and the toolbar share action; the ringtone entry
     * also needs phone hardware.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether to replace or blank the title, and saved across
     * recreation.
     */
    private String statusText;

    private boolean blinkState = false;

    /**
     * Created during construction, so it posts to the main thread's looper; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row to play once both the list and the service are ready, or -1 for none; whichever of
     * onServiceConnected and refreshPlaylistView reaches it first uses it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Lower-cases the type name and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String eventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the fully mounted state counts; a read-only or removed volume makes a sound assignment
     * stop with a toast.
     */
    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then asks the user whether to open the system write-settings
     * screen. OK starts that screen with REQUEST_WRITE_SETTINGS so onActivityResult can continue
     * with the stored request; Cancel or dismissing the dialog drops it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int rowId) {

        requestType = ringtoneType;
        requestItemId = rowId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app itself rather than
                        // a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        requestType = -1;
                        requestItemId = -1;
                        break;

                    default:

                        requestType = -1;
                        requestItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                requestType = -1;
                requestItemId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share line for one item: the title, then, when present, a bracket holding artist,
     * album and year in that order separated by commas, then the URI for remote items. With no
     * title it uses the URI alone, and the result goes into the listening_to string.
     */
    private String getNowPlayingText(AudioItem current) {

        String text = "";

        if (current != null) {

            if (current.title != null && current.title.length() > 0) {

                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String title = current.title;

                // Example: title "Song", no artist, album "Best" and year "1999" give "Song (Best,
                // 1999)"; with no artist, album or year the title stays bare, with no empty
                // brackets.
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {

                            title += (", " + album);
                        }

                        if (hasYear) {

                            title += (", " + year);
                        }
                    }
                    else if (hasAlbum) {

                        title += album;

                        if (hasYear) {

                            title += (", " + year);
                        }
                    }
                    else if (hasYear) {

                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their URI after a space, so a shared line also points to the
                // stream.
                if (current.isRemote()) {

                    if (title.length() > 0) {

                        title += " ";
                    }

                    title += current.uri;
                }

                text = title;
            }
            else {

                // With neither a title nor a URI, or with a null item, the empty text is still
                // passed into listening_to.
                if (current.uri != null && current.uri.length() > 0) {

                    text = current.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Validates storage, playlist, row, item type and phone hardware in that order, showing a
     * toast and stopping at the first failure. It then hands the item, the playlist folder and the
     * sound type to SetRingtoneService, which reports back through the RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void performSetSound(int rowId, int ringtoneType) {

        if (!isExternalStorageMounted()) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An out-of-range row leaves item null and ends in the could-not-get-item toast rather
        // than an exception.
        if (playlist.isValidIndex(rowId)) {

            item = playlist.getItem(rowId);
        }

        if (item == null) {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused for every sound type; getSoundTypeName puts the chosen type
        // into the message.
        if (item.type.isLiveStream()) {

            String typeName = getSoundTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_live_stream, typeName);

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs phone hardware; notification and alarm sounds are still
        // allowed on devices without it.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work runs in a started service, and the item travels as a Parcelable extra.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Second step of a sound assignment, reached once writing settings is allowed. Without storage
     * permission it asks for it, after a rationale dialog when the system suggests one, and
     * returns with the pending fields still set so onRequestPermissionsResult can finish with the
     * stored row. With permission it assigns the sound at once and clears them.
     */
    private void applyAfterPermission(int requestId, int rowId) {

        requestType = requestId;
        requestItemId = rowId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // requestType holds the requestId stored above, so the permission
                                // callback receives 1, 2 or 3 and maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio373766.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                requestType = -1;
                                requestItemId = -1;
                                break;

                            default:

                                requestType = -1;
                                requestItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        requestType = -1;
                        requestItemId = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {

                // No rationale is needed, so the permission is requested directly with the same 1,
                // 2 or 3 code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }

            // The pending fields are left set on this path, because onRequestPermissionsResult
            // reads requestItemId before it clears both.
            return;
        }

        // Request ids 1, 2 and 3 stand for ringtone, notification and alarm sounds
        switch (requestId) {

            case 1:
                performSetSound(rowId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                performSetSound(rowId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                performSetSound(rowId, RingtoneManager.TYPE_ALARM);
                break;

            // Any other id assigns nothing, but the pending request is still cleared below.
            default:
                break;
        }

        requestType = -1;
        requestItemId = -1;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException. performSetSound is only ever called with the three mapped types.
     */
    private String getSoundTypeName(int ringtoneType) {

        int resId;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:

                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                resId = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Before Android 6.0 writing system settings needed no runtime grant, so the answer is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; otherwise only PHONE_TYPE_NONE, as on
     * devices without a cellular radio, counts as no phone. This decides whether the ringtone
     * entry is offered and whether a ringtone may be set.
     */
    private boolean hasPhoneService() {

        boolean hasPhoneService = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {

            hasPhoneService = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneService;
    }

    /**
     * Looks the view up once and caches it; a layout without time_total makes this a silent no-op.
     */
    private void setTotalTimeText(String text) {

        if (this.totalTimeView == null) {

            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {

            this.totalTimeView.setText(text);
        }
    }

    /**
     * Pause shows only when the service is playing and holds this screen's playlist; otherwise
     * Play shows. When both buttons exist one is VISIBLE and the other GONE, so a service playing
     * another list leaves Play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = (isPlaying && (isPlayingCurrentPlaylist()));

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showPause) {

                playButton.setVisibility(View.GONE);
            }
            else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (showPause) {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the control strip in line with the service. With the service holding this list it
     * enables the seek bar, takes maximum and position from the service, sets the title if none is
     * shown yet, starts the progress loop while playing and installs the seek listener. Otherwise
     * it disables and zeroes everything, shows no_track and redraws the rows.
     */
    private void updatePlayerUi() {

        // onStop nulls seekBar, so each call fetches it again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (playerService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {

                    // The seek bar range is the track duration, so its progress values and seekTo
                    // positions use the same units as getPosition.
                    seekBar.setMax(playerService.getDuration());

                    // The title is replaced only when titleView is still unset, as after
                    // playTrack, when nothing was set yet, or when it shows no_track; otherwise a
                    // title set from broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int ix = playerService.getPosition();

                    if (ix != -1) {

                        seekBar.setProgress(ix);
                        setCurrentTimeText(TimeFormatter.format(ix));
                    }
                    else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total instead of a formatted value.
                    ix = playerService.getDuration();

                    if (ix != -1) {

                        setTotalTimeText(TimeFormatter.format(ix));
                    }
                    else {

                        setTotalTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // Only drags by the user seek. The progress loop and broadcasts call setProgress,
                // which reports fromUser false, so they never seek back, and a drag while the
                // service holds another list only moves the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {

                            if (playerService != null) {

                                if (isPlayingCurrentPlaylist()) {

                                    playerService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops any blinking and leaves the time visible, so a screen with no track does
                // not keep flashing.
                showTitleBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes progress and elapsed time without touching the maximum or the title; used for the
     * Stopped state.
     */
    private void resetSeekBar() {

        if (seekBar == null) {

            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {

            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * statusBlinkView is the elapsed-time view, the same one titleBlinker shows and hides.
     */
    private void setCurrentTimeText(String text) {

        if (this.statusBlinkView == null) {

            this.statusBlinkView = (TextView) findViewById(R.id.time_current);
        }

        if (this.statusBlinkView != null) {

            this.statusBlinkView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so saving state and the no_track comparisons
     * still see the text when the layout lacks track_title.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (titleView == null) {

            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {

            titleView.setText(text);
        }
    }

    /**
     * Derives the two control colours and tints the strip with them. normalColor is the given
     * title colour or, for -1, the toolbar theme's primary text colour; highlightColor starts as
     * normalColor and becomes that theme's secondary text colour. Buttons, title and times use
     * normalColor, the shuffle and repeat indicators highlightColor.
     */
    private void applyThemeColors(int toolbarTitleColor) {

        // -1 means no title color was given, so it is taken from the toolbar theme
        if (toolbarTitleColor == -1) {

            int darkResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A zero resource id means the toolbar_theme attribute did not resolve, so the
            // previous normalColor stays.
            if (darkResId != 0) {

                int darkColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, darkResId));
                normalColor = darkColor;
            }
        }
        else {

            normalColor = toolbarTitleColor;
        }

        highlightColor = normalColor;

        int lightResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (lightResId != 0) {

            highlightColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, lightResId), normalColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {

            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {

            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null) {

            title.setTextColor(normalColor);
        }

        TextView current = (TextView)findViewById(R.id.time_current);

        if (current != null) {

            current.setTextColor(normalColor);
        }

        ImageView rewind = (ImageView)findViewById(R.id.prev);

        if (rewind != null) {

            rewind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forward = (ImageView)findViewById(R.id.next);

        if (forward != null) {

            forward.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {

            shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {

            repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);

        if (total != null) {

            total.setTextColor(normalColor);
        }
    }

    /**
     * Starts a fresh expansion. An empty playlist set up with this screen's id, modes and owner
     * class goes into the manager's static slot, and an EXPAND intent names the resource arrays to
     * build from and asks for a save afterwards. Refresh progress shows until PLAYLIST_EXPANDED,
     * or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373766_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio373766/playlist_7";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // PlaylistManagerReceiver reads the finished list back from this same slot through
        // getLoadedPlaylist.
        Audio373766_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373766_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373766_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373766_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373766_track_types);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373766_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use with this
     * activity as its listeners, restores the saved scroll position, then runs a pending auto-play
     * under the rule below. Does nothing before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {

            return;
        }

        int mappingId = R.layout.audio_list_row_audio373766;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, mappingId);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && playerService != null) {

            if (autoPlayTrackIndex >= 0) {

                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                // A pending auto-play starts only when the service is stopped, or paused on a
                // different list, so a paused playback of this same list is not interrupted. The
                // request is dropped either way.
                if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {

                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {

                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes a row current and asks the service to play it. If the adapter has no item at that
     * position or no service is held, only the local current index changes. Otherwise the service
     * takes this playlist, set to start from the beginning without resuming, and gets a play
     * intent carrying the index.
     */
    private void playTrack(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {

            track = adapter.getItem(position);
        }

        if (track != null && playerService != null) {

            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setResumePending(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

            intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);

            // Sent with startService so the service runs as a started service and not only while
            // bound.
            startService(intent);

            // Clearing the cached view makes updatePlayerUi treat the title as unset and replace
            // it with the new track's now-playing text.
            titleView = null;

            // When the service is not bound, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {

                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {

                updatePlayerUi();
            }
        }
    }

    /**
     * Despite the name, this only checks that the service holds the same playlist as this screen,
     * by isSamePlaylist; a paused or stopped service with this list also gives true. It gates the
     * receiver, the seek bar and the previous and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isPlaying = (playerService != null && playlist != null);

        if (isPlaying) {

            isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Passes a newly loaded list to the service while keeping the service's current track. If the
     * service already has a playlist that does not match and is a different playlist, the service
     * is left alone. Otherwise the current index is carried over where possible, the service's
     * playback state is copied onto the new list, and the service takes it with start position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (playerService != null && newPlaylist != null) {

            Playlist servicePlaylist = playerService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.checkConsistency();

                if (!servicePlaylist.matches((Object) playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {

                        return;
                    }

                    // The service list's index is trusted only while its item still equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {

                        AudioItem current = playerService.getCurrentItem();

                        if (current != null) {

                            index = newPlaylist.indexOf(current);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {

                            index = -1;
                        }
                    }

                    // Example: the service is at index 3 and that item is still current, so the
                    // new list becomes current at 3; if the current item was found at 5 instead,
                    // it becomes current at 5. A -1 from both lookups fails isValidIndex and
                    // leaves the new list's index as loaded.
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the playlists already matched, so the rows show the service's
                // real state.
                newPlaylist.playbackState = playerService.getState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is played
     * as if chosen from the menu.
     */
    @Override
    public final void onItemClick(final int position) {

        if (position < 0) {

            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, since onCreate uses it without a null check;
        // the other views are optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio373766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent screens for navigation come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    private SharedPreferences getPrefs() {

        // Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; its name does
        // not include this class name, unlike the getPreferences file used for the scroll
        // position.
        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadShuffleMode passes SEQUENTIAL as the getString
     * default, a missing key still yields SEQUENTIAL; the playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.shuffleMode;
            }
            else if (playerService != null) {

                mode = playerService.getShuffleMode();
            }
            else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;
            }
            else if (playerService != null) {

                mode = playerService.getRepeatMode();
            }
            else {

                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored string that is not a constant
     * name; setShuffleMode stores mode.name(), so any value it wrote reads back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in highlightColor, SHUFFLE keeps the current drawable and
     * switches to normalColor, and any other value takes the icon in highlightColor and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            int color = highlightColor;

            switch (mode) {

                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = highlightColor;
                    break;

                case SHUFFLE:

                    color = (normalColor);
                    break;

                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in highlightColor, ONE_TRACK the repeat-one icon in normalColor and
     * ALL_TRACKS the repeat icon in normalColor; any other value gets the repeat icon in
     * highlightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            int color = highlightColor;

            switch (mode) {

                case OFF:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = highlightColor;
                    break;

                case ONE_TRACK:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = (normalColor);
                    break;

                case ALL_TRACKS:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = (normalColor);
                    break;

                default:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, shuffling it when the mode is SHUFFLE, then to the
     * service's list, redraws the indicator, stores the mode and shows msg if given. Switching to
     * SEQUENTIAL only changes the mode fields; this method reorders no list then.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {

            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (playerService != null) {

            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // The service list is shuffled only when there is no local list or hasSameOrder
                // reports that its order differs from the local one just shuffled, so a service
                // list whose order already matches keeps it.
                if (playlist == null || (servicePlaylist.hasSameOrder(playlist) == false)) {

                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {

            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist, and the local list's field is set directly; the mode is then drawn, stored and
     * announced the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (playerService != null) {

            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {

            showToast(msg);
        }
    }

    /**
     * Null or empty text shows nothing. The single Toast is created on first use and only has its
     * text replaced afterwards.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(Audio373766.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service by intent; previous and
     * next go to the service only when it holds this list, and otherwise just move the local
     * current row. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {

            return;
        }

        int id = v.getId();

        if (id == R.id.play) {

            // Play does nothing until the service is held. It hands over this list and plays its
            // current index, or 0 without a list; a list with no current row sends -1.
            if (playerService != null) {

                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;

                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

                intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (playerService != null) {

                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {

            if (playerService != null) {

                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {

            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(playerService.getRewindAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null) {

                // Without the service on this list, previous and next only move the list's current
                // index and redraw the rows; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio373766.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(playerService.getSkipAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(Audio373766.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {

            String status = "";

            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                status = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, status);
            }
            else {

                status = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, status);
            }
        }
        else if (id == R.id.indicator_repeat) {

            String status = "";

            // OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS returns to OFF,
            // and the toast names the new mode.
            switch (getRepeatMode()) {

                case OFF:

                    status = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                    break;

                case ONE_TRACK:

                    status = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                    break;

                case ALL_TRACKS:

                    status = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, status);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Listens for the set and error results from SetRingtoneService; registered in onStart and
     * unregistered in onStop.
     */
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
     * Applies service broadcasts to the control strip. Every broadcast is ignored unless the
     * service holds this screen's playlist, so playback of another list does not disturb these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {

                return;
            }

            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);

                switch (state) {

                    // Preparing shows the pause button at once and zeroes progress before any
                    // position exists.
                    case Preparing:

                        if (playerService != null) {

                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTitleBlinker();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing goes through updatePlayerUi, which sets the duration as maximum and
                    // starts the progress loop.
                    case Playing:

                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTitleBlinker();
                        break;

                    // Paused starts the blinking elapsed time; the next Preparing, Playing or
                    // Stopped state stops it through showTitleBlinker.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {

                            titleBlinker.start();
                        }

                        break;

                    case Stopped:

                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTitleBlinker();

                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                            setTrackTitle("");
                        }

                        break;

                    default:

                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are dropped while seekBar is null, for example before
                // updatePlayerUi has looked it up.
                if (seekBar != null) {

                    int ix = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(ix);
                    setCurrentTimeText(TimeFormatter.format(ix));
                }
            }
            else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped blanks the title, unless the title currently reads no_track, in which
                // case the new text replaces it.
                if (nowPlaying == null || nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.no_track);
                }
                else {

                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {

                // Error text replaces the track title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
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
     * Handles results from the playlist manager service. Loaded and expanded lists replace the
     * local playlist, keep the current modes, are synced to the service and shown; a missing saved
     * list triggers an expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String status;

            if ("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old list, before it is replaced: the service is handed the
                // new list later only when it exists and has no playlist or the same one as the
                // old list.
                boolean reload = true;

                if (playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist))) {

                    reload = false;
                }

                // Modes are read before the new list replaces the old and then copied onto it, so
                // a loaded list keeps the user's current modes rather than the ones it was saved
                // with.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist p = Audio373766_PlaylistManager.getLoadedPlaylist();

                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Order: sync the service first so it keeps its current track, then show the
                    // list, which may start a pending auto-play, redraw indicators, save the list
                    // back, hand it to the service again if reload was decided, and refresh the
                    // controls.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (reload) {

                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this list gets the blinking elapsed time again, as on
                    // connection.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {

                        if (titleBlinker != null) {

                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be used, so the list is built anew from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement as PLAYLIST_LOADED, except that the list is not saved from
                // here, since expandPlaylist already asked the manager to save after expanding,
                // and the controls are not refreshed.
                boolean reload = true;

                if (playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist))) {

                    reload = false;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist p = Audio373766_PlaylistManager.getLoadedPlaylist();

                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reload) {

                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // Progress is hidden whether or not a list came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.ERROR".equals(action)) {

                status = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // PlaylistStatus.valueOf throws for an unknown name; only ERROR_EXPANDING has
                    // an effect, hiding the refresh progress.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);

                    switch (stat) {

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

    /**
     * Stops blinking and leaves the elapsed time visible; does nothing until setCurrentTimeText
     * has looked up the time view.
     */
    private void showTitleBlinker() {

        if (titleBlinker != null && statusBlinkView != null) {

            titleBlinker.stop();
            statusBlinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item yet,
     * progressRunning stays true so onCreateOptionsMenu calls this again once it finds the item,
     * and that call sets it back to false.
     */
    private void showRefreshAction() {

        boolean pending;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {

            // The menu item does not exist yet, so show the progress once it is created
            pending = true;
        }

        progressRunning = pending;
    }

    /**
     * Collapses the progress view if the item exists and clears any deferred request.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Delivers a lookup result to the track-info dialog. The pending lookup is cleared at once,
     * and the rest is posted to the handler so the dialogs change on the main thread: the progress
     * dialog is removed, the title and stream statistics go into the trackInfo fields, and
     * DLG_TRACK is shown, which makes onPrepareDialog fill it from them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trk) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DLG_PROGRESS);

                    String title = "";
                    String shouty = "";

                    // Only a non-null result that is not the TrackInfo.empty() instance, compared
                    // by reference, adds the song line and the statistics; anything else shows
                    // just the item title.
                    if (trk != null && trk != TrackInfo.empty()) {

                        String lineSep = System.getProperty("line.separator");

                        if (trk.getSongTitle().length() > 0) {

                            // Example: item title "Radio One" and song title "Tune" give "Radio
                            // One", a blank line, then "Tune", using the platform line separator.
                            title = item.title + lineSep + lineSep + trk.getSongTitle();
                        }
                        else {

                            title = item.title;
                        }

                        // Any non-zero online value picks the online label.
                        int status = trk.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shouty = getString(status) + lineSep +
                                getString(R.string.metadata_current_listeners, trk.currentListeners, trk.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, trk.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, trk.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, trk.bitrate);
                    }
                    else {

                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shouty;
                    // Artist, album and year are blanked, which hides those sections in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml, false for null. For a live stream,
     * false makes onPrepareDialog show empty info instead of starting a lookup.
     */
    private boolean isNewHtml(String html) {

        return (html != null && !html.equals(lastBadHtml));
    }

    // Used by the track-info helpers $17 and $18: drop the pending lookup, refresh the shown
    // dialog from the fields, reset its scroll position.
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Pushes the stored fields into the inflated dialog view through setTrackInfoTexts.
     */
    void refreshTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service gives for it.
     */
    private boolean cachedFileExists(String path) {

        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Builds the row menu with the action in the group id and the row position in the item id,
     * which onContextItemSelected reads back. Track info is offered only when the row has an item,
     * and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {

                // A null item still gets a generic header and the sound and share entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {

                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {

                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {

                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id with the item id as the row. Group 6 starts the track-info lookup, 1
     * to 3 assign sounds, 4 shares, and 11 to 19 play, download, cancel, pause, stop, reset or
     * delete through the player and cache services; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // An item id of -1 names no row, so the superclass handles it.
        if (itemId == -1) {

            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == 6) {

            if (playlist != null) {

                AudioItem selected = playlist.getItem(itemId);

                if (selected != null) {

                    // onPrepareDialog reads pendingItem to start the lookup, so it must be set
                    // before showDialog.
                    pendingItem = selected;
                    showDialog(DLG_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId) {

            case 1:

                if (showRingtoneMenu) {

                    // With settings writable, go straight to the storage permission step;
                    // otherwise open the system settings screen first, and onActivityResult
                    // resumes through applyAfterPermission.
                    if (canWriteSettings()) {

                        applyAfterPermission(1, itemId);
                    }
                    else {

                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:

                if (showNotificationMenu) {

                    if (canWriteSettings()) {

                        applyAfterPermission(2, itemId);
                    }
                    else {

                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:

                if (showAlarmMenu) {

                    if (canWriteSettings()) {

                        applyAfterPermission(3, itemId);
                    }
                    else {

                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:

                if (showShareMenu) {

                    Intent sendIntent = null;

                    if (playlist != null) {

                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null) {

                            // Uses the selected row's item rather than the playing track, and
                            // falls back to the app name when the text is empty.
                            String text = getNowPlayingText(selected);

                            if (text.length() == 0) {

                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {

                        startActivity(sendIntent);
                    }
                }
                break;

            // Download then play: the play intent carries the row, player type 0, the playlist id,
            // the manager's action prefix, the title when present and a PendingIntent that reloads
            // the saved playlist file. Wrapped in a PendingIntent, it goes to the cache service
            // directly when bound, or through a DOWNLOAD start intent with autoplay on.
            case 11:

                if (playlist != null) {

                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator.next.
                        // Intents that differ only in extras would otherwise match an existing
                        // PendingIntent, which keeps its old extras when flags are 0.
                        int requestCode = IdGenerator.next();
                        String title = selected.title;

                        Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {

                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373766_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {

                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio373766_PlaylistManager.createLoadIntent(this, "Audio373766_playlist.json");
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {

                            if (cacheService != null) {

                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            }
                            else {

                                Intent downloadIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: through the bound service, or a DOWNLOAD intent with autoplay off
            // when it is not bound.
            case 12:

                if (playlist != null) {

                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {

                        if (cacheService == null) {

                            Intent downloadIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else {

                            cacheService.downloadItem(selected.uri);
                        }
                    }
                }
                break;

            case 13:

                // Cancelling needs the bound service; there is no start-intent fallback.
                if (playlist != null && cacheService != null) {

                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null) {

                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 14:
            case 15:

                // Groups 14 and 15 both play the row, as a tap would.
                playTrack(itemId);

                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause only when the row is the current track of the service's copy of this
                // playlist; start position and resume are reset first.
                if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    playerService.startPosition = 0;
                    playerService.setResumePending(false);

                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;

            case 17:

                if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    playerService.startPosition = 0;
                    playerService.setResumePending(false);

                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;

            case 18:

                // Resets a row: the current track of this list is sought back to 0 and its cached
                // size set to 0, while any other row only has its cached size reset, and only with
                // a bound cache service. Rows are redrawn when something changed.
                if (playerService != null && playlist != null) {

                    boolean changed = false;

                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        playerService.startPosition = 0;
                        playerService.setResumePending(false);
                        playerService.seekTo(0);

                        if (cacheService != null) {

                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {

                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:

                if (playlist != null) {

                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null) {

                        // Deletion goes through the bound service or, when unbound, a DELETE start
                        // intent.
                        if (cacheService == null) {

                            Intent deleteIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", selected.uri);

                            startService(deleteIntent);
                        }
                        else {

                            cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;

            default:

                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play request and then
     * gets a playlist. An expandable list is requested from the manager unless it is already
     * loading or expanding, while a fixed list is built from the resource arrays at once. If the
     * manager is busy, only the flags are set and progress shown, and the broadcasts deliver the
     * list later.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio373766_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from the music_controls layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {

                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the layout must provide it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {

            themeId = AppInfo.getIndex(this);
        }

        boolean restoringTrackInfo;

        // Restores track-info and title state; a saved pending item means a lookup was running,
        // which also counts as restoring track info.
        if (bundle != null) {

            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {

                restoringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so it survives recreation before the service
            // reconnects.
            statusText = bundle.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);
            }

            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {

            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {

            // A recreated activity keeps only a request not used yet, so the launch request plays once.
            // Any other index is used once the service connects or the list appears.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : bundle.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio373766_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable lists go through the manager: the refresh action is kept and a saved copy
            // is requested, and if none is usable PLAYLIST_NOT_LOADED leads to an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373766_track_types, R.array.Audio373766_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // A saved playlist up to a day old is used unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {

                // A fixed list is built synchronously from the four resource arrays with this
                // screen's id, modes and owner, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio373766/playlist_7";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio373766_track_files,
                        R.array.Audio373766_track_titles, R.array.Audio373766_track_descriptions,
                        R.array.Audio373766_track_types);

                loaded.createMode = Playlist.CreateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {

            // While the manager is busy, a fresh start works out the flags itself and a recreated
            // screen keeps the restored ones; the list arrives later by broadcast.
            if (bundle == null) {

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio373766_track_types, R.array.Audio373766_track_files);
            }

            if (Audio373766_PlaylistManager.isExpanding(this)) {

                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {

            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the title colour from the toolbar theme; onToolbarSwatchReady may apply another
        // one later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK button and cancel both
     * clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops a
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DLG_TRACK:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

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
                break;

            case DLG_PROGRESS: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // With no task yet, cancelling only dismisses; with one, the task is
                        // cancelled, the lookup state cleared and the dialog removed so the next
                        // show builds a fresh one.
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon, or removed; refresh is kept only for
     * expandable lists, and progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }
        }
        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Each time the menu opens, the radio items matching the current shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {

            SubMenu smenu = shuffleModeMenu.getSubMenu();

            if (smenu != null) {

                MenuItem shuffleModeItem = smenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (shuffleModeItem != null) {

                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {

            SubMenu smenu = repeatModeMenu.getSubMenu();

            if (smenu != null) {

                // Preset to the off item, so a mode outside the three cases still checks that
                // item.
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {

                    case OFF:

                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = smenu.findItem(id);

                if (repeatModeItem != null) {

                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items and passes anything left unhandled to the superclass. The shuffle
     * items change the mode but still report unhandled, and the repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        Context context = Audio373766.this;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {

                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {

                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {

                    handled = false;
                }
                break;

            case R.id.goto_current_track:

                Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {

                String text = "";

                // Share text comes from the service's now-playing text, unless it is empty or
                // no_track, plus the URI of a remote current item; failing that, from this list's
                // current item.
                if (playerService != null && playerService.hasTrack() == true) {

                    String title = playerService.getNowPlayingText();

                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {

                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = playerService.getCurrentItem();

                    if (item2 != null && item2.isRemote() == true) {

                        if (text.length() > 0) {

                            text += " ";
                        }

                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {

                    // Use the default prompt for sharing the app

                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
                break;
            }

            case R.id.stop:

                if (playerService != null) {

                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:

                // The scroll position is saved first, so the rebuilt list reopens at the same row
                // through restoreListScroll.
                saveListState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            default:

                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Puts the current list in the manager's static slot and asks it to save the list to the JSON
     * file; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.action.SAVE", null, this, Audio373766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373766_playlist.json");

        Audio373766_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void restoreListScroll() {

        // getPreferences uses a file private to this activity class, separate from the modes file
        // of getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            // Defaults to row 0 when nothing was saved.
            int ix = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(ix);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state and current index, under activity-private keys.
     */
    private void saveListState() {

        if (layoutManager != null) {

            int ix = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (ix == -1) {

                ix = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", ix);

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
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // Retries the content ad in the same container as onCreate.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup, drops the pending item and the service reference, and stops
     * the blinker before the superclass teardown.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        playerService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        saveListState();
        // Paired with onRetainCustomNonConfigurationInstance, which sets it to true.
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For track info, each section's heading, divider and
     * text show only when its field is non-empty, and a missing title shows track_has_no_title.
     * For progress, it starts the lookup that fits the pending item's type, or posts a helper when
     * there is no pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK && this.showingTrackInfo && this.trackInfoView != null) {

            TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);

            if (title != null) {

                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            boolean haveArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);

            if (haveArtist) {

                if (artistHeading != null) {

                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {

                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artist != null) {

                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (artistHeading != null) {

                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {

                    artistLine.setVisibility(View.GONE);
                }

                if (artist != null) {

                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

            if (haveAlbum) {

                if (albumHeading != null) {

                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {

                    albumLine.setVisibility(View.VISIBLE);
                }

                if (album != null) {

                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (albumHeading != null) {

                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {

                    albumLine.setVisibility(View.GONE);
                }

                if (album != null) {

                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);

            if (haveYear) {

                if (yearHeading != null) {

                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {

                    yearLine.setVisibility(View.VISIBLE);
                }

                if (year != null) {

                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (yearHeading != null) {

                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {

                    yearLine.setVisibility(View.GONE);
                }

                if (year != null) {

                    year.setVisibility(View.GONE);
                }
            }

            View shoutyHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutyLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shouty = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            boolean havePosts = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

            if (havePosts) {

                if (shoutyHeading != null) {

                    shoutyHeading.setVisibility(View.VISIBLE);
                }

                if (shoutyLine != null) {

                    shoutyLine.setVisibility(View.VISIBLE);
                }

                if (shouty != null) {

                    shouty.setText(trackInfoShoutcast);
                    shouty.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (shoutyHeading != null) {

                    shoutyHeading.setVisibility(View.GONE);
                }

                if (shoutyLine != null) {

                    shoutyLine.setVisibility(View.GONE);
                }

                if (shouty != null) {

                    shouty.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            boolean haveDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);

            if (haveDescription) {

                if (descriptionHeading != null) {

                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {

                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (description != null) {

                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out the
                    // description; scrolling before layout would have nothing to scroll.
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                    if (scroller != null) {

                        scroller.post(new Runnable() {

                            @Override
                            public void run() {

                                scroller.scrollTo(0, Audio373766.this.trackInfoScrollY);
                            }
                        });

                        return;
                    }
                }
            }
            else {

                if (descriptionHeading != null) {

                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {

                    descriptionLine.setVisibility(View.GONE);
                }

                if (description != null) {

                    description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DLG_PROGRESS) {

            // Read into a local so the callbacks built below keep this item even if pendingItem is
            // cleared meanwhile.
            final AudioItem pending = pendingItem;

            if (pending != null) {

                if (pending.type.isLiveStream() == true) {

                    // A live stream whose URI equals lastBadHtml skips the lookup and shows empty
                    // info.
                    if (isNewHtml(pending.uri)) {

                        final ShoutcastInfoTask.DownloadListener callback = new Audio373766$16(this, pending);
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);

                        // Item and task are stored so cancelling the progress dialog or destroying
                        // the activity can stop the lookup.
                        pendingItem = pending;
                        pendingTask = task;

                        task.execute(new String[]{pending.uri});
                    }
                    else {

                        showTrackInfo(pending, TrackInfo.empty());
                    }
                }
                else {

                    pendingItem = pending;

                    final TrackInfoCallback callback = new Audio373766$17(this, pending);

                    // Bundled assets are opened by path, with the playlist folder in front when it
                    // is set: folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                    if (pending.isAsset()) {

                        final AssetInfoTask task = new AssetInfoTask(callback);

                        pendingTask = task;

                        try {

                            String path = pending.uri;

                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {

                                path = playlist.folder + "/" + path;
                            }

                            // openFd throws for a missing asset and also for one stored compressed
                            // in the package; the catch then clears the lookup and posts a helper
                            // built with the item.
                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex) {

                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {

                                handler.post(new Audio373766$18(this, pending));
                            }
                        }
                    }
                    else {

                        // Any other item is looked up by its URI with a remote info task.
                        final RemoteInfoTask task = new RemoteInfoTask(callback);

                        pendingTask = task;

                        task.execute(new String[]{pending.uri});
                    }
                }
            }
            else {

                if (handler != null) {

                    handler.post(new Audio373766$19(this));
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 come from applyAfterPermission and give the sound type, while the row
     * is the stored requestItemId. A denial or an empty result array, as when the request is
     * interrupted, assigns nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    performSetSound(requestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    performSetSound(requestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    performSetSound(requestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        requestType = -1;
        requestItemId = -1;
    }

    /**
     * For expandable lists only: refreshes ads and reads the manager's stored status. EXPANDED
     * expands again and stops there, SAVED reloads the saved file with the one-day age limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Audio373766_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread, then redraws the rows if
     * anything changed. With the player service held it also starts queued downloads, stops stale
     * playing entries and records the current track's state; without it only cached flags and
     * finished downloads are corrected.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by cacheConnection before execute; all activity state is read through it.
         */
        Audio373766 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object... params) {

            Playlist ownerPlaylist = owner.playlist;
            AudioService playerService = owner.playerService;
            boolean madeChanges = false;

            if (ownerPlaylist != null && owner.cacheService != null) {

                // Both settings are read once per run, so a change during the walk applies only to
                // the next run.
                boolean updateCache = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {

                    boolean isPlayingCurrentList = ownerPlaylist.isSamePlaylist(playerService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in; every use
                    // of isCurrentItem also requires isPlayingCurrentList, so the placeholder
                    // never marks a row.
                    AudioItem current = isPlayingCurrentList ? playerService.getCurrentItem() : AudioItem.empty();

                    // count is taken once; the loop below also stops as soon as the task is
                    // cancelled, as onStop does.
                    int count = ownerPlaylist.size();

                    // Handle download completion, errors, retries, timeouts, etc.

                    for (int i = 0; (i < count && isCancelled() == false); ++i) {

                        AudioItem item = ownerPlaylist.getItem(i);

                        if (item == null) {

                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(current);

                        // Rows without a loaded cache entry skip these fix-ups but still get the
                        // current-track state below.
                        if (owner.cacheService.isLoaded(url)) {

                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            if (cacheItem.cached) {

                                // A cached flag survives only while caching is on and the file is
                                // still on disk.
                                if (!(updateCache && owner.cachedFileExists(url))) {

                                    owner.cacheService.setItemFlag(url, false);
                                    madeChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A finished download becomes cached when caching is on and the
                                // file exists, and otherwise falls back to NONE; both count as a
                                // change.
                                if (updateCache && owner.cachedFileExists(url)) {

                                    owner.cacheService.setItemFlag(url, true);
                                }
                                else {

                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                madeChanges = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued items that are downloadable and not
                            // live streams are started.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {

                                    owner.cacheService.downloadItem(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING entry that is not the service's current
                                // track of this list is set to STOPPED.
                                if (!isPlayingCurrentList || !isCurrentItem) {

                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; any other service state leaves it as it is and does not
                        // count as a change.
                        if (isPlayingCurrentList && isCurrentItem) {

                            CacheItem.CacheState status;

                            if (playerService.isPlaying()) {

                                status = (playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }
                            else if (playerService.isPaused()) {

                                status = CacheItem.CacheState.PAUSED;
                            }
                            else {

                                continue;
                            }

                            owner.cacheService.setItemStatus(url, status);
                            madeChanges = true;
                        }
                    }
                }
                else {

                    // Without the player service, only cached flags and finished downloads are
                    // corrected, by the same rules.
                    int count = ownerPlaylist.size();

                    // Handle download completion, errors, retries, timeouts, etc.

                    for (int i = 0; (i < count && isCancelled() == false); ++i) {

                        AudioItem item = ownerPlaylist.getItem(i);

                        if (item == null) {

                            continue;
                        }

                        String url = item.uri;

                        if (owner.cacheService.isLoaded(url)) {

                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            if (cacheItem.cached) {

                                if (updateCache && owner.cachedFileExists(url)) {

                                    // The cached flag is still valid, so this row is not counted
                                    // as changed.
                                    continue;
                                }

                                owner.cacheService.setItemFlag(url, false);
                            }
                            else {

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                    // Only finished downloads need work here.
                                    continue;
                                }

                                if (updateCache && owner.cachedFileExists(url)) {

                                    owner.cacheService.setItemFlag(url, true);
                                }
                                else {

                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            madeChanges = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {

                AudioCacheService service = owner.cacheService;
            }

            return madeChanges;
        }

        @Override
        protected void onPostExecute(Object result) {

            // doInBackground returns the boxed madeChanges flag, so the cast holds.
            boolean changed = (Boolean)result;

            // A cancelled task, as after onStop, leaves the rows alone.
            if (isCancelled() == false && changed && owner.recyclerView != null) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the auto-play row not yet used, a pending lookup item,
     * track-info dialog contents and flags, refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrackIndex);

        if (this.pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown, so
        // onPrepareDialog can restore it after recreation; otherwise no offset is saved and 0 is
        // read back.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {

                this.trackInfoScrollY = scroller.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once, with the START intent and player type 0, binds the cache
     * service, registers the three receivers with the local broadcast manager when they are not
     * yet registered, and refreshes the controls.
     */
    @Override
    public void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so a bind still waiting for its connection is not repeated.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start and unbound on every stop, so the two calls stay paired; each
        // connection starts a new CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the no-track state; onServiceConnected refreshes
        // again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views, so the
     * next onStart sets everything up again.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio373766_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so later lookups fetch the views again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the strip colour unchanged; the title colour goes to
     * applyThemeColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {

        if (backgroundColor != -1) {

            toolbarSwatchColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {

                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * On return from the write-settings screen, the grant is checked directly instead of through
     * resultCode. If granted and a request is pending, it continues to the storage permission
     * step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:

                boolean canWrite = canWriteSettings();

                if (canWrite) {

                    if (requestType != -1 && requestItemId != -1) {

                        applyAfterPermission(requestType, requestItemId);
                    }
                }
                else {

                    requestType = -1;
                    requestItemId = -1;
                }

                break;

            default:

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Asks the manager to load the saved JSON list, with timeout as the maximum age in
     * milliseconds; onCreate passes 0 while track info is being restored. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeout) {

        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373766.PlaylistManager.action.LOAD", null, this, Audio373766_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373766_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);

        startService(intent);
    }
}
