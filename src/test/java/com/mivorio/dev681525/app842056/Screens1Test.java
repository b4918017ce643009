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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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

/** The jobs of the screens of issue 10, each screen opened from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens1Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio373725"}, {"Audio373734"}, {"Audio373749"}, {"Audio373766"}, {"Audio373769"}, {"Audio373775"}});
    }

    private static final String[] TITLES = {"First asset", "Second asset", "Remote track", "Live stream"};

    private final String name;
    private Host host;
    private Activity screen;
    private ActivityController<? extends Activity> controller;

    public Screens1Test(String name) {
        this.name = name;
    }

    @BeforeClass
    public static void startHost() throws Exception {
        MediaHost.start();
    }

    @AfterClass
    public static void stopHost() {
        MediaHost.stop();
    }

    /** Opens the launcher, taps this screen's row and starts the activity it asks for. */
    private Activity open(int autoPlayTrack) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host(AudioService.class, AudioCacheService.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Intent intent = null;
        for (int i = 0; (intent == null) && (i < list.getAdapter().getCount()); i++) {
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            if (started.getComponent().getClassName().endsWith("." + name)) {
                intent = started;
            }
        }
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, intent).setup();
        screen = controller.get();
        host.await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() >= TITLES.length);
        return screen;
    }

    /** Closes the screen and the services, so their receivers hear nothing of the next test. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        rows().measure(0, 0);
        rows().layout(0, 0, 1000, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tapRow(int position) throws InterruptedException {
        rowTitles();
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** Opens a row's context menu as a long press does and picks the entry of that group. */
    private void rowMenu(int position, int group) {
        rowTitles();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry " + group + " on row " + position, chosen);
        screen.onContextItemSelected(chosen);
        host.pump();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean infoShown() {
        return (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The text of a view in the dialog now showing, or null while it is hidden. */
    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        open(-1);
        List<String> titles = rowTitles();
        assertEquals(Arrays.asList(TITLES), titles.subList(0, TITLES.length));
        if (name.equals("Audio373725")) {
            // The playlist entry is replaced by the list's tracks, and the expanded list is saved.
            assertTrue(titles.size() > TITLES.length);
            host.await(() -> screen.getFileStreamPath(name + "_playlist.json").exists());
            // Opened again, the screen lists the saved list its manager loads.
            close();
            open(-1);
            assertEquals(titles, rowTitles());
        } else {
            assertEquals(TITLES.length, titles.size());
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        open(-1);
        tapRow(0);
        host.await(() -> service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(text(R.id.track_title).contains(TITLES[0]));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        host.await(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.await(() -> service().isPlaying());

        click(R.id.next);
        host.await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        host.await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == 0);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION_MS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.pump();
        assertEquals(12000, service().getPosition());

        for (int track = 2; track < TITLES.length; track++) {
            final int index = track;
            tapRow(index);
            host.await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == index);
        }

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> service().isStopped());
    }

    @Test
    public void upReturnsToTheLauncherAndAutoPlayTrackPlays() throws Exception {
        open(1);
        host.await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == 1);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatSetAndKeepTheirModes() throws Exception {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals((R.drawable.ic_repeat_one_black_24dp), icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals((R.drawable.ic_repeat_black_24dp), icon(R.id.indicator_repeat));
        tapRow(0);
        host.await(() -> service().isPlaying());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        host.pump();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals((R.drawable.ic_repeat_one_black_24dp), icon(R.id.indicator_repeat));

        // The modes are kept: the screen opened again shows and uses them.
        close();
        open(-1);
        tapRow(1);
        host.await(() -> service().isPlaying());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals((R.drawable.ic_repeat_one_black_24dp), icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        open(-1);
        tapRow(1);
        host.await(() -> service().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(sharedText().contains(TITLES[1]));
        rowMenu(2, 4);
        String text = sharedText();
        assertTrue(text, text.contains(TITLES[2]));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // Each lookup on a screen just opened: Robolectric prepares a managed dialog only when it
        // first creates it.
        for (int track = 0; track < 3; track += 2) {
            final String title = TITLES[track];
            open(-1);
            rowMenu(track, 6);
            host.await(() -> infoShown() && title.equals(dialogText(R.id.title_text)));
            assertNotNull(dialogText(R.id.artist_text));
            assertNotNull(dialogText(R.id.album_text));
            assertNull(dialogText(R.id.shoutcast_text));
            close();
        }
        open(-1);
        rowMenu(3, 6);
        host.await(() -> infoShown() && dialogText(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.title_text).startsWith(TITLES[3]));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertNull(dialogText(R.id.artist_text));
        // With the host down the status page does not answer: the dialog shows the title alone.
        close();
        open(-1);
        MediaHost.stop();
        try {
            rowMenu(3, 6);
            host.await(() -> infoShown() && TITLES[3].equals(dialogText(R.id.title_text)));
            assertNull(dialogText(R.id.shoutcast_text));
        } finally {
            MediaHost.start();
        }
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesARemoteTrack() throws Exception {
        open(-1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ((PlaylistAdapter) rows().getAdapter()).getItem(2).uri;
        rowMenu(2, 12);
        host.await(() -> cache.isCached(uri));
        assertTrue(new File(cache.getItemPath(uri)).exists());
        rowMenu(2, 19);
        host.await(() -> !cache.isCached(uri) && !new File(cache.getItemPath(uri)).exists());

        rowMenu(2, 11);
        host.await(() -> cache.isCached(uri) && service().isPlaying() && service().getPlaylist().getCurrentIndex() == 2);
        rowMenu(2, 19);
        host.await(() -> !cache.isCached(uri));

        // Cancel races the short download from the local host: either way the row must settle.
        rowMenu(2, 12);
        rowMenu(2, 13);
        host.await(() -> cache.getItem(uri).state != CacheItem.CacheState.DOWNLOADING
                && cache.getItem(uri).state != CacheItem.CacheState.QUEUED);
    }

    @Test
    public void toneGoesThroughThePermissionStepsAndBecomesTheDefault() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITIES);
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        open(-1);
        rowMenu(0, 2);
        // Write-settings access first: the dialog, then the system page, granted.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage access, asked for and granted.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open(-1);
        if (!name.equals("Audio373725")) {
            // Only a list with a playlist entry can be expanded: the others offer no refresh.
            MenuBuilder menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
            assertNotNull(menu.findItem(R.id.share));
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        host.await(saved::exists);
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await(saved::exists);
        assertTrue(rowTitles().size() > TITLES.length);
    }
}
