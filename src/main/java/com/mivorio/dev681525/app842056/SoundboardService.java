/*
 * A soundboard playback service built on AudioService that supplies its own action strings,
 * session types and audio focus handling, and leaves its playback hooks empty. Intents reach
 * onStartCommand, which dispatches by action to the inherited play, pause, skip, stop, rewind and
 * related calls. The same path is used internally when audio becomes noisy, through a receiver
 * registered in onCreate and removed in onDestroy. Focus is requested and abandoned through
 * focusListener, using a cached AudioFocusRequest on Android O and later and the stream-type form
 * before that. focusState records the result, so repeated calls change nothing.
 */
package com.mivorio.dev681525.app842056;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * These action strings match the ones dispatched in onStartCommand and the pause action sent
     * by the noisy receiver.
     */
    @Override
    public final String getPlayAction() { return "com.mivorio.dev681525.app842056.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.mivorio.dev681525.app842056.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.mivorio.dev681525.app842056.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.mivorio.dev681525.app842056.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev681525.app842056.soundboard.action.REWIND"; }

    @Override
    final int getSessionType() { return 1; }
    @Override
    final int getSessionTypeAlt() { return 2; }

    @Override
    protected final void onSource(String source) {
    }

    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    protected final void onPlayCompleted() {
    }

    @Override
    protected final void onProgress(String title, long time) {
    }

    @Override
    final void play(Intent intent)
    {
        // When already playing and the helper reports SEEK_TO support, seeks to position 0 before
        // handing over to the base play.
        if (playbackState == PlaybackState.Playing &&
                (playerHelper != null && playerHelper.supports(PlayerCapabilities.Capability.SEEK_TO)))
            playerHelper.seekTo(0);

        super.play(intent);
    }

    protected AudioFocusRequest focusRequest = null;
    @Override
    final AudioFocusRequest getFocusRequest()
    {
        // Built once and then reused, so abandonFocus passes the same request object that
        // requestFocus used. It asks for transient focus with ducking, accepts a delayed gain, and
        // pauses instead of ducking.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestFocus()
    {
        // AudioFocusRequest exists only from API 26, so older devices request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the listener reports success, so after a refused
            // request a later call tries again.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getFocusRequest()))
                focusState = FocusState.Focused;
        } else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override
    final void abandonFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If abandoning fails, the state stays Focused and a later call tries again.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(getFocusRequest()))
                focusState = FocusState.NoFocus;
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus())
                focusState = FocusState.NoFocus;
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_AUDIO_BECOMING_NOISY is sent when audio output is about to move to the
            // speaker, for example when headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // pause audio
                Intent playIntent = new Intent("com.mivorio.dev681525.app842056.soundboard.action.PAUSE", null, context, AudioService.class);
                playIntent.putExtra("com.mivorio.dev681525.app842056.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly instead of starting the service again, so the
                // pause runs within this receiver's onReceive.
                onStartCommand(playIntent, 0, 0);
            }
        }
    };

    public SoundboardService() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Gives clients a binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Register the becoming noisy receiver
        try {
            // Registered on the application context and paired with the unregister call in
            // onDestroy. A failure is swallowed so the service still starts.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        setPlaybackState(PlaybackState.Playing);
        // The state and notification are updated before startPlayback, so the notification already
        // shows the title followed by the playing label in parentheses.
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayback();
    }

    /**
     * A null intent and unknown actions are ignored. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed when no intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev681525.app842056.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev681525.app842056.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }

        }

        return START_NOT_STICKY;
    }
}
