/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService by
 * sending it play, pause, stop, skip and rewind intents, while a bound AudioCacheService handles
 * downloads and cache flags. Playlists are built from resource arrays or loaded, expanded and
 * saved by the playlist manager service, and results come back as local broadcasts. The activity's
 * playlist field and the service's playlist are matched with isSamePlaylist, and most UI updates
 * only touch the service when the two match. onStart binds both services and registers three
 * receivers, and onStop saves the playlist and undoes the bindings and registrations. Shuffle and
 * repeat modes persist in shared preferences, and context-menu actions can set a track as a system
 * sound after a write-settings and storage permission chain, or show a track info dialog filled by
 * background tasks.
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

public class Audio373734
        extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	// Intent extras
	private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	// Dialogs
	private static final int DIALOG_TRACK_INFO_DIALOG_DISPLAY = 2;
	private static final int DIALOG_GETTING_LATEST_TRACK_DIALOG_DISPLAY = 3;

	// Context menu groups
	private static final int RINGTONE_MENU_ID = 1;
	private static final int NOTIFICATION_MENU_ID = 2;
	private static final int ALARM_MENU_ID = 3;
	private static final int SHARE_MENU_ID = 4;
	private static final int TRACK_INFO_MENU_ID = 6;

	/**
	 * Groups 11 to 19 select download, cache and per-track playback actions in
	 * onContextItemSelected; each one reads the playlist index from the item id like the groups
	 * above.
	 */
	private static final int AUDIO_ITEM_DOWNLOAD_AND_PLAY_MENU_ID = 11;
	private static final int AUDIO_ITEM_DOWNLOAD_MENU_ID = 12;
	private static final int AUDIO_ITEM_CANCEL_DOWNLOAD_MENU_ID = 13;
	private static final int AUDIO_ITEM_PLAY_MENU_ID = 14;
	private static final int AUDIO_ITEM_PLAY_CACHED_MENU_ID = 15;
	private static final int AUDIO_ITEM_PAUSE_MENU_ID = 16;
	private static final int AUDIO_ITEM_STOP_MENU_ID = 17;
	private static final int AUDIO_ITEM_RESET_MENU_ID = 18;
	private static final int AUDIO_ITEM_DELETE_DOWNLOAD_MENU_ID = 19;

	// Permission identifiers
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending sound request.
	 */
	private static final int SET_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Keys in the preference file from getPrefs; values are enum names written with name() and
	 * read back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Written by saveListScroll into getPreferences(MODE_PRIVATE), which is a different store from
	 * the file returned by getPrefs.
	 */
	private static final String PREF_PLAYERSTATE = "playerState";
	private static final String PREF_CURRENTTRACK = "currentTrack";

	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with R.string.no_track to decide whether the title should be
	 * replaced or cleared.
	 */
	private String statusText;

	// Audio service and cache service
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	// Local Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Started each time the cache service connects and cancelled in onStop, so each start of the
	 * activity runs one reconciliation pass.
	 */
	private PlaylistCacheTask cacheTask;

	private View trackInfoView;
	/**
	 * Fields read by onPrepareDialog to fill the track info dialog; setTrackInfo writes them, and
	 * onSaveInstanceState and onCreate carry them across recreation so an open dialog can be
	 * rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; non-null means the progress dialog should run or
	 * resume, so it is saved as a parcelable and cleared whenever a lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	InfoLoadTask infoLoadTask;
	/**
	 * Uri compared by isNewHtml; a live stream whose uri equals it skips the shoutcast lookup.
	 * Declared volatile, so a write on any thread is visible to the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager; it chooses between
	 * the load, expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once the playlist and the service are both present; onCreate
	 * sets it false and refreshList and onServiceConnected clear it after use.
	 */
	private boolean playFirstWhenReady;
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is removed from the menu when false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private ActionCallback actionCallback;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getIndex; used to look up the app name for
	 * share text.
	 */
	int appId = -1;

	/**
	 * The sound request waiting on a permission: the permission id and the track index. -1 means
	 * none, and each end of the permission flow, granted, denied or cancelled, resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tints for the player controls; applyToolbarColor recomputes both from the theme or the
	 * swatch colour, and the shuffle and repeat icons switch between them by mode.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Tracks service binding
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before onServiceConnected arrives; together with
	 * serviceBound it keeps onStart from binding twice and tells onStop that an unbind is needed.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Index to play once; -1 means no request. A request is kept until both the playlist and the
	 * service exist.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service whose get() may return null, which is
			// why every use below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// When the shown playlist is the service's and playback is paused, the current-time
			// label starts blinking at once.
			if ((audioService != null) && isPlaylistActive()
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist aPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces the local one so
				// the list shows the service's current index and state; an empty or missing one is
				// replaced by ours. A different non-empty playlist leaves both sides unchanged.
				if ((aPlaylist != null) && (aPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(aPlaylist))
					{
						playlist = aPlaylist;

						// Resets the service's start position and resume flag, the same step taken
						// before each playlist handover in this class.
						audioService.startPosition = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(aPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}

				// An explicit autoplay index wins over playFirstWhenReady, and both are cleared so
				// the request plays once; if the playlist is still null they stay set for
				// refreshList to consume.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstWhenReady = false;
				} else if (playFirstWhenReady) {
					playTrack(0);
					playFirstWhenReady = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Sets the cache file, merges this screen's cache file into it, then starts
			// PlaylistCacheTask, which reads the playlist and both services from this activity on
			// a background thread.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio373734_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.audio = Audio373734.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Dropping the callback on disconnect keeps it from outliving the cache service
			// connection.
			actionCallback = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visible = (blinkOn) ? View.VISIBLE : View.INVISIBLE;

				currentTimeView.setVisibility(visible);

				blinkOn = !blinkOn;
			}
		}
	});

	// Callback for updating service state
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || (seekBar == null))
			{
				return;
			}

			// Update seek bar
			int currentPosition = audioService.getPosition();

			// A position of -1 means the service has none, and the label then shows 0:00.
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds share text for an item. Example: title "Song", album "A", year "1999", no artist
	 * gives "Song (A, 1999)"; year and artist only gives "Song (1999, Artist)". A remote item gets
	 * a space and its uri appended. With no title the uri alone is used, and with neither an empty
	 * string is passed to R.string.listening_to.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String trackTitle = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String albumTitle = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;

				boolean haveAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);

				if (haveAlbumTitle || haveYear || haveArtist)
				{
					String trackList = title + " (";

					if (haveAlbumTitle)
					{
						trackList += albumTitle;

						if (haveYear)
						{
							trackList += ", " + year;
						}

						if (haveArtist)
						{
							trackList += ", " + artist;
						}
					} else if (haveYear) {
						trackList += year;

						if (haveArtist)
						{
							trackList += ", " + artist;
						}
					} else if (haveArtist) {
						trackList += artist;
					}

					trackList += ")";

					title = trackList;
				}

				if (audioItem.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += audioItem.uri;
				}

				trackTitle = title;
			} else {
				String mediaUrl = audioItem.uri;

				if ((mediaUrl != null) && (mediaUrl.length() > 0))
				{
					trackTitle = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	// Private methods
	private void setSoundWithPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, a confirm dialog explains first;
			// OK requests the permission using pendingType as the request code, and cancel or
			// negative drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								switch (whichButton)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Ask system to show its permissions dialog
										String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
										ActivityCompat.requestPermissions(Audio373734.this, permissions, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);

				return;
			}

			// Ask system to show its permissions dialog
			String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
			ActivityCompat.requestPermissions(this, permissions, type);

			return;
		}

		switch (type)
		{
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's JSON playlist file with the given
	 * maximum age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.action.LOAD", null,
				this, Audio373734_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373734_playlist.json");
		loadIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog fields from shoutcast statistics only; artist, album and year are always
	 * cleared, so those rows are hidden in onPrepareDialog. info is compared with
	 * TrackInfo.empty() by identity. A non-empty song title is added after a blank line, e.g. item
	 * "Radio" and song "X" give "Radio", an empty line, then "X".
	 */
	private void setTrackInfo(AudioItem trackItem, TrackInfo info)
	{
		String text;

		if ((info != null) && (info != TrackInfo.empty()))
		{
			String eol = System.getProperty("line.separator");

			trackInfoTitle = (info.getSongTitle().length() > 0)
					? trackItem.title + eol + eol + info.getSongTitle() : trackItem.title;

			text = "";

			text += getString((info.online != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + eol;

			text += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners)) + eol;

			text += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol;

			text += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol;

			text += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = trackItem.title;
			text = "";
		}

		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Can be called from a lookup callback, so the dialog swap is posted to the handler, which was
	 * created with this activity and runs on its thread: the progress dialog is removed, the
	 * fields are filled and the info dialog is shown with its scroll reset.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackInfo info)
	{
		infoLoadTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_LATEST_TRACK_DIALOG_DISPLAY);

							setTrackInfo(trackItem, info);

							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(DIALOG_TRACK_INFO_DIALOG_DISPLAY);

							isNewHtml(trackItem.uri);
						}
					}
			);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
	 * other mode reset the drawable and tint it with the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iButton == null)
		{
			return;
		}

		int color;
		switch (mode)
		{
			case SEQUENTIAL:
				iButton.setImageDrawable
						(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				iButton.setImageDrawable(getResources().getDrawable
						(R.drawable.ic_shuffle_black_24dp));
				iButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		iButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to both the local and the service playlist, shuffling each when SHUFFLE is
	 * chosen, then updates the icon, saves the mode under PREF_PLAYLIST_MODE so getShuffleMode
	 * returns it first, and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (aPlaylist != null)
		{
			aPlaylist.shuffleMode = mode;

			// When hasSameOrder reports the two lists are the same, the shuffle already done
			// above is not repeated.
			boolean samePlaylists = (playlist != null) ? aPlaylist.hasSameOrder(playlist) : false;

			if (mode == Playlist.ShuffleMode.SHUFFLE && !samePlaylists)
			{
				aPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Chooses the drawable by mode: ONE_TRACK uses the repeat-one icon and the others the plain
	 * repeat icon; OFF gets the inactive tint and both repeat modes the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iView == null)
		{
			return;
		}

		int color;
		switch (mode)
		{
			case OFF:
				iView.setImageDrawable(getResources().getDrawable
						(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				iView.setImageDrawable(getResources().getDrawable
						(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				iView.setImageDrawable(getResources().getDrawable
						(R.drawable.ic_repeat_black_24dp));
				iView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				iView.setImageDrawable(getResources().getDrawable
						(R.drawable.ic_repeat_black_24dp));
				iView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		iView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sends the mode to the service and the local playlist, updates the icon and saves it under
	 * PREF_REPEAT_MODE, which getRepeatMode reads before any other source.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart by whichButton; dismissing
	 * with back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play or pause: pause only when the service is playing and the shown
	 * playlist is the service's, play otherwise. Views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlaylistPlaying = isPlaying && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service gives for it; PlaylistCacheTask calls this from its background
	 * thread.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	// Used by the track-info helpers $17 and $18: drop the pending lookup, refresh the shown
	// dialog from the fields, reset its scroll position.
	void clearTrackInfo()
	{
		infoLoadTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews()
	{
		setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	/**
	 * Null gives false; any other value gives true unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		if ((html != null) && !html.equals(lastBadHtml))
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records the request and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult resumes with setSoundWithPermission if the permission was granted. Any
	 * other button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (whichButton != DialogInterface.BUTTON_POSITIVE)
						{
							pendingType = -1;
							pendingIndex = -1;
						} else {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev681525.app842056"));
							startActivityForResult(intent, SET_WRITE_SETTINGS_PERMISSION);
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	// Hands the new playlist to the audio service, keeping the current track where possible
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist.
		if ((audioService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkConsistency();

			// When the service playlist does not match the shown one but is the same playlist as
			// the new one, the current index is carried over: the service's index if it still
			// points at the playing item, otherwise the playing item's position in the new list
			// found by equality, then by uri. Example: service index 2 while the playing item now
			// sits at position 4 gives the new list index 4.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					// The service is playing another playlist, so it is left untouched.
					return;
				}

				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new playlist takes the service's playback state before the handover so list rows
			// show the right state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Reuses a single Toast so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private void showToast(String toastMessage)
	{
		if ((toastMessage == null) || (toastMessage.length() <= 0))
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(toastMessage);
			toast.show();
		}
	}

	/**
	 * 0xffffffff acts as a marker meaning take the toolbar theme's primary text colour; if the
	 * theme cannot be resolved, activeColor keeps its previous value. The inactive colour comes
	 * from the theme's secondary text colour for that active colour, or equals the active one when
	 * no theme is found.
	 */
	private void applyToolbarColor(int iconColor)
	{
		if (iconColor == 0xffffffff)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));

				activeColor = iconColor;
			}
		} else {
			activeColor = iconColor;
		}

		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView iView = (ImageView) findViewById(R.id.play);
		if (iView != null)
		{
			iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView) findViewById(R.id.pause);
		if (iView != null)
		{
			iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		iView = (ImageView) findViewById(R.id.prev);
		if (iView != null)
		{
			iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView) findViewById(R.id.next);
		if (iView != null)
		{
			iView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators are reset to the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon re-tint them by mode when the modes are next shown.
		iView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iView != null)
		{
			iView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iView != null)
		{
			iView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * not a live stream, and phone hardware for ringtones. Only then is the item, playlist folder
	 * and sound type handed to SetRingtoneService; each failed check shows a long toast instead.
	 */
	private void setSound(int index, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText
					(
							this,
							getString
									(
											R.string.unable_to_set_no_external_storage,
											getSoundTypeName(soundType)
									),
							Toast.LENGTH_LONG
					).show();

			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				// Not supported for live streams
				if (item.type.isLiveStream())
				{
					Toast.makeText
							(
									this,
									getString(R.string.unable_to_set_live_stream, getSoundTypeName
											(soundType)),
									Toast.LENGTH_LONG
							).show();

					return;
				}

				// WiFi tablets do not have phone hardware, so skip RINGTONE
				if (hasPhoneRadio() || (soundType != RingtoneManager.TYPE_RINGTONE))
				{
					Intent srIntent = new Intent(this, SetRingtoneService.class);
					srIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
					srIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					srIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(srIntent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
			return;
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local current index and reads the item through the adapter, returning when there is
	 * no adapter or item. With a service, it hands over the playlist, starts the play action with
	 * the index, and binds again when the connection is not marked bound; otherwise it refreshes
	 * the seek bar at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}

		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers with the playlist manager a playlist built only from id, modes and owner, then
	 * asks the manager to expand it from the four resource arrays and save the result to the JSON
	 * file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio373734_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio373734/playlist_3";
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio373734_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio373734_track_files);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio373734_track_titles);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio373734_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio373734_track_types);
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373734_playlist.json");
		expandIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position and consumes a pending play request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter
					(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio373734
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			// A request plays only when the service is stopped, or paused on a different playlist.
			// Example: the service is paused on this same playlist, so the request is dropped
			// without playing and the paused track stays. When the playlist or service is still
			// null the request is kept for onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				boolean differentPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (playFirstWhenReady) {
				boolean differentPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylists))
				{
					playTrack(0);
				}
			} else {
				return;
			}

			playFirstWhenReady = false;
		}
	}

	/**
	 * Named preference file for shuffle and repeat modes, separate from getPreferences, which
	 * holds the list scroll and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * readSavedRepeatMode returns a value whenever the preference file exists, defaulting to OFF,
	 * so the playlist and service fallbacks are reached only when getSharedPreferences returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode != null)
		{
			return repeatMode;
		}

		if (playlist != null)
		{
			return playlist.repeatMode;
		}

		if (audioService != null)
		{
			return audioService.getRepeatMode();
		}

		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode != null)
		{
			return shuffleMode;
		}

		if (playlist != null)
		{
			return playlist.shuffleMode;
		}

		if (audioService != null)
		{
			return audioService.getShuffleMode();
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			return Playlist.ShuffleMode.valueOf(prefs.getString
					(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row for restoreListScroll; -1, meaning no row is fully
	 * visible, becomes 0. The playlist's state and current index are stored alongside.
	 */
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
			{
				listPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * True only when the service exists and its playlist is the same playlist as the one shown;
	 * many handlers act on the service only in this case.
	 */
	private boolean isPlaylistActive()
	{
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
		{
			return true;
		}

		return false;
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having a phone radio; only PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			return true;
		} else {
			return false;
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The options menu is created after onCreate, so a request made before the refresh item exists
	 * is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again each time because onStop clears the field. When the shown
	 * playlist is the service's, it enables the bar, sets max to the duration, fills the time
	 * labels, replaces the title only when none or "no track" is shown, starts polling while
	 * playing and installs a listener. Otherwise it disables and zeroes everything and shows "no
	 * track".
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if ((trackTitleView == null) || (statusText == null) || (statusText.equals
							(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTime(time);

					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// Only user drags seek, and only while the shown playlist is the
						// service's; programmatic setProgress calls also reach this listener and
						// are ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistActive())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter listView = recyclerView.getAdapter();
				if (listView != null)
				{
					listView.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager saves whatever setCurrentPlaylist holds, so the playlist must be set before the
	 * save intent is started.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.action.SAVE", null,
				this, Audio373734_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.FILENAME", "Audio373734_playlist.json");

		Audio373734_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Callbacks
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item carries the row index as its id; track info is offered only when the row has an
	 * item, and the ringtone entry only on devices with phone hardware.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU_ID, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneRadio())
		{
			menu.add(RINGTONE_MENU_ID, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(NOTIFICATION_MENU_ID, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(ALARM_MENU_ID, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(SHARE_MENU_ID, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio373734_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen resumes a pending sound request with the storage
	 * permission step if writing is now allowed, and drops it otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SET_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingIndex != -1))
				{
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int buttonId = view.getId();

		// Play hands the shown playlist to the service and starts it at the playlist's current
		// index, or 0 without a playlist.
		if (buttonId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", playlist != null ? playlist
						.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			// When the service is on this playlist, rewind and skip go to the service; otherwise
			// only the local playlist's cursor moves and the list is redrawn, with no playback
			// started.
			if (isPlaylistActive())
			{
				Intent intent = new Intent(audioService.getRewindAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter listView = recyclerView.getAdapter();
				if (listView != null)
				{
					listView.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlaylistActive())
			{
				Intent intent = new Intent(audioService.getSkipAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter listView = recyclerView.getAdapter();
				if (listView != null)
				{
					listView.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for the new mode.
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An id of -1 marks an item not added by this screen, which goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		boolean trackAnalytics = false;

		switch (item.getGroupId())
		{
			case TRACK_INFO_MENU_ID:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// The lookup itself starts in onPrepareDialog, which reads
						// pendingTrackItem when the progress dialog is shown.
						pendingTrackItem = trackItem;

						showDialog(DIALOG_GETTING_LATEST_TRACK_DIALOG_DISPLAY);
					}
				}
				break;

			case RINGTONE_MENU_ID:
				if (ringtoneEnabled)
				{
					// Setting a system sound first needs write-settings access, then the storage
					// permission checked in setSoundWithPermission.
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
								index);
					}
				}
				break;

			case NOTIFICATION_MENU_ID:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
				}
				break;

			case ALARM_MENU_ID:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
				}
				break;

			case SHARE_MENU_ID:
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String trackTitle = buildListeningText(audioItem);
							if (trackTitle.length() == 0)
							{
								trackTitle = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case AUDIO_ITEM_DOWNLOAD_AND_PLAY_MENU_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from IdGenerator, so it is
						// not merged with an earlier one for an equal intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_MANAGER_PREFIX",
								Audio373734_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", title);
						}

						Intent loadIntent = Audio373734_PlaylistManager.createLoadIntent(this,
								"Audio373734_playlist.json");
						playIntent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}

							trackAnalytics = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case AUDIO_ITEM_DOWNLOAD_MENU_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev681525.app842056.extra.AUTOPLAY", false);
						} else {
							cacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;

			case AUDIO_ITEM_CANCEL_DOWNLOAD_MENU_ID:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case AUDIO_ITEM_PLAY_MENU_ID:
			case AUDIO_ITEM_PLAY_CACHED_MENU_ID:
				playTrack(index);
				trackAnalytics = true;
				break;

			case AUDIO_ITEM_PAUSE_MENU_ID:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setResumePending(false);

					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
				}
				break;

			case AUDIO_ITEM_STOP_MENU_ID:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setResumePending(false);

					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
				}
				break;

			case AUDIO_ITEM_RESET_MENU_ID:
				if (audioService != null && playlist != null)
				{
					boolean itemReset = false;

					// For the current track of the active playlist the service also seeks to 0; in
					// both paths the cached size for the row's uri is set to 0 when the cache
					// service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getItemUri(index), 0);
						}

						itemReset = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(index), 0);

						itemReset = true;
					}

					if (itemReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case AUDIO_ITEM_DELETE_DOWNLOAD_MENU_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							intent = new Intent("com.mivorio.dev681525.app842056.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev681525.app842056.extra.FROM_URI", audioItem.uri);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Actions that only build an intent are started here, after the switch.
		if (intent != null)
		{
			startService(intent);
		}

		if (trackAnalytics)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373734_activity_title);

		// Inflates the player controls into the stub; -1 is View.NO_ID, which leaves the inflated
		// root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
		{
			appId = AppInfo.getIndex(this);
		}

		// Read the stored state before looking at the incoming state
		boolean restoringTrackInfo;

		// Saved state is read before the intent so a pending track info lookup can change how old
		// a loaded playlist may be.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent incomingIntent = getIntent();
		if (incomingIntent != null)
		{
			// A recreated activity keeps only a request not used yet, so the launch request plays once.
			autoPlayTrack = (savedInstanceState == null) ? incomingIntent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1) :
				savedInstanceState.getInt(INTENT_EXTRA_AUTOPLAY_TRACK, -1);

			incomingIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstWhenReady = false;

		// When the playlist manager is idle, an expandable playlist is loaded from file and a
		// fixed one is built straight from the resource arrays. When it is busy, the result
		// arrives later by broadcast to the receiver registered in onStart, and only the refresh
		// animation is restarted.
		if (!Audio373734_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check for, create or download a playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio373734_track_types,
					R.array.Audio373734_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a saved playlist up to a day old unless track info is being restored
				loadPlaylistFile((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.id = "Audio373734/playlist_3";

				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
						R.array.Audio373734_track_files,
						R.array.Audio373734_track_titles,
						R.array.Audio373734_track_descriptions,
						R.array.Audio373734_track_types
				);

				tracksBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();

				playlist = tracksBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio373734_track_types,
						R.array.Audio373734_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio373734_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// 0xffffffff asks applyToolbarColor for the toolbar theme's text colour until
		// onToolbarSwatchReady supplies a real colour.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Each dialog is built once by the activity's managed dialog mechanism and refilled in
	 * onPrepareDialog; closing the info dialog with OK or cancel clears showingTrackInfo, and
	 * cancelling the progress dialog cancels a running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO_DIALOG_DISPLAY:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int whichButton)
									{
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;

			case DIALOG_GETTING_LATEST_TRACK_DIALOG_DISPLAY:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								if (infoLoadTask != null)
								{
									infoLoadTask.cancel(true);
									infoLoadTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_LATEST_TRACK_DIALOG_DISPLAY);
								}
							}
						}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and an animation requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference so later callbacks find no service.
	 */
	@Override
	public void onDestroy()
	{
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean itemHandled = false;

		switch (itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			case R.id.refresh:
			{
				saveListScroll();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;

				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.share:
			{
				String trackTitle = "";

				// Share text comes from the service's now-playing text and, for a remote item, its
				// uri; without a service track it comes from the list's current item; failing
				// both, the app name is used.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals
							(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}

						trackTitle += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackTitle = buildListeningText(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to,
							AppInfo.getAppName(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);

				itemHandled = true;

				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

				itemHandled = true;
				break;

			default:
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll and player state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListScroll();

		retainedForConfigChange = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog each optional section, artist, album, year,
	 * shoutcast and description, is shown with its heading and divider only when its text is
	 * non-empty. For the progress dialog it chooses and starts the lookup task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO_DIALOG_DISPLAY:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
								? trackInfoTitle : getString(R.string.track_has_no_title);

						titleText.setText(title);
					}

					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById
							(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
							.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
									(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; otherwise the saved offset could exceed the content height
								// and be lost.
								scrollView.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_LATEST_TRACK_DIALOG_DISPLAY:
			{
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// A live stream whose uri differs from lastBadHtml is looked up with
					// ShoutcastInfoTask; one matching lastBadHtml gets an empty info dialog at
					// once.
					if (trackItem.type.isLiveStream())
					{
						if (isNewHtml(trackItem.uri))
						{
							pendingTrackItem = trackItem;

							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio373734$16(this, trackItem));

							infoLoadTask = shoutcastTask;

							shoutcastTask.execute(new String[]{trackItem.uri});
							break;
						}

						showTrackInfo(trackItem, TrackInfo.empty());
						break;
					}

					pendingTrackItem = trackItem;

					TrackInfoCallback infoListener = new Audio373734$17(this, trackItem);

					// Asset items are read through an asset file descriptor, prefixed with the
					// playlist folder when set. Example: folder "tracks" and uri "a.mp3" open
					// "tracks/a.mp3". If opening throws IOException the lookup is cleared and a
					// callback is posted instead.
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						infoLoadTask = assetTask;

						try
						{
							String filePath = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							if ((folder != null) && !"".equals(folder))
							{
								filePath = folder + "/" + filePath;
							}

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();

							infoLoadTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Audio373734$18(this, trackItem));
							}
						}
						break;
					}

					// All other items are looked up remotely by uri.
					RemoteInfoTask task = new RemoteInfoTask(infoListener);
					infoLoadTask = task;
					task.execute(new String[]{trackItem.uri});
				} else {
					// With no pending item a callback is posted to the handler rather than run
					// inside dialog preparation.
					if (handler != null)
					{
						handler.post(new Audio373734$19(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the shuffle mode that matches the current shuffle mode
		MenuItem mItem = menu.findItem(R.id.shuffle_mode);
		if (mItem != null)
		{
			SubMenu subMenu = mItem.getSubMenu();
			if (subMenu != null)
			{
				mItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on);

				if (mItem != null)
				{
					mItem.setChecked(true);
				}
			}
		}

		// Check the repeat mode that matches the current repeat mode
		mItem = menu.findItem(R.id.repeat_mode);
		if (mItem != null)
		{
			SubMenu subMenu = mItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				mItem = subMenu.findItem(resourceId);
				if (mItem != null)
				{
					mItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted result applies the sound for the pending index; a denial does nothing, and the
	 * pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
						.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
						.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
						.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist the manager's status decides the refresh: EXPANDED expands
		// again, SAVED reloads a file up to a day old; other statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Refresh playlist
			PlaylistStatus playlistStatus = Audio373734_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept for a configuration change; onPause resets the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the autoplay request, the lookup in progress, the dialog fields and the refresh flags
	 * that onCreate reads back; the scroll offset is read from the live view only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		super.onSaveInstanceState(outBundle);
		outBundle.putInt(INTENT_EXTRA_AUTOPLAY_TRACK, autoPlayTrack);

		if (pendingTrackItem != null)
		{
			outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outBundle.putString("LastBad7Html", lastBadHtml);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outBundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped when already bound or a bind is pending; the cache service is bound
		// on every start and unbound on every stop.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is registered once per start; onStop unregisters it and clears the field
		// so the next start registers it again.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev681525.app842056.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev681525.app842056.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter backgroundFilter = new IntentFilter("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET");
			backgroundFilter.addAction("com.mivorio.dev681525.app842056.SetRingtoneService.ERROR");
			backgroundFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, backgroundFilter);
			}
		}

		// Playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistTrackFilter = new IntentFilter(
					"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistTrackFilter.addAction(
					"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistTrackFilter.addAction(
					"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistTrackFilter.addAction(
					"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistTrackFilter.addAction(
					"com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.ERROR");
			playlistTrackFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistTrackFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers and drops cached views, since
	 * updateSeekBar and setTrackTitle look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio373734_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Set RingtoneService Receiver
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Playlist Manager Service
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor)
	{
		// 0xffffffff is treated as no toolbar colour, so the controls' background is left
		// unchanged; the control colour is applied in either case.
		if (toolbarColor != 0xffffffff)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(controlColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Listens to RingtoneService messages
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev681525.app842056.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Handles playlist service messages
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isActivePlaylist is worked out before the playlist field changes: the service had no
			// playlist or the same one. The saved modes are applied to the new playlist, which is
			// then merged into the service, shown, saved and handed over again when active.
			if ("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isActivePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist))) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio373734_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					savePlaylistFile();

					if (isActivePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Show playlist state on UI
					if ((audioService != null) && isPlaylistActive() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			} else if ("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean isActivePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist))) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio373734_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (isActivePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev681525.app842056.Audio373734.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev681525.app842056.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus; only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Listens to audio service messages
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String state;

			// Broadcasts about another playlist are ignored so they cannot change this screen's
			// controls.
			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.mivorio.dev681525.app842056.broadcast.STATE_CHANGED".equals(action))
			{
				state = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.STATE");

				intent.getIntExtra("com.mivorio.dev681525.app842056.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state text is not a PlaybackState name, and a missing
				// state extra gives null, which it rejects with an exception too.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stop clears the title unless it already reads "no track".
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev681525.app842056.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev681525.app842056.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev681525.app842056.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				state = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.NOW_PLAYING_TEXT");

				// An empty text shows "no track"; while the service is stopped a real title is
				// replaced by an empty string rather than the new text.
				if (state == null || state.length() == 0)
				{
					state = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService
						.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						state = "";
					}
				}

				setTrackTitle(state);
			} else if ("com.mivorio.dev681525.app842056.broadcast.ERROR".equals(action))
			{
				state = intent.getStringExtra("com.mivorio.dev681525.app842056.extra.ERROR_MESSAGE");
				if (state != null)
				{
					setTrackTitle(state);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class PlaylistCacheTask
		extends AsyncTask<Void, Void, Boolean>
	{
		Audio373734 audio;

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean itemsUpdated = false;
			Playlist playlist = audio.playlist;
			AudioService audioService = audio.audioService;

			if ((playlist == null) || (audio.cacheService == null))
			{
				if (audio.playlist != null)
				{
					AudioCacheService svc = audio.cacheService;
				}

				return itemsUpdated;
			}

			boolean cachingEnabled = CacheSettings.isCachingEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if (audioService != null)
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// When this playlist is not the service's, a placeholder item stands in for the
				// current one so the per-item comparison has something to test against.
				AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = playlist.size();
				// The loop checks isCancelled on each pass, so cancelling in onStop ends the scan
				// at the next item.
				for (int count = 0; count < itemCount && !isCancelled(); ++count)
				{
					AudioItem item = playlist.getItem(count);
					if (item == null)
					{
						continue;
					}

					String itemUri = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);

					if (audio.cacheService.isLoaded(itemUri))
					{
						CacheItem cacheItem = audio.cacheService.getItem(itemUri);

						if (cacheItem.cached)
						{
							if (!(cachingEnabled && audio.cachedFileExists(itemUri)))
							{
								audio.cacheService.setItemFlag(itemUri, false);
								itemsUpdated = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cachingEnabled && audio.cachedFileExists(itemUri))
							{
								audio.cacheService.setItemFlag(itemUri, true);
							} else {
								audio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
							}

							itemsUpdated = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
							{
								audio.cacheService.downloadItem(item.uri);
							}
						} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
								(cacheState == CacheItem.CacheState.STREAMING)) && (!playlistActive || !isCurrentItem))
						{
							audio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
							itemsUpdated = true;
						}
					}

					if (playlistActive && isCurrentItem)
					{
						CacheItem.CacheState newStatus;

						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
							{
								newStatus = CacheItem.CacheState.STREAMING;
							} else {
								newStatus = CacheItem.CacheState.PLAYING;
							}
						} else if (audioService.isPaused()) {
							newStatus = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}

						audio.cacheService.setItemStatus(itemUri, newStatus);
						itemsUpdated = true;
					}
				}
			} else {
				// Without an audio service only the cached flag and downloaded state are
				// reconciled.
				int itemCount = playlist.size();
				for (int count = 0; count < itemCount && !isCancelled(); ++count)
				{
					AudioItem item = playlist.getItem(count);
					if (item == null)
					{
						continue;
					}

					String itemUri = item.uri;
					if (audio.cacheService.isLoaded(itemUri))
					{
						CacheItem cacheItem = audio.cacheService.getItem(itemUri);

						if (cacheItem.cached)
						{
							if (cachingEnabled && audio.cachedFileExists(itemUri))
							{
								continue;
							}

							audio.cacheService.setItemFlag(itemUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}

							if (cachingEnabled && audio.cachedFileExists(itemUri))
							{
								audio.cacheService.setItemFlag(itemUri, true);
							} else {
								audio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
							}
						}

						itemsUpdated = true;
					}
				}
			}

			return itemsUpdated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean items)
		{
			// The adapter is redrawn only when the task finished uncancelled and changed at least
			// one item.
			if ((!isCancelled()) && items && (audio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
