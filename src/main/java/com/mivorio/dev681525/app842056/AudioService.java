/*
 * Runs one MediaPlayer for the tracks of a held Playlist, driven by action intents through
 * onStartCommand and by the player's callbacks. startTrack picks the data source and startSource
 * resets the player and prepares it asynchronously. onPrepared and startPlayback then take focus
 * and start it, and onCompletion either advances through the playlist or stops. Every state change
 * passes through setPlaybackState, which mirrors it into the playlist and broadcasts it. A PLAY
 * for a playlist not yet held parks its index and title until a manager's onPlaylistLoaded reaches
 * the running instance on the main thread.
 */
package com.mivorio.dev681525.app842056;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist's asset folder,
 * remote tracks from the cached file when the cache holds one, else the URL, live streams from the
 * URL. Screens bind it and start it with the
 * action strings of the getters below; it reports through local broadcasts, keeps a notification
 * with its controls while playing and holds audio focus. SoundboardService extends it with its
 * own actions and focus request.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means nothing is loaded; Preparing lasts from startSource until onPrepared or a
     * failure; only Playing puts the service in the foreground.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    /**
     * Records whether focus is held, so requestFocus and abandonFocus only call the AudioManager
     * when the state would change.
     */
    public enum FocusState { NoFocus, Focused }

    private static final String PKG = "com.mivorio.dev681525.app842056.";
    /**
     * onStartCommand and controlIntent use the getters below rather than these constants, so a
     * subclass that returns other strings answers to its own actions.
     */
    static final String ACTION_PLAY = PKG + "audio.action.PLAY";
    static final String ACTION_PAUSE = PKG + "audio.action.PAUSE";
    static final String ACTION_STOP = PKG + "audio.action.STOP";
    static final String ACTION_SKIP = PKG + "audio.action.SKIP";
    static final String ACTION_REWIND = PKG + "audio.action.REWIND";

    /**
     * Each goes out through broadcast, which adds CATEGORY_DEFAULT and the PLAYER_TYPE extra.
     */
    static final String BROADCAST_STATE_CHANGED = PKG + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PKG + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PKG + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";

    /**
     * Holds PlaybackState.name(), e.g. "Paused".
     */
    static final String EXTRA_STATE = PKG + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PKG + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PKG + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PKG + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PKG + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PKG + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PKG + "extra.PLAYLIST_ID";
    /**
     * The last non-null value is kept in managerPrefix, from which ownerIntent can derive a screen
     * class.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PKG + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PKG + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The channel is created in onCreate on Android 8.0 and later, where notifications need one.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the managers' static hooks; null when none runs. */
    private static AudioService instance;

    /**
     * Written only through setPlaybackState, which copies each value into the held playlist.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    /** Seeking for the prepared source; null while nothing is prepared. */
    PlayerHelper playerHelper;
    /**
     * Built in onCreate; it is also the listener that focus changes are delivered to.
     */
    FocusHelper focusListener;
    /** Milliseconds into the next track to start at; used once. */
    int startPosition;

    /**
     * Created by the first startSource, reset for each later source and by stop, and released only
     * in onDestroy.
     */
    MediaPlayer mediaPlayer;
    private Playlist playlist;
    /**
     * Null for a URL opened by openUrl, which lies outside the playlist.
     */
    private AudioItem currentItem;
    private String currentTitle = "";
    private String nowPlayingText = "";
    /**
     * True for an http: or https: source; false for assets and for cached files.
     */
    private boolean streaming;
    /**
     * Set on a passing loss of focus; cleared by stop, by a permanent loss and by the resume it
     * triggers.
     */
    private boolean resumePending;
    /**
     * Built once by getFocusRequest, because abandoning focus needs the same object that requested
     * it.
     */
    private AudioFocusRequest gainRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /** A PLAY waiting for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * The index and title to play once the playlist named by pendingPlaylistId arrives.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * The last prefix a PLAY carried; ownerIntent falls back to it when the playlist names no
     * owner.
     */
    private String managerPrefix;
    /** The download cache, whose files remote tracks play from once downloaded. */
    private AudioCacheService cacheService;
    /**
     * onDestroy unbinds only when this bind succeeded.
     */
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder is taken. Until then, and after a disconnect, cacheService is
            // null and remote tracks play from their URLs.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getSkipAction() { return ACTION_SKIP; }
    public String getRewindAction() { return ACTION_REWIND; }

    /** Sent as the PLAYER_TYPE of the broadcasts. */
    int getSessionType() { return 0; }
    int getSessionTypeAlt() { return 0; }

    /** Template hooks for subclasses: the data source chosen, and the player's steps. */
    protected void onSource(String source) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    protected void onProgress(String title, long time) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service only through this field, so they do nothing before
        // onCreate or after onDestroy.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        focusListener = new FocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; the connection fills cacheService
        // later, asynchronously.
        cacheBound = bindService(new Intent(PKG + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop resets the player and drops focus and the notification before the player is
        // released.
        stop();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clears the static only while it still points here, so a newer instance stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the service is not recreated until a new start arrives.
        return START_NOT_STICKY;
    }

    // ---- what the screens read and set

    public Playlist getPlaylist() { return playlist; }

    /** Hands the service a playlist; playback does not start. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist's state matches the service's at once, not only after the next change.
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public PlaybackState getState() { return playbackState; }

    /** The track loaded into the player, or null. */
    public AudioItem getCurrentItem() { return currentItem; }

    public int getPosition() {
        // playerHelper is set only after a prepare and cleared on every reset, so -1 means no
        // prepared source, even when a player exists.
        return playerHelper != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return playerHelper != null ? mediaPlayer.getDuration() : -1;
    }

    public String getNowPlayingText() { return nowPlayingText; }

    /** The title of the track loaded now. */
    public String getTitle() { return currentTitle; }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }
    public boolean isPaused() { return playbackState == PlaybackState.Paused; }
    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    /** Playing from the network rather than from a file. */
    public boolean isStreaming() { return streaming && playbackState != PlaybackState.Stopped; }

    /** A track is loaded (preparing, playing or paused). */
    public boolean hasTrack() { return playbackState != PlaybackState.Stopped; }

    /** Whether playback paused by a passing loss of audio focus resumes when focus returns. */
    public void setResumePending(boolean resumePending) { this.resumePending = resumePending; }

    public void seekTo(int position) {
        // Live streams get no SEEK_TO, so seeking one is ignored and no position is broadcast.
        if (playerHelper != null && playerHelper.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            playerHelper.seekTo(position);
            sendPosition(position);
        }
    }

    // ---- the actions

    /**
     * PLAY: TRACK_INDEX of the held playlist. With PLAYLIST_ID naming another or no playlist, the
     * manager's PLAYLIST_LOAD_INTENT is sent and the track plays once onPlaylistLoaded brings
     * that playlist. TITLE finds the track again when the index no longer points at it.
     */
    void play(Intent intent) {
        // The index is -1 when absent; playIndex then falls back to the current track or the first
        // one.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            managerPrefix = prefix;
        }
        // Example: while holding playlist "a", a PLAY for "b" is parked and the load intent is
        // sent; without a load intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so a later load of that playlist
                    // does not start playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        playIndex(index, title);
    }

    private void playIndex(int index, String title) {
        if (playlist == null) {
            sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (title != null) {
            // The title wins over a stale index: the first track with exactly that title is used,
            // and the index stays as it is when none matches.
            AudioItem atIndex = playlist.getItem(index);
            if (atIndex == null || !title.equals(atIndex.title)) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (title.equals(playlist.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays track 2; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track, paused, resumes where it was; the same track preparing or playing is
        // left alone; anything else starts from the beginning.
        if (item == currentItem && playbackState == PlaybackState.Paused) {
            resume();
        } else if (item != currentItem || playbackState == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            startTrack(item);
        }
    }

    /** PAUSE; abandonFocus false keeps the focus request, as after a passing loss of focus. */
    void pause(boolean abandonFocus) {
        // Only a playing track pauses; a PAUSE during Preparing is ignored.
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            if (abandonFocus) {
                abandonFocus();
            }
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            // Leaves the foreground but keeps the paused notification on screen.
            stopForeground(false);
            onPlayPaused();
        }
    }

    void stop() {
        // Cleared even when already stopped, so a playlist load that arrives later does not start
        // playback.
        resumePending = false;
        pendingPlaylistId = null;
        if (playbackState != PlaybackState.Stopped) {
            if (mediaPlayer != null) {
                // Reset rather than released, so the next startSource reuses this player.
                mediaPlayer.reset();
            }
            // Makes getPosition and getDuration return -1, and makes the next startPlayback treat
            // the source as new.
            playerHelper = null;
            abandonFocus();
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
            setPlaybackState(PlaybackState.Stopped);
            setNowPlayingText("");
            onPlayStopped();
        }
    }

    /** SKIP: the next track, by the playlist's shuffle and repeat modes. */
    void skip() {
        move(true);
    }

    /** REWIND: the previous track. */
    void rewind() {
        move(false);
    }

    private void move(boolean forward) {
        // next and previous move the playlist's current index themselves and return false when
        // there is nowhere to go.
        if (playlist == null || !(forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
            // At an end with repeat off, or no track: nothing to move to.
            return;
        }
        if (playbackState == PlaybackState.Stopped) {
            // While stopped, the new current track is only announced, not played.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack(playlist.getCurrentItem());
        }
    }

    /** URL: plays the intent's data URI as a stream, outside the playlist. */
    void openUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // No item is passed, so currentItem becomes null and onCompletion stops instead of
            // advancing.
            startSource(null, title != null ? title : url, url);
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Only a paused track resumes.
            resume();
        }
    }

    private void resume() {
        // The player is already prepared and playerHelper is kept, so startPlayback does not seek
        // to startPosition again.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    // ---- the player

    private void startTrack(AudioItem item) {
        // An empty or missing title falls back to the uri.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        if (item.isAsset()) {
            startSource(item, title, null);
        } else if (!item.type.isLiveStream() && cacheService != null && cacheService.isCached(item.uri)
                && new File(cacheService.getItemPath(item.uri)).exists()) {
            // A remote track plays from its download only while the cache marks it cached and the
            // file still exists; live streams always use their URL.
            startSource(item, title, cacheService.getItemPath(item.uri));
        } else {
            startSource(item, title, item.uri);
        }
    }

    /** Loads an asset (url null) or a URL into the player and prepares it. */
    private void startSource(AudioItem item, String title, String url) {
        // Listeners are attached once, when the player is created.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }
        // Stays null until onPrepared runs startPlayback for the new source.
        playerHelper = null;
        currentItem = item;
        currentTitle = title;
        streaming = url != null && (url.startsWith("http:") || url.startsWith("https:"));
        setPlaybackState(PlaybackState.Preparing);
        setNowPlayingText(title);
        // Screens learn of the new track before preparation, which may still fail.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            if (url == null) {
                // Assets lie under the playlist's folder: folder "songs" and uri "a.mp3" give
                // "songs/a.mp3".
                String path = playlist.folder + "/" + item.uri;
                onSource(path);
                // openFd throws IOException for a missing or compressed asset, which ends in fail
                // below.
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // setDataSource is finished with the descriptor when it returns, so it is
                    // closed at once.
                    fd.close();
                }
            } else {
                onSource(url);
                mediaPlayer.setDataSource(url);
            }
            // Returns at once; onPrepared or onError follows through the player's callbacks.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Any setup failure, including a missing playlist for an asset, stops playback and
            // reports the title.
            fail(title);
        } catch (RuntimeException e) {
            fail(title);
        }
    }

    private void fail(String title) {
        // The message is built first and set after stop, because stop blanks the now-playing text.
        String message = getString(R.string.audio_error_cannot_play, title);
        stop();
        setNowPlayingText(message);
        sendError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The track counts as Playing before the player starts, so the notification built next
        // shows the Pause control.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Takes audio focus and starts the prepared player, at startPosition for a new track. */
    void startPlayback() {
        if (playerHelper == null) {
            // A fresh source: live streams get no capabilities and others get SEEK_TO;
            // startPosition is applied once and then zeroed.
            boolean live = currentItem != null && currentItem.type.isLiveStream();
            playerHelper = new PlayerHelper(mediaPlayer, new PlayerCapabilities(live
                    ? EnumSet.noneOf(PlayerCapabilities.Capability.class)
                    : EnumSet.of(PlayerCapabilities.Capability.SEEK_TO)));
            if (startPosition > 0 && playerHelper.supports(PlayerCapabilities.Capability.SEEK_TO)) {
                playerHelper.seekTo(startPosition);
            }
            startPosition = 0;
        }
        // The player starts even when focus is refused; focusState then stays NoFocus and the next
        // start asks again.
        requestFocus();
        mediaPlayer.start();
        sendPosition(mediaPlayer.getCurrentPosition());
        onPlayStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlayCompleted();
        // Moves on only within the playlist the track came from, by its repeat and shuffle modes.
        if (playlist != null && currentItem != null && currentItem.isSameAs(playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentItem());
        } else {
            // Also reached for a URL opened outside the playlist, whose currentItem is null, and
            // when next finds no track to move to.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getTitle());
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // ---- audio focus

    AudioFocusRequest getFocusRequest() {
        if (gainRequest == null) {
            // Built once, since the API 26 focus calls need the same request object to abandon
            // what they requested.
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return gainRequest;
    }

    void requestFocus() {
        if (focusState != FocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            // Android 8.0 and later use the request object, older versions the stream-type call;
            // focusState changes only when focus is granted.
            focusState = FocusState.Focused;
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getFocusRequest())
                : focusListener.abandonFocus())) {
            // NoFocus is recorded only when the AudioManager grants the abandon.
            focusState = FocusState.NoFocus;
        }
    }

    /** Asks the AudioManager for focus and follows its changes. */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Regaining focus resumes only a track that a passing loss paused.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumePending) {
                    resumePending = false;
                    playIfPaused(null);
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NoFocus;
                resumePending = false;
                // A permanent loss pauses without an abandon call and cancels any pending resume.
                pause(false);
            } else if (playbackState == PlaybackState.Playing) {
                // A passing loss: pause, and resume when focus comes back.
                pause(false);
                // Any other change while playing, such as a transient or duckable loss, pauses and
                // arms the resume; it is set after pause, which does not clear it.
                resumePending = true;
            }
        }
    }

    /** Seeking in the prepared source, as far as its capabilities allow. */
    static final class PlayerHelper {
        private final MediaPlayer player;
        private final PlayerCapabilities capabilities;

        PlayerHelper(MediaPlayer player, PlayerCapabilities capabilities) {
            this.player = player;
            this.capabilities = capabilities;
        }

        boolean supports(PlayerCapabilities.Capability capability) {
            // Live streams are built with an empty set, so this is false for every capability.
            return capabilities.has(capability);
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    // ---- state, broadcasts, notification

    void setPlaybackState(PlaybackState state) {
        // Every call is mirrored into the held playlist and broadcast, even when the state is
        // unchanged.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
        // Also handed to the onProgress hook together with the current title.
        onProgress(getTitle(), position);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The type comes from getSessionType, so a subclass's broadcasts carry the value it
        // returns.
        intent.putExtra(EXTRA_PLAYER_TYPE, getSessionType());
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the ongoing notification with the given text and the player's controls. */
    void updateNotification(String text) {
        // Ongoing and showing Pause only while playing; otherwise the notification can be
        // dismissed and offers Play.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(playbackState == PlaybackState.Playing)
                .addAction(android.R.drawable.ic_media_previous,
                        getString(R.string.audio_notification_previous), controlIntent(getRewindAction()))
                .addAction(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playbackState == PlaybackState.Playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        controlIntent(playbackState == PlaybackState.Playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_notification_stop), controlIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next,
                        getString(R.string.audio_notification_next), controlIntent(getSkipAction()));
        Intent open = ownerIntent();
        // Without an owner class, tapping the notification opens nothing.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (playbackState == PlaybackState.Playing) {
            // Playing puts the service in the foreground with this notification; other states only
            // update it.
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent controlIntent(String action) {
        // Targets getClass(), so a subclass receives its own controls; PLAY carries the current
        // index so that track plays.
        Intent intent = new Intent(action, null, this, getClass());
        if (getPlayAction().equals(action) && playlist != null) {
            intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        }
        // The action's hash is the request code, giving one PendingIntent per action;
        // FLAG_UPDATE_CURRENT refreshes its extras, such as the index.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Reopens the screen that owns the playlist: its class, or the one its manager prefix names. */
    private Intent ownerIntent() {
        String className = playlist != null ? playlist.ownerClassName : null;
        if ((className == null || className.isEmpty()) && managerPrefix != null
                && managerPrefix.endsWith(".PlaylistManager.")) {
            // Example: prefix "a.b.Screen.PlaylistManager." gives class "a.b.Screen".
            className = managerPrefix.substring(0, managerPrefix.length() - ".PlaylistManager.".length());
        }
        if (className == null || className.isEmpty()) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClassName(this, className);
        intent.putExtra("fromNotification", true);
        // NEW_TASK is required to start an activity from a service; SINGLE_TOP reuses the screen
        // when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    // ---- the managers' hooks (called on their worker threads)

    /**
     * A manager loaded a fresh playlist: the running service takes it when it holds none, holds
     * the same one while stopped, or waits for it to play a PLAY's track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Called on a manager's worker thread; posting to the main looper keeps the service's
        // fields on the main thread, where its intents are handled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                // A playlist that a parked PLAY waits for is adopted, and the parked index and
                // title are played.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playIndex(service.pendingTrackIndex, service.pendingTitle);
                } else if (service.playlist == null
                        || (service.playbackState == PlaybackState.Stopped && loaded.isSamePlaylist(service.playlist))) {
                    // Otherwise the playlist is taken only when none is held, or while stopped to
                    // refresh the same playlist; a service that is playing keeps its own.
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A manager expanded a playlist: its old track list no longer holds, so a stopped service that
     * still holds that object lets it go; the screen hands over the expanded one, which stays.
     */
    static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && original != null && original.matches(service.playlist)
                        && service.playbackState == PlaybackState.Stopped) {
                    // Only while stopped, so playback from the old list is not cut off.
                    service.playlist = null;
                }
            }
        });
    }
}
