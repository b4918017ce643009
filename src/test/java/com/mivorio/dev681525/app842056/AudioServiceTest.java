/*
 * Robolectric tests that drive AudioService through started intents, as a screen would, and check
 * its state, track index, data source and notification after each step. Each test gets a fresh
 * Host from bind(), which creates AudioService and AudioCacheService. send() starts an intent and
 * then pumps, so the service has handled it before the assertions run. The class hooks run
 * MediaHost at HOST for the remote tracks. Host gives every data source a DURATION_MS length, so
 * idling the looper past it ends a track.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Drives AudioService as a screen does. Needs the stand-in media host: run under flock /tmp/mediahost.lock. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String HOST = "http://127.0.0.1:" + Integer.getInteger("media.host.port", 8642);
    /**
     * Every playlist from playlist() carries this id, so the service treats it as the playlist it
     * already manages; only the wait-for-manager test uses another id.
     */
    private static final String ID = "Audio373725/playlist_2";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced for each test by bind(), and closed by close().
     */
    private Host host;
    private AudioService service;

    /**
     * Runs once for the class, before any Host exists, so remote URLs resolve from the first test
     * on.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        MediaHost.start();
    }

    @AfterClass
    public static void stopHost() {
        MediaHost.stop();
    }

    /**
     * Destroys every service the Host created, so none of them hears the broadcasts of a later
     * test.
     */
    @After
    public void close() {
        host.close();
    }

    @Before
    public void bind() {
        // Both classes are registered before either is created, so their bind intents are
        // answered; the pump then delivers any intents started during creation.
        host = new Host(AudioService.class, AudioCacheService.class);
        service = host.service(AudioService.class);
        host.pump();
    }

    /**
     * Titles are "Track 0", "Track 1" and so on, and the same array fills both the title argument
     * and the one after it.
     */
    private static Playlist playlist(String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(ID, "T").expand(files, titles, titles, types).build();
    }

    /**
     * Items 0 and 2 share asset1.mp3, so a uri alone cannot tell the ends apart; the tests
     * therefore also check getCurrentIndex().
     */
    private static Playlist assets() {
        return playlist(new String[] {"asset1.mp3", "asset2.mp3", "asset1.mp3"},
                new String[] {"asset", "asset", "asset"});
    }

    @Test
    public void anExpandDropsOnlyTheOriginalPlaylistOfAStoppedService() {
        Playlist original = assets();
        Playlist expanded = assets();
        // The screen handed over the expanded list before the manager's notice ran.
        service.setPlaylist(expanded);
        AudioService.onPlaylistExpanded(original);
        host.pump();
        assertSame(expanded, service.getPlaylist());
        AudioService.onPlaylistExpanded(expanded);
        host.pump();
        assertNull(service.getPlaylist());
    }

    /**
     * An index below zero leaves the TRACK_INDEX extra out. The target is service.getClass(), so
     * once the soundboard test has reassigned service, intents go to SoundboardService.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", index);
        }
        app.startService(intent);
        host.pump();
    }

    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    /**
     * Reads the data source the shadow MediaPlayer was last given, which shows whether a track
     * plays from a URL or from a file.
     */
    private DataSource source() {
        return shadowOf(service.mediaPlayer).getDataSource();
    }

    @Test
    public void stopReleasesTrackAndNotification() {
        play(assets(), 0);
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindAtTheEndsFollowTheRepeatMode() {
        Playlist list = assets();
        play(list, 2);
        send(service.getSkipAction(), -1);
        assertEquals(2, list.getCurrentIndex());
        play(list, 0);
        send(service.getRewindAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getRewindAction(), -1);
        assertEquals(2, list.getCurrentIndex());
        send(service.getSkipAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("asset1.mp3", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getSkipAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("asset2.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void trackEndMovesOnByTheRepeatMode() {
        Playlist list = assets();
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(list, 1);
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 1000, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(list, 2);
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 1000, TimeUnit.MILLISECONDS);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        list.repeatMode = Playlist.RepeatMode.OFF;
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 1000, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getCurrentIndex());
        play(list, 2);
        ShadowLooper.idleMainLooper(Host.DURATION_MS + 1000, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void remoteTrackPlaysFromTheUrlThenFromTheDownloadedFile() throws Exception {
        String url = HOST + "/tracks/track1.mp3";
        Playlist list = playlist(new String[] {url, HOST + "/live"}, new String[] {"remote", "live"});
        play(list, 0);
        assertEquals(DataSource.toDataSource(url), source());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache only downloads with storage mounted; await() pumps until the worker thread has
        // saved the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache.downloadItem(url);
        host.await(() -> cache.isCached(url));
        // A stop and a fresh play make the service choose the source again, and this time it picks
        // the cached path over the URL.
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource(cache.getItemPath(url)), source());
        assertFalse(service.isStreaming());

        send(service.getSkipAction(), -1);
        assertEquals(DataSource.toDataSource(HOST + "/live"), source());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playWithAnotherPlaylistIdWaitsForItsManager() {
        service.setPlaylist(playlist(new String[] {"asset1.mp3"}, new String[] {"asset"}));
        Intent intent = new Intent("com.mivorio.dev681525.app842056.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.TRACK_INDEX", 1);
        intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_ID", "Audio373734/playlist_3");
        intent.putExtra("com.mivorio.dev681525.app842056.extra.TITLE", "Track 1");
        intent.putExtra("com.mivorio.dev681525.app842056.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(
                app, 1, new Intent("load", null, app, AudioCacheService.class), 0));
        // Only the main looper is idled, with no pump, so the test can pick up the queued PLAY
        // intent and hand it over itself. The service then starts the "load" pending intent and
        // stays Stopped until the playlist with the matching id arrives.
        app.startService(intent);
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), sent.getComponent().getClassName());
        service.onStartCommand(sent, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        Playlist loaded = new Playlist.PlaylistExpander("Audio373734/playlist_3", "T").expand(
                new String[] {"asset1.mp3", "asset2.mp3"}, new String[] {"Track 0", "Track 1"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        // When the loaded list is announced, the service adopts it and plays the index from the
        // waiting intent: index 1, asset2.mp3.
        AudioService.onPlaylistLoaded(loaded);
        host.pump();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("asset2.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void soundboardPlayRestartsAndNoisyAudioPauses() {
        SoundboardService board = host.service(SoundboardService.class);
        board.setPlaylist(assets());
        // Reassigning service makes send() target SoundboardService.
        service = board;
        send("com.mivorio.dev681525.app842056.soundboard.action.PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five idle seconds put the position at 5000 ms or more; a second PLAY of the same index
        // restarts the track below that.
        assertTrue(board.getPosition() >= 5000);
        send("com.mivorio.dev681525.app842056.soundboard.action.PLAY", 0);
        assertTrue(board.getPosition() < 5000);
        // Headphones unplugged: the noisy-audio receiver pauses through the soundboard's PAUSE.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        // A null next service shows that the pause left no started intent unhandled in the queue.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
