/*
 * Runs a playlist screen whose tracks come from resource arrays, either built directly in onCreate
 * or loaded and expanded by Audio373804_PlaylistManager, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers; onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds the services and unregisters the receivers. When the audio service
 * connects, the activity and the service are given the same playlist and any pending autoplay
 * runs. Service, playlist-manager and ringtone results come back as broadcasts that update the
 * seek bar, title and list, while shuffle and repeat modes persist in shared preferences.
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
 * The activity is its own click listener for the transport buttons and also the PlaylistAdapter's
 * item-click and context-menu listener; setupAdapter passes this activity to the PlaylistAdapter
 * constructor three times, so row taps land in onItemClick and row long-presses in
 * onCreateContextMenu below.
 */
public class Audio373804 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * setShuffleMode writes the ShuffleMode enum name under this key in the PREFS_NAME
     * preferences, and loadShufflePref reads it back with ShuffleMode.valueOf, so the stored text
     * must stay an exact constant name or valueOf throws IllegalArgumentException.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Names the shared preferences file that getPrefs opens for the shuffle and repeat modes; the
     * scroll position uses the separate activity-private file from getPreferences(MODE_PRIVATE),
     * so the two sets of keys never mix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev681525.app842056.AudioActivity";
    /**
     * These three keys are written by saveScrollPosition into the activity-private preferences;
     * within this class only STATE_LIST_INDEX is read back, by restoreScrollPosition.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The keys from here down to STATE_PLAYLIST_IS_EXPANDABLE go into the instance-state Bundle in
     * onSaveInstanceState and are read back in onCreate, so a key renamed in one place must be
     * renamed in the other or the value silently comes back as null, false or 0.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Both the resource-built playlist in onCreate and the placeholder seeded by expandPlaylist
     * carry this id, so lists created by either path belong to the same identity.
     */
    private static final String PLAYLIST_ID = "Audio373804/playlist_18";
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog dialogs;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the metadata
     * fetch, and DIALOG_TRACK_INFO is the result dialog filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu entries use these values as their group id and the track index as their item
     * id, which is how onContextItemSelected knows both the action and the track; the first three
     * values also double as permission request codes in applySoundWithPermission and
     * onRequestPermissionsResult, so they must stay distinct from any other request code this
     * activity uses.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Playback groups handled in onContextItemSelected; PLAY and PLAY_TRACK share one case, while
     * PAUSE and STOP act only when the chosen index is the current track of the playlist the
     * service holds.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    /**
     * Cache groups handled in onContextItemSelected; each acts on the track whose index is the
     * menu item id and goes through the bound cache service when it is available, or through a
     * started-service intent otherwise.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_INSTANTLY = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CACHE_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_CACHE_RESET_DOWNLOAD = 18;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static boolean activityHasPlaylist = true;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getIndex; it is then handed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int appNameId = -1;
    /**
     * Remember which sound action (a MENU_GROUP value) and which track index wait on a permission,
     * so the dialog callbacks, onRequestPermissionsResult and onActivityResult can finish the
     * action later; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created each time the cache service connects and cancelled and dropped in onStop, so at most
     * one sync task is held per start/stop cycle.
     */
    private Audio373804.CacheSyncTask cacheTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * themeColor tints the transport controls and marks active shuffle/repeat states, iconTint
     * marks inactive ones; both start at the same fixed value and are replaced by
     * applyThemeColors, first from onCreate and again when the toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int iconTint = -536870913;
    /**
     * bindingPending is set before bindService so onStart does not bind a second time while a
     * connection is still on its way; onStop unbinds when either flag is set and clears both.
     */
    private boolean audioServiceBound = false;
    /**
     * onServiceConnected sets audioServiceBound but leaves this flag as it is, so it stays true
     * until onStop resets it.
     */
    private boolean bindingPending = false;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ActionCallback cacheBinding;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; starting from false, the first tick hides the current-time text
     * and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created with no arguments attaches to the looper of the thread constructing the
     * activity, the main thread, so runnables posted from background track-info callbacks run
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the current-time text blink while playback of this playlist is paused; it is started
     * on the Paused state and stopped by stopBlinking, which also leaves the text visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                // Uses the current flag value before flipping it, so visibility alternates
                // VISIBLE/INVISIBLE on successive ticks.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing: each run copies the position into the
     * seek bar and time text and reschedules itself only if the service still reports playing, so
     * the loop ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            // Once onDestroy nulls audioService, any run still queued returns here without
            // touching the views.
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none; the text then shows 0:00 while the
                // same -1 is handed to the seek bar.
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
                // Rescheduling is tied to the seek bar, and onStop sets seekBar to null, so the
                // loop stops once the activity is stopped.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet; it is saved
     * in the instance state and compared with the no_track string to decide whether the service
     * title may overwrite it.
     */
    private String statusText;
    /**
     * autoPlayTrack is a track index from the launch intent or saved state, -1 when none; it is
     * consumed by onServiceConnected or setupAdapter, whichever first has both a playlist and a
     * service, and autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Dark toolbar color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Connection for AudioService; bound in onStart and in playTrackAt when not yet bound, and
     * unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // On connect the playlist is reconciled: a service with no playlist gets this activity's
        // list, and a service already holding the same playlist hands its own instance back so
        // both sides share one object with one current index and order.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder only holds a reference to the service, read here through serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The UI refresh comes right after the reference is stored because refreshPlaybackUi
            // decides between idle and active views through isPlayingThisPlaylist, which needs
            // audioService.
            audioServiceBound = true;
            refreshPlaybackUi();
            // A service that is already paused on this playlist broadcasts no new state change, so
            // the blink is started here directly.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                    blinkHandler.start();
            }
            // When the service holds some other non-empty playlist, neither branch runs and the
            // service keeps playing that list untouched.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // Resetting startPosition and the resume flag means the next play starts from the
                // beginning instead of resuming an earlier position.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(serviceList))
                {
                    // The service's instance replaces the local one, and the adapter is pointed at
                    // it, so later index changes made by the service show in the list.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // A launch request for a specific track wins over the generic pending autoplay;
                // both are cleared after use so a later reconnect does not replay them.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // fall back to the service's modes when the preference file is unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
        // callers still check the bound state where it matters.
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };
    /**
     * File name the cache service is told to use as its current store when the connection comes
     * up.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Connection for AudioCacheService; bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the cache service; keep its instance and load the cache files
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache's current file is set before the per-activity file is merged in, so the
            // merged entries go into the file named by CACHE_FILENAME.
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.loadAndMerge("Audio373804_cache.dat");
            // A new sync task is made on each connection, given this activity as its field, and
            // run to reconcile cache flags with the files on storage and the player's state.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio373804.this;
            cacheTask.execute();
        }

        // Clearing cacheBound lets the menu handlers fall back to started-service intents when
        // cacheService is not available.
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * One helper instance is shared by all instances of this activity through the static field.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Delegates the reachability check to the shared helper with the fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored, and every service action is
     * skipped while audioService is null, so taps made before binding completes have no effect.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        // Play first hands this activity's playlist to the service and clears startPosition, then
        // starts the service with the play action, the playlist's current index (0 when there is
        // no playlist) and player type 0.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio373804.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            // Pause and stop are sent to whatever list the service is playing; unlike prev and
            // next they do not check that it is this activity's playlist.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio373804.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio373804.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev)
        {
            // When the service plays this playlist, rewind is the service's job; otherwise only
            // the local selection moves and the list is redrawn, so the next play starts from the
            // new position.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, Audio373804.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            // Same split as prev: skip goes to the service for this playlist, and otherwise the
            // local list advances with the MANUAL reason and is redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, Audio373804.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as shuffling, so the button flips between the
            // two with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast at each step; a mode outside these three leaves everything unchanged.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Negative indices, such as the RecyclerView.NO_POSITION value -1, are dropped before playback
     * starts.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the row index and its group
     * id is the action, so onContextItemSelected needs no other state to know which track was
     * chosen; an invalid index adds nothing at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        boolean hasPlaylist = playlist != null;
        boolean validPosition = hasPlaylist ? playlist.isValidIndex(index) : false;
        // With an item the header shows its title and a Track info entry is added; without one
        // only a generic header is set, and the sound and share entries are still added either
        // way.
        if (validPosition)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony hardware as well as the enable flag;
            // notification, alarm and share entries depend on their flags alone.
            if (ringtoneMenuEnabled && isPhoneAvailable())
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id; an id of -1 cannot
     * be a track, so it goes straight to the superclass along with unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Each sound type first needs the system-settings write grant on Android 6.0 and
                // later; if it is missing, requestSettingsPermission opens the system screen and
                // onActivityResult resumes here through applySoundWithPermission.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            applySoundWithPermission(MENU_GROUP_RINGTONE, id);
                        else
                            requestSettingsPermission(MENU_GROUP_RINGTONE, id);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            applySoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
                        else
                            requestSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, id);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            applySoundWithPermission(MENU_GROUP_ALARM_SOUND, id);
                        else
                            requestSettingsPermission(MENU_GROUP_ALARM_SOUND, id);
                    }
                    break;
                // Builds a plain-text share of the selected track; a missing item or playlist
                // shows an error toast, and startActivity runs only when an intent was built.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                // describeItem wraps the text in the listening_to string, e.g. a
                                // track titled "Song" by "A" gives that string filled with "Song
                                // (A)".
                                String share = describeItem(audioItem);
                                if (share.length() == 0)
                                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Storing the item before showDialog matters because onPrepareDialog reads
                // trackInfoItem to decide which metadata task to start.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // An index with no item leaves the progress dialog unshown, so nothing
                            // happens.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_TRACK:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop here act only when the service holds this playlist and the chosen
                // row is its current track; for any other row the entry does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Resetting startPosition and the resume flag before the action keeps the
                        // service from treating it as a resume from a saved position.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio373804.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio373804.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets a track's download by setting its recorded cached size to 0; for the
                // current track of this playlist the service is first sought back to 0, and the
                // list redraws when anything changed.
                case MENU_GROUP_CACHE_RESET_DOWNLOAD:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean needRefresh = false;
                        if (isCurrentPlaylist && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getItemUri(id), 0);
                            needRefresh = true;
                        } else if (cacheService != null)
                        {
                            // For other tracks the reset needs the bound cache service; without
                            // one the request is dropped and the list is not redrawn.
                            cacheService.setItemSize(playlist.getItemUri(id), 0);
                            needRefresh = true;
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Downloads a track and plays it when done; live streams and items that are not
                // downloadable are skipped silently.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents with equal request code and intent match each
                            // other and extras are not part of that match, so a shared code would
                            // make later downloads reuse an earlier intent's track index.
                            int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;
                            // The play intent carries everything the service needs to start this
                            // track from a cold state: track index, player type 0, playlist id,
                            // the manager's action prefix and the title when one is set.
                            Intent pendingClickedIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null,
                                Audio373804.this, AudioService.class);
                            pendingClickedIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", id);
                            pendingClickedIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null)
                                pendingClickedIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", playlistCopy.id);
                            pendingClickedIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373804_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                pendingClickedIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
                            // A nested PendingIntent that makes the playlist manager load the
                            // saved JSON file, so the service can rebuild this playlist when it
                            // starts the track after the download.
                            Intent loadIntent = Audio373804_PlaylistManager.createLoadIntent(Audio373804.this, "Audio373804_playlist.json");
                            pendingClickedIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio373804.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestCode, pendingClickedIntent, 0);
                            if (startIntent != null)
                            {
                                // When the cache service is bound the download is asked for
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent is started, and the cache service performs
                                // the same job.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, startIntent);
                                } else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same checks as the download above, but with no play intent: AUTOPLAY is false,
                // so the track is only stored.
                case MENU_GROUP_CACHE_DOWNLOAD_INSTANTLY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deletes the stored copy of the track through the bound service, or through a
                // DELETE intent when not bound.
                case MENU_GROUP_CACHE_DELETE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; with no binding the request
                // is ignored.
                case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);
        // Reaching here means one of the known groups handled the item, even when its checks chose
        // to do nothing, so the menu reports it as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon when sharing is enabled and
        // removed from the menu otherwise.
        if (shareActionEnabled)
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
        } else
            menu.removeItem(R.id.share);
        // The refresh item exists only for playlists that can be refreshed; keeping the reference
        // lets showRefreshButton expand its action view while expanding.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed set progressWhenReady, so the
            // action view is expanded now; showRefreshButton then sets the flag back to false
            // because refreshMenuItem is no longer null.
            if (progressWhenReady)
                showRefreshButton();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Applies a sound type once external-storage write permission is held; when it is missing, the
     * request is made with permissionType as the request code and the result continues in
     * onRequestPermissionsResult, so the pending fields are stored first.
     */
    private void applySoundWithPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, a confirmation dialog explains the request
            // first and only its OK button makes the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String string = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // The request code read here is the pending field, not the
                                // parameter, since this runs later; it equals permissionType
                                // unless another request changed it meanwhile.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                        .requestPermissions(Audio373804.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                // Any button other than OK abandons the action and clears the
                                // pending pair.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                // Dismissing the dialog with Back or a tap outside also abandons the action.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(string, listener, cancelListener);
            } else
            {
                // With no rationale needed the system request goes out at once; the pending fields
                // stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
            return;
        }
        // Maps the menu group to a RingtoneManager type, e.g. MENU_GROUP_ALARM_SOUND (3) becomes
        // TYPE_ALARM; any other value does nothing.
        switch (permissionType)
        {
            case MENU_GROUP_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending pair is cleared after a direct apply so a later activity result cannot
        // replay it.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1, 2 and 3 are the MENU_GROUP values passed by applySoundWithPermission; e.g.
     * choosing Notification sound on row 4 requests with code 2, and a grant here calls
     * setRingtone(4, TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including codes handed to the superclass
        // and denied requests.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * handled starts true; cases set it false to let the superclass also see the item, and the
     * method returns true when either side handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Share text prefers the service's now-playing text when it has a track, adding the
            // URI of remote items; otherwise the playlist's current item is described, and an
            // empty result falls back to the app name.
            case R.id.share:
                String share = "";
                // The now-playing text is ignored when it equals the no_track string, so "nothing
                // playing" is never shared as a title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        share = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (share.length() > 0)
                            share += " ";
                        share += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Reached only when the service has no track and the playlist has a current
                    // index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    share = describeItem(audioItem);
                }
                // Both share paths can end empty, e.g. a service whose now-playing text is the
                // no_track string and whose item is not remote.
                if (share.length() == 0)
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                break;
            // The shuffle and repeat radio items change the mode without a toast (null feedback)
            // and are passed on to the superclass as unhandled.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; the mode is not changed
            // without one.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio373804.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Refresh saves the scroll position first because expansion replaces the adapter's
            // playlist, then asks the manager to rebuild the list.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and holds the same playlist as this activity; most UI
     * updates and broadcast handling are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, refreshes the indicator,
     * saves the mode name synchronously with commit, and shows the feedback as a toast when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
    {
        // Setting SHUFFLE reshuffles the local list each time, even when it was already shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service list may be the same object as the local one (adopted in onServiceConnected)
        // or a separate list.
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when its order differs from the local list;
                // when both are one object the local shuffle already reordered it, so it is not
                // shuffled twice.
                if ((playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(STATE_PLAYLIST_MODE, mode.name()).commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any other
     * value restore the plain shuffle icon tinted with iconTint, so themeColor marks the active
     * state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and writes it straight to the local
     * playlist field, then redraws the indicator, saves the name with commit, and toasts non-empty
     * feedback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
                edit.putString(STATE_REPEAT_MODE, mode.name()).commit();
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon; both
     * active modes end up tinted with themeColor while OFF uses iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds the event name from the activity type, e.g. "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName()
    {
        String activityType = "Audio";
        String activityGroup = activityType.toLowerCase();
        return activityGroup + "_event";
    }

    /**
     * Fixed type string reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Analytics title comes from the same string resource used as the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio373804_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * After the base class runs its delayed ad work, a content ad is loaded into contentAdLayout,
     * the same container onCreate fills.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String str[] = getResources().getStringArray(R.array.activity_000_classes);
        return str;
    }

    /**
     * Gives the controls bar the dark swatch color and retints the controls from the primary
     * color; -1 for the dark color leaves the background alone.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor)
    {
        if (primaryDarkColor != -1)
        {
            toolbarColor = primaryDarkColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        // Passing -1 as the primary color makes applyThemeColors derive the colors from the
        // toolbar theme instead.
        applyThemeColors(primaryColor);
    }

    /**
     * Saving the scroll position on every pause lets setupAdapter restore it, even when the
     * activity is recreated.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Only sets a flag before returning the superclass result.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binding uses BIND_AUTO_CREATE so the service is created if needed; binding alone does not
     * deliver the START action to onStartCommand, the intent only identifies the service.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending keeps a second onStart from binding again while the first connection is
        // still pending.
        if (!audioServiceBound && !bindingPending)
        {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, Audio373804.this, AudioService.class);
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard; onStop unbinds it with no guard
        // either, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start/stop cycle registers it once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Listens for the results SetRingtoneService sends back after setRingtone starts it.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Playlist manager broadcasts drive loading, expansion and save results for this
        // activity's playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes with whatever service reference is held now; onServiceConnected refreshes
        // again once the binding completes.
        refreshPlaybackUi();
    }

    /**
     * The order matters: the playlist is saved while the service reference still exists, the cache
     * task is cancelled before its service is unbound, and the views are dropped last so onStart
     * looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            boolean isExpanding = Audio373804_PlaylistManager.isSavingOrExpanding(this);
            if (!isExpanding)
                savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // audio connection is unbound only when a bind was made.
        if (audioServiceBound || bindingPending)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these references makes later lookups fetch fresh views; a null seekBar also
        // ends the progress polling loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * The playlist object is passed to the manager through its static current-playlist slot, not
     * as an extra, so it must be set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.action.SAVE", null,
            Audio373804.this, Audio373804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373804_playlist.json");
        Audio373804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below Android 6.0 (API 23) the settings write grant is fixed at install, so no runtime check
     * is made.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Request code for the system write-settings screen; checked in onActivityResult.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Records the pending action, then asks through a confirmation dialog whether to open the
     * system write-settings screen; the answer arrives in onActivityResult.
     */
    private void requestSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String string = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data URI names this app's package so the system screen opens on
                            // its own entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(string, listener, cancelListener);
    }

    /**
     * The system screen's result code is not used; the grant is checked again, and when it is now
     * held the pending action continues into the storage permission step, e.g. pending type 1 with
     * track 2 leads to applySoundWithPermission(1, 2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            // Without the grant the pending pair is dropped, so the user has to choose the menu
            // entry again.
            if (!canWriteSettings())
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            } else if (pendingPermissionType != -1 && pendingTrackIndex != -1)
            {
                applySoundWithPermission(pendingPermissionType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as available; a device reporting PHONE_TYPE_NONE does not,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds share text from the item's tags, e.g. title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item then adds a space and its URI; the result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String description = "";
        if (audioItem != null)
        {
            // With no title the URI alone is used, and no remote URI is appended a second time; a
            // null item or null URI leaves the description empty.
            String title = audioItem.title;
            if (title == null || title.length() <= 0)
            {
                title = audioItem.uri;
                if (title != null && title.length() > 0)
                    description = audioItem.uri;
            } else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are comma-joined in the order artist, album, year, and the brackets appear
                // only when at least one part is present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                } else
                {
                    description = title;
                }
                if (audioItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index with an item, not a live
     * stream, and telephony for the ringtone type; each failure shows a toast and stops, and
     * success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the folder it lives in and the RingtoneManager
                    // type; its outcome comes back as the RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the user label for one of the three RingtoneManager types; any other value throws,
     * and the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady is
     * set so onCreateOptionsMenu expands it when the menu is built.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Collapses the action view if there is one and clears the deferred flag, so a rebuilt menu
     * does not expand it again.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * A pending track-info fetch is saved as its AudioItem so onCreate can treat the dialog as
     * still wanted.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Saved so an autoplay that has not run yet survives recreation; onCreate reads it back
        // with -1 as the default.
        state.putInt("AutoPlayTrack", autoPlayTrack);
        state.putString(STATE_STATUS_TEXT, statusText);
    }
    /**
     * For expandable playlists the manager's status decides the next step on return: EXPANDED asks
     * for a fresh expansion, SAVED reloads the saved file with a maximum age of 86400000 ms, which
     * is 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio373804_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service; the seek bar is
     * looked up anew because onStop drops it, and nothing is drawn when the layout has none.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service on another playlist, the controls go to their idle
            // state: disabled bar, 0:00 times, no_track title, no blinking and a redrawn list.
            if (audioService == null || !isPlayingThisPlaylist())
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
                    adapter.notifyDataSetChanged();
            } else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when no view or text
                    // exists yet or the text is the no_track placeholder, so an error message
                    // already shown stays.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // The service reports -1 when it has no position, shown as 0:00 with the bar
                    // at 0; e.g. 65000 ms is formatted by TimeFormatter and set as both progress
                    // and text.
                    int pos = audioService.getPosition();
                    String posString = null;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else
                    {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);
                    int duration = audioService.getDuration();
                    String durationString = duration != -1 ? TimeFormatter
                        .format(duration) : "0:00";
                    setTotalTimeText(durationString);
                    // Each refresh while playing posts another progress run; each run reschedules
                    // itself only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags and only while the service plays this
                // playlist, checked again at drag time because the service may have switched lists
                // since this listener was installed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter
                                .format(progress));
                        }
                    }
                });
                // Play/pause visibility follows the service state, and updatePlayPauseButtons also
                // requires this playlist to be the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }
    // Hands the newly loaded playlist to the audio service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newList)
    {
        // A service with no playlist just receives the new one; otherwise the service's current
        // track is carried over to the new list when both are the same playlist.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkConsistency();
                // When the service list already matches the activity's current playlist, no index
                // needs carrying over and only the playback state is copied.
                if (!serviceList.matches(playlist))
                {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing over the new list.
                    if (!serviceList.isSamePlaylist(newList))
                        return;
                    // The service's index is trusted only if it still points at the item actually
                    // playing; otherwise the item is looked up in the new list by equality, then
                    // by URI, e.g. a reordered list finds the playing track at its new index.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = newList.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOfUri(item.uri);
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // Copying the service's state keeps the list's playing/paused marks in line with
                // the service.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }
    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    /**
     * True only when the cache service is bound, the path is non-empty and a file exists where the
     * cache service stores that URI.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getItemPath(path)).exists();
    }
    /**
     * Applies playlist manager results; the LOADED and EXPANDED branches both swap in the
     * manager's current playlist, hand it to the service and rebuild the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should receive the new list is decided before the playlist
                // field is replaced, because afterwards the comparison would be made against the
                // new list.
                boolean queueSelected = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and written onto the loaded list, so the
                // saved preferences override whatever modes the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio373804_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is rebuilt so setupAdapter's
                    // autoplay check sees the service holding the new list.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved right back through the manager.
                    savePlaylist();
                    // When the service had no list or the old one, it gets the new instance
                    // directly, even if syncServicePlaylist already did so.
                    if (queueSelected)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service broadcasts no new state after the swap, so the blink starts
                    // here.
                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the list is rebuilt from resources by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean queueSelected = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio373804_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (queueSelected)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends once expansion reports back, even when the manager
                // returned no list.
                hideRefreshButton();
            } else if ("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.broadcast.ERROR".equals(action))
            {

                // STATUS must hold a PlaylistStatus constant name, since valueOf throws for any
                // other text; only ERROR_EXPANDING changes the UI.
                String error = intent
                    .getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Updates the controls from service broadcasts; every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name for valueOf; PLAYER_TYPE
                // is read but not used.
                String stateString = intent
                    .getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
                intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                    .valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the coming title, shows the pause button and resets the
                    // position to 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also posts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time text; stopBlinking
                    // ends it on any later state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    // Stopped resets the bar and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the bar directly; the value defaults to 0 when the
                // extra is missing.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra(
                        "com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action))
            {
                String title = intent
                    .getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track; a title arriving while the service is
                // stopped is blanked unless the no_track text or no text is showing.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                } else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text, where refreshPlaybackUi will not
                // overwrite them since they are not the no_track text.
                String error = intent
                    .getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }

            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog from the
     * fields below.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, kept across recreation and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog's fetch is pending,
     * and it is saved across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask trackInfoTask;
    /**
     * True while the result dialog is up; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Stream URI compared by isNewHtml; when a live stream's URI equals it, onPrepareDialog shows
     * empty stream info instead of starting a fetch.
     */
    volatile String lastBadHtml;
    /**
     * Seeds the manager with an empty placeholder list that carries the id, modes and owner, then
     * asks it to expand the resource arrays into tracks and save the result; the reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio373804_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The placeholder must be set before the service starts because the manager reads it from
        // the shared static slot.
        Audio373804_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373804_track_files);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373804_track_titles);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373804_track_descriptions);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373804_track_types);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373804_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list to the same JSON file
        // that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshButton();
    }
    /**
     * Attaches the playlist to the list, creating the adapter the first time and only swapping its
     * playlist afterwards; returns at once if onCreate has not set up the RecyclerView.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio373804));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved scroll index is reapplied after every playlist swap.
        restoreScrollPosition();
        // Autoplay needs both a playlist and a service; when either is missing nothing is
        // consumed, and onServiceConnected handles the request once binding completes.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean queueSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay fires when the service is stopped, or when the service is paused on some
                // other playlist; a pause on this same playlist is left alone so reopening the
                // screen does not resume it.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !queueSelected))
                {
                    playTrackAt(autoPlayTrack);
                }
                // A specific-track request is consumed even when the service's state prevented
                // playback, so it runs at most once.
                autoPlayTrack = -1;
            } else
            {
                // With no request at all the method returns before the pending flag is cleared.
                if (!autoPlayPending)
                    return;
                boolean queueSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !queueSelected))
                {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so the generic request is cleared even when the service
            // state skipped playback.
            autoPlayPending = false;
        }
    }
    /**
     * An absent key gives OFF; null is returned only when no preferences object is available,
     * which lets getRepeatMode fall back to the playlist or service.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf( //
                prefs.getString(Audio373804.STATE_REPEAT_MODE, //
                    Playlist.RepeatMode.OFF.name()));
        return null;
    }
    /**
     * The saved preference wins; the playlist's mode, then the service's, then SEQUENTIAL are used
     * only when the preferences cannot be opened.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Same order as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * An absent key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                Audio373804.STATE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }
    /**
     * Scrolls to the saved first visible row, or to the top when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(Audio373804.STATE_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, e.g. an empty list, and is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt(Audio373804.STATE_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        edit.putString(Audio373804.STATE_PLAYER_STATE,
                            playlist.playbackState.name());
                        edit.putInt(Audio373804.STATE_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    /**
     * Preferences for the shuffle and repeat modes, shared by every instance through PREFS_NAME.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(Audio373804.PREFS_NAME,
            MODE_PRIVATE);
    }
    /**
     * Supplies this screen's layout to the base class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Sets up views, restores saved state, then either builds the playlist from resources at once
     * or asks the manager for it, depending on whether the playlist is expandable and whether the
     * manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio373804_activity_title);
        // The controls are inflated from a stub; NO_ID makes the inflated view keep its own layout
        // id rather than the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // Inflate the layout resource replacing the ViewStub
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The list setup must come before setupAdapter, which returns early with no RecyclerView
        // and restores the scroll through layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app index is looked up once and reused for the fallback share text.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getIndex(this);
        }
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState
                .getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState
                .getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as the dialog being wanted, which selects a
            // maximum age of 0 for the playlist load below.
            if (trackInfoItem != null)
                savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState
                .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown again at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay an autoplay
        // already handled.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not busy this activity decides how the playlist is made; otherwise
        // it waits for the manager's broadcast.
        boolean notBusy = !Audio373804_PlaylistManager.isLoadingOrExpanding(this);
        if (notBusy)
        {
            // Decided from the track type and file arrays; a playlist that is not expandable is
            // built from resources at once.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio373804_track_types, R.array.Audio373804_track_files);
            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio373804_track_files, R.array.Audio373804_track_titles, R.array.Audio373804_track_descriptions, R.array.Audio373804_track_types);
                resourceExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The direct build uses the saved modes, so the list starts in the user's last
                // shuffle and repeat state.
                playlist = resourceExpander.build();
                setupAdapter();
            } else
            {
                // With the track-info dialog wanted the load is given a maximum age of 0 instead
                // of 86400000 ms; either way the result arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                long maxAge = (showingTrackInfo || savedShowingTrackInfo) ? 0
                    : 86400000L;
                // needRefresh keeps the refresh menu item for expandable playlists.
                needRefresh = true;
                loadPlaylist(maxAge);
            }
        } else
        {
            // On recreation these values came from the saved state, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, //
                    R.array.Audio373804_track_types, R.array.Audio373804_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows its progress; the list itself arrives through the
            // PLAYLIST_EXPANDED broadcast.
            if (Audio373804_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }
    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
     * the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent( //
            "com.mivorio.dev681525.app842056.Audio373804.PlaylistManager.action.LOAD", null, //
            Audio373804.this, Audio373804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", //
            "Audio373804_playlist.json");
        intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", //
            maxAgeInMillis);
        startService(intent);
    }
    /**
     * Checks the radio items matching the current modes each time the menu opens, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without a case, checks the repeat-off item.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    /**
     * The view is looked up the first time only; the time text view is kept across stops, unlike
     * the title view and seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    /**
     * Only acts once currentTimeView has been looked up; it stops the timer and leaves the time
     * visible whatever the last blink tick did.
     */
    private void stopBlinking()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows exactly one of play and pause; playing is forced false when the service is on another
     * playlist, so this screen offers play then.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Selects the track locally, then, when the adapter has an item at that index and the service
     * is known, hands the playlist to the service and starts the play action; e.g. tapping row 3
     * sets index 3 and sends TRACK_INDEX 3.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is taken from the adapter, so nothing plays before setupAdapter has attached
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio373804.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX",
                    trackIndex);
                startService(serviceIntent);
                // Dropping the title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not bound, the play intent is reused for binding and onServiceConnected
                // refreshes the UI; when bound the refresh runs now.
                if (!audioServiceBound)
                {
                    bindingPending = true;
                    bindService(serviceIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                } else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Computes themeColor from the argument or the toolbar theme's primary text color, and
     * iconTint from the toolbar theme's secondary text color, then tints the controls with
     * themeColor and the shuffle and repeat indicators with iconTint.
     */
    private void applyThemeColors(int playlistColor)
    {
        // With -1 and no toolbar theme, themeColor keeps its previous value.
        if (playlistColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                playlistColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = playlistColor;
            }
        } else
        {
            themeColor = playlistColor;
        }
        // iconTint equals themeColor unless a toolbar theme supplies its secondary color.
        iconTint = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to themeColor when a mode is active.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(themeColor);
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Cancels any metadata fetch and drops the item so a late callback finds nothing pending,
     * releases the service reference and stops the blink timer.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }
    /**
     * Runs on every showDialog call; for the progress dialog it starts the fetch that fits the
     * item, and for the result dialog it fills the views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // With no pending item the error runnable is posted, which removes this dialog and shows
        // an error toast.
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream status; a URI equal to lastBadHtml skips the fetch and
                // shows the dialog with empty info.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(
                            new Audio373804$16(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else
                {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audio373804$17(this,
                        item);
                    // Assets are opened from the playlist folder, e.g. folder "audio" and URI
                    // "a.mp3" open "audio/a.mp3"; with no folder the URI is used as is.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                ? folder + "/" + item.uri : item.uri;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e)
                        {
                            // An asset that cannot be opened clears the pending task and item and
                            // posts an error runnable that closes the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(
                                    new Audio373804$18(this,
                                        item));
                        }
                    } else
                    {
                        // Anything that is neither a live stream nor an asset is treated as remote
                        // and fetched by its URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null)
                handler.post(new Audio373804$19(this));
        } else if (id == DIALOG_TRACK_INFO)
        {
            // The views are filled only while the dialog is meant to be showing and has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                textView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text appear together only when the value is
                // non-empty, and are all hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    View view = trackInfoView
                        .findViewById(R.id.artist_heading);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    View heading = trackInfoView
                        .findViewById(R.id.album_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    View view = trackInfoView.findViewById(R.id.album_heading);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    View heading = trackInfoView
                        .findViewById(R.id.year_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    View view = trackInfoView.findViewById(R.id.year_heading);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    View heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    View view = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    View heading = trackInfoView
                        .findViewById(R.id.description_heading);
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    View line = trackInfoView
                        .findViewById(R.id.description_line);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The description scroll is reapplied in a post so it runs after layout,
                        // when the scroll view has its height.
                        final ScrollView scroll = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    View view = trackInfoView
                        .findViewById(R.id.description_heading);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Dialogs are created once per id and reused until removeDialog; the result dialog's view is
     * kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear showingTrackInfo, so saved state stops
                                // asking for the dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running fetch, clears it and removes the dialog so the next
                // request builds a fresh one; with no task running, cancel does nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }
    /**
     * True for a non-null URI different from lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Static helpers that take the activity as a parameter; this one clears the pending fetch
     * state.
     */
    static void clearTrackInfo(Audio373804 a)
    {
        a.trackInfoTask = null;
        a.trackInfoItem = null;
    }

    /**
     * Passes the stored values to setTrackInfoTexts in the order view, title, artist, album, year,
     * stream info, description.
     */
    static void refreshTrackInfoViews(Audio373804 a)
    {
        setTrackInfoTexts(a.trackInfoView, a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription);
    }

    /**
     * Resets the saved description scroll so a new dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio373804 a)
    {
        a.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once, then posts the UI work so it runs on the main thread even
     * when called from a background callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo shoutcastTrackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before the result dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastContent = "";
                    // Identity comparison with TrackInfo.empty(): the empty marker or null gives a
                    // title with no stream section.
                    if (shoutcastTrackInfo == null || shoutcastTrackInfo == TrackInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    } else
                    {
                        final String NL = System.getProperty("line.separator");
                        String description = shoutcastTrackInfo.getSongTitle();
                        // A non-empty song title goes under the track title after a blank line,
                        // e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        trackInfoTitle = description.length() > 0 ? item.title
                            + NL + NL + description
                            : item.title;

                        StringBuilder sb = new StringBuilder();
                        // Stream info lists, one per line: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        sb.append(getString(shoutcastTrackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
                        sb.append(NL);
                        sb.append(getString(R.string.metadata_current_listeners,
                            shoutcastTrackInfo.currentListeners,
                            shoutcastTrackInfo.uniqueListeners));
                        sb.append(NL);
                        sb.append(getString(R.string.metadata_peak_listeners,
                            shoutcastTrackInfo.peakListeners));
                        sb.append(NL);
                        sb.append(getString(R.string.metadata_max_listeners,
                            shoutcastTrackInfo.maxListeners));
                        sb.append(NL);
                        sb.append(getString(R.string.metadata_bitrate,
                            shoutcastTrackInfo.bitrate));
                        shoutcastContent = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastContent;
                    // Artist, album and year are blanked, so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog because onPrepareDialog reads them to
                    // fill the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Listener for the stream-status task: results go to showTrackInfo and errors are passed to an
     * Audio373804$16 built for the same item.
     */
    class ShoutcastInfoTaskCallback implements ShoutcastInfoTask.DownloadListener
    {
        private AudioItem item;

        ShoutcastInfoTaskCallback(AudioItem item)
        {
            this.item = item;
        }
        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            showTrackInfo(item, trackInfo);
        }
        @Override
        public void onError(String page, int error)
        {
            new Audio373804$16(Audio373804.this, item).onError(page, error);
        }
    }
    /**
     * Callback for non-stream metadata, passing results to an Audio373804$17 built for the same
     * item.
     */
    class TaskCallback implements TrackInfoCallback
    {
        private AudioItem item;
        TaskCallback(AudioItem item)
        {
            this.item = item;
        }
        @Override
        public void onTrackInfo(TrackMetadata trackInfo)
        {
            new Audio373804$17(Audio373804.this, item).onTrackInfo(trackInfo);
        }
    }
    /**
     * Closes the progress dialog and shows an error toast without opening the result dialog.
     */
    class GettingTrackInfoErrorRunnable implements Runnable
    {
        @Override
        public void run()
        {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String text = getString(R.string.unable_to_get_track_info);
            Toast.makeText(Audio373804.this, text, Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * Like GettingTrackInfoErrorRunnable, but then opens the result dialog with empty stream info,
     * so the item's title and description still show.
     */
    class TrackInfoErrorRunnable implements Runnable
    {
        private AudioItem item;

        TrackInfoErrorRunnable(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void run()
        {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String text = getString(R.string.unable_to_get_track_info);
            Toast.makeText(Audio373804.this, text, Toast.LENGTH_LONG)
                .show();
            showTrackInfo(item, TrackInfo.empty());
        }
    }
    /**
     * Refresh menu item kept by onCreateOptionsMenu; null when the menu is not built or has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when expansion starts before the menu exists so onCreateOptionsMenu shows the progress
     * later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist is expanded from resources by the manager and saved to a file; checked
     * in onStop and onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is reused, so quick repeated mode toggles replace the message instead of queueing
     * more toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio373804.this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * The same listener serves OK and Cancel and tells them apart by the button code; Back or a
     * tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Brings the cache state of every playlist item in line with the stored files and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's
         * playlist, service and cache fields from the worker thread.
         */
        Audio373804 activity;

        /**
         * Walks the playlist and corrects each item's cache state; the returned Boolean says
         * whether anything changed so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and false is returned.
            if (currentList != null && activity.cacheService != null)
            {
                // Storage readiness follows the caching setting; with caching off every cached
                // flag is cleared and DOWNLOADED items go back to NONE.
                boolean storageReady = CacheSettings.isCachingEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // Items are matched against the service's current item only when the service
                    // holds this playlist; otherwise the empty item is used, so no item counts as
                    // current.
                    boolean isCurrentList = currentList.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentList.size();
                    changed = false;
                    // The loop checks for cancellation on each item, so onStop stops it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentList.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A cached item whose file is missing, or with caching off,
                                    // loses its cached flag.
                                    if (!(storageReady && activity.cachedFileExists(uri)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item without the flag gets it when the file
                                    // exists, and otherwise falls back to NONE.
                                    if (storageReady && activity.cachedFileExists(uri))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, queued downloadable items that are not
                                // live streams are started here.
                                if (canDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadItem(audioItem.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentItem))
                                {
                                    // A non-current item still marked PLAYING or STREAMING is set
                                    // to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left unchanged when neither.
                            if (isCurrentList && isCurrentItem)
                            {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // With no service only the cached flags are reconciled; playing states are
                    // left alone.
                    int count = currentList.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentList.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageReady && activity.cachedFileExists(uri))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.cachedFileExists(uri))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        /**
         * The list redraws only when the task was not cancelled, something changed and the
         * activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
