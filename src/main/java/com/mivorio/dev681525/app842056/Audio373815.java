/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. It keeps downloaded copies in step through a bound AudioCacheService, and mirrors
 * the service's state in a control bar with a seek bar, time labels, a title, play/pause buttons
 * and shuffle/repeat indicators. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Audio373815_PlaylistManager, whose replies arrive as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes this, so the service fields may be null at any time. Repeat and
 * shuffle modes are stored in SharedPreferences and take precedence over the playlist's own
 * values.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this activity to the adapter for row taps and for row context menus.
 */
public class Audio373815 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate and read by CacheSyncTask.onPostExecute and most UI handlers, which call
     * getAdapter() on it to redraw the rows after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set only when playerConnection connects and cleared in onDestroy, so it is null until
     * binding completes; every use checks it first.
     */
    private AudioService audioService;
    private ActionCallback cacheService;
    /**
     * Set when cacheConnection connects; while it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an explicit intent
     * instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The CacheSyncTask started on each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask syncTask;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the text shown instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; together they stop onStart and playTrack from binding twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getIndex, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Starting tint values; applyToolbarColors replaces both, and they colour the playback
     * controls (toolbar colour) and the inactive shuffle/repeat indicators (accent colour).
     */
    private int defaultToolbarColor = 0xDFFFFFFF;
    private int defaultAccentColor = 0xDFFFFFFF;

    /**
     * Holds the pending set-as-sound request across permission dialogs and the system settings
     * screen: the request code (1 ringtone, 2 notification, 3 alarm) and, in
     * pendingPermissionType, the playlist row position; -1 in either means nothing pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * The refresh item found in onCreateOptionsMenu when needRefreshAction is set, otherwise null;
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Maximum age of the saved playlist file in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000,
     * one day. Older files are not used by the playlist manager.
     */
    private static final long AUDIO_LIST_MAX_AGE = 86400000L;

    /**
     * Set true in onRetainCustomNonConfigurationInstance when the activity is torn down for a
     * configuration change, and reset to false in onPause.
     */
    private boolean resumingFromConfigChange;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio373815_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared static helper with the key "material".
        return parentChecker.isReachable(this, "material");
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
        // The audio_main layout must supply the views looked up by id later: recycler,
        // music_controls stub, seekbar, time labels, track title and the control buttons.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the refresh progress should be shown but the options menu item did not exist yet;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Runs off the UI thread to bring cache entries in line with the files on disk and, when the
     * service is bound, with its playback state; it returns true if any row needs redrawing. The
     * activity field must be set before execute, which cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio373815 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {

            // Becomes true as soon as any flag or status changes, and decides in onPostExecute
            // whether the adapter is refreshed.
            boolean updateNeeded = false;
            // The playlist and service are read once here, but the loops below read
            // activity.audioCacheService each time they use it.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                // With storage disabled, every cached file counts as missing below, so cached
                // flags are cleared and DOWNLOADED entries fall back to NONE.
                boolean allowStorage = CacheSettings.isCachingEnabled();
                boolean allowSync = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Playback states are applied only when the service holds this same playlist;
                    // otherwise an empty item is compared against each row, so the current-track
                    // checks below do not pick a row.
                    boolean serviceListIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = serviceListIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every pass so that onStop's cancel(true) ends a
                    // long list early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only entries the cache already knows about are reconciled; unknown
                            // tracks are left alone.
                            if (activity.audioCacheService.isLoaded(fromUri)) {
                                final CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                // Example: an entry flagged as cached whose file was deleted has
                                // its flag cleared and the list is marked for redraw.
                                if (ci.cached) {
                                    boolean exists = allowStorage && activity.isCachedFileExisting(fromUri);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag is either
                                    // promoted to cached when its file exists or reset to NONE;
                                    // either way the row changes.
                                    boolean exists = allowStorage && activity.isCachedFileExisting(fromUri);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                // add new queued items to cache queue
                                final CacheItem.CacheState cacheState = ci.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams.
                                if (allowSync && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on a track that is no longer
                                    // the service's current one is left over from earlier playback
                                    // and is turned into STOPPED.
                                    if (!serviceListIsCurrent || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The steps below set live playback states, which only make sense when
                            // the service is playing this playlist.
                            if (!serviceListIsCurrent) {
                                continue;
                            }
                            if (isCurrent) {
                                // The current row gets STREAMING or PLAYING depending on how the
                                // service is playing it, or PAUSED; a stopped service leaves its
                                // state as set above.
                                if (audioService.isPlaying()) {
                                    // playing - set state
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                }
                                else if (audioService.isPaused()) {
                                    // set state to paused
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no playback service bound, only the file checks run; items that need no
                    // change skip the updateNeeded assignment at the end of the block.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.audioCacheService.isLoaded(fromUri)) {
                                final CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                if (ci.cached) {
                                    boolean exists = allowStorage && activity.isCachedFileExisting(fromUri);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                    }
                                    else {
                                        // Cached with the file present: nothing changed, so
                                        // updateNeeded stays as it was.
                                        continue;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = allowStorage && activity.isCachedFileExisting(fromUri);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    // Other states need a running service to judge them and are
                                    // not touched here.
                                    continue;
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            return updateNeeded;
        }

        @Override
        protected final void onPostExecute(final Boolean updateNeeded) {
            // Runs on the UI thread; all rows are redrawn at once, and only when something changed
            // and the task was not cancelled.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The path comes from the cache service; a null or empty name or an unbound cache service
     * gives false without touching the file system.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that has lost its adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The track-info entry is offered only when the row has an item; a missing item still
            // gets the other entries under a generic header.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio; hasTelephony also treats a missing
        // TelephonyManager as a phone.
        if (showRingtoneItem && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's playlist to the service and starts it at the
                // playlist's current index from position 0; with no playlist the track index sent
                // is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it is asked to rewind; otherwise only the
            // local cursor moves back and the rows are redrawn, and with no playlist a toast is
            // shown.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: skip in the service, or advance the local cursor as a manual
            // advance.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, showing a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
            // each new mode.
            switch (getRepeatMode()) {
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

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position; -1 marks items that did not come from a playlist
        // row and are passed on to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 set the track as a system sound; if system settings are not writable yet,
        // the user is first sent to the write-settings screen, and the group id becomes the
        // request code used through the rest of the permission flow.
        case 1:
            if (showRingtoneItem) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(1, position);
                }
                else {
                    requestWriteSettingsThenSet(1, position);
                }
            }
            break;
        case 2:
            if (showNotificationItem) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(2, position);
                }
                else {
                    requestWriteSettingsThenSet(2, position);
                }
            }
            break;
        case 3:
            if (showAlarmItem) {
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(3, position);
                }
                else {
                    requestWriteSettingsThenSet(3, position);
                }
            }
            break;
        case 4:
            if (showShareItem) {
                // Share builds "listening to" text from the item; an empty text falls back to the
                // app name, and an unreadable item or missing playlist shows an error toast
                // instead.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = listeningToText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        case 6: // show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    // The dialog's onPrepareDialog reads pendingTrack and starts the fetch, so
                    // pendingTrack must be set before this call.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11: // download and play playlist track
            // Download-then-play: a PendingIntent that starts AudioService playing this position
            // is handed to the cache service, to be fired when the download finishes.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, because the
                    // system reuses a PendingIntent whose request code and intent match an
                    // existing one and keeps the old extras.
                    final int requestCode = IdGenerator.next();

                    final Playlist playlist = this.playlist;
                    String title = audioItem.title;

                    // The play intent names the playlist, the manager prefix and a second
                    // PendingIntent that reloads PLAYLIST_FILENAME, so the service can rebuild the
                    // playlist if it is not in memory.
                    Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373815_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio373815_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent playCallback = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playCallback != null) {
                        // The bound cache service is called directly; otherwise the same download
                        // is requested with an intent carrying the autoplay flag and callback.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playCallback);
                        }
                        else {
                            Intent getIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            getIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                            getIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                            getIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", playCallback);
                            startService(getIntent);
                        }
                        sendPlaybackEvent();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // download playlist track
            // Plain download with no autoplay; non-downloadable items and live streams are
            // skipped.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadItem(audioItem.uri);
                    }
                    else {
                        Intent getIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        getIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                        getIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                        startService(getIntent);
                    }
                }
            }
            break;
        case 13: // cancel track download
            // Cancelling needs the bound cache service; without it this entry does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        // Both group ids play the row the same way as a tap.
        case 15: // play playlist track
            playTrack(position);
            sendPlaybackEvent();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause current track
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; the start position and pending resume are cleared first so the
            // track is not resumed later.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 17: // stop current track
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 18: // reset playback position
            // Resetting the current track also seeks the service to 0; for any other row only the
            // cache entry's size value is set to 0. The rows are redrawn if either happened.
            if (audioService != null && playlist != null) {
                boolean needsRefresh = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                    }
                    needsRefresh = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                    needsRefresh = true;
                }
                if (needsRefresh) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // delete track from cache
            // Deletes the cached copy, through the bound service when it is available or through
            // an intent otherwise.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        Intent getIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        getIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                        startService(getIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Handled groups consume the event; unknown groups went to the superclass in the default
        // case.
        return true;
    }

    /**
     * Moves the playlist cursor first so the service receives the right index, then asks the
     * service to play that row from the start. If the service is not bound yet the same intent is
     * used to bind, and playback state is shown once it connects; with a null service only the
     * cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
                startService(playerIntent);
                // Clearing the cached title view makes the next updateSeekBarAndState look it up
                // again and refresh the title text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBarAndState();
                }
            }
        }
    }

    /**
     * Row to start once both the service and the playlist are ready; -1 means none. It comes from
     * the launch intent or saved state and is used and reset by whichever of onServiceConnected or
     * refreshPlaylistView first has both.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, track 0 is played as soon as the service connects or the list is refreshed, then
     * it is reset.
     */
    private boolean reloadPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: controls and the recycler view must exist before saved state is
        // applied and before the playlist source is chosen, since loadHandExpandedPlaylist fills
        // the adapter at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373815_activity_title);

        // init play/pause buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) makes the inflated controls keep the id from the
            // music_controls layout rather than taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        // init recycler view and layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, so layout passes can be skipped on
        // data updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker.
        if (accentColor == -1) {
            accentColor = AppInfo.getIndex(this);
        }
        boolean gettingMetaData = false;

        if (savedInstanceState != null) {
            // A pending track or a visible info dialog marks that track info was in use, which
            // later makes the playlist load accept a saved file of any age.
            gettingMetaData = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingMetaData;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingMetaData = true;
            }
            // restore saved track info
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start; after recreation the saved AutoPlayTrack
        // wins.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;

        // check playlist file
        if (!Audio373815_PlaylistManager.isLoading(this)) {
            // first run of the audio activity - check whether the playlist is expandable
            playlistIsExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio373815_track_types,
                    R.array.Audio373815_track_files);
            // When the manager is not loading, expandability is checked from the resource arrays:
            // an expandable list is loaded from the saved file, and otherwise the list is built
            // directly.
            if (playlistIsExpandable) {
                // playlist needs to be expanded, so enable the refresh button
                needRefreshAction = true;

                // Normally a saved file older than one day is not used; while track info was
                // showing or being fetched the age limit is 0, which accepts any age.
                startPlaylistLoad(!showingTrackInfo && !gettingMetaData ? AUDIO_LIST_MAX_AGE : 0L);
            }
            else {
                // playlist doesn't need to be expanded - just load it
                loadHandExpandedPlaylist();
            }
        }
        else {
            // playlist exists
            if (savedInstanceState == null) {
                // On a fresh start during a manager load, expandability is computed again; after
                // recreation the values restored from the bundle are kept.
                playlistIsExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio373815_track_types,
                        R.array.Audio373815_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion still running keeps the refresh progress visible, or defers it until
            // the menu exists.
            if (Audio373815_PlaylistManager.isExpanding(this)) {
                // playlist is being expanded
                showRefreshAction();
            }
        }

        // set volume to control media streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads go into contentAdLayout here and again in onDelayedAdLoad.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the screen rotation at creation in lastRotation.
            lastRotation = display.getRotation();
        }

        // Starts with theme-based colours; onToolbarSwatchReady applies swatch colours later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ids for the managed dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: the result dialog and the progress
     * dialog shown while info is fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; the saved scroll offset is read
     * from it.
     */
    private View trackInfoView;
    /**
     * True while the result dialog is showing; OK or cancel clears it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the result dialog; each optional one is hidden when empty, and all of them
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched; set before showing the progress dialog, cleared when
     * results arrive, on cancel and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    InfoLoadTask currentTask;

    /**
     * volatile makes a write from another thread visible to isNewStatus on the UI thread. It holds
     * the last stream URL recorded for a status fetch and is saved across recreation.
     */
    volatile String lastBadHtml;

    void clearTrackInfo() {
        // Drops the fetch reference and pending track without cancelling anything.
        currentTask = null;
        pendingTrack = null;
    }

    void refreshTrackInfoViews() {
        // Pushes the current track-info strings into the inflated dialog view.
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void prepareTrackInfoDialog() {
        // Resets the dialog scroll so a newly opened dialog starts at the top.
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated without a parent because the AlertDialog supplies the container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate because the fetch reports no progress, only completion.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling drops the fetch and the pending track. removeDialog discards the
                    // cached dialog, so the next showDialog(DIALOG_GETTING_TRACK_INFO) builds a new
                    // one and starts a new fetch.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:            // track info dialog
            // Does nothing unless track info is meant to be visible and the dialog view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // set title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // show artist, hide if absent
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty value leaves no empty heading behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show album, hide if absent
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show year, hide if absent
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show stream status, hide if absent
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show description, hide if absent
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore saved scroll pos
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling before layout would be clamped to the old, shorter
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {              // getting track info
            // Reads the pending track and starts a fetch that fits its type: stream status, asset
            // metadata or remote metadata.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URL matches lastBadHtml skips the network and shows the
                    // dialog with empty track info.
                    if (isNewStatus(audioItem.uri)) {
                        pendingTrack = audioItem;
                        ShoutcastInfoTask.DownloadListener listener = new Audio373815$16(this, audioItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrack = audioItem;
                    TrackInfoCallback listener = new Audio373815$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            // Asset paths are joined with the playlist folder; for example folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                            // folder uses the uri alone.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened as a file descriptor, the fetch state
                            // is cleared and a runnable is posted to the handler.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio373815$18(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        currentTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no pending track, a runnable is posted to the handler instead of starting a
                // fetch.
                if (handler != null) {
                    handler.post(new Audio373815$19(this));
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * True for a non-null URL that differs from the last recorded one; null counts as not new.
     */
    private boolean isNewStatus(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the dialog switch to the handler, so the views are
     * touched on the UI thread whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is removed, not just dismissed, so the next fetch
                        // builds a new one and reruns onPrepareDialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String shoutcastInfo;
                        // The empty TrackInfo is compared by identity; in that case the title is
                        // the playlist title alone and the status section is hidden.
                        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                            trackInfoTitle = audioItem.title;
                            shoutcastInfo = "";
                        }
                        else {
                            final String LS = System.getProperty("line.separator");
                            if (trackInfo.getSongTitle().length() > 0) {
                                // Example: playlist title "Radio" and song "Tune" give "Radio", a
                                // blank line, then "Tune".
                                trackInfoTitle = audioItem.title + LS + LS + trackInfo.getSongTitle();
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                            }
                            StringBuilder stringBuilder = new StringBuilder();
                            // online != 0 is taken as online; the lines after it add listener
                            // counts and the bitrate, one per line.
                            stringBuilder.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                            stringBuilder.append(LS).append(getString(
                                R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                            stringBuilder.append(LS).append(getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners));
                            stringBuilder.append(LS).append(getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners));
                            stringBuilder.append(LS).append(getString(
                                R.string.metadata_bitrate, trackInfo.bitrate));

                            shoutcastInfo = stringBuilder.toString();
                        }
                        trackInfoShoutcast = shoutcastInfo;
                        // Artist, album and year are cleared, so only the title, status and
                        // playlist description appear.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewStatus(audioItem.uri);
                    }
                });
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's own playlist; in
        // every other case play is shown.
        isPlaying = (isPlaying && isCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true if the service is playing this activity's playlist
    private boolean isCurrentPlaylist() {
        // False whenever the service is not bound or no playlist is loaded; the playlists are
        // compared with isSamePlaylist, not by reference.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String sendPlaybackEvent() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // look for share action
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item must be captured before showRefreshAction, which expands it; a progress
            // request made before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private SharedPreferences getPrefs() {
        // A preferences file named for the activity, holding the repeat and shuffle modes; list
        // scroll state goes in a separate file from getPreferences.
        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keys for the repeat and shuffle modes in getPrefs().
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The playlist file is shared by load, save and expand requests; the two cache files are used
     * when the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio373815_playlist.json";
    private static final String TRACK_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Audio373815_cache.dat";

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean declared;
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            declared = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before re-expanding, so the list can return to it once
            // the new playlist arrives.
            saveListState();
            expandPlaylist();

            sendPlaybackEvent();
            getActivityTitleForAnalytics();
            declared = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat choices need a loaded playlist; without one the item is left to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                declared = true;
            }
            else {
                declared = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                declared = true;
            }
            else {
                declared = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                declared = true;
            }
            else {
                declared = false;
            }
            break;
        case R.id.share:
            String total = "";
            // Prefers the service's now-playing text, ignoring the no_track text, and appends the
            // URI of remote items; otherwise it uses the local current item, and finally the app
            // name.
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    total = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (total.length() > 0) {
                        total = total + " ";
                    }
                    total = total + item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                total = listeningToText(playlist.getCurrentItem());
            }

            if (total.length() == 0) {
                total = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, total);
            startActivity(sendIntent);
            declared = true;
            break;
        case R.id.shuffle_mode_off: // disable shuffle
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            declared = false;
            break;
        case R.id.shuffle_mode_on: // enable shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            declared = false;
            break;
        case R.id.stop: // stop playback
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            declared = true;
            break;
        default:
            declared = false;
            break;
        }

        return declared || super.onOptionsItemSelected(item);
    }

    private void expandPlaylist() {
        // Puts an empty playlist with this id, these modes and this owner class in the manager,
        // then asks the manager to fill it from the four resource arrays and save it to the
        // playlist file. The result arrives as PLAYLIST_EXPANDED, which ends the refresh progress
        // started here.
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373815_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        // Uses the same id string as loadHandExpandedPlaylist.
        expander.id = "Audio373815/playlist_20";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio373815_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373815_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373815_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373815_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373815_track_types);

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void loadHandExpandedPlaylist() {
        // Builds the playlist on this thread from the four resource arrays and shows it at once,
        // without the manager service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio373815/playlist_20";
        Playlist.PlaylistExpander tracksExpander =
            expander.fromResources(
                this,
                R.array.Audio373815_track_files,
                R.array.Audio373815_track_titles,
                R.array.Audio373815_track_descriptions,
                R.array.Audio373815_track_types);
        tracksExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        this.refreshPlaylistView();
    }

    // load and expand playlist
    private void startPlaylistLoad(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.action.LOAD", null, this, Audio373815_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // A saved file older than maxAge milliseconds is not used. With 0, any age is accepted.
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Set from Playlist.isExpandable on the resource arrays and saved with the instance state; it
     * gates reloading in onRestart and saving in onStop.
     */
    boolean playlistIsExpandable;

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart the list is refreshed from the manager's last status: EXPANDED
        // re-expands, SAVED reloads with the one-day limit, and any other status leaves it alone.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio373815_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand and save playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // load and expand playlist
                startPlaylistLoad(AUDIO_LIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List scroll and playback cursor are written on every pause, so they survive the process
        // being killed.
        saveListState();

        resumingFromConfigChange = false;
    }

    @Override
    public void onStop() {
        // Tears down in order: save the playlist unless a save is already running, cancel the
        // cache sync, unbind both services, unregister the receivers, drop cached views and
        // collapse the refresh progress.
        super.onStop();

        if (playlistIsExpandable && !Audio373815_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested also covers a bind that has not connected yet, so the connection is
        // released in that case too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are cleared so the next updateSeekBarAndState looks them up again after
        // a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent =
                new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // register audio service receiver to receive broadcast notifications from audio service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            // The service reports state, title text, position, track and error changes on these
            // actions.
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // register set ringtone receiver to receive broadcast notifications from set ringtone service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // register playlist manager receiver to receive broadcast notifications from playlist manager service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBarAndState();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylist() {
        // Makes this activity's playlist the manager's current one and asks the manager to write
        // it to the playlist file.
        Intent savePlaylistIntent =
            new Intent("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.action.SAVE", null, this, Audio373815_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio373815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save track to get info for, if any
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // save last attempted station url
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset can only be read while the dialog view exists, so it is captured
        // just when the dialog is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // save position of track info text within scroll view
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putString("StatusText", statusText);
    }

    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; a remote item adds a
     * space and its URI. Without a title only the URI is used. The result is always wrapped in the
     * listening_to format.
     */
    private String listeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String classical = audioItem.artist;
                boolean hasComposer = (classical != null && classical.length() > 0);
                final String performer = audioItem.album;
                boolean hasPerformer = (performer != null && performer.length() > 0);
                final String performance = audioItem.year;
                boolean hasPerformance = (performance != null && performance.length() > 0);
                if (hasComposer || hasPerformer || hasPerformance) {
                    text += " (";
                    if (hasComposer) {
                        text += classical;
                        if (hasPerformer) {
                            text += ", " + performer;
                            if (hasPerformance) {
                                text += ", " + performance;
                            }
                        }
                        else if (hasPerformance) {
                            text += ", " + performance;
                        }
                    }
                    else if (hasPerformer) {
                        text += performer;
                        if (hasPerformance) {
                            text += ", " + performance;
                        }
                    }
                    else if (hasPerformance) {
                        text += performance;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                final String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Last text put in the title bar; saved across recreation and compared with the no_track text
     * to decide whether to replace or clear it.
     */
    private String statusText;

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and stops the blinker so neither keeps acting after the
        // activity is gone.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                menuItem = subMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void saveListState() {
        // The first fully visible row is stored; NO_POSITION, as with an empty list or no row
        // fully visible, becomes 0. The playlist's playback state and cursor go into the same
        // file, and commit writes it synchronously.
        if (layoutManager != null) {
            // save current top of list item position
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }
            final SharedPreferences listState = getPreferences(MODE_PRIVATE);
            if (listState != null) {
                SharedPreferences.Editor editor = listState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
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
     * Scrolls to the saved row, or 0 when nothing is saved.
     */
    private void restoreListScroll() {
        // restore top of list position
        SharedPreferences listState = getPreferences(MODE_PRIVATE);
        if (listState != null) {
            int listIndex = listState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * On connect, gets the service, shows its state and agrees on one playlist: an empty service
     * receives ours, and a service already holding the same playlist lends us its instance. Then
     * any pending autoplay or reload starts, and the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get() may yield null, so the later steps check
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBarAndState();
            if (audioService != null && isCurrentPlaylist()) {
                // A paused service on this playlist starts the time blinker straight away.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // paused - start time blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // check service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no playlist exists or service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else {
                    // check contents
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the activity and the service hold the same
                        // Playlist object, so cursor and mode changes on one are seen by the
                        // other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested autoplay row wins over a pending reload; each is reset after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Selects the track cache file and merges entries from the activity cache file before
            // syncing, so the sync task sees the merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(TRACK_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio373815.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * While paused, each tick flips the current-time label between visible and invisible;
     * hideTrackTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Updates the bar and time label once a second and reposts itself only while the service
     * reports playing, so a pause or stop ends the chain; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater =
        new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int secs = audioService.getPosition();
                        if (secs != -1) {
                            seekBar.setProgress(secs);
                            setCurrentTimeText(TimeFormatter.format(secs));
                        }
                        else {
                            seekBar.setProgress(secs);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    private void updateSeekBarAndState() {
        // Looks the seek bar up again each call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only when the service plays this playlist; otherwise every control
            // is reset to its idle state and the rows are redrawn.
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxSecs = audioService.getDuration();
                    seekBar.setMax(maxSecs);
                    // The title is taken from the service only when the view is not cached yet,
                    // nothing has been shown, or the no_track text is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int secs = audioService.getPosition();
                    String position;
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        position = TimeFormatter.format(secs);
                    }
                    else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    maxSecs = audioService.getDuration();
                    setTotalTimeText(maxSecs != -1 ? TimeFormatter.format(maxSecs) : "0:00");
                    if (audioService.isPlaying()) {
                        // schedule progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void hideTrackTitleBlink() {
        // Stops the blinking and makes sure the time label is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up lazily and kept; if the layout lacks it, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so the text is kept across
        // recreation.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. Enum.valueOf throws on
     * a state text that is null or not a PlaybackState name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                // state changed
                String stateText = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Preparing shows pause, ends the blinking and rewinds the bar; Stopped resets the
                // bar and clears a title other than no_track; Paused shows play and starts
                // blinking; Playing runs a full refresh.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    hideTrackTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    hideTrackTitleBlink();

                    // clear title text if needed
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    // show play button
                    updatePlayPauseButtons(false);

                    // start time blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Playing:
                    updateSeekBarAndState();
                    updatePlayPauseButtons(true);

                    // stop time blinker if needed
                    hideTrackTitleBlink();
                    break;
                default:
                    break;
                }

                // react to state change by updating adapter's playable item
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                // update position
                if (seekBar != null) {
                    // Position updates only move the bar and label; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update now playing text
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
                // An empty or missing text means nothing is playing and shows no_track; with the
                // service stopped, a real title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // service is signaling that no track is playing
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // service has stopped playing
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                // react to service error
                String errorText = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                // Service errors are shown in place of the title.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // file saved and ringtone set
            }
            else if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {
                // error
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // saved playlist loaded
                boolean contentsUnchanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // check playlist repeat/shuffle info
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist field is replaced, and saved preferences
                // override whatever the loaded file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio373815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service while keeping the service's current track
                    // where possible.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back with the modes applied, and then hands it to the
                    // service when the service had no playlist or the same one.
                    savePlaylist();
                    if (contentsUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndState();

                    // A service that is paused on this playlist restarts the time blinker.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // paused - start time blinker
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist - expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded
                boolean contentsUnchanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // check playlist repeat/shuffle info
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same adoption as for a loaded playlist, but without saving; the refresh progress
                // ends afterwards even if the manager delivered no playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio373815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (contentsUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev681525.app842056.Audio373815.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text names a PlaylistStatus; only ERROR_EXPANDING needs action,
                // collapsing the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field first and pass it in, so here playlist and newPlaylist are
        // the same object. If the service's list does not match and is not the same playlist, the
        // service keeps its own list. Otherwise its current track is looked up in the new list,
        // first by the old index, then by item, then by URI; for example, a track at index 4
        // before and index 2 now moves the cursor to 2. The service's playback state is copied
        // before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // look up the service's current track in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the
     * scroll. A pending autoplay or reload starts only if the service is stopped, or paused on
     * another playlist; a service paused on this same playlist is left paused.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373815);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // reset list position
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // start playback if it's not started already
                boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!reloadPending) {
                    return;
                }
                boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingNewPlaylist)) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * The saved preference wins; it falls back to the playlist, then the service, then OFF only if
     * no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applies the mode to the service and the playlist, updates the indicator, saves it and
        // shows the toast when text is given.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF is tinted with the accent colour; ONE_TRACK and ALL_TRACKS end up tinted with the
     * toolbar colour, because the filter set after the switch replaces the earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int playbackColor;
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                playbackColor = defaultAccentColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                playbackColor = defaultToolbarColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                playbackColor = defaultToolbarColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(defaultAccentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(playbackColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles the local list at once. The service's list is reshuffled
        // only when there is no local list or hasSameOrder reports a different order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // check playlist order
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only changes its tint to the toolbar colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int playbackColor;
            switch (mode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                playbackColor = defaultAccentColor;
                break;
            case SHUFFLE:
                playbackColor = defaultToolbarColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(defaultAccentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(playbackColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Defaults to the OFF name when nothing is stored; valueOf throws on a stored text that is not
     * a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rule.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    /**
     * Without a menu item the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request so a later menu build does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Records the pending request, then either asks for storage permission (after a rationale
     * dialog when the platform says to show one) or, if it is already granted, sets the sound at
     * once and clears the pending state. The permission request reuses codes 1 to 3 so
     * onRequestPermissionsResult knows the sound type.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        boolean needToRequestWriteExternalStorage =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (needToRequestWriteExternalStorage) {
            // check if permission request should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explicitly request permission
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio373815.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            }
            else {
                // no need to explain - just request permission
                ActivityCompat.requestPermissions(
                    Audio373815.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // has permission so set as ringtone or sound
            switch (requestCode) {
            case 1: // set as ringtone
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // set as notification sound
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // set as alarm sound
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues to the storage step once writing is allowed.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent wsSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        wsSettings.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                        startActivityForResult(wsSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the pending request continues only if settings are
        // now writable; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm for the saved row. A denial does
        // nothing, and the pending state is cleared afterwards for every code.
        switch (requestCode) {
        case 1: // set as ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // set as notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // set as alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private static boolean hasExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 the settings permission is granted at install time, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast; on success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (hasExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // start set ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are named; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int accentSwatchColor) {
        // A toolbar swatch of -1 leaves the control bar background unchanged; the accent swatch is
        // passed on either way.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentSwatchColor);
    }

    private void applyToolbarColors(int accentSwatchColor) {
        // With no accent swatch (-1), the toolbar colour becomes the theme's primary text colour
        // when a toolbar_theme attribute resolves, and otherwise keeps its current value.
        if (accentSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentSwatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultToolbarColor = accentSwatchColor;
            }
        }
        else {
            defaultToolbarColor = accentSwatchColor;
        }

        // get default accent color
        defaultAccentColor = defaultToolbarColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultAccentColor =
                ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    defaultToolbarColor);
        }

        // apply toolbar swatch color to playback buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultAccentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }
    }

    private void showToast(String text) {
        // Empty text shows nothing; the single Toast is created on first use and then reused.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

}
