/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives playback by binding to AudioService and sending
 * it intents. A bound AudioCacheService records download and cache state for each track. Playback
 * progress and state arrive as local broadcasts handled by AudioServiceReceiver, and playlist load
 * or expand results arrive from Audio373792_PlaylistManager through PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, cancels
 * the cache sync, unbinds and unregisters, so service-driven UI updates happen only between those
 * two calls. Shuffle and repeat modes live in shared preferences and are copied into both the
 * local and the service playlist. Context menu entries set a track as a ringtone, notification or
 * alarm sound after permission checks, share it, show its track info in a dialog, or manage its
 * cached copy.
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

/**
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * item-click and context-menu listener, so PlaylistAdapter routes row taps to onItemClick and long
 * presses to onCreateContextMenu.
 */
public class Audio373792 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    /**
     * Id for the managed dialog that shows the collected track fields; showDialog and removeDialog
     * take it, onCreateDialog builds the dialog once and onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id for the indeterminate progress dialog; preparing it in onPrepareDialog is what starts the
     * background fetch for pendingItem.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Handles playback broadcasts from AudioService while registered between onStart and onStop.
     * Every broadcast is ignored unless isPlayingCurrent reports that the service holds this
     * activity's playlist, so playback started from another playlist never moves this seek bar,
     * buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                // STATE carries the name of an enum constant; valueOf throws
                // IllegalArgumentException for a name the enum lacks and NullPointerException when
                // the extra is missing.
                AudioService.PlaybackState sourceState = AudioService.PlaybackState.valueOf(stateName);

                switch (sourceState) {
                    // Stopped resets progress and time to zero and shows the play button. The
                    // title is blanked only when it is not already the no-track text, so a
                    // no-track message survives the stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the pause button before any audio plays and takes the title
                    // straight from the service, while the position is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing reloads duration, position and title through updateTrackUi, which
                    // also starts the once-a-second progress polling.
                    case Playing:
                        updateTrackUi();
                        updateControls(true);
                        stopBlink();

                        break;
                    // Paused blinks the current time through blinkTimer; the blink runs until
                    // stopBlink is reached from a later Stopped, Preparing or Playing broadcast.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show a per-track play indicator, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only once it has been looked up; a position broadcast
                // arriving after onStop cleared seekBar and before updateTrackUi runs again is
                // dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");

                // An empty or missing title shows the no-track text. A non-empty title is blanked
                // while the service is stopped and the shown text is not the no-track text,
                // matching what the Stopped case does.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles results from Audio373792_PlaylistManager. Loaded and expanded playlists are taken
     * from the manager's static current playlist rather than from the intent, and the user's
     * repeat and shuffle modes are written over whatever modes that playlist carried.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // autoPlay is computed before playlist is replaced: it is true when the service
                // has no playlist or already holds the old one, so only playback belonging to this
                // screen is moved onto the new list. When audioService is null it is false, which
                // keeps the later audioService calls from running on null.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the playlist field when no preferences are available.
                Playlist.RepeatMode priorRepeatMode = getRepeatMode();
                Playlist.ShuffleMode priorShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio373792_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;

                    // syncServicePlaylist runs before the list and icons refresh so the new
                    // playlist already carries the service's current index and playback state when
                    // the adapter draws it.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager's SAVE action, which
                    // also makes this playlist the manager's current one.
                    savePlaylistToFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateTrackUi();

                    // updateTrackUi does not start the blink, so a paused track of this playlist
                    // restarts it here, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is built from the resource
                // arrays through expandPlaylist, whose result comes back later as
                // PLAYLIST_EXPANDED or an ERROR status.
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the loaded case, but without a save here, since expandPlaylist
                // already asks the manager to save after expanding, and without the updateTrackUi
                // refresh.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode priorRepeatMode = getRepeatMode();
                Playlist.ShuffleMode priorShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio373792_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is hidden even when the manager has no current playlist, so
                // an expansion that produced nothing cannot leave it running.
                hideRefreshProgress();

            } else if ("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, stopping the spinner that expandPlaylist
                // started; valueOf throws on a status name the enum does not contain.
                String statusName = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean enabled = true;

    /**
     * Static helper shared by every instance of this activity; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state so a rotation keeps the
     * title, and the receivers compare it with the no-track text to decide whether a title may be
     * blanked.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. After onServiceConnected it can be the very object the service
     * plays, so index or mode changes made on it reach the service directly.
     */
    private Playlist playlist;

    /**
     * Cache reconciliation in flight; a new one starts each time the cache service connects, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache state of the playlist's items in line with the files and the audio service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the caller before execute; the task reads the activity's playlist, services and
         * recycler through this reference.
         */
        Audio373792 activity;

        /**
         * Walks every playlist item on the background thread and returns true when any cache flag
         * or state was written, so onPostExecute can skip a redundant redraw. It reads activity
         * fields without locking and stops early once cancelled, returning whatever changes it
         * made so far.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a setting changed during a run applies
                // from the next sync.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no entry in this list counts as the current one and all playing indicators
                    // here get reset.
                    boolean isPlayingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = currentPlaylist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Items the cache service has not loaded skip the cache checks but still
                        // receive the playing-state update after this block.
                        if (activity.cacheService.isLoaded(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);

                            if (cacheItem.cached) {
                                // item is pinned - verify the file still exists
                                boolean exists = cacheEnabled && activity.isCachedFile(fileName);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item whose file is present becomes pinned; if its
                                // file is gone, or caching is off, it returns to NONE. Either way
                                // the row must redraw, so changed is set in both branches.
                                boolean exists = cacheEnabled && activity.isCachedFile(fileName);
                                if (exists) {
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items start downloading, except live
                            // streams and items not marked downloadable, which stay queued.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isCurrentItem)) {
                                // Any item still marked playing or streaming that is not the
                                // service's current item of this playlist is set to STOPPED,
                                // clearing an indicator left over from an earlier track.
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;

                            }
                        }

                        // The current item's state comes from the live service last, so it
                        // overrides a STOPPED or NONE written above in the same pass. A current
                        // track that is neither playing nor paused keeps whatever state it already
                        // had.
                        if (isPlayingCurrent && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // AudioService is not connected, so sync everything except playing info.

                    int size = currentPlaylist.size();
                    // Mirrors the loop above without the auto-download, playing-state and
                    // current-item steps, since none of them can be decided without the service.
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.uri;

                        if (activity.cacheService.isLoaded(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);

                            if (cacheItem.cached) {
                                // item is pinned - verify the file still exists
                                boolean exists = cacheEnabled && activity.isCachedFile(fileName);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(fileName, false);
                                } else {
                                    // A pinned item whose file still exists needs no write, so it
                                    // skips setting changed.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.isCachedFile(fileName);
                                if (exists) {
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Items that are neither pinned nor downloaded are left alone and
                                // do not count as a change.
                                continue;
                            }

                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        /**
         * Runs on the main thread; a cancelled task never redraws, and a run that wrote nothing
         * skips notifyDataSetChanged.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Track-info fetch in flight, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity still
     * has the item and onCreate treats it as track info being restored.
     */
    AudioItem pendingItem;
    /**
     * URL that isNewHtml compares against: a live stream whose URL equals it skips the network
     * fetch and shows info without stream details. Saved and restored with the instance state;
     * volatile so a write from another thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; onStart checks it together with serviceBound so
     * only one bind request is outstanding.
     */
    private boolean serviceBinding = false;
    private boolean retaining = false;

    /**
     * View inflated for the track-info dialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved on recreation and reapplied by onPrepareDialog
     * after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Switches for the context menu and share action; the ringtone entry additionally needs
     * hasPhone. All start true and nothing in this class changes them.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, and null when the
     * menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before refreshItem existed; onCreateOptionsMenu then shows
     * the spinner. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources are expanded by the playlist manager instead of being built
     * directly; it decides whether onStop saves and whether onRestart refreshes.
     */
    private boolean playlistExpandable;

    // pending request code - for storage permission
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending request applies to; both pending values go back to -1 once the
     * request is served, refused or cancelled.
     */
    private int pendingItemId = -1;
    // end pending request code

    int fallbackTitleId = -1;

    /**
     * Track index to start once both playlist and service are ready, or -1. Taken from the
     * launching intent only on a fresh start, otherwise restored from the bundle;
     * onServiceConnected or updateList clear it once used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A picked color of -1 keeps the previous toolbar color and leaves the control bar background
     * alone. onToolbarColor passes through to applyColors, where -1 makes it derive the icon color
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int pickedColor, int onToolbarColor) {
        if (pickedColor != -1) {
            toolbarColor = pickedColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(onToolbarColor);
    }
    /**
     * Last picked toolbar color, also used as the control bar background.
     */
    private int toolbarColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373792_activity_title);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. The code and item are stored
     * first so the permission result or the rationale dialog can finish the job later; when
     * storage write permission is already held, setAsSound runs at once and the pending values are
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, final int whichAudioItem) {

        pendingRequestCode = requestCode;
        pendingItemId = whichAudioItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // should explain why we need the permission and ask again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button retries with the stored code; the same listener
                        // serves the negative button, which drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // retry permission request
                                ActivityCompat.requestPermissions(Audio373792.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap cancels the dialog and drops the request just like the
                // negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                // The permission request is sent only from the dialog's positive button, so the
                // direct request below must be skipped.
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // Codes outside 1 to 3 do nothing here but still clear the pending values.
            switch (requestCode) {
                case 1:
                    setAsSound(whichAudioItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(whichAudioItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(whichAudioItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds; callers pass 86400000, which is one day, or 0 from onCreate while track
     * info is restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long whichMillisecsAgo) {
        Intent loadIntent = new Intent("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.action.LOAD", null, this, Audio373792_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373792_playlist.json");
        loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", whichMillisecsAgo);

        startService(loadIntent);
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when isPlaying is
     * true and the service holds this playlist, so a call with isPlaying true while another
     * playlist plays still shows play.
     */
    private void updateControls(boolean isPlaying) {

        // Make play/pause button mutually exclusive
        boolean showPause = isPlaying && isPlayingCurrent() ? true : false;

        // Update play button
        if (playButton == null) {
            // Looked up on first use and cached in the field; a layout without the button leaves
            // both the field and the visibility untouched.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Stops the paused blink and forces the time visible, because the timer may have stopped
     * during an invisible phase. It does nothing unless both the timer and the view exist.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up and caches the view on first use; a layout without it makes the call a no-op.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, live streams and phone
     * hardware for ringtones, showing a toast for each failure. Otherwise it hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService, whose result broadcasts
     * go to SetRingtoneReceiver.
     */
    private void setAsSound(int whichAudioItem, int soundType) {

        if (isExternalStorageMounted()) {
            Playlist localPlaylist = playlist;
            if (localPlaylist != null) {

                AudioItem item = null;
                // An out-of-range index, such as one chosen before the list was replaced, leaves
                // item null and shows the selection error.
                if (localPlaylist.isValidIndex(whichAudioItem)) {
                    item = localPlaylist.getItem(whichAudioItem);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent setRingIntent = new Intent(this, SetRingtoneService.class);

                        setRingIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
                        setRingIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
                        setRingIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(setRingIntent);

                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case  RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Always yields audio_event, built from the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Controls cached by the lazy lookups; titleView and seekBar are cleared in onStop, and
     * titleView also after a track starts, so they are found again and the title is reloaded.
     */
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;

    private ActionCallback actionCallback;
    /**
     * True while the cache service is bound.
     */
    private boolean cacheBound;
    /**
     * Set on connect and used by CacheSyncTask and the context-menu cache actions; while it is
     * null, those actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * When true, track 0 is played once both service and playlist are ready; onServiceConnected
     * and updateList clear it after use, and onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Connection to AudioService. The binder is a ServiceBinder holding a reference to the
     * service, and the service object is taken from it directly rather than through an interface.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();

            serviceBound = true;

            // The UI is rebuilt from the service's state as soon as it is available.
            updateTrackUi();

            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no playlist or an empty one, it takes this screen's list. If it
            // already holds the same playlist, this screen adopts the service's object, with its
            // current index and state, and hands it to the adapter. A different playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested track plays first; otherwise a pending refresh starts track 0. Both
                // requests are cleared afterwards so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are refreshed even when no playlist exists yet, using the stored or default
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at its shared data file, this screen's cache file is
     * merged in, and a fresh CacheSyncTask reconciles the list; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio373792_cache.dat");
            // A new task is created on every connect because an AsyncTask instance can execute
            // only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio373792.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            actionCallback = null;
        }
    };


    /**
     * Polls the service once a second while it is playing; the loop ends by itself when playback
     * stops or the seek bar is gone, and updateTrackUi starts it again. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Toggles the current time between visible and invisible on each tick, producing the paused
     * blink; the Paused broadcast starts it, and stopBlink and onDestroy stop it.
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
     * Phase applied on the next tick; starting false, the first tick hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field setup on the main thread, so runnables posted from background task
     * callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Bound AudioService, set in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;

    /**
     * Tints for the control bar, replaced by applyColors; the active color covers buttons and
     * text, the inactive color covers shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * With -1 the icon color is taken from the primary text color of the toolbar theme, when that
     * theme attribute resolves; otherwise the given color is used as it stands. The inactive color
     * becomes the theme's secondary text color, derived from the active one.
     */
    private void applyColors(int onToolbarColor) {

        if (onToolbarColor == -1) {
            // find a color for contrast in the icon button states
            int toolbarColorTheme = ThemeUtils.resolveResourceId(Audio373792.this, R.attr.toolbar_theme);
            if (toolbarColorTheme != 0) {
                int buttonColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarColorTheme));
                onToolbarColor = buttonColor;
                activeColor = onToolbarColor;
            }
        } else {
            activeColor = onToolbarColor;
        }

        // inactiveColor starts equal to activeColor, so without a toolbar theme the on and off
        // states of shuffle and repeat look the same.
        inactiveColor = activeColor;
        int toolbarColorTheme2 = ThemeUtils.resolveResourceId(Audio373792.this, R.attr.toolbar_theme);
        if (toolbarColorTheme2 != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarColorTheme2), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }

    }

    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Reuses one Toast so quick repeated mode changes replace the message instead of queueing
     * several toasts. Null or empty messages show nothing.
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
     * Asks the user to open the system write-settings screen for this package; the result returns
     * to onActivityResult under request code 50, which resumes the stored request. Any other
     * button or a cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                final int whichAudioItem) {

        pendingRequestCode = requestCode;
        pendingItemId = whichAudioItem;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // If the SDK version is < 23, then we'd handle permission in the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service maps the name to.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Sets up the control bar and list, restores saved state, then either starts an asynchronous
     * load of an expandable playlist or builds a fixed playlist from resource arrays at once.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373792_activity_title);

        // force the music_controls layout to be inflated if it hasn't yet so we can find the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep its own root id instead of taking
            // the stub's id.
            stub.setInflatedId(-1);

            View view = stub.inflate();
            if (view == null) {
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

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Obtain a reference to the recycler
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The recycler's own size does not depend on its content, which lets adapter updates skip
        // a full relayout.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Index AppInfo uses for the app name that share texts fall back to.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppInfo.getIndex(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring track info that was being shown or fetched changes the age limit passed to
            // the load below.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch in progress at save time also counts as restoring track info, so the
            // playlist load below uses an age limit of 0 as well.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored at once, before any service connection can replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // Get values from the intent
        Intent intent = getIntent();
        // The intent's track request is read only on a fresh start; after recreation the saved
        // value wins, even -1, so a request already used is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If the manager is already loading, its broadcast will deliver the playlist, so no second
        // load is started.
        if (!Audio373792_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio373792_track_types,
                    R.array.Audio373792_track_files);

            // If we can expand the playlist, we need a refresh action
            if (playlistExpandable) {

                // The refresh item stays in the menu, and the saved playlist is loaded with a
                // one-day age limit, or with 0 while track info is shown or being restored.
                needRefreshAction = true;

                // Check to see if we should re-load the playlist, then trigger the load
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            } else {

                // A fixed playlist is built straight from the four resource arrays with the saved
                // modes and shown without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio373792/playlist_15";
                expander = expander.fromResources(this,
                                R.array.Audio373792_track_files,
                                R.array.Audio373792_track_titles,
                                R.array.Audio373792_track_descriptions,
                                R.array.Audio373792_track_types);
                expander.createMode = Playlist.CreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                updateList();

            }

        } else {
            // After recreation these flags come from the bundle; on a fresh start they are
            // computed here while the manager's load is still running.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio373792_track_types,
                        R.array.Audio373792_track_files);
            }

            // A running expansion shows the spinner, or marks it to start once the menu exists.
            if (Audio373792_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the icon color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds each managed dialog once; Android reuses it until removeDialog is called, and
     * onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;

        switch(id) {
            case DIALOG_TRACK_INFO:

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, confirmListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_GETTING_INFO:

                // Cancelling this dialog cancels the running fetch, clears pendingItem so it is
                // not saved, and removes the dialog so it is rebuilt and prepared again next time.
                // With no task set, cancelling does nothing further.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                };

                progress.setOnCancelListener(listener);

                ret = progress;

                break;

            default:
                ret = super.onCreateDialog(id);
        }

        return ret;
    }

    /**
     * Drops the running fetch and its item without cancelling the task.
     */
    static void clearTrackInfo(Audio373792 a) {
        a.infoTask = null;
        a.pendingItem = null;
    }

    /**
     * Pushes the stored track-info strings into the dialog view through setTrackInfoTexts.
     */
    static void refreshTrackInfoViews(Audio373792 a) {
        setTrackInfoTexts(a.trackInfoView, a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription);
    }

    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio373792 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Called when a fetch ends: it clears the fetch state at once and posts the dialog work to the
     * main thread, where the progress dialog is removed, the text fields are filled and the info
     * dialog is shown. A null or empty TrackInfo keeps only the item title and description.
     */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {

        final AudioItem theItem = item;
        final TrackInfo theInfo = trackInfo;

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                                  @Override
                                  public void run() {

                                      removeDialog(DIALOG_GETTING_INFO);

                                      // With stream info, the title becomes the item title, a
                                      // blank line and the current song title, and the stream text
                                      // lists online status, listeners, peak, maximum and bitrate
                                      // on separate lines; for example title Radio and song Tune
                                      // give Radio, a blank line, then Tune.
                                      if (theInfo != null && theInfo != TrackInfo.empty()) {
                                          String lineSeparator = System.getProperty("line.separator");

                                          trackInfoTitle = theInfo.getSongTitle().length() > 0 ? theItem.title + lineSeparator + lineSeparator + theInfo.getSongTitle() : theItem.title;
                                          trackInfoShoutcast = getString(theInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                                  + getString(R.string.metadata_current_listeners, theInfo.currentListeners, theInfo.uniqueListeners) + lineSeparator
                                                  + getString(R.string.metadata_peak_listeners, theInfo.peakListeners) + lineSeparator
                                                  + getString(R.string.metadata_max_listeners, theInfo.maxListeners) + lineSeparator
                                                  + getString(R.string.metadata_bitrate, theInfo.bitrate);

                                      } else {
                                          trackInfoTitle = theItem.title;
                                          trackInfoShoutcast = "";
                                      }
                                      // Artist, album and year are always emptied here, so
                                      // onPrepareDialog hides those sections.
                                      trackInfoArtist = "";
                                      trackInfoAlbum = "";
                                      trackInfoYear = "";
                                      trackInfoDescription = theItem.description;

                                      trackInfoScrollY = 0;

                                      showingTrackInfo = true;
                                      showDialog(DIALOG_TRACK_INFO);

                                      isNewHtml(theItem.uri);
                                  }
                              }

            );
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the info dialog from the stored fields on each show, or, for the progress dialog,
     * starts the fetch that will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:

                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise; an empty title shows a placeholder
                // string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrollTo clamps to the current content height, which before layout
                            // could still be that of the old text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:

                // The task depends on the item: live streams use ShoutcastInfoTask unless the URL
                // matches lastBadHtml, assets read tags from the packaged file, and anything else
                // goes through RemoteInfoTask. Each listener receives the item so the result can
                // be shown for it.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.DownloadListener listener = new Audio373792$16(this, item);

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});

                        } else {
                            // Skips the fetch and shows the dialog without stream details.
                            showTrackInfo(item, TrackInfo.empty());
                        }

                    } else {
                        pendingItem = item;
                        TrackInfoCallback tagListener = new Audio373792$17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset inside the playlist folder is opened as folder/uri; a
                                // missing or empty folder opens the uri as given.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {

                                    handler.post(new Audio373792$18(this, item));
                                }
                            }

                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }

                } else if (handler != null) {

                    // Without a pending item no task starts, and a runnable is posted to the
                    // handler instead.
                    handler.post(new Audio373792$19(this));
                }

                break;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen; if the permission is now granted,
     * the stored request is retried through setSoundWithPermission, which may still ask for
     * storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 finish the sound request for the stored item when the first result is granted;
     * an empty result array counts as a refusal. The pending values are cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list scroll and track position are written on every pause, so restoreListPosition can
     * return to them later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retaining = false;
    }

    /**
     * When returning to a stopped screen with an expandable playlist, the manager's stored status
     * decides the refresh: EXPANDED expands again, SAVED reloads the file with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            switch (Audio373792_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylistIfStale(86400000L);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the info dialog state, the pending fetch, the refresh flags and the title for
     * onCreate. The scroll offset is written only while the info dialog is shown with its view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio and cache services and registers the three receivers; each receiver is
     * registered only while its field is null, matching onStop, which unregisters and clears it.
     * The UI is then refreshed from whichever service instance is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first connection is pending. Both
        // flags are reset in onStop.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

            // onCreate is automatically called if the service is not yet created
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, unlike the audio service, and unbound on
        // every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The local broadcast manager delivers only broadcasts sent inside this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService keeps its last value across a stop, so the UI can show that service's state
        // before the new connection arrives.
        updateTrackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the receivers. titleView and seekBar are cleared so
     * the next start looks them up again, and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio373792_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {

            // Now we're going to unbind from the service
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running info fetch and stops the blink timer, so neither keeps working for an
     * activity that is gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }
    /**
     * The share item is shown as an action with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and is then stored for
     * showRefreshProgress. The superclass overload finishes the menu with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {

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

            refreshItem = menu.findItem(R.id.refresh);

            // If we were asked to display progress, an expansion is still in progress
            if (startProgressWhenReady) {

                showRefreshProgress();
            }

        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Repeat entries need a playlist; shuffle entries always apply. Both write the mode to
     * preferences. ret stays false for the shuffle entries, so the superclass is also offered
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action as an intent rather than a
                // direct call on the bound object.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ret = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a notice toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateList can restore it once the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;
            case R.id.share:

                // Share text prefers the service's now-playing text, followed by the item's URI
                // for a remote item. Without a service track it uses the current playlist item
                // through listeningToText, and when both give nothing it names the app.
                String textValue = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textValue = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (textValue.length() > 0) {
                            textValue += " ";
                        }
                        textValue += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    textValue = listeningToText(playlist.getCurrentItem());

                }

                if (textValue.length() == 0) {
                    textValue = getString(R.string.listening_to, AppInfo.getAppName(Audio373792.this, fallbackTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textValue);
                startActivity(shareIntent);

                ret = true;
                break;
        }

        // Entries handled here return true; anything else falls through to the superclass.
        if (ret || super.onOptionsItemSelected(item)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ALL_TRACKS or
     * ONE_TRACK checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode mode;
        MenuItem subitem;
        SubMenu submenu;
        int id;

        subitem = menu.findItem(R.id.shuffle_mode);
        if (subitem != null) {
            submenu = subitem.getSubMenu();
            if (submenu != null) {
                id = R.id.shuffle_mode_on;
                mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode;

        subitem = menu.findItem(R.id.repeat_mode);
        if (subitem != null) {
            submenu = subitem.getSubMenu();
            if (submenu != null) {
                id = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the control bar buttons. Play hands this playlist to the service and starts its
     * current index; prev and next rewind or skip in the service when it holds this playlist,
     * otherwise they only move the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so play starts from
                    // this screen's list even if another list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist sends index 0.
                    playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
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
                if (isPlayingCurrent()) {

                    // isPlayingCurrent already proved audioService non-null here.
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    // Without playback the selection moves locally, and the rows redraw to show
                    // the new current track.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {

                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }

            }
        }
    }

    /**
     * A tap starts that track through playTrack, which also binds the service when it is not bound
     * yet.
     */
    @Override
    public final void onItemClick(int whichPosition) {
        if (whichPosition >= 0) {  // -1 means not returned by getAdapterPosition
            playTrack(whichPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action code and the adapter position as the item id,
     * which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid position builds no menu; a null item at a valid position gets a generic
     * header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int adapterPosition) {

        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);

            // build the context menu
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasPhone()) {
                contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager phoneService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shared storage passes only in the mounted state, so a read-only mount fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the action from the group id and the playlist index from the item id. Codes 1 to 3 go
     * through the write-settings check, then storage permission, then setAsSound; groups 4 to 19
     * act directly on the item, the service or the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;

        int whichAudioItem = item.getItemId();
        if (whichAudioItem != -1) {

            // Assume the context data is a playlist index
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, whichAudioItem);
                        } else {
                            requestWriteSettingsPermission(1, whichAudioItem);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, whichAudioItem);
                        } else {
                            requestWriteSettingsPermission(2, whichAudioItem);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, whichAudioItem);
                        } else {
                            requestWriteSettingsPermission(3, whichAudioItem);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        shareIntent = null;

                        Playlist localPlaylist = playlist;
                        if (localPlaylist != null) {
                            AudioItem share = localPlaylist.getItem(whichAudioItem);
                            if (share != null) {
                                String textValue = listeningToText(share);
                                if (textValue.length() == 0) {
                                    textValue = getString(R.string.listening_to, AppInfo.getAppName(Audio373792.this, fallbackTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textValue);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    Playlist infoPlaylist = playlist;
                    if (infoPlaylist != null) {
                        AudioItem info = infoPlaylist.getItem(whichAudioItem);
                        if (info != null) {
                            // The item is stored first because preparing the progress dialog reads
                            // pendingItem to start the fetch.
                            pendingItem = info;

                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Downloads a downloadable non-live item and plays it when done: the cache service
                // receives a PendingIntent that sends AudioService a PLAY intent with this index,
                // playlist id and title, plus a nested PendingIntent that reloads the saved
                // playlist. Each PendingIntent gets its own request code from IdGenerator so an
                // older one is not reused.
                case 11:
                    Playlist downloadPlaylist = playlist;
                    if (downloadPlaylist != null) {
                        AudioItem download = downloadPlaylist.getItem(whichAudioItem);
                        if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                            int key = IdGenerator.next();

                            Playlist addPlaylist = playlist;
                            String playerName = download.title;

                            Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", whichAudioItem);
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                            if (addPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", addPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373792_PlaylistManager.getPrefix());

                            if (playerName != null && !playerName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", playerName);
                            }

                            Intent loadIntent = Audio373792_PlaylistManager.createLoadIntent(this, "Audio373792_playlist.json");
                            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, key, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent to
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(download.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", download.uri);
                                    cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent, again only for downloadable non-live items.
                case 12:
                    Playlist cachePlaylist = playlist;
                    if (cachePlaylist != null) {
                        AudioItem download = cachePlaylist.getItem(whichAudioItem);
                        if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(download.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", download.uri);
                                cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    Playlist removePlaylist = playlist;
                    if (removePlaylist != null && cacheService != null) {
                        AudioItem remove = removePlaylist.getItem(whichAudioItem);
                        if (remove != null) {
                            cacheService.cancelDownload(remove.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the service is
                // not bound.
                case 19:
                    Playlist deletePlaylist = playlist;
                    if (deletePlaylist != null) {
                        AudioItem delete = deletePlaylist.getItem(whichAudioItem);
                        if (delete != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(delete.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", delete.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Both 14 and 15 start the chosen track.
                case 14:
                    playTrack(whichAudioItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(whichAudioItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here and stop in case 17 act only when the service holds this playlist and
                // the chosen row is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(whichAudioItem)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(whichAudioItem)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Restarts the current track from 0 and clears its recorded size in the cache; for
                // any other track only the recorded size is cleared, which needs the cache
                // service. The list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(whichAudioItem)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(whichAudioItem), 0);
                            }

                            needsUpdate = true;
                        } else if (cacheService != null) {
                            // If we're not currently playing this track, clear the 'streaming' progress here.
                            cacheService.setItemSize(playlist.getItemUri(whichAudioItem), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Unknown groups, and items whose id is -1, go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds share text: the title followed by artist, album and year in parentheses, comma
     * separated and skipping empty parts, then the URI for remote items. For example title A,
     * artist B and album C give A (B, C). Without a title the URI is used; a null item gives an
     * empty inner text, still wrapped in the listening-to string.
     */
    private String listeningToText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = name + " (";

                    if (haveArtist) {

                        nowPlaying += artist;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (haveAlbum) {

                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (haveYear) {

                        nowPlaying += year;

                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = name;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; the result is null only when
     * getPrefs returns null. valueOf throws if the stored name no longer matches a constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins; only without preferences does it fall back to the playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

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
     * Reads the stored repeat mode name, defaulting to OFF; null only when getPrefs returns null,
     * and valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same precedence as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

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
     * Sequential resets the icon and uses the inactive tint; shuffle keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint. The final setColorFilter sets the tint for each of the three named
     * modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local and service playlists, shuffling each when switching on, then
     * updates the icon, stores the name under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder reports a different
                // order, so a shared object is not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode while the local playlist field is set directly;
     * the name is stored under REPEAT_MODE and the message shown if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gives the service newPlaylist while keeping its position: when the service holds a different
     * copy of the same playlist, the index of the service's current item is carried into
     * newPlaylist. A service playlist that is a different playlist altogether makes the method
     * return without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is kept when it points at the item being
                    // played; otherwise that item is looked up in newPlaylist, first as an item
                    // and then by URI. For example, service index -1 while playing X, with X at
                    // position 2 of newPlaylist, gives index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that found nothing (-1) or an out-of-range index leaves
                    // newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so the rows draw the right play
                // indicator.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The same listener receives both OK and Cancel, so it must tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        // handle the back button
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Sets the local index, then starts the track in the service only if the adapter has an item
     * at that position and the service is known. If the service is not bound, it binds with the
     * play intent and onServiceConnected refreshes the UI; otherwise the UI refreshes now.
     */
    private void playTrack(int currentTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem element = null;

        if (adapter != null) {
            element = adapter.getItem(currentTrack);
        }

        if (element != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", currentTrack);
            startService(playIntent);

            // Clearing titleView makes updateTrackUi take the new title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateTrackUi();
            }
        }
    }
    /**
     * Publishes a playlist built with this screen's id and modes as the manager's current
     * playlist, then asks the manager to expand the four resource arrays and save the playlist
     * file. The result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373792_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio373792/playlist_15";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio373792_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373792_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373792_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373792_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373792_track_types);

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373792_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }
    /**
     * The manager saves whatever playlist is its current one, so this screen's playlist is set as
     * current just before the SAVE intent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373792.PlaylistManager.action.SAVE", null, this, Audio373792_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373792_playlist.json");

        Audio373792_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll, then, if
     * the service is known, serves a pending track request.
     */
    private void updateList() {

        if (recyclerView == null) {
            return;
        }

        // Create an adapter and fill the list
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373792);
            recyclerView.setAdapter(adapter);
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track plays only while the service is stopped, or is paused on another
            // playlist. The request is dropped either way.
            if (autoPlayTrack >= 0) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // For example, with autoPlayTrack 3 and the service paused on another playlist,
                // track 3 plays; paused on this playlist, nothing plays but the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // We must be explicitly told to start with a specific track
                autoPlayTrack = -1;

            } else if (pendingRefresh) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

            } else {
                // Nothing was requested, so the flags are left as they are.
                return;
            }

            pendingRefresh = false;
        }
    }
    /**
     * Rebuilds the control bar from the service. When the service is unknown or holds another
     * playlist, it shows a disabled seek bar, zero times and the no-track title. Otherwise it sets
     * the seek range from the duration, the current position and both times, the title if none is
     * shown, starts the progress polling while playing, and attaches the seek listener.
     */
    private void updateTrackUi() {

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService == null || !isPlayingCurrent()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // This clears the play/stop indicator...
                    adapter.notifyDataSetChanged();
                }

            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown one only when no title view is cached,
                    // no text was set, or the no-track text is showing, so an error message set by
                    // a broadcast stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);

                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        timeString = TimeFormatter.format(seekPosition);

                    } else {
                        timeString = "0:00";
                    }

                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the polling loop in progressUpdater, which reposts itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only user drags seek, and only while
                // the service holds this playlist, but the time label follows the drag either way.
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekListener);

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * True when the service is known and its playlist is this screen's playlist, whether playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Expands the refresh action view as a spinner, or defers it through startProgressWhenReady
     * until onCreateOptionsMenu stores refreshItem.
     */
    private void showRefreshProgress() {

        if (refreshItem == null) {
            // refreshItem is only available if needRefreshAction is set to true
            startProgressWhenReady = true;
        } else {
            MenuItem refreshItem = this.refreshItem;

            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;

        }
    }

    /**
     * Collapses the spinner and also drops any deferred start.
     */
    private void hideRefreshProgress() {
        // Stop the progress indicator
        if (refreshItem != null) {
            MenuItem refreshItem = this.refreshItem;

            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Scrolls back to the stored row, 0 when none was stored.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Mode preferences live in a named file, separate from the getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
    }
}
