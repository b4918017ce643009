/*
 * Shows an audio playlist with player controls and keeps it in step with a bound playback service
 * and a bound cache service. The playlist reaches the `playlist` field in one of two ways. It is
 * either built directly from resource arrays in onCreate, or it is loaded or expanded by the
 * playlist manager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. Playback broadcasts arrive at AudioServiceReceiver, which updates the
 * seek bar, time texts, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences, and every change is pushed to both the local and the service playlist. onStart
 * binds both services and registers the receivers; onStop saves, unbinds and unregisters them, so
 * each start/stop pair must stay balanced.
 */
package com.mivorio.dev681525.app842056;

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
 * Activity that implements the click, item-click and context-menu callbacks itself, so the buttons
 * and the playlist adapter all report back to one object that owns `playlist`, `audioService` and
 * `cacheService`.
 */
public class Audio373827 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns playback broadcasts into UI updates. It is registered in onStart for five actions and
   * removed in onStop. Every broadcast is ignored unless this screen's playlist is the one the
   * service holds, so playback started from another list never moves this seek bar or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      AudioService.PlaybackState newState;
      int pos;

      // isPlaylistActive is false when the service is unbound, when no playlist exists yet, or
      // when the service holds a different playlist.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");
        intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException for a name with no matching constant and
        // NullPointerException when the STATE extra is absent, so the sender must always supply a
        // valid state name.
        newState = AudioService.PlaybackState.valueOf(stateName);
        switch (newState) {
          // While preparing, the title comes from the service, progress resets to 0:00, and
          // passing true shows the pause button so the user can stop a slow load.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // seekBar is nulled in onStop, so it is looked up again here before being reset to
            // zero.
            if (seekBar == null) {seekBar = (SeekBar)findViewById(R.id.seekbar);}
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The check uses the cached statusText, not the view. A title that already reads the
            // no-track text is kept; any other title is blanked.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            // updatePlayerUi resyncs duration, position and title, and starts the one-second
            // progress updater while the service is playing.
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // A paused track makes the elapsed-time view blink until stopBlinking runs on the next
            // state change.
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so each row can show the current playback state;
        // recyclerView is assumed set by onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {adapter.notifyDataSetChanged();}
      } else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same unit as the seek bar maximum, which updatePlayerUi sets
          // from the service's duration, and TimeFormatter renders that same value as text.
          pos = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");
        // A missing or empty text means nothing is loaded. A real text is still shown as blank
        // when the service is stopped and the title does not already read the no-track text, which
        // matches the Stopped branch above.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTitleText(text);
      } else if (!"com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
        if (msg != null) setTitleText(msg);
      }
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
   * Handles replies from the playlist manager service. LOADED and EXPANDED both adopt the
   * manager's current playlist and reapply the stored modes. NOT_LOADED starts building the list
   * from resources, and an ERROR reporting ERROR_EXPANDING stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean syncService = true;

        // Decided before `playlist` is replaced. The `&&` binds tighter than `||`, so the flag is
        // false only when there is no service, or when the service holds a non-null list that
        // differs from the old field. A service with no list still gets the new one.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          syncService = false;
        }

        // Modes are read before the field changes. The stored preference, defaulting to OFF or
        // SEQUENTIAL, normally wins, so the old list's own modes are only a fallback.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        // Static holder filled by the manager service. A null result leaves the screen and the
        // service untouched.
        Playlist p = Audio373827_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist returns early when the service plays an unrelated list. The
          // explicit setPlaylist below runs only when the flag computed above allows it.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded list is handed back to the manager for saving. The EXPANDED branch skips
          // this because startPlaylistExpand already asked the manager to save after expanding.
          savePlaylist();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          // A paused track keeps blinking after the list is swapped, matching the Paused case of
          // AudioServiceReceiver.
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was loaded, for example the stored file is missing or older than the
        // allowed age, so the list is rebuilt from resources.
        startPlaylistExpand();
      } else if ("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean syncService = true;

        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          syncService = false;
        }

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist p = Audio373827_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when no playlist came back, so the refresh progress always stops once
        // expansion reports.
        hideRefreshAction();
      } else if (!"com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.ERROR".equals(action)) {

        String s;

        s = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
        if (s != null) {
          // valueOf throws if the status string names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(s);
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

  /**
   * Local broadcasts stay inside this app's process; the manager is obtained in onCreate before
   * any receiver is registered in onStart.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver field is null while unregistered. onStart creates one only when null and onStop
   * nulls it after unregistering, so registration never doubles.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Static and shared by every instance of this activity; it decides whether the parent screen can
   * be reached.
   */
  private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

  private static boolean enabled = true;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio373827_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent is delegated to the shared static helper with the "material"
    // argument.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  // Stream address that must not be queried for track info again.
  volatile String lastBadHtml;
  /**
   * When true, track 0 starts once both the service and the playlist are ready;
   * refreshPlaylistView and onServiceConnected clear it after use.
   */
  private boolean autoPlayFirst;
  /**
   * True while the track info dialog should be on screen. It is saved across recreation and
   * cleared by the dialog's OK button or cancel.
   */
  boolean showingTrackInfo;
  /**
   * Gates for the context menu entries; onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;

  private boolean shareActionVisible = true;
  /**
   * True when the playlist comes from the manager service instead of being built in place; it
   * decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
   */
  private boolean refreshNeeded;
  /**
   * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * replays it.
   */
  private boolean progressWhenReady;

  /**
   * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  private InfoLoadTask metadataTask;

  /**
   * Texts for the track info dialog. They are saved in onSaveInstanceState and restored in
   * onCreate so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched; non-null from the context menu choice until the result
   * arrives or the lookup is cancelled.
   */
  AudioItem pendingItem;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog. It is captured when state is saved and reapplied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * Static helper acting on a given instance; it drops the lookup task and pending track but
   * leaves the info texts.
   */
  static void clearTrackInfo(Audio373827 a) {
    a.metadataTask = null;
    a.pendingItem = null;
  }

  /**
   * Pushes the six stored info strings into the inflated dialog view.
   */
  static void refreshTrackInfoViews(Audio373827 a) {
    setTrackInfoTexts(a.trackInfoView, a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoYear, a.trackInfoShoutcast, a.trackInfoDescription);
  }

  /**
   * A fresh dialog starts scrolled to the top.
   */
  static void prepareTrackInfoDialog(Audio373827 a) {
    a.trackInfoScrollY = 0;
  }

  /**
   * Yields "audio_event": the lower-cased word followed by "_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Together these remember a sound request across the asynchronous permission steps, with -1
   * meaning none. The type code is 1 for ringtone, 2 for notification and 3 for alarm, the same
   * values as the context menu groups and the permission request codes.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;

  /**
   * If storage writing is already granted, the sound is set at once and the pending values are
   * cleared. Otherwise permission is requested, either after an explanation dialog or directly,
   * and the answer arrives in onRequestPermissionsResult with the type code as request code.
   */
  private void ensureStoragePermission(int soundType, int trackIndex) {
    pendingRingtoneType = soundType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // True after the user has denied once without blocking further prompts, so an explanation is
      // shown before asking again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            switch (which) {

              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // The pending type, set above from soundType, is used as the request code so
                // onRequestPermissionsResult can tell which sound was meant.
                ActivityCompat.requestPermissions(Audio373827.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                break;

              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });

      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
      }
    } else {
      // Maps the menu codes to RingtoneManager types; for example code 2 becomes
      // TYPE_NOTIFICATION.
      switch (soundType) {
        case 1: // ringtone
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: // notification
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: // alarm
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after the immediate action so a later settings or permission result cannot repeat
      // it.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager service to read the stored JSON playlist with an age limit. The answer comes
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is pending or
   * showing and one day otherwise.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent i;

    i = new Intent("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.action.LOAD", null, this, Audio373827_PlaylistManager.class);
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373827_playlist.json");
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(i);
  }

  /**
   * Receives a lookup result, possibly off the main thread, and posts the dialog work to the
   * handler. The handler was created with the activity, so that work runs on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info) {
    Handler h;

    metadataTask = null;
    pendingItem = null;
    h = handler;
    if (h != null) {
      h.post(new Runnable() {
        @Override
        public void run() {
          String sep;

          // The progress dialog is removed first so the info dialog replaces it instead of
          // stacking on it.
          removeDialog(DIALOG_PENDING_TRACK_INFO);

          // Compared by reference: only the exact object returned by TrackInfo.empty() counts as
          // no data.
          if (info != null && info != TrackInfo.empty()) {

            sep = System.getProperty("line.separator");
            // With a song title, the heading is the item title, a blank line, then the song title;
            // without one it is the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;

            // Stream statistics, one per line: online status, current and unique listeners, peak,
            // maximum, and bitrate, each formatted by a string resource.
            trackInfoShoutcast =
                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                    + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always blank on this path, so onPrepareDialog hides their
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentHtml(item.uri);
        }
      });
    }
  }

  /**
   * Start as the same translucent white until applyTheme derives active and secondary colors from
   * the theme or toolbar swatch.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * SHUFFLE only retints the current drawable with the active color; any other mode resets the
   * drawable and uses the inactive color. It does nothing when the view is not inflated.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton;

    shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton == null) {
      return;
    }
    switch (mode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to both the local list and the service's list. The service list is shuffled only
   * when its order differs from the just-shuffled local one, so when both fields point to the same
   * object it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode.equals(Playlist.ShuffleMode.SHUFFLE)) {
        playlist.shuffle();
      }
    }
    Playlist sp = audioService != null ? audioService.getPlaylist() : null;
    if (sp != null) {
      sp.shuffleMode = mode;
      if (mode.equals(Playlist.ShuffleMode.SHUFFLE)) {
        if (playlist == null || !sp.hasSameOrder(playlist)) {
          sp.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences p;
    SharedPreferences.Editor ed;

    p = getPrefs();
    if (p != null) {
      ed = p.edit();
      if (ed != null) {
        // The enum name is stored under PLAYLIST_MODE so loadSavedShuffleMode can rebuild it with
        // valueOf; commit writes synchronously.
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }

    // Menu-driven calls pass null and show no toast; button taps pass a message.
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * OFF uses the inactive tint, ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS ends
   * up tinted with activeColor because the second setColorFilter call replaces the first.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton;

    repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton == null) {
      return;
    }
    switch (mode) {
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service, the local list, the icon and the REPEAT_MODE preference, in
   * that order; each target is skipped when absent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences p;
    SharedPreferences.Editor ed;

    p = getPrefs();
    if (p != null) {
      ed = p.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The same click listener serves OK and Cancel, so it must branch on `which`. Back or
   * outside-touch dismissal goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder;
    builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Refreshed from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * May be the very object the service holds after onServiceConnected adopts the service's list.
   */
  private Playlist playlist;
  /**
   * Taken from the binder on connect and nulled in onDestroy; every use checks it for null.
   */
  private AudioService audioService;
  /**
   * serviceBound is set on connect, and bindPending is set from the bindService call until onStop
   * unbinds. Either flag stops onStart from binding a second time.
   */
  private boolean serviceBound = false;
  private final Handler handler = new Handler();
  private boolean bindPending = false;
  private int lastRotation = -1;
  /**
   * Track index from the launch intent extra AutoPlayTrack or from saved state; -1 means none. It
   * is consumed once both the playlist and the service are available.
   */
  private int autoPlayTrack = -1;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Passing true shows pause and hides play, but only when this playlist is the service's.
   * Otherwise play always shows. Callers pass true for preparing or playing.
   */
  private void updatePlayPauseButtons(boolean paused) {
    boolean start;

    start = (paused && isPlaylistActive());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (start) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (start) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isDifferentHtml(String html) {
    return !(html == null || html.equals(lastBadHtml));
  }

  /**
   * Both are set in onCreate; several methods call recyclerView.getAdapter() without a null check.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * From Android M on, writing system settings needs the user to allow it on a system screen. OK
   * opens that screen, and onActivityResult with WRITE_SETTINGS_REQUEST continues with the stored
   * pending values.
   */
  private void requestWriteSettingsPermission(int soundType, int trackIndex) {
    pendingRingtoneType = soundType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // A package uri opens the settings screen for this app only.
            intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the service's current track if it is the same playlist.
  private void syncServicePlaylist(Playlist newList) {
    // Does nothing without a bound service or a new list.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.checkConsistency();
        // When the service list matches the current field, no index transfer is needed and only
        // the playback state is copied. When it is a different playlist from newList, the method
        // returns without touching the service.
        if (!serviceList.matches((Object)playlist)) {
          if (!serviceList.isSamePlaylist(newList)) {
            return;
          }
          // The service's current index is kept if it still points to the item being played.
          // Otherwise the playing item is found in the new list, first by item and then by uri.
          // Nothing playing gives -1.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An invalid index such as -1 leaves the new list's own current index as it was.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // Copying the state lets the adapter show the playing or paused row correctly.
        newList.playbackState = audioService.getState();
      }
      // Also reached when the service has no list yet, so the first list is always handed over.
      audioService.setPlaylist(newList);
      audioService.startPosition = 0;
    }
  }

  /**
   * Ids for the legacy showDialog and onCreateDialog pair; 50 is the request code for the
   * write-settings screen.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PENDING_TRACK_INFO = 3;

  private static final int WRITE_SETTINGS_REQUEST = 50;

  private Toast toast = null;

  /**
   * Null or empty messages are ignored. One Toast is reused, so a new message replaces the showing
   * one instead of queueing behind it.
   */
  private void showToast(String msg) {
    if (msg == null || msg.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(msg);
      toast.show();
    }
  }

  /**
   * An argument of -1 means no swatch color: the active color becomes the toolbar theme's primary
   * text color. The inactive color is the theme's secondary text color when the theme resolves,
   * otherwise it equals the active one. Shuffle and repeat start inactive until their update
   * methods retint them.
   */
  private void applyTheme(int customToolbarColor) {

    int themeId;

    if (customToolbarColor == -1) {
      themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      activeColor = customToolbarColor;
    }
    inactiveColor = activeColor;

    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }

    ImageView playButtonIcon;

    playButtonIcon = (ImageView)findViewById(R.id.play);
    if (playButtonIcon != null) {
      playButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButtonIcon;

    pauseButtonIcon = (ImageView)findViewById(R.id.pause);
    if (pauseButtonIcon != null) {
      pauseButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText;

    titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    }

    TextView timeCurrent;

    timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }

    ImageView prevButton;

    prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton;

    nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon;

    shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon;

    repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal;

    timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  /**
   * Counts as telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
   * manager still returns true.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }

  private static boolean isExternalStorageMounted() {
    return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
  }

  /**
   * `position` is a playlist index. The request is refused with a toast when storage is not
   * mounted, no playlist or item exists, the item is a live stream, or a ringtone is asked for on
   * a device without telephony. Otherwise SetRingtoneService receives the item, folder and type.
   */
  private void setAsSound(int position, int soundType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG
      ).show();
      return;
    }
    if (playlist != null) {

      AudioItem item;

      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      } else {
        item = null;
      }
      if (item != null) {
        // A live stream has no finite file to save as a sound.
        if (item.type.isLiveStream()) {
          Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG
          ).show();
          return;
        }
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG
          ).show();
          return;
        }
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(i);
      } else {
        Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG
        ).show();
      }
    } else {
      Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist and the files on
   * disk. It returns whether anything changed, so onPostExecute redraws only when needed. It is
   * started when the cache service connects, and `owner` must be set before execute; onStop
   * cancels it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Audio373827 owner;

    @Override
    protected Boolean doInBackground(Object... params) {

      AudioItem item;
      AudioItem currentPlayingItem;
      CacheItem cacheItem;
      CacheItem.CacheState state;
      String uri;
      boolean changed, enableDownloader, cacheEnabled;
      boolean playingThis, currentTrack;
      // The owner's fields are read once, off the UI thread, and the loops use these snapshots.
      Playlist list = owner.playlist;
      AudioService audioService = owner.audioService;

      if (list == null || owner.cacheService == null) {
        return false;
      }

      changed = false;
      cacheEnabled = CacheSettings.isCachingEnabled();
      enableDownloader = CacheSettings.isAutoDownloadEnabled();

      // With a bound audio service the pass also handles queued downloads and the playing,
      // streaming and paused states; without one it only fixes the cached flags.
      if (audioService != null) {
        playingThis = list.isSamePlaylist(audioService.getPlaylist());
        // When the service plays another list, a placeholder item stands in so each row is
        // compared against it instead of a real track.
        currentPlayingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
        int count = list.size();
        for (int listIndex = 0; listIndex < count && !isCancelled(); listIndex++) {
          item = list.getItem(listIndex);
          if (item != null) {
            uri = item.uri;
            currentTrack = item.isSameAs(currentPlayingItem);
            if (owner.cacheService.isLoaded(uri)) {
              cacheItem = owner.cacheService.getItem(uri);
              if (cacheItem.cached) {
                // A record marked cached loses the flag when caching is off, the name is empty, or
                // the file no longer exists.
                if (
                    !(
                        cacheEnabled
                            && owner.cacheService != null
                            && cacheItem.fileName != null
                            && cacheItem.fileName.length() > 0
                            && new File(owner.cacheService.getItemPath(uri)).exists()
                    )
                    ) {
                  owner.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled
                    && owner.cacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(owner.cacheService.getItemPath(uri)).exists()
                    ) {
                  owner.cacheService.setItemFlag(uri, true);
                } else {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              state = cacheItem.state;
              // Queued items start downloading only when auto-download is on, and only if they are
              // downloadable and not live streams.
              if (enableDownloader && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.cacheService.downloadItem(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!playingThis || !currentTrack)) {
                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's status follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. In any other state the row is skipped and `changed` is not set
            // for it.
            if (playingThis && currentTrack) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!audioService.isPaused()) {
                  continue;
                }
                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              }
              changed = true;
            }
          }
        }
      } else {
        int count = list.size();
        for (int listIndex = 0; listIndex < count && !isCancelled(); listIndex++) {
          item = list.getItem(listIndex);
          if (item != null) {
            uri = item.uri;
            if (owner.cacheService.isLoaded(uri)) {
              cacheItem = owner.cacheService.getItem(uri);
              if (cacheItem.cached) {
                if (
                    cacheEnabled
                        && owner.cacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0
                        && new File(owner.cacheService.getItemPath(uri)).exists()
                    ) {
                  // File still present with caching on, so this record needs no change and
                  // `changed` stays as it was.
                  continue;
                }
                owner.cacheService.setItemFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  // Only records in the DOWNLOADED state are fixed on this path; other uncached
                  // ones are left alone.
                  continue;
                }
                if (cacheEnabled
                    && owner.cacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(owner.cacheService.getItemPath(uri)).exists()
                    ) {
                  owner.cacheService.setItemFlag(uri, true);
                } else {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Runs on the UI thread; a cancelled pass or one with no changes leaves the list as it is.
      if (!isCancelled() && result && owner.recyclerView != null) {
        RecyclerView.Adapter a = owner.recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for a row no longer present, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the track position, which onContextItemSelected decodes. An invalid position
   * produces an empty menu, and the ringtone entry needs telephony.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    AudioItem item;

    if (playlist != null && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Looked up once in onCreate and used to name the app in share texts.
   */
  int appIndex = -1;

  /**
   * The item id is the track position, and -1 goes to the superclass. Groups 11 to 19 come from
   * menu items other than those onCreateContextMenu adds here.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    Intent i;
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneAllowed) {
          // Sound groups need the write-settings right first, then storage permission; both steps
          // may be asynchronous and continue through the pending fields.
          if (canWriteSettings()) {
            ensureStoragePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              String msg = describeTrack(track);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            // The track is stored before showDialog; onPrepareDialog for the progress dialog reads
            // it and starts the lookup.
            pendingItem = track;
            showDialog(DIALOG_PENDING_TRACK_INFO);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null
              && audioItem.isDownloadable()
              && !audioItem.type.isLiveStream()
              ) {
            // Fresh ids from IdGenerator keep the two PendingIntents distinct, since a
            // PendingIntent with an equal intent and the same request code is otherwise reused.
            int identifier = IdGenerator.next();

            // Play when the download completes
            String playlistIdentifier = playlist.id;
            String title = audioItem.title;
            // The play request carries the track index, playlist id, manager prefix, optional
            // title and a PendingIntent that reloads the saved playlist, so playback can start
            // later without this screen.
            Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", playlistIdentifier);
            }
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX", Audio373827_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
            }
            Intent loadIntent = Audio373827_PlaylistManager.newLoadIntent(this, "Audio373827_playlist.json");
            PendingIntent loadServiceIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", loadServiceIntent);
            PendingIntent intentToFire = PendingIntent.getService(this, identifier, playIntent, 0);
            if (intentToFire != null) {
              // The bound cache service is called directly and fires the play intent when done.
              // Without it, the cache service is started with a DOWNLOAD action carrying AUTOPLAY
              // and the same play intent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, intentToFire);
              } else {
                // Schedule a download
                i = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
                i.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
                i.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT", intentToFire);
                startService(i);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null
              && audioItem.isDownloadable()
              && !audioItem.type.isLiveStream()
              ) {
            // Download only: no autoplay intent is attached, and the bound service is used when
            // available.
            if (cacheService == null) {
              i = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
              i.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
              startService(i);
            } else {
              cacheService.downloadItem(audioItem.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it the choice does nothing.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when this row is the service's current track in this same
        // playlist.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setResumePending(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setResumePending(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case 18:
        if (audioService != null && playlist != null) {
          boolean updateList = false;

          // For the current track, restarting seeks to zero and resets the cached size. For any
          // other row only the cached size is reset, which needs the cache service; the list
          // redraws in either case.
          boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (playingThis) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getItemUri(itemId), 0);
            }
            updateList = true;
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
            updateList = true;
          }
          if (updateList) {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Without a bound cache service the deletion goes through a started service with the
            // DELETE action.
            if (cacheService == null) {
              i = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
              startService(i);
            } else {
              cacheService.deleteItem(audioItem.uri);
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
   * On connect, the service is taken from the binder's reference. A service holding the same
   * playlist has its list adopted, so both share one object and the service keeps its position. A
   * service with no list receives this one. A pending auto-play then runs once.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A non-empty list for a different playlist is left in the service untouched.
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
              a.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(false);
        }
        // An explicit track from the launch intent takes priority over playing the first track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView titleView;
  private CacheSyncTask cacheTask;

  /**
   * statusText mirrors the title. The receivers compare against it and onSaveInstanceState stores
   * it, so every title change must go through here.
   */
  private void setTitleText(String value) {
    statusText = value;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(value);
    }
  }

  private void setCurrentTimeText(String value) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(value);
    }
  }

  private void setTotalTimeText(String value) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(value);
    }
  }

  /**
   * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any other
   * value.
   */
  private String getSoundTypeName(int soundType) {
    int strId;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        strId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        strId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        strId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }
    return getString(strId);
  }

  private String statusText;

  /**
   * Marks the index locally, then needs both an adapter item at that position and a bound service.
   * The service receives the whole playlist and a play action with TRACK_INDEX. titleView is
   * dropped so the next setTitleText looks the view up again.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = a != null ? a.getItem(position) : null;
    if (item != null && audioService != null) {

      // Share our complete playlist
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePending(false);
      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", position);
      startService(i);
      titleView = null;

      // serviceBound can be false while audioService is still set after a disconnect, and then the
      // service is bound again.
      if (!serviceBound) {
        bindPending = true;
        bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }

    }
  }

  /**
   * Puts a freshly built, automatically created playlist in the manager's static holder, then asks
   * the manager to expand the resource arrays into tracks and save the result. The answer comes as
   * PLAYLIST_EXPANDED, and the refresh progress shows meanwhile.
   */
  private void startPlaylistExpand() {

    Intent i = new Intent(
        "com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.action.EXPAND",
        null,
        this.getApplicationContext(),
        Audio373827_PlaylistManager.class);

    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.id = "Audio373827/playlist_24";
    pe.createMode = Playlist.CreateMode.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.ownerClassName = this.getClass().getName();
    Audio373827_PlaylistManager.setCurrentPlaylist(pe.build());

    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373827_track_files);
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373827_track_titles);
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373827_track_descriptions);
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373827_track_types);
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373827_playlist.json");
    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(i);

    showRefreshAction();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
   * scroll position.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio373827
          ));
    } else {
      PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
      if (a != null) {
        a.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    // Auto-play starts only when the service is stopped, or paused on another playlist, so a track
    // the user paused in this list is never replaced.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayFirst) {
        // Nothing to auto-play; autoPlayFirst is already false here.
        return;
      } else {
        boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Modes live in a named preferences file, while the list scroll position uses the activity's own
   * getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev681525.app842056.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * The stored preference comes first. The playlist, service and OFF fallbacks are reached only
   * when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode;
    repeatMode = loadSavedRepeatMode();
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode;
    shuffleMode = loadSavedShuffleMode();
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

  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences p;
    String modeName;
    Playlist.RepeatMode loadedMode = null;

    p = getPrefs();
    if (p != null) {
      // With OFF as the default a preferences object always yields a mode; valueOf throws if the
      // stored text names no constant.
      modeName = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      loadedMode = Playlist.RepeatMode.valueOf(modeName);
    }
    return loadedMode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences p;
    String modeName;
    Playlist.ShuffleMode loadedMode = null;

    p = getPrefs();
    if (p != null) {
      modeName = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      loadedMode = Playlist.ShuffleMode.valueOf(modeName);
    }

    return loadedMode;
  }

  /**
   * Reads "listIndex" written by saveListState; 0 when nothing was saved.
   */
  private void restoreListPosition() {
    int firstVisibleIndex;
    SharedPreferences p;

    p = getPreferences(Context.MODE_PRIVATE);
    if (p != null) {
      firstVisibleIndex = p.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible and the layout
   * manager returns -1.
   */
  private void saveListState() {
    int listIndex;
    int last;

    if (layoutManager != null) {
      last = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (last == -1) {
        last = 0;
      }
      listIndex = last;
      SharedPreferences p;
      SharedPreferences.Editor ed;
      p = getPreferences(Context.MODE_PRIVATE);
      if (p != null) {
        ed = p.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below Android M there is no write-settings check, so the answer is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return Settings.System.canWrite(this);
  }

  private ActionCallback cacheHandle;

  private boolean cacheBound;

  private AudioCacheService cacheService;

  /**
   * On connect, the cache service gets its working file and merges this screen's file before
   * CacheSyncTask starts, so the pass sees the merged records.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio373827_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.owner = Audio373827.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Both fields reset so a later connect starts clean.
      cacheHandle = null;
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings screen is handled here. If the right was granted and a request is
    // pending, the storage step continues; otherwise the request is dropped.
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Toggled on each blink tick to alternate the elapsed time between shown and hidden.
   */
  private boolean blinkVisible = false;

  private void stopBlinking() {
    // Needs currentTimeView already looked up; it always leaves the time visible.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips visibility; nothing happens before the time view has been looked up.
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
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {

        case R.id.play:
          // The whole playlist goes to the service, which is told to play the current index, or 0
          // when there is no playlist.
          if (audioService != null) {
            // Share the complete playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                "com.mivorio.dev681525.app842056.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev:
          // When the service plays this list, rewinding is its job. Otherwise only the local index
          // moves and the list redraws; no playback starts.
          if (isPlaylistActive()) {
            Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
            startService(prevIntent);
          } else {

            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG
              ).show();
            }
          }
          break;
        case R.id.next:

          if (isPlaylistActive()) {
            Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
            startService(nextIntent);
          } else {

            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter a = recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG
              ).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          // Taps alternate between shuffle and sequential, based on the stored mode.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode;
          repeatMode = getRepeatMode();
          // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
            default:
              break;
          }
          break;
      }
    }
  }

  /**
   * Inflates the controls, wires listeners, restores saved state, then chooses the playlist
   * source. If the manager is busy it waits for its broadcast. An expandable list is loaded with
   * an age limit, and any other list is built directly from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio373827_activity_title);
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With -1, View.NO_ID, the inflated view keeps the id from its own layout.
      musicControls.setInflatedId(-1);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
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
    ImageButton prevButton;
    prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton;
    nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton;
    shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton;
    repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appIndex == -1) {
      appIndex = AppInfo.getIndex(this);
    }

    // The keys match onSaveInstanceState exactly; renaming one on either side loses that value.
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
    }
    Intent intent = getIntent();
    // The launch intent is read only on a fresh start, so recreation keeps the saved AutoPlayTrack
    // instead.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // While the manager is still loading, no second load starts; its broadcast will supply the
    // list.
    if (Audio373827_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio373827_track_types, R.array.Audio373827_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio373827_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }

    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio373827_track_types, R.array.Audio373827_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 while the info dialog is pending or
        // showing.
        long maxAge = showingTrackInfo || pendingItem != null ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio373827/playlist_24";
        Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Audio373827_track_files, R.array.Audio373827_track_titles, R.array.Audio373827_track_descriptions, R.array.Audio373827_track_types);
        tracks.createMode = Playlist.CreateMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = this.getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }

    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout;
    contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, contentAdLayout);
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyTheme(-1);
  }

  /**
   * The progress dialog's cancel stops the running lookup. The info dialog's view is kept in
   * trackInfoView because onPrepareDialog and onSaveInstanceState read it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_PENDING_TRACK_INFO:
        ProgressDialog progressDlg = new ProgressDialog(this);
        dialog = progressDlg;
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PENDING_TRACK_INFO);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  private MenuItem refreshItem;

  /**
   * refreshItem is kept so show/hideRefreshAction can expand or collapse its action view, and a
   * progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout;

    contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, contentAdLayout);
  }

  /**
   * Cancels a running lookup and drops the service reference; unbinding happens earlier in onStop.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  /**
   * Each case that handles the item sets retval; unhandled items, and repeat choices with no
   * playlist, fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retval = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retval = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        retval = true;
        break;
      case R.id.refresh:
        saveListState();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        retval = true;
        break;
      case R.id.share:
        String msg = "";
        String title;
        AudioItem audioItem;
        // Share text prefers the service's now-playing text plus the uri of a remote current item.
        // Next comes the playlist's current track, and finally the app name.
        if (audioService != null && audioService.hasTrack()) {
          title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }
          audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          audioItem = playlist.getCurrentItem();
          msg = describeTrack(audioItem);
        }
        if (msg.length() == 0) {
          String appName = AppInfo.getAppName(this, appIndex);
          msg = getString(R.string.listening_to, appName);
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(i);
        retval = true;
        break;
    }
    return retval || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position each time the screen leaves the foreground.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Builds "title (album, artist, year)" from whichever parts exist, then appends the uri for
   * remote tracks. For example, title "T", album "A" and year "Y" give "T (A, Y)". Without a title
   * it uses the uri or an empty string, and the result is always wrapped in the listening_to
   * string.
   */
  private String describeTrack(AudioItem track) {
    String msg;
    if (track != null && track.title != null && track.title.length() > 0) {
      msg = track.title;
      String album = track.album;
      String artist = track.artist;
      String year = track.year;
      boolean albumAvailable = album != null && album.length() > 0;
      boolean artistAvailable = artist != null && artist.length() > 0;
      boolean yearAvailable = year != null && year.length() > 0;
      if (albumAvailable || artistAvailable || yearAvailable) {
        msg += " (";
        if (albumAvailable) {
          msg += album;
          if (artistAvailable) {
            msg += ", " + artist;
          }
          if (yearAvailable) {
            msg += ", " + year;
          }
        } else if (artistAvailable) {
          msg += artist;
          if (yearAvailable) {
            msg += ", " + year;
          }
        } else if (yearAvailable) {
          msg += year;
        }
        msg += ")";
      }
      if (track.isRemote()) {
        if (msg.length() > 0) {
          msg += " ";
        }
        msg += track.uri;
      }
    } else {
      if (track != null && track.uri != null && track.uri.length() > 0) {
        msg = track.uri;
      } else {
        msg = "";
      }
    }
    msg = getString(R.string.listening_to, msg);
    return msg;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    Handler h;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each of the five sections shows its heading, line and text only when its string is
        // non-empty; otherwise all three are hidden.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText;
          View artistHeading;
          View artistLine;
          TextView artistText;
          View albumHeading;
          View albumLine;
          TextView albumText;
          View yearHeading;
          View yearLine;
          TextView yearText;
          View shoutcastHeading;
          View shoutcastLine;
          TextView shoutcastText;
          View descriptionHeading;
          View descriptionLine;
          TextView descriptionText;
          titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(
                trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle
            );
          }
          artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          artistLine = trackInfoView.findViewById(R.id.artist_line);
          artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          albumHeading = trackInfoView.findViewById(R.id.album_heading);
          albumLine = trackInfoView.findViewById(R.id.album_line);
          albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          yearHeading = trackInfoView.findViewById(R.id.year_heading);
          yearLine = trackInfoView.findViewById(R.id.year_line);
          yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          descriptionLine = trackInfoView.findViewById(R.id.description_line);
          descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Posted so the scroll runs after layout, when the content height is known.
              final ScrollView v = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (v != null) {
                v.post(new Runnable() {
                  @Override
                  public void run() {
                    v.scrollTo(0, trackInfoScrollY);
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_PENDING_TRACK_INFO:
        // The lookup starts when the progress dialog is prepared. A live stream whose uri equals
        // lastBadHtml shows empty info at once, with no new request.
        final AudioItem track = pendingItem;
        if (track != null) {
          if (track.type.isLiveStream()) {
            if (isDifferentHtml(track.uri)) {
              pendingItem = track;
              // The callback, built with this activity and the track, receives the lookup result.
              ShoutcastInfoTask.DownloadListener cb = new Audio373827$16(this, track);
              ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(cb);
              metadataTask = shoutcastTask;
              shoutcastTask.execute(new String[]{track.uri});
            } else {
              showTrackInfo(track, TrackInfo.empty());
            }
          } else {
            pendingItem = track;

            TrackInfoCallback cb = new Audio373827$17(this, track);
            if (track.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(cb);
              metadataTask = assetTask;

              try {
                String s;
                String key;

                s = track.uri;
                key = playlist != null ? playlist.folder : null;
                // Assets live under the playlist folder when one is set; for example folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                if (key != null && !"".equals(key)) {
                  key = key + "/" + s;
                } else {
                  key = s;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(key)});
              } catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                h = handler;
                if (h != null) {
                  h.post(new Audio373827$18(this, track));
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
              metadataTask = remoteTask;
              remoteTask.execute(new String[]{track.uri});
            }
          }
        } else {
          // With no pending track, for example after recreation lost it, a callback is posted to
          // the UI thread.
          h = handler;
          if (h != null) {
            h.post(new Audio373827$19(this));
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu radio items that match the stored shuffle and repeat modes each time the
   * menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMode;
    SubMenu shuffleModeSubMenu;
    Playlist.RepeatMode repMode;
    MenuItem repeatMode;
    SubMenu repeatModeSubMenu;
    MenuItem menuItem;

    shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      shuffleModeSubMenu = shuffleMode.getSubMenu();
      if (shuffleModeSubMenu != null) {
        shuffleMode = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleMode != null) {
          shuffleMode.setChecked(true);
        }
      }
    }

    repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      repeatModeSubMenu = repeatMode.getSubMenu();
      if (repeatModeSubMenu != null) {
        repMode = getRepeatMode();
        int itemId;
        switch (repMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          default:
            itemId = R.id.repeat_mode_off;
        }
        menuItem = repeatModeSubMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound type set by ensureStoragePermission; only a first result of
    // PERMISSION_GRANTED proceeds, using the stored track index.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared after any result, granted or not, so a stale request cannot be replayed.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // An expanded list is expanded again; a saved one is reloaded with a one-day limit (86,400,000
    // ms). Any other status does nothing.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status;
      status = Audio373827_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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

  /**
   * Set when the activity is kept across a configuration change and reset in onPause.
   */
  private boolean retainingInstance = false;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is read only while the dialog is showing; otherwise the last value is
    // saved.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putInt("AutoPlayTrack", autoPlayTrack);

    outState.putString("StatusText", statusText);

  }

  /**
   * Binds the audio service with a START action unless a binding already exists or is pending,
   * always binds the cache service, registers the three receivers, then syncs the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);

    Intent intent;

    if (!(serviceBound || bindPending)) {
      bindPending = true;
      intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    updatePlayerUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving, cancels the cache pass, unbinds
   * both services, and unregisters the receivers. The cached views are cleared so they are looked
   * up again on return.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio373827_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindPending) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    // Always unbound, matching the unconditional bind in onStart.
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
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  private int toolbarColor;

  @Override
  protected void onToolbarSwatchReady(int customToolbarColor, int customToolbarTitleColor) {
    // -1 means no swatch color, so the control bar background stays as it is; the title color
    // still goes to applyTheme.
    if (customToolbarColor != -1) {
      toolbarColor = customToolbarColor;
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(customToolbarTitleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Collapses the refresh action view and drops any deferred progress request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Without a menu item yet, the request is deferred through progressWhenReady until
   * onCreateOptionsMenu runs.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * When this playlist is the service's, the seek bar is enabled and filled from the service.
   * Otherwise the controls reset to 0:00 and the no-track title.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar maximum is the duration, so positions from the service and from broadcasts use
          // the same unit; -1 from the service means unknown.
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }
          int pos;

          pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          pos = audioService.getDuration();
          setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

          if (audioService.isPlaying()) {
            // The updater runs on the UI thread one second later and keeps rescheduling itself
            // while the service plays.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each call. Only user drags seek, and only while this
        // playlist is active; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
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
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

  }

  /**
   * Reschedules itself every 1000 ms while playing. It stops once playback ends, or when the
   * service or the seek bar is gone; onStop nulls the seek bar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int pos;

      if (audioService == null || seekBar == null) {
        return;
      }
      pos = audioService.getPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.format(pos));
      } else {
        seekBar.setProgress(pos);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * The manager reads the list from its static holder, so the holder must be set before the SAVE
   * intent starts the service.
   */
  private void savePlaylist() {
    Intent i = new Intent(
        "com.mivorio.dev681525.app842056.Audio373827.PlaylistManager.action.SAVE",
        null,
        this,
        Audio373827_PlaylistManager.class);

    i.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373827_playlist.json");

    Audio373827_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);

  }

  @Override
  protected void setContentView() {
    // Supplies the layout the base activity inflates; onCreate looks up views in it right after
    // super.onCreate.
    setContentView(R.layout.audio_main);
  }
}
