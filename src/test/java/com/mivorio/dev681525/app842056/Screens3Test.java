package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/** The jobs of issue 12 on each of its screens, started from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens3Test {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio373815.class, 6}, {Audio373816.class, 4}, {Audio373824.class, 4}, {Audio373827.class, 4}});
    }

    private final Class<? extends Activity> screenClass;
    private final int rows;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public Screens3Test(Class<? extends Activity> screenClass, int rows) {
        this.screenClass = screenClass;
        this.rows = rows;
    }

    @BeforeClass
    public static void startHost() throws Exception {
        MediaHost.start();
    }

    @AfterClass
    public static void stopHost() {
        MediaHost.stop();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Each test is a fresh start of the app: the service's static instance and the shared cache
        // map do not outlive it, as they would not outlive the app's process.
        if (host != null) {
            audio().onDestroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Picks the screen in the launcher's list and opens it with the intent the launcher sends. */
    private Intent launcherIntent() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(launcher.getResources().getIdentifier(
                screenClass.getSimpleName() + "_activity_title", "string", launcher.getPackageName()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void open(Intent intent) {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        host = new Host(AudioService.class, AudioCacheService.class);
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
    }

    private void await(BooleanSupplier done) {
        try {
            host.await(done);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        host.pump();
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private void tapRow(int position) {
        RecyclerView list = recycler();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    /** Long-presses the row and picks the entry of the given group from its context menu. */
    private void rowMenu(int position, int group) {
        pickRowMenu(position, group);
        host.pump();
    }

    private void pickRowMenu(int position, int group) {
        RecyclerView list = recycler();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("group " + group + " in the row menu", picked);
        screen.onContextItemSelected(picked);
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int iconOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Track info for a row: waits for the info dialog and returns its view of the given id. */
    private TextView trackInfo(int position, int id) {
        String title = ((PlaylistAdapter) recycler().getAdapter()).getItem(position).title;
        rowMenu(position, 6);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().startsWith(title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        dialog.dismiss();
        // Android prepares a managed dialog on every showDialog; Robolectric only on its first.
        screen.removeDialog(2);
        return view;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAndListsItsTracks() {
        open(launcherIntent());
        RecyclerView list = recycler();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        assertEquals("Asset one", first.getText().toString());
        if (rows == 6) { // the expandable screen: its manager expanded list1.m3u in place, then saved it
            assertEquals("http://127.0.0.1:8642/tracks/track2.mp3",
                    ((PlaylistAdapter) list.getAdapter()).getItem(4).uri);
            await(() -> screen.getFileStreamPath("Audio373815_playlist.json").exists());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsWork() {
        open(launcherIntent());
        tapRow(0);
        await(() -> audio().isPlaying());
        assertEquals("Asset one", audio().getCurrentItem().title);
        await(() -> text(R.id.time_total).equals("0:30"));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, bar.getMax());
        await(() -> text(R.id.track_title).contains("Asset one"));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        await(() -> audio().getPosition() >= 12000);

        screen.findViewById(R.id.pause).performClick();
        await(() -> audio().isPaused());
        screen.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        screen.findViewById(R.id.next).performClick();
        await(() -> audio().isPlaying() && "Asset two".equals(audio().getCurrentItem().title));
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio().isPlaying() && "Asset one".equals(audio().getCurrentItem().title));

        tapRow(2);
        await(() -> audio().isPlaying() && "Remote one".equals(audio().getCurrentItem().title));
        tapRow(3);
        await(() -> audio().isPlaying() && audio().getCurrentItem().uri.endsWith("/live"));

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void upReturnsToTheLauncherAndAutoPlayTrackPlaysOnOpen() {
        Intent intent = launcherIntent();
        intent.putExtra("AutoPlayTrack", 1);
        open(intent);
        await(() -> audio().isPlaying() && "Asset two".equals(audio().getCurrentItem().title));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatSetAndKeepTheirModes() {
        open(launcherIntent());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));

        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev681525.app842056.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        tapRow(0);
        await(() -> audio().isPlaying());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        host.pump();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        controller.pause().stop().destroy();
        open(launcherIntent());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
    }

    @Test
    public void shareSendsTheTrackText() {
        open(launcherIntent());
        rowMenu(2, 4);
        String remote = sharedText();
        assertTrue(remote, remote.contains("Remote one") && remote.contains("http://127.0.0.1:8642/tracks/"));
        rowMenu(0, 4);
        String asset = sharedText();
        assertTrue(asset, asset.contains("Asset one") && !asset.contains("asset1.mp3"));

        tapRow(2);
        await(() -> audio().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        String playing = sharedText();
        assertTrue(playing, playing.contains("http://127.0.0.1:8642/tracks/"));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        open(launcherIntent());
        TextView assetArtist = trackInfo(0, R.id.artist_text);
        assertEquals(View.VISIBLE, assetArtist.getVisibility());
        assertTrue(assetArtist.getText().length() > 0);
        TextView remoteAlbum = trackInfo(2, R.id.album_text);
        assertEquals(View.VISIBLE, remoteAlbum.getVisibility());
        assertTrue(remoteAlbum.getText().length() > 0);
        TextView live = trackInfo(3, R.id.shoutcast_text);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertTrue(live.getText().toString(), live.getText().toString().contains(screen.getString(R.string.metadata_status_online)));

        // With the host down the status page does not answer: the dialog shows the title alone.
        MediaHost.stop();
        try {
            assertEquals(View.GONE, trackInfo(3, R.id.shoutcast_text).getVisibility());
        } finally {
            MediaHost.start();
        }
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesARemoteTrack() {
        open(launcherIntent());
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ((PlaylistAdapter) recycler().getAdapter()).getItem(2).uri;
        rowMenu(2, 12);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED && new File(cache.getItemPath(uri)).exists());
        rowMenu(2, 19);
        await(() -> !new File(cache.getItemPath(uri)).exists());

        rowMenu(2, 11);
        await(() -> new File(cache.getItemPath(uri)).exists() && audio().isPlaying()
                && "Remote one".equals(audio().getCurrentItem().title));

        // A download of the local host ends at once, so only the cancel's way to the downloader is
        // checked: a new download of the row is cancelled while it is queued.
        rowMenu(2, 19);
        await(() -> !new File(cache.getItemPath(uri)).exists());
        pickRowMenu(2, 12);
        pickRowMenu(2, 13);
        boolean cancelSent = false;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            cancelSent |= "com.mivorio.dev681525.app842056.FileDownloader.action.CANCEL".equals(started.getAction())
                    && uri.equals(started.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI"));
        }
        assertTrue(cancelSent);
        host.pump();
    }

    @Test
    public void rowMenuSetsTheNotificationSoundThroughThePermissionSteps() {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITIES);
        open(launcherIntent());
        rowMenu(0, 2);
        if (!Settings.System.canWrite(screen)) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        }
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals(1, media.rows.size());
    }

    @Test
    public void refreshExpandsTheExpandableListAgain() {
        open(launcherIntent());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        if (rows != 6) {
            assertEquals(null, refresh);
            return;
        }
        File saved = screen.getFileStreamPath("Audio373815_playlist.json");
        await(saved::exists);
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> saved.exists() && !refresh.isActionViewExpanded() && recycler().getAdapter().getItemCount() == 6);
    }
}
