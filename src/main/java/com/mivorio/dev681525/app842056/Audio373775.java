/*
 * Shows one fixed playlist as a list and controls playback through a bound AudioService, with
 * downloads handled by AudioCacheService. On creation the playlist is either built at once from
 * resource arrays or, when the track list is expandable, requested from the
 * Audio373775_PlaylistManager service, whose loaded or expanded result comes back as a local
 * broadcast to PlaylistManagerReceiver. Playback commands go to the service as intents through
 * startService; state, position and title changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, buttons and title. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * those calls always come in pairs. Shuffle and repeat modes persist in shared preferences, and
 * the ringtone, notification and alarm actions pass through a two-stage permission flow whose
 * request and track index are carried in pendingPermissionRequest and pendingTrackIndex.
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

public class Audio373775 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Prefix of the local broadcast actions. onStart builds its intent filters by appending suffixes
   * to it, while the receivers compare against the full literal action strings, so a change here
   * must be made in both places.
   */
  private static final String BROADCAST_PREFIX = "com.mivorio.dev681525.app842056.";

  /**
   * These three codes do two jobs: they are the permission request codes passed to
   * ActivityCompat.requestPermissions and the values kept in pendingPermissionRequest, and
   * onRequestPermissionsResult maps each one to a RingtoneManager type.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3;
  /**
   * Result code for the system write-settings screen; onActivityResult uses it to resume a
   * ringtone request once the user comes back.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Context menu entries carry the action in their group id and the track position in their item
   * id; onContextItemSelected switches on the group, and any group not listed there falls through
   * to the superclass.
   */
  private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
  private static final int CONTEXTMENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXTMENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXTMENU_GROUP_SHARE = 4;
  private static final int CONTEXTMENU_GROUP_PROPERTIES = 6;
  private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXTMENU_GROUP_CANCEL = 13;
  private static final int CONTEXTMENU_GROUP_PLAY = 14;
  private static final int CONTEXTMENU_GROUP_RESUME = 15;
  private static final int CONTEXTMENU_GROUP_PAUSE = 16;
  private static final int CONTEXTMENU_GROUP_STOP = 17;
  private static final int CONTEXTMENU_GROUP_RESTART = 18;
  private static final int CONTEXTMENU_GROUP_DELETE = 19;

  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the first shows gathered track
   * details, the second is the progress dialog shown while they are fetched.
   */
  private static final int ID_DIALOG_TRACK_INFO = 2;
  private static final int ID_DIALOG_GET_TRACK_INFO = 3;

  /**
   * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the maximum age when the
   * saved playlist file is loaded.
   */
  private static final long PLAYLIST_MAX_AGE = 86400000L;

  private static boolean defaultEnabled = true;
  /**
   * One helper shared by every instance of this activity; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
  /**
   * Last text put in the track title view. It is saved across recreation, and several checks
   * compare it against the no_track string to decide whether to overwrite it.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * Null until playerConnection connects, and set back to null in onDestroy, so every use checks
   * it first.
   */
  private AudioService audioService;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheTask;
  private ActionCallback cacheBinder;
  /**
   * Inflated once in onCreateDialog and filled in onPrepareDialog each time the track info dialog
   * is shown.
   */
  private View trackInfoView;
  /**
   * Index passed to AppInfo.getAppName to build the fallback share text; read once in onCreate
   * while it is still -1.
   */
  int fallbackIndex = -1;
  /**
   * Scroll offset of the track info description. onSaveInstanceState stores it, onPrepareDialog
   * restores it, and it is reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog. fillTrackInfo sets them, onPrepareDialog hides any
   * section whose text is null or empty, and all of them survive recreation through the saved
   * instance state.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is saved as a parcelable, so a recreated activity
   * starts the lookup again, and onCreate then loads the playlist with a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * Background lookup started by onPrepareDialog. It is cancelled when the progress dialog is
   * cancelled and in onDestroy.
   */
  InfoLoadTask pendingTask;
  /**
   * URL that hasNewHtml compares against. A live stream whose URI equals it gets empty info at
   * once instead of a network lookup; it is saved across recreation.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is open; the dialog's OK button and its cancel listener clear
   * it.
   */
  boolean showingTrackInfo;
  /**
   * Whether the options menu keeps its refresh item. It is set for expandable playlists and
   * restored from the saved state.
   */
  private boolean needRefresh;
  /**
   * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
   * expands the refresh action.
   */
  private boolean progressWhenReady;
  /**
   * True when the track list must be expanded by the playlist manager, not built at once;
   * onRestart and onStop act only when it is set.
   */
  private boolean playlistExpandable;
  /**
   * When true and no autoplay index is waiting, refreshList or onServiceConnected starts track 0,
   * whichever can play first.
   */
  private boolean pendingAutoPlayRefresh;
  private int lastRotation = -1;
  /**
   * Track index to start once, taken from the launch intent; -1 means none. It is cleared as soon
   * as refreshList or onServiceConnected uses it.
   */
  private int autoPlayTrack = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Together with pendingTrackIndex, this holds a ringtone request while the user visits the
   * settings screen or answers a permission dialog; -1 in either means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Null until the menu is created, or when the refresh item has been removed; showRefreshAction
   * and hideRefreshAction test it.
   */
  private MenuItem refreshMenuItem;
  /**
   * One Toast reused by showToast, so a new message replaces the one on screen instead of queuing
   * after it.
   */
  private Toast toast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Colors start as ARGB 0xdfffffff (white at alpha 0xdf) and are replaced in applyToolbarColors:
   * playingColor tints the main controls and active indicators, accentColor the inactive ones.
   */
  private int playingColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  /**
   * playerBinding is true from the bindService call until the connection arrives, and playerBound
   * after that. onStart binds only when both are false, and onStop unbinds when either is set, so
   * exactly one bind is released.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blinker tick. It starts false, so the first tick hides the current time and
   * the next one shows it.
   */
  private boolean blinkVisible = false;

  /**
   * Created during construction on the main thread, so posted runnables run on the UI thread;
   * showTrackInfo uses it to bring background results back there.
   */
  private final Handler handler = new Handler();

  // Blinks the current time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The view can be null until setCurrentTime first looks it up, so ticks before that do
      // nothing.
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

  // Fixed switches; most callers ignore their results
  private static boolean isSeekBarRefreshEnabled() {
    return true;
  }

  private static boolean isLoggingEnabled() {
    return false;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean isCacheSupported() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent screens are named by the resource array activity_000_classes.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings result is handled here. If permission is now granted, the stored
    // request resumes with the storage permission stage; if not, the request is dropped. Every
    // result, this one included, still goes to the superclass.
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // Both values are set together by requestWriteSettingsPermission; choosing an alarm
          // sound for track 4, for example, stores 3 and 4 and resumes as
          // requestPermissionAndSet(3, 4).
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            requestPermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Each button in the music controls registers this activity as its listener in onCreate; the
    // view id picks the action.
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play) {
      // Play gives the service this activity's playlist, then sends the play action with the
      // playlist's current index, or 0 when there is no playlist. Nothing happens until the
      // service is bound.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent =
            new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        // Player type 0 is sent here, in onStart and in the download-and-play intent alike.
        intent.putExtra(
            "com.mivorio.dev681525.app842056.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service holds this playlist, previous goes to the service as the rewind action.
      // Otherwise only the local selection moves back and the list is redrawn; no playback starts.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
                  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      }
    } else if (id == R.id.next) {
      // Same split as previous: the skip action goes to the service when it holds this playlist,
      // otherwise the local selection advances as a manual step.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
                  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
      // SEQUENTIAL.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
      // step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative positions from the adapter are ignored.
    if (index < 0)
      return;
    playTrack(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // No entries are added for a missing playlist or an invalid position. Track info is offered
    // only when the item exists, and the ringtone entry also needs a telephony-capable device.
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXTMENU_GROUP_PROPERTIES, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Each entry stores the track position as its item id, which onContextItemSelected reads back.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(CONTEXTMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      menu.add(CONTEXTMENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      menu.add(CONTEXTMENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onCreateContextMenu; -1 marks an entry that is not
    // tied to a track.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    AudioItem audioItem = null;
    Intent intent = null;
    switch (item.getGroupId()) {
      // The item is stored in pendingItem before showDialog, because onPrepareDialog reads the
      // field to start the lookup.
      case CONTEXTMENU_GROUP_PROPERTIES:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(ID_DIALOG_GET_TRACK_INFO);
          }
        }
        break;

      case CONTEXTMENU_GROUP_RINGTONE:
        if (!ringtoneEnabled)
          break;
        // With write-settings access the flow goes straight to the storage permission stage;
        // without it the user is first sent to the settings screen, and onActivityResult resumes
        // the flow.
        if (canWriteSettings()) {
          requestPermissionAndSet(REQUEST_CODE_RINGTONE, position);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
        }
        break;

      case CONTEXTMENU_GROUP_NOTIFICATION_SOUND:
        if (!notificationSoundEnabled)
          break;
        if (canWriteSettings()) {
          requestPermissionAndSet(REQUEST_CODE_NOTIFICATION_SOUND, position);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
        }
        break;

      case CONTEXTMENU_GROUP_ALARM_SOUND:
        if (!alarmSoundEnabled)
          break;
        if (canWriteSettings()) {
          requestPermissionAndSet(REQUEST_CODE_ALARM_SOUND, position);
        } else {
          requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
        }
        break;

      // The share text is built by describeNowPlaying and sent through a plain-text ACTION_SEND
      // chooser; missing data leads to an error toast instead.
      case CONTEXTMENU_GROUP_SHARE:
        if (!shareEnabled)
          break;
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            String nowPlaying = describeNowPlaying(audioItem);
            // The app-name fallback is used only if the formatted description comes back empty.
            if (nowPlaying.length() == 0) {
              // Couldn't describe the item
              nowPlaying =
                  getString(
                      R.string.listening_to,
                      AppInfo.getAppName(this, fallbackIndex));
            }
            // Create intent to share these details
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          } else {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(
                  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;

      case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
        // Download-and-play is limited to downloadable items that are not live streams. It builds
        // a play intent for AudioService and hands it, wrapped in a PendingIntent, to the cache
        // service as the autoplay intent.
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          // Is it a remote track?
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0, an
            // existing PendingIntent that matches on intent and code would be returned with its
            // old extras, so distinct codes keep each request's extras.
            int requestCode = IdGenerator.next();
            Playlist audioPlaylist = playlist;
            String title = audioItem.title;
            // Create an autoplay intent
            intent =
                new Intent(
                    "com.mivorio.dev681525.app842056.audio.action.PLAY",
                    (Uri) null,
                    this,
                    AudioService.class);
            intent.putExtra(
                "com.mivorio.dev681525.app842056.extra.TRACK_INDEX",
                position);
            intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            if (audioPlaylist != null) {
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.PLAYLIST_ID",
                  audioPlaylist.id);
            }
            intent.putExtra(
                "com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX",
                Audio373775_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
            }
            // Create the playlist reload event intent
            Intent loadIntentPm =
                Audio373775_PlaylistManager.createLoadIntent(
                    this,
                    "Audio373775_playlist.json");
            // The nested PendingIntent asks the playlist manager to reload the saved playlist file
            // when it fires.
            intent.putExtra(
                "com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this,
                    IdGenerator.next(),
                    loadIntentPm,
                    0));
            // This PendingIntent wraps the play intent built above, carrying the track position,
            // playlist id, manager prefix and optional title.
            PendingIntent downloadCompletePendingIntent =
                PendingIntent.getService(
                    this,
                    requestCode,
                    intent,
                    0);
            // A null PendingIntent aborts the action with a toast before anything is sent to the
            // cache service.
            if (downloadCompletePendingIntent == null) {
              Toast.makeText(
                      this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG)
                  .show();
              break;
            }
            // Cache the track and play it when downloaded
            if (cacheService != null) {
              // The bound cache service is called directly; when it is not bound, the same request
              // is sent as a DOWNLOAD intent with AUTOPLAY set.
              cacheService.download(audioItem.uri, false, true,
                  downloadCompletePendingIntent);
            } else {
              intent =
                  new Intent(
                      "com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
                      (Uri) null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.FROM_URI",
                  audioItem.uri);
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.AUTOPLAY",
                  true);
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT",
                  downloadCompletePendingIntent);
              startService(intent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case CONTEXTMENU_GROUP_DOWNLOAD:
        // Download-only follows the same route as download-and-play but with AUTOPLAY false and no
        // play intent.
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService == null) {
              intent =
                  new Intent(
                      "com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
                      (Uri) null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.FROM_URI",
                  audioItem.uri);
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.AUTOPLAY",
                  false);
              startService(intent);
            } else {
              cacheService.downloadItem(audioItem.uri);
            }
          }
        }
        break;

      case CONTEXTMENU_GROUP_CANCEL:
        // Cancelling needs the bound cache service; there is no intent-based route for it.
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Play and resume both restart through playTrack at the chosen position.
      case CONTEXTMENU_GROUP_PLAY:
      case CONTEXTMENU_GROUP_RESUME:
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case CONTEXTMENU_GROUP_PAUSE:
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; other rows do nothing.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setResumePending(false);
          Intent pauseIntent =
              new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case CONTEXTMENU_GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setResumePending(false);
          Intent stopIntent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(stopIntent);
        }
        break;

      case CONTEXTMENU_GROUP_RESTART:
        // Restart on the current track seeks the service to 0 and resets the cached size. On any
        // other row only the cached size is reset, and only when the cache service is bound.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getItemUri(position), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getItemUri(position), 0);
            changed = true;
          }
          // The list is redrawn only when one of the branches above changed something.
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXTMENU_GROUP_DELETE:
        // Delete removes the cached copy through the bound service, or through a DELETE intent
        // when it is not bound.
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(audioItem.uri);
            } else {
              intent =
                  new Intent(
                      "com.mivorio.dev681525.app842056.AudioCache.action.DELETE",
                      (Uri) null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.mivorio.dev681525.app842056.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        // Groups not handled here go to the superclass; every handled group returns true even when
        // its checks let nothing happen.
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The superclass sets the content view, so the findViewById calls below depend on it running
    // first.
    super.onCreate(savedInstanceState); // Always call the superclass method first

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the activity title
    setToolbarTitle(R.string.Audio373775_activity_title);

    // The music controls are inflated into the stub. setInflatedId(-1) is View.NO_ID, so the
    // inflated view keeps the id from its own layout, which onToolbarSwatchReady looks up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The button fields may already be set, so they are looked up only when null.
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

    // The layout must contain the recycler view; it is used below without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackIndex == -1) {
      fallbackIndex = AppInfo.getIndex(this);
    }

    // Set when a track info lookup was in progress before recreation; it, like showingTrackInfo,
    // makes the playlist load with a maximum age of 0.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // Restore state if we're re-creating the activity
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one written in onSaveInstanceState.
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A recreated activity keeps only a request not used yet, so the launch request plays once.
      // The value is consumed by refreshList or onServiceConnected, whichever can play first.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) :
          savedInstanceState.getInt("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Cleared on every creation, so only a later request can set it.
    pendingAutoPlayRefresh = false;
    // Is the playlist manager busy?
    if (!Audio373775_PlaylistManager.isLoadingOrExpanding(this)) {
      // Is this playlist expandable?
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio373775_track_types, R.array.Audio373775_track_files);
      // An expandable list is loaded from the saved playlist file; the result arrives as
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
      if (playlistExpandable) {
        // Yes - load the playlist
        needRefresh = true;
        loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_MAX_AGE);
      } else {
        // Create a playlist from a non-expandable track list
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // expandPlaylist uses the same id, so the built and the expanded playlist share one
        // identity.
        playlistBuilder.id = "Audio373775/playlist_10";
        Playlist.PlaylistExpander tracksBuilder =
            playlistBuilder.fromResources(this, R.array.Audio373775_track_files, R.array.Audio373775_track_titles,
                R.array.Audio373775_track_descriptions, R.array.Audio373775_track_types);
        tracksBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        // refreshList attaches the adapter and may start an autoplay track.
        playlist = tracksBuilder.build();
        refreshList();
      }
    } else {
      // While the manager is busy its result comes later by broadcast. On a first creation the
      // flags are computed here; on recreation the restored values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio373775_track_types, R.array.Audio373775_track_files);
        needRefresh = playlistExpandable;
      }
      // The refresh spinner is shown again if an expansion is still running.
      if (Audio373775_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Allow the volume controls to adjust the audio stream volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, ll);

    // The string "window" is Context.WINDOW_SERVICE, whose manager gives the default display.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 means no swatch color yet, so applyToolbarColors takes the title color from the toolbar
    // theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The info dialog keeps its inflated view in trackInfoView; both of its exits clear
    // showingTrackInfo so it is not shown again after recreation.
    switch (id) {
      case ID_DIALOG_TRACK_INFO:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();

      case ID_DIALOG_GET_TRACK_INFO:
        ProgressDialog dialog;
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
        // showDialog creates it afresh. When no task is pending, the cancel leaves the fields
        // untouched.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(ID_DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return dialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate options menu
    MenuInflater inflater = getMenuInflater();
    // The share item is kept and forced into the toolbar, or removed when shareActionEnabled is
    // false.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      // Show the share action if available
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove the share action
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the playlist needs refreshing. A spinner requested before
    // the menu existed is started now through showRefreshAction.
    if (needRefresh) {
      // Keep track of this menu item
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      // Remove the refresh action
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, ll);
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled and the service and blinker released before the superclass tears the
    // activity down.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = true;
    switch (item.getItemId()) {
      // This item always shows the no current track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // Expand the playlist
        {
          // Save playback state
          savePlaybackState();
          // Initiate playlist refresh
          expandPlaylist();
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.share:
        // The share text prefers the service's now-playing text plus the URI of a remote current
        // item, for example listening_to("Song") followed by a space and the URI; without a
        // service track it describes the local playlist's current item.
        String intentText = "";
        // Get currently playing audio and track info
        if (audioService != null && audioService.hasTrack()) {
          // Describe what's being played
          String trackTitle = audioService.getNowPlayingText();
          // The service's no_track placeholder is not shared as a title.
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            intentText =
                getString(
                    R.string.listening_to,
                    trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (intentText.length() > 0) {
              intentText = intentText + " ";
            }
            intentText = intentText + audioItem.uri;
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              intentText = describeNowPlaying(playlist.getCurrentItem());
            }
          }
        }
        // When nothing could be described, the app name is shared instead.
        if (intentText.length() == 0) {
          // Couldn't describe the item
          intentText =
              getString(
                  R.string.listening_to,
                  AppInfo.getAppName(this, fallbackIndex));
        }
        // Create intent to share these details
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, intentText);
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // The shuffle items set the mode but leave handled false, so the superclass also receives
      // the selection.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat items are handled only when a playlist exists; otherwise they fall to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }
    // Did we handle the selected item?
    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Save the current list position
    savePlaybackState();

    // Flag we're not retaining the instance
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // For the info dialog, each optional field drives a heading, a divider line and a text view
    // together: a non-empty value shows all three, an empty one hides them.
    super.onPrepareDialog(id, dialog);
    if (id == ID_DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView txtView;
        View view;
        // The title line always shows, with a placeholder string when no title is known.
        txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (txtView != null) {
          txtView.setText(
              (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                  getString(R.string.track_has_no_title));
        }
        view = trackInfoView.findViewById(R.id.artist_heading);
        View view2 = trackInfoView.findViewById(R.id.artist_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoArtist);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (view2 != null) {
            view2.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.album_heading);
        view2 = trackInfoView.findViewById(R.id.album_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoAlbum);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (view2 != null) {
            view2.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.year_heading);
        view2 = trackInfoView.findViewById(R.id.year_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoYear);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (view2 != null) {
            view2.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoShoutcast);
            txtView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (view2 != null) {
            view2.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.description_heading);
        view2 = trackInfoView.findViewById(R.id.description_line);
        txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
          }
          if (txtView != null) {
            txtView.setText(trackInfoDescription);
            txtView.setVisibility(View.VISIBLE);
            // The scroll is restored in a posted runnable, so it runs after the dialog has laid
            // out its views.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the previous scroll position
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (view2 != null) {
            view2.setVisibility(View.GONE);
          }
          if (txtView != null) {
            txtView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == ID_DIALOG_GET_TRACK_INFO) {
      // The progress dialog starts a lookup for pendingItem; without one, a helper is posted to
      // the handler instead.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams are looked up with ShoutcastInfoTask unless their URI equals lastBadHtml,
        // in which case empty info is shown at once.
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;

            ShoutcastInfoTask.DownloadListener cb = new Audio373775$16(this, item);

            // The task is stored in pendingTask before it runs, so a cancel can reach it.
            ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo.empty());
          }
        } else {
          // Other items use AssetInfoTask for bundled assets and RemoteInfoTask for anything else,
          // both reporting to the same callback.
          pendingItem = item;
          TrackInfoCallback cb = new Audio373775$17(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
            pendingTask = assetInfoTask;
            try {
              String fileName = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // Asset paths are relative to the playlist folder when one is set; for example,
              // folder "audio" and uri "a.mp3" open "audio/a.mp3". Without a playlist no folder is used.
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              // Opening the asset can throw IOException, for example for a missing or compressed
              // file; the pending state is then cleared and a helper is posted to the handler.
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetInfoTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio373775$18(this, item));
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(cb);
            pendingTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.uri});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio373775$19(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu subMenu;
    // The checked submenu entries mirror the stored shuffle and repeat modes each time the menu
    // opens.
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
            R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // A grant applies the stored track index with the matching ringtone type; a denial does
    // nothing further.
    switch (requestCode) {
      // It's the ringtone
      case REQUEST_CODE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      // It's the notification sound
      case REQUEST_CODE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      // It's the alarm sound
      case REQUEST_CODE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every result, including codes passed to the superclass.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists re-sync on restart: an EXPANDED status expands again and a SAVED
    // status reloads the file with a one-day maximum age; other statuses do nothing.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status;
      status = Audio373775_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the playlist
        loadPlaylist(PLAYLIST_MAX_AGE);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flag we're retaining the instance
    retainingInstance = true;
    // The flag is set before the superclass builds the retained object.
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    // The autoplay index is saved even when it is -1, so a recreated activity never replays a
    // request that was already used.
    outState.putInt("AutoPlayTrack", autoPlayTrack);

    // Only a non-null pending item is saved; onCreate treats its presence as a lookup to restart.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // key is left out and onCreate falls back to 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type preference is read again each time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);

    // Is the player bound?
    if (playerBound == false && playerBinding == false) {
      // No - create a listen intent to start the audio service
      playerBinding = true;
      // The player is bound with a START intent carrying player type 0, and the connection arrives
      // in playerConnection.
      Intent intent =
          new Intent(
              "com.mivorio.dev681525.app842056.audio.action.START",
              null,
              this,
              AudioService.class);
      intent.putExtra(
          "com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
      bindService(
          intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start, matching the unconditional unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Subscribe to audio broadcasts if we're not reconstructing
    if (audioReceiver == null) {
      // Receivers are registered only when their field is null; onStop unregisters them and sets
      // the fields to null, so each start registers them again.
      IntentFilter intentFilter =
          new IntentFilter(
              BROADCAST_PREFIX + "broadcast.STATE_CHANGED");
      intentFilter.addAction(
          BROADCAST_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction(
          BROADCAST_PREFIX + "broadcast.POSITION_CHANGED");
      intentFilter.addAction(
          BROADCAST_PREFIX + "broadcast.TRACK_CHANGED");
      intentFilter.addAction(
          BROADCAST_PREFIX + "broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    // Subscribe to ringtone change broadcasts if we're not reconstructing
    if (ringtoneReceiver == null) {
      // Ringtone results come from the SetRingtoneService started in setRingtone.
      IntentFilter intentFilter =
          new IntentFilter(
              "com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction(
          "com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Subscribe to playlist broadcasts if we're not reconstructing
    if (playlistReceiver == null) {
      // These actions are the playlist manager's replies to load, save and expand requests.
      IntentFilter intentFilter =
          new IntentFilter(
              BROADCAST_PREFIX + "Audio373775.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(BROADCAST_PREFIX + "Audio373775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(BROADCAST_PREFIX +
          "Audio373775.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          BROADCAST_PREFIX + "Audio373775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          BROADCAST_PREFIX + "Audio373775.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // The seek bar is synced here too, because the service may already be connected.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding, which would write
    // the file itself.
    if (playlistExpandable) {
      if (!Audio373775_PlaylistManager.isSavingOrExpanding(this)) {
        // Save the playlist
        savePlaylist();
      }
    }

    // The cache sync task reads activity fields in the background, so it is cancelled before the
    // services are released.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Are we bound to the player, or is a bind still pending?
    if (playerBound || playerBinding) {
      // Yes - unbind it
      unbindService(playerConnection);
      // Both flags are reset so the next onStart binds again.
      playerBound = false;
      playerBinding = false;
    }
    // Unbinding the cache service does not clear cacheService, so later uses still see the old
    // reference.
    unbindService(cacheConnection);

    // Unsubscribe from audio broadcasts
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unsubscribe from ringtone change broadcasts
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unsubscribe from playlist manager broadcasts
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so updateSeekBar and setTrackTitle look them up again after the
    // activity returns.
    trackTitleView = null;
    seekBar = null;

    // Collapsing the refresh action also clears progressWhenReady.
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int titleColor) {
    // -1 means no swatch color; the controls background changes only for a real color.
    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void stopBlinking() {
    // Nothing happens until the current time view has been looked up.
    if (blinker == null || currentTimeView == null)
      return;
    blinker.stop();

    currentTimeView.setVisibility(View.VISIBLE);
  }

  private void refreshList() {
    // The adapter is created on the first call and afterwards only given the new playlist.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this,
          playlist, R.layout.audio_list_row_audio373775));
    } else {
      // The cast assumes the only adapter set is the PlaylistAdapter created above.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore the previous list position
    restoreScrollPosition();
    // Autoplay waits until both the playlist and the service exist; if the service connects later,
    // onServiceConnected does the same check.
    if (playlist != null && audioService != null) {
      boolean isCurrentPlaylist;
      // The request plays only when the service is stopped, or paused on another playlist, because
      // && binds tighter than ||. For example, with autoPlayTrack 2 and the service paused on this
      // playlist nothing plays, but the index is still cleared.
      if (autoPlayTrack >= 0) {
        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlayRefresh = false;
      } else if (pendingAutoPlayRefresh) {
        // Same rule as above, starting track 0.
        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(0);
        }
        pendingAutoPlayRefresh = false;
      }
    }
  }

  private void expandPlaylist() {
    // The application context is used so the manager's intent is not tied to this activity.
    Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio373775_PlaylistManager.class);

    // Only an empty shell with the id and modes is built here; the manager fills it from the four
    // resource arrays and, because SAVE_AFTER_EXPANDING is true, writes it to the playlist file.
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.id = "Audio373775/playlist_10";
    playlistBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    // The shell is passed through a static setter on the manager, not through the intent, so it
    // must be set before startService.
    Audio373775_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio373775_track_files);
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio373775_track_titles);
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio373775_track_descriptions);
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio373775_track_types);
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
        "Audio373775_playlist.json");
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshAction();
  }

  private void savePlaylist() {
    // The playlist to save is handed over through the same static setter, so it must be set before
    // startService.
    Intent intent = new Intent("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.SAVE",
      null, this, Audio373775_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
        "Audio373775_playlist.json");
    Audio373775_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long maxAge) {
    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
    // makes the receiver expand the playlist.
    Intent loadIntent = new Intent("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.action.LOAD",
      null, this, Audio373775_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME",
        "Audio373775_playlist.json");
    // A file older than maxAge milliseconds is passed to the manager as the limit; onCreate sends
    // 0 while restoring a track info lookup.
    loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void setTrackTitle(String title) {
    // The text is recorded even when the view cannot be found, so it is still saved for
    // recreation.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio373775_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // All broadcasts are ignored unless the service holds this activity's playlist.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
        String stateCode = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
        intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the name of a PlaybackState constant, because valueOf throws
        // for any other value, null included.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
        switch (state) {
          // Preparing shows the pause button and resets the position to 0:00 before the track
          // starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets the controls and clears the title, unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing re-syncs the seek bar, which also restarts the one-second progress updater.
          case Playing:
            isSeekBarRefreshEnabled();
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused starts the blinking time display; stopBlinking in the other states makes the
          // text visible again.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list, so the rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra is in the same units as the seek bar maximum, which updateSeekBar
        // sets from the service's duration.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          isLoggingEnabled();
        }
      } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String newStatusText = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When the service is stopped, a title other than no_track is
        // cleared instead.
        if (newStatusText == null || newStatusText.length() == 0) {
          newStatusText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            newStatusText = "";
          }
        }
        setTrackTitle(newStatusText);
      } else if (!"com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
        // Only the error action reaches this branch; its message replaces the title.
        String errorMessage = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheSupported();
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before the playlist field is replaced, so it compares the service's
        // list with the old local list; a service without a playlist counts as a match.
        boolean samePlaylist =
            audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        // The stored modes are read before the swap and applied to the loaded list, so the user's
        // current choice wins over the saved file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio373775_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyPlaylist carries the service's current track into the new list before the list is
          // redrawn.
          applyPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The merged playlist is saved again at once, so the file reflects the applied modes.
          savePlaylist();
          // Is the playlist being played?
          if (samePlaylist) {
            // Yes - reflect selection changes to player service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isSeekBarRefreshEnabled();
          updateSeekBar();
          isLoggingEnabled();
          // Is the player in paused mode?
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
              AudioService.PlaybackState.Paused) {
            // Yes - start the blinker again
            if (blinker != null) {
              blinker.start();
            }
          }
          isCacheSupported();
        }
      } else if ("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      } else if ("com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same flow as a load, except the manager has already saved the expanded list, so there is
        // no save here, and the spinner is hidden afterwards.
        boolean samePlaylist =
            audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio373775_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Is the playlist being played?
          if (samePlaylist) {
            // Yes - reflect selection changes to player service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isCacheSupported();
        }
        hideRefreshAction();
      } else if (!"com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev681525.app842056.Audio373775.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status has an effect, hiding the spinner; the status must be a
        // PlaylistStatus name, or valueOf throws.
        String status = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  private String describeNowPlaying(AudioItem item) {
    // The text is built as title, optional details in parentheses, and a link for remote items,
    // then formatted with listening_to.
    String nowPlaying = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        boolean hasArtist = item.artist != null && item.artist.length() > 0;
        boolean hasAlbum = item.album != null && item.album.length() > 0;
        boolean hasYear = item.year != null && item.year.length() > 0;
        // Present details are joined with ", ". For example, title Song, artist A and year 1999
        // with no album give "Song (A, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying += item.title + " (";
          if (hasArtist) {
            nowPlaying += item.artist;
            if (hasAlbum) {
              nowPlaying += ", " + item.album;
            }
            if (hasYear) {
              nowPlaying += ", " + item.year;
            }
          } else {
            if (hasAlbum) {
              nowPlaying += item.album;
              if (hasYear) {
                nowPlaying += ", " + item.year;
              }
            } else {
              if (hasYear) {
                nowPlaying += item.year;
              }
            }
          }
          nowPlaying += ")";
        } else {
          nowPlaying = item.title;
        }
        // Remote items get their URI appended after a space.
        if (item.isRemote()) {
          // Add the link
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        // Without a title the URI alone is used. A null item leaves the text empty, but it is
        // still passed through the listening_to format.
        if (item.uri != null && item.uri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  private void applyPlaylist(Playlist playlist) {
    // The parameter shadows the field; the checks below compare the service's list with both.
    if (audioService == null || playlist == null)
      return;

    // Make a note of the currently playing playlist
    Playlist currentPlaylist = audioService.getPlaylist();
    // The service's position is carried over only when it holds a list that differs from
    // this.playlist but shares the new list's identity; a different playlist leaves the service
    // untouched and returns early.
    if (currentPlaylist != null) {
      Playlist.checkConsistency();
      // Is the player using a different playlist?
      if (!currentPlaylist.matches(this.playlist)) {
        // Yes - but should we be using it?
        if (!currentPlaylist.isSamePlaylist(playlist))
          return;
        // Yes, get the currently playing item if any
        int index = currentPlaylist.getCurrentIndex();
        // The service's own index is trusted only if it points at the item the service is playing.
        // Otherwise the item is searched in the new list, first as an item and then by URI.
        if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            index = playlist.indexOf(item);
            if (index == -1) {
              index = playlist.indexOfUri(item.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index that was not found (-1) leaves the new list's selection as it was.
        if (playlist.isValidIndex(index)) {
          playlist.setCurrentIndex(index);
        }
      }
      // The new list records the service's playback state before it is handed to the service.
      playlist.playbackState = audioService.getState();
    }

    // Set the playlist on the audio service
    audioService.setPlaylist(playlist);
    // This line is reached whenever the early return above does not fire, including when the
    // service had no playlist.
    audioService.startPosition = 0;
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder must be a ServiceBinder. The service object is read through its serviceReference,
      // and every later use checks audioService for null.
      audioService = (AudioService) binder.serviceReference.get();
      // Bound is set before the sync below, because playTrack checks it to decide whether to bind
      // again.
      playerBound = true;
      updateSeekBar();
      isLoggingEnabled();
      // A service already paused on this playlist makes the time display blink again.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService
          .PlaybackState.Paused) {
        // In paused mode - enable the blinker
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // A non-empty service list with the same identity replaces the local one, so the activity
        // and the service share one object and its current index. An empty or missing service list
        // is given the local one instead.
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.startPosition = 0;
            audioService.setResumePending(isCacheSupported());
            isCacheSupported();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(isCacheSupported());
        }
        isCacheSupported();
        // Unlike refreshList, this autoplay does not check the service state before playing the
        // stored track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlayRefresh = false;
        } else if (pendingAutoPlayRefresh) {
          playTrack(0);
          pendingAutoPlayRefresh = false;
        }
      }
      // The indicators are redrawn on every connection, even without a playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its old reference.
      playerBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder whose reference leads to the cache service.
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // Set the current file
      cacheService.setCurrentFile("audio_cache.dat");
      // And load it if it exists
      cacheService.loadAndMerge("Audio373775_cache.dat");
      // A new sync task reconciles cache flags with the playlist on every connection; onStop
      // cancels it.
      cacheTask = new CacheSyncTask();
      cacheTask.audio = Audio373775.this;
      cacheTask.execute();
      isCacheSupported();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Clearing the flags leaves cacheService pointing at the old service.
      cacheBound = false;
      cacheBinder = null;
      isCacheSupported();
    }
  };

  private void restoreScrollPosition() {
    // getPreferences returns a file private to this activity, separate from the file getPrefs
    // opens.
    SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
    if (appPrefs == null)
      return;
    // Position 0 is used when no position has been saved yet.
    int scrollPosition = appPrefs.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(scrollPosition);
    }
  }

  private void savePlaybackState() {
    int firstVisibleIndex;
    if (layoutManager != null) {
      firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example with an empty list, so 0 is stored instead.
      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }
    } else {
      return;
    }
    SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
    if (appPrefs == null)
      return;
    SharedPreferences.Editor prefEditor = appPrefs.edit();
    if (prefEditor == null)
      return;
    prefEditor.putInt("listIndex", firstVisibleIndex);
    if (playlist != null) {
      // The playback state and current track are stored only when a playlist exists.
      prefEditor.putString("playerState", playlist.playbackState.name());
      prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    // commit writes synchronously, so the values are on disk before onPause returns.
    prefEditor.commit();
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    // The mode is applied to the service, the local list, the indicator and the stored preference
    // in that order.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // The enum name is stored so loadRepeatMode can read it back with valueOf.
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
      // throw.
      mode =
          Playlist.RepeatMode.valueOf(
              prefs.getString(
                  "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    // The fallback chain applies only when loadRepeatMode returns null, which happens only if
    // getPrefs returns null; otherwise the stored value, or its OFF default, wins over the
    // playlist's own mode.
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

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key gives SEQUENTIAL, and as with repeat, a name that is not a constant makes
      // valueOf throw.
      mode =
          Playlist.ShuffleMode.valueOf(
              prefs.getString(
                  "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    // As in getRepeatMode, these fallbacks run only when no preferences object is available.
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

  private SharedPreferences getPrefs() {
    // A named file that any code using this name shares, unlike the per-activity file from
    // getPreferences.
    return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", Context.MODE_PRIVATE);
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    // Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only changes the
    // mode.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    } else {
      currentPlaylist = null;
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when its order differs from the freshly shuffled
        // local list.
        if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // The shuffle mode is stored under the key PLAYLIST_MODE, which loadShuffleMode reads.
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private static String analyticsEventName() {
    // This gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void updateSeekBar() {
    // The seek bar is looked up on every call, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    // The controls are live only while the service holds this playlist; in any other case they are
    // reset and disabled.
    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        // The seek bar maximum is the track duration, so progress values are positions in the same
        // units.
        seekBar.setMax(audioService.getDuration());
        // The title is taken from the service only when nothing meaningful is shown yet.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        // A position of -1 shows 0:00; the duration below gets the same treatment.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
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
        // While playing, the progress updater first runs one second later and then reschedules
        // itself.
        if (audioService.isPlaying()) {
          // Playing, start updater
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only user drags seek, and only when the service still holds this playlist; the time label
      // follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      // Without a service or with another playlist loaded, the bar is disabled and the title shows
      // no_track.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing and the service holds this playlist; exactly one of the two
    // buttons is visible.
    boolean showPause = playing && isPlayingThisPlaylist();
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

  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // The chain stops when the service is gone or the seek bar has been cleared by onStop.
      if (audioService == null)
        return;
      if (seekBar == null) {
        isLoggingEnabled();
        return;
      }
      // The position is polled once per second, and the chain ends once the service stops playing.
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        // Playing, run the updater again
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private boolean isPlayingThisPlaylist() {
    // True when the service holds this playlist, whether or not it is playing.
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void setCurrentTime(String text) {
    // The view is looked up once and kept; setTotalTime works the same way.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isReachable(this, "material");
  }

  private void applyToolbarColors(int titleColor) {
    // -1 takes the primary text color from the toolbar theme. When the theme attribute resolves to
    // 0, playingColor keeps its previous value.
    if (titleColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        playingColor = titleColor;
      }
    } else {
      playingColor = titleColor;
    }
    // The accent color starts equal to playingColor and becomes the theme's secondary text color
    // when the toolbar theme resolves.
    accentColor = playingColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), playingColor);
    }

    ImageButton button;
    // The transport buttons, title and times are tinted with playingColor.
    button = (ImageButton) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageButton) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = (TextView) findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(playingColor);
    }
    label = (TextView) findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(playingColor);
    }
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }

    // The indicators start with the accent color; updateShuffleIndicator and updateRepeatIndicator
    // retint them by mode.
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    label = (TextView) findViewById(R.id.time_total);
    if (label != null) {
      label.setTextColor(playingColor);
    }
  }

  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the activity through it.
     */
    Audio373775 audio;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;
      // The fields are read once at the start, so a later change on the main thread does not
      // affect this pass.
      Playlist playlist = audio.playlist;
      AudioService audioService = audio.audioService;

      if (playlist != null && audio.cacheService != null) {
        // Both settings are read once per pass from CacheSettings.
        boolean enableCaching = CacheSettings.isCachingEnabled();
        boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, an empty item stands in for the current item;
          // the state updates below also require samePlaylist.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The loop checks isCancelled on each item, so onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); i += 1) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean playing = item.isSameAs(currentItem);
              // Only items the cache service knows about are reconciled.
              if (audio.cacheService.isLoaded(uri)) {
                CacheItem cacheItem = audio.cacheService.getItem(uri);
                // An item flagged as cached loses the flag when caching is off or its file is
                // missing.
                if (cacheItem.cached) {
                  boolean gotFile = enableCaching && audio.isCachedFile(uri);
                  // Uncache the item if caching is not enabled or we don't have a cached file
                  if (!gotFile) {
                    audio.cacheService.setItemFlag(uri, false);
                    result = true;
                  }
                } else {
                  // Is the item downloaded?
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // A DOWNLOADED item becomes cached if its file exists, and goes back to NONE
                    // if not; either way it counts as a change.
                    boolean gotFile = enableCaching && audio.isCachedFile(uri);
                    if (gotFile) {
                      // All good, mark it as cached
                      audio.cacheService.setItemFlag(uri, true);
                    } else {
                      audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
                // The state is read from the CacheItem fetched above, so flag changes made in this
                // pass are not reflected in it.
                CacheItem.CacheState itemState = cacheItem.state;
                // Are we allowed to download the item?
                if (allowDownload && itemState == CacheItem.CacheState.QUEUED) {
                  // Yes - is it an online item?
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    // Queued items start downloading only when auto-download is on and the item is
                    // downloadable and not a live stream.
                    audio.cacheService.downloadItem(item.uri);
                  }
                } else {
                  // Is the item playing or streaming?
                  if (itemState == CacheItem.CacheState.PLAYING ||
                      itemState == CacheItem.CacheState.STREAMING) {
                    // A row still marked as playing or streaming that is not the service's current
                    // item becomes STOPPED.
                    if (!samePlaylist || !playing) {
                      // No longer playing this item
                      audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      result = true;
                    }
                  }
                }
              }
              // The current item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (samePlaylist && playing) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (audioService.isPaused()) {
                  audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // We're only checking for cached items
          int count = playlist.size();
          // Without a service only the cached flags are checked; playback states are left alone.
          for (int i = 0; i < count && !isCancelled(); i += 1) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audio.cacheService.isLoaded(uri)) {
                CacheItem cacheItem = audio.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean gotFile = enableCaching && audio.isCachedFile(uri);
                  if (!gotFile) {
                    audio.cacheService.setItemFlag(uri, false);
                    result = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean gotFile = enableCaching && audio.isCachedFile(uri);
                    if (gotFile) {
                      // All good, mark it as cached
                      audio.cacheService.setItemFlag(uri, true);
                    } else {
                      audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    result = true;
                  }
                }
              }
            }
          }
        }
      } else if (audio.playlist != null) {
        AudioCacheService service = audio.cacheService;
      }
      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object object) {
      if (isCancelled())
        return;
      // doInBackground always returns a Boolean, so this unboxing cast holds.
      boolean changeDetected = (Boolean) object;
      if (changeDetected) {
        // Prompt the list to redraw
        if (audio.recyclerView != null) {
          RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 (M) there is no write-settings permission to check.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || Settings.System.canWrite(this);
  }

  private void requestWriteSettingsPermission(final int requestCode, int position) {
    // The request is stored before the dialog, so onActivityResult can resume it after the
    // settings screen.
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = position;
    // Prompt the user to give the app permission
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intentSettings =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The URI names this package, so the system opens the write-settings page for this
                // app.
                intentSettings.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
                Audio373775.this.startActivityForResult(intentSettings, REQUEST_CODE_WRITE_SETTINGS);
                return;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or cancelling drops the stored request.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void requestPermissionAndSet(int requestCode, int position) {
    // The request is stored so that onRequestPermissionsResult knows which track and type to
    // apply.
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = position;
    // With storage permission already granted, the sound is set at once and the pending state
    // cleared.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      // Go ahead and do it
      switch (requestCode) {
        case REQUEST_CODE_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_NOTIFICATION_SOUND:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_ALARM_SOUND:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    } else {
      // Check whether the app needs to explain itself
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When Android asks for a rationale, a dialog explains the request first and its OK button
        // asks for the permission with the stored request code; otherwise the permission is
        // requested directly. Either way the answer arrives in onRequestPermissionsResult.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Ask Android to request permissions
                    ActivityCompat.requestPermissions(Audio373775.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                    return;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // Ask Android to request permissions
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
  }

  private boolean hasTelephony() {
    boolean hasTelephony;
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
    hasTelephony =
        (telephonyManager == null) ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    // The check runs before setRingtone hands a file to SetRingtoneService.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private String ringtoneTypeName(int type) {
    int nameResId;
    // Maps a RingtoneManager type to its display name for toasts.
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        nameResId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      default:
        // Any other type throws; setRingtone is called only with the three RingtoneManager
        // constants in this activity.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameResId);
  }

  private void setRingtone(int position, int type) {
    // Each failed check shows a toast and nothing is set.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        // Get the selected item if any
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        // A stale index such as -1 fails isValidIndex and gives the selected item error.
        if (item != null) {
          // Live streams cannot become sounds, and ringtones need telephony even if the menu check
          // passed earlier.
          if (item.type.isLiveStream()) {
            // Not supported, warn the user
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // Not supported, warn the user
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          // Initiate the set service
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The service receives the item, the playlist folder and the type; its result comes back
          // as a broadcast to SetRingtoneReceiver.
          intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
            .LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // The selection moves even when the service is not bound, so the list shows the chosen
      // track.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is looked up through the adapter; a missing adapter or item sends nothing to the
    // service.
    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePending(false);

      Intent intent =
          new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
      intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // The title view reference is dropped so the next title update looks it up again.
      trackTitleView = null;
      // Does the service need binding?
      if (!playerBound) {
        // The same play intent is used to bind, so playerConnection runs once the service
        // connects; a bound service just re-syncs the seek bar.
        playerBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int filterColor;
      // SEQUENTIAL uses the accent color with the standard icon, SHUFFLE uses the playing color
      // and keeps the current icon.
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          filterColor = accentColor;
          break;
        case SHUFFLE:
          filterColor = playingColor;
          break;
        default:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int filterColor;
      // OFF uses the accent color; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
      // repeat icon, both finally tinted with the playing color.
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          filterColor = accentColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          filterColor = playingColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          filterColor = playingColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener
      onClickListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; cancelling is
    // reported separately.
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, onClickListener)
    .setNegativeButton(android.R.string.cancel, onClickListener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }

  private boolean isCachedFile(String from) {
    if (cacheService != null && from != null && from.length() > 0) {
      // The path comes from the cache service; a null or empty URI, or an unbound cache, counts as
      // no file.
      String path = cacheService.getItemPath(from);
      File file = new File(path);
      return file.exists();
    }
    return false;
  }

  // Used by the track-info helpers $17 and $18: drop the pending lookup, refresh the shown
  // dialog from the fields, reset its scroll position.
  static void clearTrackInfo(Audio373775 audio) {
    // Only the pending task and item are cleared here; the dialog fields are left as they are.
    audio.pendingTask = null;
    audio.pendingItem = null;
  }

  static void refreshTrackInfoViews(Audio373775 audio) {
    // Passes the view and the six text fields to setTrackInfoTexts.
    setTrackInfoTexts(audio.trackInfoView, audio.trackInfoTitle, audio.trackInfoArtist, audio.trackInfoAlbum, audio.trackInfoYear, audio.trackInfoShoutcast, audio.trackInfoDescription);
  }

  static void prepareTrackInfoDialog(Audio373775 audio) {
    // The next track info dialog opens at the top.
    audio.trackInfoScrollY = 0;
  }

  private boolean hasNewHtml(String url) {
    if (url == null)
      return false;
    // Null gives false; any URI other than lastBadHtml counts as new.
    return (!url.equals(lastBadHtml));
  }

  void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    // The pending state is cleared at once on the calling thread, so a cancel arriving later finds
    // nothing to stop.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      // The dialog work is posted to the main-thread handler, because lookup callbacks may run
      // elsewhere.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog is filled and shown; showDialog
          // then runs onPrepareDialog, which reads the fields set here.
          removeDialog(ID_DIALOG_GET_TRACK_INFO);
          fillTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(ID_DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
    // Null or the shared empty info keeps only the item title and clears the stream section; the
    // comparison is by identity with TrackInfo.empty().
    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    } else {
      String nL = System.getProperty("line.separator");
      // A known song title is appended after a blank line, giving the item title, two line breaks,
      // then the song.
      if (trackInfo.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + nL + nL + trackInfo.getSongTitle();
      } else {
        trackInfoTitle = audioItem.title;
      }
      // The stream section has five lines: online status, current and unique listeners, peak,
      // maximum, and bitrate.
      trackInfoShoutcast =
          getString(
              (trackInfo.online != 0) ? R.string.metadata_status_online :
                  R.string.metadata_status_offline)
              + nL
              + getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners)
              + nL + getString(
              R.string.metadata_peak_listeners, trackInfo.peakListeners)
              + nL
              + getString(R.string.metadata_max_listeners,
              trackInfo.maxListeners)
              + nL + getString(R.string.metadata_bitrate,
              trackInfo.bitrate);
    }
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private void showToast(String text) {
    if (text == null || text.length() <= 0)
      return;
    // The Toast is created once and then only given new text.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  private void showRefreshAction() {
    // The action view expands only when the menu item exists; otherwise the request waits in
    // progressWhenReady for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    // The deferred request is cleared even when there is no menu item to collapse.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

}
