/*
 * Runs the same user actions against each of the fifteen screens listed by screens(). Each test
 * opens its screen through the launcher with open, drives it by row taps, buttons, options menu
 * items and row context menus, and checks what AudioService, AudioCacheService, dialogs, toasts
 * and started intents show. Every action is followed by host.pump so started services get their
 * intents and the main looper runs idle, and host.await is used where work ends on other threads.
 * The constructor derives each screen's expected row titles, remote track uri and tags from its
 * parameters; the media host runs for the whole class, and close tears down the screen and
 * services after each test.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What a user does on each of the 15 screens, each screen opened from the launcher as a user
 * would. Needs the stand-in media host: run under flock /tmp/mediahost.lock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each run is named after the screen's class name, the first parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each screen: its first three titles, its remote track, and the artist and album of its first asset.
        return Arrays.asList(new Object[][] {
                {"Audio373725", "First asset", "Second asset", "Remote track", "track1", "Ana Adler", "Tides I"},
                {"Audio373734", "First asset", "Second asset", "Remote track", "track2", "Carla Costa", "Lanterns I"},
                {"Audio373749", "First asset", "Second asset", "Remote track", "track3", "Elena Engel", "Crossings I"},
                {"Audio373766", "First asset", "Second asset", "Remote track", "track4", "Greta Gray", "Seasons I"},
                {"Audio373769", "First asset", "Second asset", "Remote track", "track1", "Irene Ivers", "Harvest I"},
                {"Audio373775", "First asset", "Second asset", "Remote track", "track2", "Karin Kovac", "Letters I"},
                {"Audio373777", "Asset one", "Asset two", "Remote track 1", "track1", "Mira Moreau", "Mosaic I"},
                {"Audio373783", "Asset one", "Asset two", "Remote track 2", "track2", "Olga Ortega", "Parallels I"},
                {"Audio373792", "Asset one", "Asset two", "Remote track 3", "track3", "Quinn Quist", "Driftwood I"},
                {"Audio373800", "Asset one", "Asset two", "Remote track 4", "track4", "Stefan Strand", "Northlight I"},
                {"Audio373804", "Asset one", "Asset two", "Remote track 1", "track1", "Ugo Ueda", "Undertow I"},
                {"Audio373815", "Asset one", "Asset two", "Remote one", "track1", "Walter Weiss", "Paper Moons I"},
                {"Audio373816", "Asset one", "Asset two", "Remote one", "track2", "Yusuf Young", "Afterglow I"},
                {"Audio373824", "Asset one", "Asset two", "Remote one", "track3", "Alma Abbott", "Fieldnotes I"},
                {"Audio373827", "Asset one", "Asset two", "Remote one", "track4", "Clara Chen", "Waypoints I"}});
    }

    /** The artist and album tags of the media host's tracks. */
    private static final Map<String, String[]> REMOTE_TAGS = Map.of("track1", new String[] {"Ada Finch", "Quiet Hours"},
            "track2", new String[] {"Ben Calder", "Night Roads"}, "track3", new String[] {"Cleo Marsh", "Small Rooms"},
            "track4", new String[] {"Dev Ortiz", "Signal Path"});

    /** The expandable screens: the titles of the tracks their M3U entry becomes. */
    private static final Map<String, List<String>> EXPANDED = Map.of(
            "Audio373725", List.of("River Lights", "Paper Boats"), "Audio373783", List.of("Paper Boats", "Copper Wire"),
            "Audio373815", List.of("River Lights", "Paper Boats"));

    /**
     * The extra under which download and cancel intents carry a track's uri.
     */
    private static final String FROM_URI = "com.mivorio.dev681525.app842056.extra.FROM_URI";

    private final String name;
    private final List<String> titles;
    private final String remoteUri;
    private final String[] assetTags;
    private final String[] remoteTags;
    private Host host;
    private Activity screen;
    private ActivityController<? extends Activity> controller;

    public ScreensTest(String name, String first, String second, String remote, String track, String assetArtist,
            String assetAlbum) {
        this.name = name;
        // The three given titles plus "Live stream", which every screen lists fourth; a mutable
        // copy is needed because List.of cannot be added to. Audio373725, being expandable, ends
        // with six: First asset, Second asset, Remote track, Live stream, River Lights, Paper
        // Boats.
        this.titles = new ArrayList<>(List.of(first, second, remote, "Live stream"));
        if (expandable()) {
            titles.addAll(EXPANDED.get(name));
        }
        // Built from the track parameter, so "track2" gives the media host's /tracks/track2.mp3.
        this.remoteUri = "http://127.0.0.1:8642/tracks/" + track + ".mp3";
        this.assetTags = new String[] {assetArtist, assetAlbum};
        // All four track names of the parameters are keys of REMOTE_TAGS, so this is never null
        // here.
        this.remoteTags = REMOTE_TAGS.get(track);
    }

    @BeforeClass
    public static void startHost() throws Exception {
        MediaHost.start();
    }

    @AfterClass
    public static void stopHost() {
        MediaHost.stop();
    }

    private boolean expandable() {
        return EXPANDED.containsKey(name);
    }

    /** Opens the launcher, taps this screen's row, starts the activity it asks for and waits for its rows. */
    private void open(int autoPlayTrack) throws Exception {
        // Set mounted so any storage-state check made by the screen or the cache service passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh start of the app: the cache map the screens share does not outlive its process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Both services are registered before the screen opens, as it binds to them.
        host = new Host(AudioService.class, AudioCacheService.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The launcher row for "Audio373725" reads "Audio 373725": the name's first five
            // letters give way to "Audio ".
            if (("Audio " + name.substring(5)).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getPackage().getName() + "." + name, intent.getComponent().getClassName());
        // A negative value adds no extra; the extra is put on the launcher's intent before the
        // activity is built from it.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume before the first check.
        controller = Robolectric.buildActivity(cls, intent).setup();
        screen = controller.get();
        // Waits until the adapter holds as many rows as expected titles; on an expandable screen
        // that count includes the expanded tracks, so this also waits for the manager.
        host.await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == titles.size());
    }

    /** Closes the screen and the services, so their receivers hear nothing of what comes next. */
    @After
    public void close() {
        if (controller != null) {
            // Lifecycle order for a resumed activity; the fields are cleared so close, also called
            // within tests before a second open, never acts twice.
            controller.pause().stop().destroy();
            controller = null;
        }
        if (host != null) {
            host.close();
            host = null;
        }
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // A fixed 480 by 4000 measure and layout makes the RecyclerView bind holders for the rows;
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        rows().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 480, 4000);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the rows show. */
    private List<String> rowTitles() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    private void tapRow(int position) {
        // The pump hands any service the tap started its intent and runs queued main-thread work.
        row(position).performClick();
        host.pump();
    }

    /** Opens a row's context menu as a long press does and picks the entry of that group. */
    private void pickRowMenu(int position, int group) {
        // Builds the menu the row itself fills, as its long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several entries share the group, the last one wins.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry " + group + " on row " + position, chosen);
        // No pump here, so services it starts stay queued in the shadow for inspection; rowMenu
        // adds the pump.
        screen.onContextItemSelected(chosen);
    }

    private void rowMenu(int position, int group) {
        pickRowMenu(position, group);
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        // Clicks an options menu item through the activity's shadow.
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int icon(int id) {
        // Compares drawables by the resource they were made from, via the shadow.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private boolean playing(int index) {
        // True only when the service is playing and its current index is this one.
        return service().isPlaying() && service().getPlaylist().getCurrentIndex() == index;
    }

    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        assertEquals(shuffle, service().getShuffleMode());
        assertEquals(repeat, service().getRepeatMode());
    }

    private String sharedText() {
        // Each share starts one activity; taking it here also empties it from the queue before the
        // next share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of a view of the dialog now showing, or null while it or the view is hidden. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing or the view is missing or hidden, so await can poll
        // before the dialog is up.
        TextView view = (dialog != null && dialog.isShowing()) ? (TextView) dialog.findViewById(id) : null;
        return (view != null && view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Closes the track-info dialog and drops it: Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        open(-1);
        // Rows are read back as shown, in adapter order.
        assertEquals(titles, rowTitles());
        if (expandable()) {
            // The M3U entry became one track per entry, and the manager saved the expanded list.
            host.await(() -> screen.getFileStreamPath(name + "_playlist.json").exists());
            // Opened again with the host down, the screen lists the saved list its manager loads.
            close();
            MediaHost.stop();
            try {
                open(-1);
                assertEquals(titles, rowTitles());
            } finally {
                MediaHost.start();
            }
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        open(-1);
        tapRow(0);
        host.await(() -> playing(0));
        // The title view shows the service's now-playing text, which contains the row's title.
        assertEquals(service().getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title).contains(titles.get(0)));
        // Host.DURATION_MS is 30000 ms, which the screen shows as 0:30.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        host.await(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.await(() -> playing(0));
        click(R.id.next);
        host.await(() -> playing(1));
        click(R.id.prev);
        host.await(() -> playing(0));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION_MS, seekBar.getMax());
        // Acts as a user drag to 12000 ms; fromUser true is what makes the screen seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.pump();
        assertEquals(12000, service().getPosition());

        // The remote track and the live stream play from the media host.
        tapRow(2);
        host.await(() -> playing(2));
        assertEquals(remoteUri, service().getCurrentItem().uri);
        tapRow(3);
        host.await(() -> playing(3));
        assertEquals("http://127.0.0.1:8642/live", service().getCurrentItem().uri);

        // With repeat all, next from the last track wraps to the first.
        menu(R.id.repeat_mode_all);
        // The last row is index 3, or 5 on an expandable screen; next from it wraps to 0 under
        // repeat all.
        tapRow(titles.size() - 1);
        host.await(() -> playing(titles.size() - 1));
        click(R.id.next);
        host.await(() -> playing(0));

        menu(R.id.stop);
        host.await(() -> service().isStopped());
    }

    @Test
    public void stoppedBeforeThePlayerConnectsLeavesNoBindingAndPlaysAfterARestart() throws Exception {
        open(-1);
        controller.pause().stop();
        // Started again and stopped before the player service connects: the pending bind is released.
        controller.restart().stop();
        // Only connections of the screen's own nested classes are checked: none may remain bound
        // after the stop that came before the connection.
        for (ServiceConnection connection : shadowOf(screen.getApplication()).getBoundServiceConnections()) {
            assertFalse(connection.getClass().getName().startsWith(screen.getClass().getName() + "$"));
        }
        // Started and resumed once more, the screen binds again and a tap still plays.
        controller.restart().resume();
        host.pump();
        tapRow(0);
        host.await(() -> playing(0));
    }

    @Test
    public void upReturnsToTheLauncherAndAutoPlayTrackPlays() throws Exception {
        open(1);
        // On an expandable screen the track starts once the manager hands the list over.
        host.await(() -> playing(1));
        // Up starts the launcher and finishes the screen.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoPlayTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        open(1);
        host.await(() -> playing(1));
        tapRow(0);
        host.await(() -> playing(0));
        // The recreated screen gets the same intent, still carrying AutoPlayTrack 1; track 0 must
        // go on playing.
        controller.recreate();
        host.pump();
        assertTrue(playing(0));
    }

    @Test
    public void shuffleAndRepeatSetAndKeepTheirModes() throws Exception {
        open(-1);
        // Shuffle on, then repeat pressed twice: off to one track, then to all tracks, as the
        // toasts and icons show.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        tapRow(0);
        host.await(() -> service().isPlaying());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);

        // Turned off while playing, the service's mode changes at once, before any new track.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        // The modes are kept: the screen opened again shows and uses them.
        close();
        open(-1);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        tapRow(1);
        host.await(() -> service().isPlaying());
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // From one track, two presses go to all tracks and then off.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        open(-1);
        // Group 4 shares a row: a remote track's text carries its uri, an asset's text its title
        // but not the file name.
        rowMenu(2, 4);
        String remote = sharedText();
        assertTrue(remote, remote.contains(titles.get(2)) && remote.contains(remoteUri));
        rowMenu(0, 4);
        String asset = sharedText();
        assertTrue(asset, asset.contains(titles.get(0)) && !asset.contains("asset1.mp3"));

        tapRow(2);
        host.await(() -> playing(2));
        menu(R.id.share);
        String playing = sharedText();
        assertTrue(playing, playing.contains(titles.get(2)) && playing.contains(remoteUri));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        open(-1);
        // Visits tracks 0 and 2, the first asset and the remote track, with the tags of each.
        for (int track = 0; track < 3; track += 2) {
            String title = titles.get(track);
            String[] tags = (track == 0) ? assetTags : remoteTags;
            rowMenu(track, 6);
            // Waits for both title and artist, since the tags are filled in after the dialog is
            // first shown.
            host.await(() -> title.equals(dialogText(R.id.title_text)) && dialogText(R.id.artist_text) != null);
            assertEquals(tags[0], dialogText(R.id.artist_text));
            assertEquals(tags[1], dialogText(R.id.album_text));
            // Only the live stream has a stream status line.
            assertNull(dialogText(R.id.shoutcast_text));
            closeInfo();
        }
        // Row 3 is the live stream in every screen.
        rowMenu(3, 6);
        host.await(() -> dialogText(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The title view may hold more lines; only the first is the stream's title.
        assertEquals("Live stream", dialogText(R.id.title_text).split("\n")[0]);
        assertNull(dialogText(R.id.artist_text));
        closeInfo();
        // With the host down the status page does not answer: the dialog shows the title alone.
        MediaHost.stop();
        try {
            rowMenu(3, 6);
            host.await(() -> "Live stream".equals(dialogText(R.id.title_text)));
            assertNull(dialogText(R.id.shoutcast_text));
        } finally {
            MediaHost.start();
        }
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        open(-1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 downloads the track into the cache and group 19 deletes it, file and entry
        // alike.
        rowMenu(2, 12);
        host.await(() -> cache.isCached(remoteUri));
        assertTrue(new File(cache.getItemPath(remoteUri)).exists());
        rowMenu(2, 19);
        host.await(() -> !cache.isCached(remoteUri));
        assertFalse(new File(cache.getItemPath(remoteUri)).exists());

        // Group 11 downloads the track and then plays it from the cache.
        rowMenu(2, 11);
        host.await(() -> cache.isCached(remoteUri) && playing(2));
        assertEquals(remoteUri, service().getCurrentItem().uri);
        rowMenu(2, 19);
        host.await(() -> !cache.isCached(remoteUri));

        // Cancel while the download is queued: the screen asks the downloader to stop that track.
        pickRowMenu(2, 12);
        pickRowMenu(2, 13);
        Intent download = shadowOf(screen.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(remoteUri, download.getStringExtra(FROM_URI));
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(remoteUri, cancel.getStringExtra(FROM_URI));
    }

    @Test
    public void toneGoesThroughThePermissionStepsAndBecomesTheDefault() throws Exception {
        // Registers the provider as the media store, so rows the screen inserts are kept in
        // media.rows by id.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStoreProvider.AUTHORITIES);
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.APP_OPS_SERVICE);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Write-settings access refused at first, so the screen must ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        open(-1);
        rowMenu(0, 2);
        // Write-settings access first: the dialog, then the system page, granted.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        // The result is delivered after the grant, as on return from the settings page.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage access, asked for and granted.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Group 2 on row 0 sets the notification tone once both grants are through.
        assertTone(media, RingtoneManager.TYPE_NOTIFICATION, "is_notification", titles.get(0));
        // With both granted, the ringtone and the alarm are set at once.
        rowMenu(1, 1);
        assertTone(media, RingtoneManager.TYPE_RINGTONE, "is_ringtone", titles.get(1));
        rowMenu(0, 3);
        assertTone(media, RingtoneManager.TYPE_ALARM, "is_alarm", titles.get(0));
    }

    private void assertTone(MediaStoreProvider media, int type, String flag, String title) throws InterruptedException {
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        // The default tone uri ends in the row id under which the provider kept the row.
        ContentValues row = media.rows.get(
                ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(screen, type)));
        assertEquals(title, row.getAsString("title"));
        // The flag column of the type just set must be true.
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open(-1);
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(options.findItem(R.id.share));
        MenuItem refresh = options.findItem(R.id.refresh);
        // Share is offered on every screen, refresh only on expandable ones.
        if (!expandable()) {
            // Only a list with an M3U entry can be expanded: the others offer no refresh.
            assertNull(refresh);
            return;
        }
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        host.await(saved::exists);
        // Deleted so its reappearance shows the refresh saved the list again.
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh shows its progress until the list is expanded and saved again.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> saved.exists() && !refresh.isActionViewExpanded());
        assertEquals(titles, rowTitles());
    }
}
