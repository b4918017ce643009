/*
 * Tests the Audio373815 playlist manager, an IntentService, by starting it with expand, load and
 * cancel intents and checking what it broadcasts through LocalBroadcastManager. Before each test a
 * Host registering AudioService is built and a receiver is set up that records every broadcast in
 * events; await pumps the Host until a wanted action appears, since the manager works on its own
 * thread. The media host is started once for the class and stopped after it. The cancel tests
 * pause or idle the manager's worker looper, reached by reflection, to fix the order in which it
 * handles intents.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives a playlist manager (373815's) by the intents its screen sends; its work runs on its own
 * thread. Needs the stand-in media host: run under flock /tmp/mediahost.lock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Taken from the manager itself: actions are PREFIX + "action.X" and broadcasts PREFIX +
     * "broadcast.X".
     */
    private static final String PREFIX = Audio373815_PlaylistManager.getPrefix();
    /**
     * Extra keys use their own prefix, not PREFIX; the test's intents and the manager's broadcasts
     * both use it, e.g. EXTRA + "PLAYLIST_ID".
     */
    private static final String EXTRA = "com.mivorio.dev681525.app842056.PlaylistManager.extra.";
    /**
     * The file in the app's files directory that expanding saves and loading reads; tests check it
     * through getFileStreamPath.
     */
    private static final String FILE = "Audio373815_playlist.json";
    /**
     * The id given to skeleton(); broadcast PLAYLIST_ID extras and the playback service's playlist
     * are compared with it.
     */
    private static final String ID = "Audio373815/playlist_20";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast heard, in arrival order; JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Intent> events = new ArrayList<>();
    private Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        MediaHost.start();
    }

    @AfterClass
    public static void stopHost() {
        MediaHost.stop();
    }

    @After
    public void close() {
        host.close();
    }

    @Before
    public void listen() {
        // Only AudioService is registered, so bindService to it is answered; the manager is
        // created on first use, by pump or by host.service.
        host = new Host(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        // A filter must hold every category an intent names, so broadcasts carrying the default
        // category still match; those carrying none match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    /** Pumps until the manager has broadcast the given event, and returns it. */
    private Intent await(String event) throws InterruptedException {
        String action = PREFIX + "broadcast." + event;
        // Pumping is needed both to hand started intents to the manager and to deliver its
        // broadcasts on the main looper.
        host.await(() -> events.stream().anyMatch(intent -> intent.getAction().equals(action)));
        // Returns the first broadcast of that action; get() cannot fail here, as await only
        // returned once one was recorded.
        return events.stream().filter(intent -> intent.getAction().equals(action)).findFirst().get();
    }

    private static Playlist skeleton() {
        // A playlist with no tracks from the four empty arrays; the expand intent fills it from
        // the screen's resources, and the author is set to check it survives expanding, saving and
        // loading.
        Playlist playlist = new Playlist.PlaylistExpander(ID, "Sound").expand(
                new String[0], new String[0], new String[0], new String[0]).build();
        playlist.author = "Author";
        return playlist;
    }

    /** The looper of the manager's worker thread, which handles its intents. */
    private static Looper worker(IntentService manager) throws ReflectiveOperationException {
        // IntentService's private field for the looper of its worker thread; it exists only once
        // the service has been created.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(manager);
    }

    private Intent expandIntent() {
        // Names the four resource arrays to expand and the file to write; SAVE_AFTER_EXPANDING
        // true makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio373815_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio373815_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio373815_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio373815_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio373815_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandsAndSavesThenLoadsTheSavedFile() throws Exception {
        // The manager expands the playlist set here as its current one.
        Audio373815_PlaylistManager.setCurrentPlaylist(skeleton());
        app.startService(expandIntent());
        assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio373815_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
        // The M3U entry gives way to its two tracks.
        Playlist expanded = Audio373815_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, expanded.size());
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(5).type);
        assertEquals("Author", expanded.author);

        // Cleared so the playlist found after the load can only have come from the saved file.
        Audio373815_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audio373815_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(ID, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After a load the status reads FRESH, where after the save it read SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio373815_PlaylistManager.readStatus(app));
        Playlist loaded = Audio373815_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, loaded.size());
        assertEquals(expanded.getItemUri(5), loaded.getItemUri(5));
        assertEquals("Author", loaded.author);
        // The playback service, holding no playlist, takes the loaded one.
        host.pump();
        assertEquals(ID, host.service(AudioService.class).getPlaylist().id);
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() throws Exception {
        app.startService(Audio373815_PlaylistManager.createLoadIntent(app, "missing.json"));
        Intent notLoaded = await("PLAYLIST_NOT_LOADED");
        // The status travels both as the enum's name in the broadcast and in what readStatus
        // returns.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio373815_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelDropsTheLoadUnderWay() throws Exception {
        // The file is written first, so the load would succeed unless the cancel stops it.
        new Playlist.PlaylistLoader(skeleton()).save(app, FILE);
        // Creates the manager now so its worker looper exists before it is paused.
        Audio373815_PlaylistManager manager = host.service(Audio373815_PlaylistManager.class);
        // Hold the manager's worker so the CANCEL arrives while the LOAD is under way.
        Looper worker = worker(manager);
        // While paused, the worker's queue keeps intents unhandled.
        shadowOf(worker).pause();
        app.startService(Audio373815_PlaylistManager.createLoadIntent(app, FILE));
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio373815_PlaylistManager.class));
        // Both intents reach the manager while its worker is paused, so both are queued before the
        // load begins.
        host.pump();
        shadowOf(worker).unPause();
        Intent error = await("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
        // No PLAYLIST_LOADED broadcast may have slipped out before the cancel took effect.
        for (Intent intent : events) {
            assertFalse(intent.getAction().endsWith("PLAYLIST_LOADED"));
        }
    }

    @Test
    public void expandAfterCancelEndsCancelledWithOneError() throws Exception {
        Audio373815_PlaylistManager.setCurrentPlaylist(skeleton());
        Audio373815_PlaylistManager manager = host.service(Audio373815_PlaylistManager.class);
        // The CANCEL is sent before the EXPAND, while nothing is under way yet; the assertions
        // below check that the expand still ends cancelled.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio373815_PlaylistManager.class));
        app.startService(expandIntent());
        host.pump();
        // Let the manager's worker handle both intents, then deliver what it broadcast.
        shadowOf(worker(manager)).idle();
        host.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio373815_PlaylistManager.readStatus(app));
        // Exactly one broadcast: no PLAYLIST_EXPANDED, no PLAYLIST_SAVED and no second ERROR.
        assertEquals(1, events.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), events.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
