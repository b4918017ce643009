/*
 * Shows one audio playlist as a list with transport, shuffle and repeat controls, playing tracks
 * through a bound audio service and caching files through a bound cache service. A separate
 * playlist manager service loads, expands or saves the list, passing it back through a static
 * holder and local broadcasts that the inner receivers turn into view and service updates.
 * onCreate starts a load or builds the list from resources, onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so the service fields are
 * checked for null throughout. Long-pressing a track offers track info, sharing, caching and
 * setting it as a system sound.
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
import android.content.res.Resources;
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
 * List Audio
 */
public class Audio373816 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Listens for broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns audio service broadcasts into view updates; every action is dropped while the
         * service is not playing this activity's playlist, so another list's playback does not
         * move this screen's seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // make sure user is still interested
            if(!isPlayingPlaylist()) {
                return;
            }

            // The state extra must hold the exact name of a PlaybackState constant, because
            // valueOf picks the branch from it.
            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button shown, any pause blink stopped, and the position reset to 0 and
                    // "0:00" until POSITION_CHANGED or updateSeekBar reports real values.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar rereads duration and position from the service and
                        // schedules the once-a-second progress updater while playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // The play button returns and the blinker starts toggling the current time
                        // view; it keeps going until a later Preparing, Playing or Stopped state
                        // calls stopTitleBlink.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Only a real title is cleared; the no_track placeholder is left in place.
                        // For example a title of "Song" becomes empty, while the placeholder text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // make sure state changes show on icons
                RecyclerView.Adapter repAdapter = recyclerView.getAdapter();
                // Row icons depend on the playback state, so every state change redraws the whole
                // list.
                if (null != repAdapter) {
                    repAdapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updateSeekBar
                // sets from the service's getDuration; the time text follows the bar.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder. A real text is replaced
                // by an empty one when the service has stopped and the title is not the
                // placeholder, matching the Stopped handling, so a stopped player does not show a
                // stale track name.
                if (null == status || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
                return;
            }

            // Track changes cause no update here; the Preparing state that follows brings the new
            // title and resets the position.
            if("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A null error message leaves the title unchanged.
            if("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                if (null != msg) {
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

    // Listens for notification that ringtone was set
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Listens for broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results: a loaded or expanded list replaces the playlist
         * field, a failed load falls back to expanding from resources, and an expansion error only
         * stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, because it compares against
                // the old list; it is also true when the service has no playlist yet, so the new
                // list is then pushed to the service.
                boolean isPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap because getRepeatMode and getShuffleMode fall back to the
                // current playlist's modes when preferences are unavailable, and the loaded list's
                // own modes are then overwritten with these.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio373816_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {

                    // The loaded list comes through the manager's static holder rather than the
                    // intent; a null holder leaves the current playlist and all views untouched.
                    playlist = newPlaylist;

                    // restore modes to last known
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over to the new list and hands
                    // the list to the service.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the list, now carrying the restored modes, back to the manager to be
                    // saved.
                    savePlaylist();

                    // When the service was playing this list or had none, the new instance becomes
                    // the service's list and its start position is reset to 0.
                    if (isPlaying) {
                        // make sure that our playlist matches the same playlist running in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes seek bar, times and title against the service now that the list
                    // instance has changed.
                    updateSeekBar();

                    // A service already paused on this list gets the pause blink back, since the
                    // reload does not produce a new Paused broadcast.
                    if (null != audioService && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker !=  null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays; the
                // result arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except for the save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio373816_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    // restore modes to last known
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        // make sure that our playlist matches the same playlist running in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // stops after any expansion result.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner left running by expandPlaylist.
                final String statusName = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * This task syncs the cache information with the actual presence or absence of cache files
     * in the cache folder.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist, audio service and
         * cache service through it; the cache connection sets it right after creating the task.
         */
        Audio373816 activity;

        /**
         * Reconciles each playlist item's cache record with the files on disk and with playback,
         * and returns whether any record changed. An item stays pinned only while caching is
         * enabled, its record has a file name and that file exists; otherwise its flag is cleared,
         * or a DOWNLOADED state falls back to NONE. With the audio service bound, queued downloads
         * start when auto download is on and playing states are corrected. Example: a flagged item
         * whose file was deleted gets setItemFlag(uri, false) and the result becomes true.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the loop applies from
                // the next sync.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (null != audioService) {
                    // Current-item checks below matter only when the service is playing this list;
                    // otherwise AudioItem.empty() is compared, and the isPlaystate guard still
                    // keeps those checks off.
                    boolean isPlaystate = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playItem = isPlaystate ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        // Cancellation is checked per item, so onStop's cancel(true) ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        // Null items are skipped without affecting the result.
                        AudioItem audioItem = playlist.getItem(index);
                        if (null == audioItem) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        final boolean currentItem = audioItem.isSameAs(playItem);
                        // Items the cache service has no loaded record for skip the file and
                        // download checks; only the current-item state fix below can still touch
                        // them.
                        if (activity.cacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A flagged item keeps its flag only when caching is enabled and its
                            // file is present at the path the cache service reports for the uri.
                            if (cacheItem.cached) {
                                boolean keepFile = false;
                                if (keepCached) {
                                    if (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getItemPath(uri));
                                        if (cacheFile.exists()) {
                                            keepFile = true;
                                        }
                                    }
                                }
                                if (!keepFile) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                // A DOWNLOADED item whose file is still present is flagged;
                                // otherwise its state drops to NONE. Either way the record
                                // changed, so the list is redrawn.
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = false;
                                    if (keepCached) {
                                        if (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getItemPath(uri));
                                            if (cacheFile.exists()) {
                                                keepFile = true;
                                            }
                                        }
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // take care of any pending downloads
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, a QUEUED item that is downloadable and not a
                            // live stream is handed to the cache service for download.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        // queue up download
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING state on any item other than the
                                // service's current one is stale and set to STOPPED.
                                if (!isPlaystate || !currentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Ensure that the current item has correct state
                        if (isPlaystate && currentItem) {
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    }
                } else {
                    // Without a bound audio service only the file checks run; no downloads are
                    // started and playing states are not touched.
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        if  (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(index);
                        if (null == audioItem) {
                            continue;
                        }
                        final String uri = audioItem.uri;
                        if (activity.cacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean keepFile = false;
                                if (keepCached) {
                                    if (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getItemPath(uri));
                                        if (cacheFile.exists()) {
                                            keepFile = true;
                                        }
                                    }
                                }
                                if (!keepFile) {
                                    // remove the item flag
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    // if we are keeping files and the file is present, then item pinned, otherwise
                                    // clear state to none
                                    boolean keepFile = false;
                                    if (keepCached) {
                                        if (null != activity.cacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getItemPath(uri));
                                            if (cacheFile.exists()) {
                                                keepFile = true;
                                            }
                                        }
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // reset cache state
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean and passed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws the list only when something changed and the task was not cancelled, so a
            // cancelled run does not touch the views of a stopping activity.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (null != activity.recyclerView) {
                    // refresh the adapter to show updated list
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // This generates the "listening to" text for an AudioItem
    private String describeItem(AudioItem audioItem) {
        // Builds the share text. Example: title "Song", artist "Band", year "1999" and no album
        // give "Song (Band, 1999)"; a remote item then appends a space and its uri. Without a title
        // the uri alone is used, and a null item leaves the text empty. The result is always
        // wrapped by the listening_to format.
        String text = "";
        if (null != audioItem && null != audioItem.title && audioItem.title.length() > 0) {
            boolean hasArtist = null != audioItem.artist && audioItem.artist.length() > 0;
            boolean hasAlbum = null != audioItem.album && audioItem.album.length() > 0;
            boolean hasYear = null != audioItem.year && audioItem.year.length() > 0;
            text = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += audioItem.artist;
                    if (hasAlbum) {
                        text += ", " + audioItem.album;
                    }
                    if (hasYear) {
                        text += ", " + audioItem.year;
                    }
                } else if (hasAlbum) {
                    text += audioItem.album;
                    if (hasYear) {
                        text += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    text += audioItem.year;
                }
                text += ")";
            }
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else if (null != audioItem && null != audioItem.uri && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    // This is used to remember the intended ringtone request during user permissions
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are -1 when no request is waiting; they carry the menu action and track
     * position across permission dialogs and the system settings screen, and each outcome resets
     * them together.
     */
    private int pendingPosition = -1;

    // If the user has previously denied the permission, a rationale is shown first; otherwise the
    // permission is requested directly.
    private void requestStoragePermissionFor(int requestCode, int position) {
        // Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // can all finish this same request.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When storage is already granted the sound is set at once further down and the pending
        // values cleared.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale shows only after an earlier denial; its OK button requests the
            // permission with the stored code, while cancel, back or outside taps clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio373816.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, allowListener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult under the menu action as
                // request code, which maps it back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return;
        }

        // Request codes are the context menu group ids, each mapped to a RingtoneManager type; any
        // other code sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    // Asks the user to allow modifying system settings before setting a sound
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stored so onActivityResult can continue with the storage permission once the user comes
        // back from the settings screen.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can let this package modify
                        // system settings; the result returns under REQ_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                        startActivityForResult(intent, REQ_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), allowListener, cancelListener);
    }

    /**
     * Asks the playlist manager to load the saved list file, passing how old the saved copy may
     * be; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms
     * (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.action.LOAD", null, this, Audio373816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373816_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Helper to load the properties into the track info view and show the dialog
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // The pending request is cleared first, so cancelling a progress dialog afterwards cannot
        // cancel a task that already finished.
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            // Work is posted to the handler created with the activity, so the dialog is built on
            // that thread even when an info task reports from another one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);
                    String title, album, artist, year, shoutcast, description;
                    String CR = System.getProperty("line.separator");
                    // Without stream info only the item's own title and description are shown;
                    // artist, album and year stay empty in both branches.
                    if (null == trackInfo || trackInfo == TrackInfo.empty()) {
                        title = audioItem.title;
                        album = "";
                        artist = "";
                        year = "";
                        description = audioItem.description;
                        shoutcast = "";
                    } else {
                        // A non-empty stream song title goes under the item title after two line
                        // separators, e.g. "Station", a blank line, then "Now Song".
                        title = trackInfo.getSongTitle().length() <= 0 ? audioItem.title : audioItem.title + CR + CR + trackInfo.getSongTitle();
                        album = "";
                        artist = "";
                        year = "";
                        description = audioItem.description;

                        // The status block lists online state, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line, through the
                        // format strings.
                        String sOnline = getString( trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String sCurrentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String sPeakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String sMaxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String sBitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        shoutcast = sOnline + CR + sCurrentListeners + CR + sPeakListeners + CR + sMaxListeners + CR + sBitrate;
                    }
                    // Kept in fields because onPrepareDialog fills the dialog from them and
                    // onSaveInstanceState saves them across rotation.
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog calls onCreateDialog the first time and onPrepareDialog every
                    // time, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Creates, configures and displays a confirmation dialog with positive and negative choices.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by its button argument; the cancel
        // listener covers back presses and outside taps, which reach neither button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder, syncs the controls, then reconciles playlists: an
        // empty service gets this list, while a service already holding the same list lends its
        // instance so both share one current index and state. Pending autoplay runs here when
        // binding completes after the list was loaded.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service is read through its
            // reference, which the null checks below allow to be empty.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // make sure that seek bar is in sync with audio service
            updateSeekBar();
            // Reconnecting to a service paused on this list restarts the time blink.
            if ((null != audioService) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker !=  null) {
                    titleBlinker.start();
                }
            }

            // update playlist if we are managing the one in use by the service
            if ((null != playlist) && (null != audioService)) {
                Playlist playlist1 = audioService.getPlaylist();
                if (null == playlist1 || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(playlist1)) {
                    // The service's instance replaces ours so its current index and playback state
                    // show in the list, and the adapter switches to it.
                    playlist = playlist1;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist1);
                    }
                }

                // Autoplay requests are consumed here once; a specific track wins over the
                // first-track request, and both are cleared so refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn once the service is known, since the service is one of the
            // mode fallbacks.
            Playlist.ShuffleMode sm = getShuffleMode();
            updateShuffleIndicator(sm);
            Playlist.RepeatMode rm = getRepeatMode();
            updateRepeatIndicator(rm);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // After the service is set, the current cache file is chosen and this list's cache
            // file merged in, then a sync task starts; the order matters because the task reads
            // cacheService through the activity.
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio373816_cache.dat");
            // A fresh task on each connection, since an AsyncTask can run only once; onStop
            // cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio373816.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache service field is kept; only the bound flag and the binding are reset.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible, with the tick rate
        // set by BlinkTimer; without a time view a tick does nothing and the phase does not
        // advance.
        @Override
        public void run() {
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

    private static boolean enabled = true;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager, set in onCreate and used by onStart and onStop to register and
     * unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ActionCallback cacheBinding;
    /**
     * Null until the player connection binds, and cleared again in onDestroy; every use checks it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind starts and cleared in onStop, so onStart does not bind twice while a
     * connection is still pending, and onStop unbinds even if onServiceConnected never ran.
     */
    private boolean serviceBindRequested = false;
    /**
     * Mirrors the text last passed to setTrackTitle; compared with the no_track string to tell
     * whether a real title is showing, and saved across rotation.
     */
    private String statusText;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One toast reused for mode messages, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Blink phase for the time view: true means the next tick shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity; track info results are posted to it.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;

    /**
     * The item whose info the progress dialog is fetching; saved across rotation so onCreate can
     * tell a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask pendingTask;
    /**
     * Uri recorded as giving bad stream info; onPrepareDialog skips the stream query when an
     * item's uri equals it. Volatile, so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL; a stored name that is not a
     * ShuffleMode constant makes valueOf throw, and null comes back only when no preferences
     * object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString(SETTING_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    // Player state
    private Playlist playlist;

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the user-visible name of a RingtoneManager type for the error toasts in
     * setItemAsSound; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return name;
    }

    /**
     * Updates the current time indicator
     */
    private void setCurrentTime(String time) {
        // Looked up lazily because the field starts null; if the layout lacks the view the call
        // does nothing.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the total time indicator
     */
    private void setTotalTime(String time) {
        // Same lazy lookup for the total time view.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the status text shown in the track title view.
     */
    private void setTrackTitle(String title) {
        // Stored even when the title view is missing, so later checks and the saved state still
        // see the latest text.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the pause button while playing this playlist, otherwise the play button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this list, so a service playing another list leaves the
        // play button visible here; when both buttons exist exactly one of them is visible
        // afterwards.
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Performs the expansion of the playlist if it is expandable
     */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the resource arrays and save it
        // afterwards; the outcome returns as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
        // runs until then.
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio373816_PlaylistManager.class);

        // A list carrying the id, current modes and owner class is placed in the manager's holder
        // before the request starts; onCreate's resource build uses the same id.
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.id = "Audio373816/playlist_21";
        pb.createMode = Playlist.CreateMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Playlist expander = pb.build();

        Audio373816_PlaylistManager.setLoadedPlaylist(expander);

        // The request carries the resource ids of the four track arrays and the file name the
        // expanded list is saved to.
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373816_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373816_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373816_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373816_track_types);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373816_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the list from the current playlist
     */
    private void refreshList() {
        // Does nothing until onCreate has found the list view.
        if(recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap in the current playlist.
        if(null == recyclerView.getAdapter()) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373816);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the value saveListPosition stored on pause or refresh.
        restoreListPosition();

        // Autoplay needs both the list and the service; if either is missing the request waits for
        // onServiceConnected.
        if(null != playlist && null != audioService) {
            // if we need to play a specific track, start it now
            if(autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Operator precedence makes this: stopped, OR paused while playing another list.
                // The autoplay request is consumed below even when this condition blocks it, so it
                // fires at most once.
                if(audioService.isStopped() ||
                        audioService.isPaused() && !isPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if(autoPlayFirst) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        audioService.isPaused() && !isPlaying) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    // Carries the current track and state over from the playlist the audio service is using
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service while keeping the service's place. If the service
        // holds a list that does not match the current one and differs from the new one, nothing
        // changes. Otherwise the current index comes from the service's own index while that still
        // points at the playing item, else from the item itself, else from its uri; e.g. an item
        // at index 3 in the old order and 5 in the new one ends up at 5. The service's state is
        // copied before the handover.
        if (null != audioService && null != newPlaylist) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (null != audioPlaylist) {
                Playlist.checkConsistency();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from what the service is playing,
                    // is not trusted.
                    if (-1 == index || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                // check for match by uri
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which then receives the new one with its
            // start position at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the playlist to local storage by sending it to the playlist manager
     */
    private void savePlaylist() {
        // The list is placed in the manager's holder before the SAVE request starts, so the
        // request has the list to write; results return as PLAYLIST_SAVED or ERROR.
        final Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.action.SAVE", null, this, Audio373816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373816_playlist.json");
        Audio373816_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the title blink and makes sure it is visible
     */
    private void stopTitleBlink() {
        // Leaves the time visible, so a blink stopped mid-cycle does not leave it hidden; nothing
        // happens until the time view has been looked up.
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as the list view's -1 for no position, are ignored.
        if(pos < 0) {
            return;
        }

        // play the track using the service
        playTrackAt(pos);
    }

    /**
     * Each entry uses its action as group id and the track position as item id, which
     * onContextItemSelected reads back. Track info needs a non-null item, the ringtone entry also
     * needs telephony, and the capability flags gate the rest.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(null != playlist && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canAlarm) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 marks an entry that is not one of these
        // per-track entries.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Only records the item and opens the progress dialog; onPrepareDialog starts the fetch
        // and showTrackInfo replaces the dialog with the results.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(position);
                if (null != audioItem) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        Intent intent = null;
        switch(groupId) {

            // Setting a sound takes two grants in order: the right to modify system settings
            // through the settings screen, then storage through the runtime permission; the
            // missing one is asked for first and the pending fields carry the request through both
            // steps.
            case CONTEXT_MENU_RINGTONE:
                if(!canRingtone) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(CONTEXT_MENU_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if(!canNotification) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(CONTEXT_MENU_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if(!canAlarm) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(CONTEXT_MENU_ALARM, position);
                } else {
                    requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                }
                break;

            // Shares the describeItem text as plain text, falling back to a line naming the app
            // when that text is empty.
            case CONTEXT_MENU_SHARE:
                if(!canShare) {
                    break;
                }
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(null != audioItem) {
                        String text = describeItem(audioItem);
                        if (text.length() == 0) {
                            String name = AppInfo.getAppName(this, accentColor);
                            text = getString(R.string.listening_to, name);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (null != intent) {
                    startActivity(intent);
                }

                break;

            // Downloads the item and then plays it: a PendingIntent for the service's PLAY action
            // carries the position, playlist id, manager prefix, title and a second PendingIntent
            // that reloads the saved list, and goes to the cache service with the download. Each
            // PendingIntent gets a new IdGenerator request code, so Android does not hand back an
            // earlier one with other extras. Live streams and items that cannot be downloaded are
            // ignored.
            case CONTEXT_MENU_CACHE_AND_PLAY:
                if(null != playlist) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int id = IdGenerator.next();
                        Playlist sendPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent autoplayIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                        if (null != sendPlaylist) {
                            autoplayIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", sendPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373816_PlaylistManager.getPrefix());
                        if (null != trackTitle && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio373816_PlaylistManager.createLoadIntent(this, "Audio373816_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPending = PendingIntent.getService(this, id, autoplayIntent, 0);
                        if (null != autoplayPending) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent carrying the uri, the autoplay flag and the
                            // PendingIntent starts it.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayPending);
                            } else {
                                intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", autoplayPending);
                                startService(intent);
                            }
                            getEventCategory();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE:
                if(null != playlist) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The same download without playback, through the bound service when
                        // present, else by intent.
                        if(cacheService == null) {
                            intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_CACHE:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if(null != playlist && null != cacheService) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                // Play and resume both restart the track through playTrackAt.
                playTrackAt(position);
                getEventCategory();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
            case CONTEXT_MENU_STOP:
                // Acts only when the position is the service's current track in this list; the
                // saved start position and resume flag are cleared before the pause or stop intent
                // is sent.
                if(null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    if(groupId == CONTEXT_MENU_PAUSE) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    else {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_ZERO_SEEK:
                if(audioService == null || playlist == null) {
                    break;
                }

                boolean listModified = false;
                // For the current track of this list the service seeks to 0 after its marker is
                // cleared; the cache record's size is set to 0 whenever the cache service is
                // bound, and the list redraws only if one of these happened.
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Call on service to clear the marker
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if(cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                    }
                    listModified = true;
                }
                else if(cacheService != null) {
                    cacheService.setItemSize(playlist.getItemUri(position), 0);
                    listModified = true;
                }
                if(listModified) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_CACHE:
                if(null != playlist) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        // Deletes the cached copy through the bound service, or by a DELETE intent
                        // when unbound.
                        if(cacheService == null) {
                            intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including those that did nothing because a capability
        // flag was off.
        return true;
    }

    /**
     * The refresh action item; null before the menu is built or when refresh is unavailable.
     */
    private MenuItem refreshItem;
    /**
     * True while a spin is requested but the refresh item does not exist yet; saved across
     * rotation so onCreateOptionsMenu can start it later.
     */
    private boolean refreshSpinning;

    /**
     * Whether the menu keeps a refresh action; set when the list can be expanded and saved across
     * rotation.
     */
    private boolean refreshAvailable;

    /**
     * Starts the refresh progress on the action item, or remembers to start it once the item exists
     */
    private void startRefreshAnimation() {
        // With the item present its action view expands at once and the flag is cleared; otherwise
        // the flag makes onCreateOptionsMenu start the spin once the item exists.
        boolean spinWhenReady;
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            spinWhenReady = false;
        } else {
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    /**
     * Stops the refresh progress on the action item
     */
    private void stopRefreshAnimation() {
        // Collapses the action view if present and drops any deferred spin request.
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when action bar
        // sharing is off.
        if(canShareOnActionBar) {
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

        // if this is an expandable playlist, then we can refresh
        if(refreshAvailable) {
            // Keeps the refresh item only for expandable lists and starts a spin that was
            // requested before the menu existed.
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current modes, so the menus show what the
     * preferences hold.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // show correct state of shuffle
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(null != shuffleModeItem) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(null != subMenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if(null != selectedItem) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // show correct state of repeat
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(null != repeatModeItem) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if(null != subMenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off item.
                int menuItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if(null != selectedItem) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Preference keys for the saved shuffle and repeat modes, stored as enum constant names.
     */
    private static final String SETTING_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SETTING_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One named private preferences file holds the modes; the list scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF; an unknown stored name makes valueOf throw,
     * and null comes back only when no preferences object exists.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(SETTING_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Preferences win; because they supply OFF by default, the fallbacks to the playlist, then the
     * service, then OFF apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Applies the shuffle mode to our playlist and the service's, and remembers it
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on this list, shuffling it when turning shuffle on, then on the service's
        // list. The service's list is shuffled only when its order differs from ours, so when both
        // fields hold one instance it is not shuffled twice. The mode is committed synchronously
        // and the optional message shown.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTING_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Applies the repeat mode to the service and our playlist, and remembers it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service applies the mode through its own method, while this list gets the field
        // directly; the mode is then drawn, committed to preferences and the optional message
        // shown.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTING_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on only recolours the icon with the active color; sequential and any other mode
     * restore the plain icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active color, OFF
     * the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Items that set handled return true; the rest, including both shuffle items and repeat
        // items chosen with no list, return the superclass result.
        switch (item.getItemId()) {

            case R.id.share:
                String text = "";
                // Prefers what the service is playing, unless its title is the no-track
                // placeholder; remote items add their uri. Without a service track the playlist's
                // current item is described, and the app label is the last fallback.
                if (null != audioService && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (null != item1 && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = describeItem(item1);
                }

                if (text.length() == 0) {
                    String name = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes can only be set once a list exists.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Sends the service's stop action; the item counts as handled even without a
                // service.
                if(null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows the no_current_track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the audio service to play the track at the given index of this playlist
     */
    private void playTrackAt(final int trackIndex) {

        // Marks the index in the list, then looks the item up through the adapter, so nothing
        // plays until refreshList has set an adapter up. With an item and a service, the list goes
        // to the service with start position and resume flag cleared, and the PLAY intent carries
        // the index.
        if(null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (null != audioItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            // create our play intent
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Dropping the title view makes the next updateSeekBar treat the title as unknown and
            // take the service's now-playing text, which also looks the view up again.
            titleView = null;

            // Binds with the play intent when not bound yet, so onServiceConnected syncs the
            // controls; when already bound the seek bar is updated at once.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the seek time control and play button to show the current state of the audio service
     */
    private void updateSeekBar() {
        // Looks the seek bar up again on each call, since onStop clears the field. With the
        // service playing this list the bar is enabled and filled from the service; otherwise
        // every control resets to the idle look and the list redraws.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(null != seekBar) {
            if(null != audioService && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at position 0 and the time texts are left
                // as they were.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service when the view is not known yet or
                    // shows no real track; an existing real title is kept.
                    final String trackTitle = (null != titleView) ? statusText : "";
                    if(titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update current time
                    int position = audioService.getPosition();
                    String posStr;
                    // A position of -1 means none is known, so the bar shows 0 and the time
                    // "0:00"; a duration of -1 likewise gives a total of "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        posStr = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    // update total time
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        posStr = TimeFormatter.format(duration);
                    }
                    else {
                        posStr = "0:00";
                    }
                    setTotalTime(posStr);

                    if(audioService.isPlaying()) {
                        // Starts the once-a-second updater only while playing; it stops
                        // rescheduling itself when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A listener is set on every call; only user drags seek, and only while this list
                // is playing, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // if it was from the user, then actually seek to the new position
                        if(fromUser && null != audioService) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String posStr = TimeFormatter.format(progress);
                            setCurrentTime(posStr);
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter repAdapter = recyclerView.getAdapter();
                if(repAdapter != null) {
                    repAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and time to the service's position and reposts itself every 1000 ms while
     * the service plays; a null service or seek bar, as after onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // if we are still playing, then reschedule
            if(null != audioService) {
                if(seekBar != null) {
                    final int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        String posStr = TimeFormatter.format(position);
                        setCurrentTime(posStr);
                    }
                    else {
                        seekBar.setProgress(position);
                        String posStr = "0:00";
                        setCurrentTime(posStr);
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns true if the audio service is currently playing on behalf of this
     * component.
     */
    private boolean isPlayingPlaylist() {
        // True only with a bound service and a list, when isSamePlaylist reports the service's
        // list as this one.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Setting a sound needs external storage in the mounted state; read-only or absent media count
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; otherwise any phone type but
        // NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API level M no grant is needed to modify settings, so this is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: without the grant the pending request is dropped; with
        // it, a request whose two pending values are both set continues to the storage permission.
        if( requestCode == REQ_MANAGE_WRITE_SETTINGS ) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            } else {
                if( pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingPosition);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets an audio item as a sound for Settings like ringtone, notifications, alarm etc
     */
    private void setItemAsSound(int position, int soundType) {
        // Checks in order: external storage mounted, a list, a valid index with an item, not a
        // live stream, and telephony for ringtones; each failure shows a toast. Success starts
        // SetRingtoneService with the item, the list's folder and the sound type.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (null != playlist) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (null != audioItem) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if ((soundType == RingtoneManager.TYPE_RINGTONE) && !hasTelephony()) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop go to the service as intents; previous and next do so only while
        // the service plays this list, and otherwise just move this list's current index and
        // redraw.
        Intent intent;
        if (null == v) {
            return;
        }

        switch(v.getId()) {
            case R.id.play:
                if(null != audioService) {
                    // Play starts this list at its current index, or index 0 without a list, after
                    // giving the list to the service and clearing its start position.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if(null != audioService) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if(null != audioService) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if(isPlayingPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // If we are not playing this playlist, then let playlist choose prev track
                    if(null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if(isPlayingPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    // If we are not playing this playlist, then let playlist choose next track
                    if(null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode sm = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and turns shuffle off, and the message names the new state.
                String message = (sm == Playlist.ShuffleMode.SEQUENTIAL) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                Playlist.ShuffleMode newMode = (sm == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, message);
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.RepeatMode newRepeatMode = null;
                message = null;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for
                // each new mode.
                switch (rm) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(newRepeatMode, message);
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio373816_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestart() {
        // For an expandable list a restart refreshes the ads and asks the manager's status: an
        // EXPANDED list is expanded again, a SAVED one is loaded if no older than one day (24 × 60
        // × 60 × 1000 = 86,400,000 ms).
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            // might get new playlist if date expired when we resumed
            PlaylistStatus status = Audio373816_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24*60*60*1000L);
            }
        }
    }

    // accent color
    int accentColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager and views must exist before onStart, and saved
        // state is read before the list load below, which depends on it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373816_activity_title);

        // music controls
        final ViewStub c2 = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with NO_ID, so the inflated view keeps the id from its own
        // layout; a failed inflation hides the stub.
        if(null != c2) {
            c2.setLayoutResource(R.layout.music_controls);
            c2.setInflatedId(View.NO_ID);
            View c3 = c2.inflate();
            if(null == c3) {
                c2.setVisibility(View.GONE);
            }
        }
        // play
        if (playButton == null) {
            // Buttons found here send their clicks to onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        // pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        // prev
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        // next
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // our list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist in the layout; its rows are laid out by a linear manager whose
        // scroll position is saved and restored.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accent color
        if (accentColor == -1) {
            // Starts at -1 and is set once from AppInfo.
            accentColor = AppInfo.getIndex(this);
        }

        boolean needTrackInfo = false;
        // Restores the track info, title, spinner and autoplay state that onSaveInstanceState
        // wrote, under the same keys.
        if(savedInstanceState != null) {
            // monitoring track info progress?
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // restore currently displayed track info dialog if present
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running, which makes the list load
            // below pass a maximum age of 0.
            if(pendingItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            // progress spinning
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            // For expansion, we use an action bar refresh button
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        // If we are supposed to autoplay a track when the screen becomes visible
        Intent sourceIntent = getIntent();
        // The launching intent's autoplay track is used only on a fresh start, so rotation does
        // not replay it.
        if(sourceIntent != null && savedInstanceState == null) {
            autoPlayTrack = sourceIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // When the manager is not busy, an expandable list is loaded from its saved file and any
        // other list is built straight from the resource arrays; when it is busy, its result
        // arrives later through the receiver.
        boolean stopped = !Audio373816_PlaylistManager.isLoading(this);
        if(stopped) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373816_track_types, R.array.Audio373816_track_files);
            if(playlistExpandable) {
                refreshAvailable = true;
                // One day (86400000 ms) normally, 0 when a track info request is pending or
                // showing.
                long maxAgeMillisSecs = (!needTrackInfo && !trackInfoShowing) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAgeMillisSecs);
            }
            else {
                // no data file, so just load song list from resources
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.id = "Audio373816/playlist_21";
                // The resource build uses the same id as expandPlaylist and the saved modes, then
                // fills the list view at once.
                Playlist.PlaylistExpander resourceBuilder = pb.fromResources(this, R.array.Audio373816_track_files, R.array.Audio373816_track_titles, R.array.Audio373816_track_descriptions, R.array.Audio373816_track_types);
                resourceBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out from the resources; after
            // rotation the saved flags already hold it. The spinner comes back if the manager is
            // still expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio373816_track_types, R.array.Audio373816_track_files);
                refreshAvailable = playlistExpandable;
            }

            // restore our refresh spinner if expanding
            if(Audio373816_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control to apply to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // monitor changes in display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // Rotation at creation time, kept in a field.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for theme colors until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * True when the url is non-null and differs from lastBadHtml: with lastBadHtml equal to uri A,
     * A gives false and any other uri true, and a null url gives false.
     */
    private boolean isNewErrorHtml(String url) {
        boolean isNewError = false;
        if (null != url && !url.equals(lastBadHtml)) {
            isNewError = true;
        }
        return isNewError;
    }

    /**
     * Looked up lazily and reused; onCreate attaches the click listener.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Cleared in onStop and looked up again by updateSeekBar and the Stopped handler.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;

    /**
     * Track to play once the list and service are ready, -1 for none; set from the launching
     * intent or saved state and cleared once used.
     */
    private int autoPlayTrack= -1;

    /**
     * Texts and scroll offset shown in the track info dialog; set by showTrackInfo and saved
     * across rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Used as context menu group ids; the ringtone, notification and alarm values also serve as
     * permission request codes, mapped back in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_ZERO_SEEK = 18;
    private static final int CONTEXT_MENU_REMOVE_CACHE = 19;

    /**
     * True when the track resources describe a list that must be expanded; decides between loading
     * through the manager and building from resources, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Request code for the modify-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int REQ_MANAGE_WRITE_SETTINGS = 50;

    // Layout handling
    protected RecyclerView recyclerView;

    // Layout manager
    protected LinearLayoutManager layoutManager;

    /**
     * Ids for the showDialog calls: the info dialog and the progress dialog that precedes it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Restores the list scroll position
    private void restoreListPosition() {
        // Reads the activity's own preferences, starting at row 0 if nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Saves the list scroll position and the playlist's player state
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
        // list's playback state name and current index.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those onCreate reads; the pending item is written only while a fetch is
        // running.
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The dialog scroll offset is read from the live view only while the dialog shows;
        // otherwise no offset is written.
        if(trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        // progress spinning
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True from showTrackInfo until the info dialog is closed by OK or cancel; saved across
     * rotation.
     */
    boolean trackInfoShowing;
    /**
     * The info dialog's view, inflated by onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Drops the pending info task and item without cancelling the task.
     */
    static void resetTrackInfoFields(Audio373816 a) {
        a.pendingTask = null;
        a.pendingItem = null;
    }

    void updateTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * Resets the info dialog scroll to the top.
     */
    static void prepareTrackInfoDialog(Audio373816 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Builds each dialog on its first showDialog. The info dialog inflates a new view into
     * trackInfoView, and both its OK button and cancel clear trackInfoShowing. Cancelling the
     * progress dialog cancels the pending task, clears the pending item and removes the dialog so
     * the next request rebuilds it; with no task pending the cancel only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder dialogBuilder;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater infl = LayoutInflater.from(this);
                trackInfoView = infl.inflate(R.layout
                        .audio_track_info, null);
                dialogBuilder =
                        new AlertDialog.Builder(
                                this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });


                dialog = dialogBuilder.create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Fills the info dialog from the stored fields each time it is shown, and for the progress
     * dialog starts the task that fetches info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // might be re-using dialog
                if(!trackInfoShowing || trackInfoView == null) {
                    // don't bother if it isn't still showing or view is null
                    break;
                }
                // Skipped when the dialog was closed or its view never inflated; an empty title
                // shows the track_has_no_title text.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    String value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(value);
                }

                // Each section's heading, divider and text are shown for a non-empty value and
                // hidden otherwise; the same pattern repeats for album, year, stream status and
                // description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set the textview to same scroll position prior to hiding
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored in a posted runnable so it runs after layout,
                        // when the content height is known; it is restored only when a description
                        // is shown.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;


            case DIALOG_PROGRESS: {
                final AudioItem audioItem = pendingItem ;
                if(null != audioItem) {
                    // Query the metadata of live streams
                    if(audioItem.type.isLiveStream()) {
                        // A live stream queries stream info unless its uri equals the last bad
                        // one, in which case the item's own info is shown at once.
                        if (isNewErrorHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            ShoutcastInfoTask.DownloadListener tl = new Audio373816$16(this, audioItem);

                            ShoutcastInfoTask t = new ShoutcastInfoTask(tl);
                            pendingTask = t ;
                            t.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else {
                        // Other items use a callback bound to the activity and item; assets are
                        // read from the app's assets, anything else remotely.
                        pendingItem = audioItem;
                        TrackInfoCallback tl = new Audio373816$17(this, audioItem);

                        if(audioItem.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(tl);
                            pendingTask = t;
                            try {
                                // Asset names are relative to the list's folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String filename = audioItem.uri;
                                String folder = null != playlist ? playlist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                t.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Just return local info if asset couldn't be loaded
                                pendingTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Audio373816$18(this, audioItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask t = new RemoteInfoTask(tl);
                            pendingTask = t;
                            t.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, a runnable built with only the activity is posted
                    // instead of a fetch.
                    if(null != handler) {
                        handler.post(new Audio373816$19(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Capability flags gating context menu entries and the share action; each starts true and no
     * shown code changes them.
     */
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = true;
    private boolean canShareOnActionBar = true;

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch ( requestCode ) {
            case CONTEXT_MENU_RINGTONE:
                if (permissionGranted) {
                    // The track position comes from pendingPosition, stored when the request
                    // began.
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (permissionGranted) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (permissionGranted) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the base class's delayed load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped; the blinker is stopped so
        // it does not keep running once the views are gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the audio service unless bound or pending, binds the cache service on every start,
        // and registers each receiver not yet registered, before syncing the seek bar.
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection runs a new sync task each time it connects.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the current state at once, before the service connection completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio373816_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling here keeps the sync from touching views after the activity stops.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds when a bind is only pending too, so a connection requested in onStart is
        // released.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Views are dropped so later calls look them up afresh; the spinner is collapsed and any
        // deferred spin forgotten.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 means no swatch color: the control panel background is left as it is,
     * but the secondary color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // set control panel background
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private int displayRotation = -1;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * An argument of -1 takes the active color from the toolbar theme's primary text color when
     * the theme attribute resolves; if it does not, the active color keeps its previous value. The
     * inactive color is the theme's secondary text color derived from the active one, or equals
     * the active one without a theme. Transport buttons and time and title texts get the active
     * color; the shuffle and repeat indicators get the inactive one.
     */
    private void applyToolbarColors(int accentColor) {
        // Show some accent colors
        int color = accentColor;
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getPrimaryTextColor(toolbarTheme);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        // If we have a themed toolbar, tint the inactive color to match it
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, theme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, activeColor);
        }
        // play
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
           v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // pause
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
           v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
           v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
           v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
           v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
           v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
