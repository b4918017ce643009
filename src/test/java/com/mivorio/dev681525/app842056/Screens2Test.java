package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the screens of issue 11, each opened from the launcher as a user would, with the
 * shared Host helper. Needs the stand-in media host: run under flock /tmp/mediahost.lock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens2Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each screen, with the artist tags of its first asset and of its remote track.
        return Arrays.asList(new Object[][]{{"Audio373777", "Mira Moreau", "Ada Finch"},
                {"Audio373783", "Olga Ortega", "Ben Calder"}, {"Audio373792", "Quinn Quist", "Cleo Marsh"},
                {"Audio373800", "Stefan Strand", "Dev Ortiz"}, {"Audio373804", "Ugo Ueda", "Ada Finch"}});
    }

    private final String name;
    private final String assetArtist;
    private final String remoteArtist;
    private Host host;
    private MainActivity launcher;
    private Activity screen;
    private ActivityController<? extends Activity> controller;

    public Screens2Test(String name, String assetArtist, String remoteArtist) {
        this.name = name;
        this.assetArtist = assetArtist;
        this.remoteArtist = remoteArtist;
    }

    @BeforeClass
    public static void startMediaHost() throws IOException {
        MediaHost.start();
    }

    @AfterClass
    public static void stopMediaHost() {
        MediaHost.stop();
    }

    private boolean expandable() {
        return name.equals("Audio373783");
    }

    /** Opens the screen from the launcher's list, as a user would, and waits for its rows. */
    private Activity open(int autoPlayTrack) throws Exception {
        close();
        host = new Host(AudioService.class, AudioCacheService.class);
        launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(launcher.getResources().getIdentifier(
                name + "_activity_title", "string", launcher.getPackageName()));
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
        screen = controller.get();
        for (int i = 0; i < 200 && !listed(); i++) {
            host.pump();
            Thread.sleep(25);
        }
        host.pump();
        return screen;
    }

    /** Stops the screen, so its receivers and bindings do not outlive the test. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            host.pump();
            host.close();
            controller = null;
        }
    }

    /** Shown and, on the expandable screen, its playlist entry expanded into remote tracks. */
    private boolean listed() {
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        if (adapter == null || adapter.getItemCount() < 4) {
            return false;
        }
        return !expandable() || !title(adapter.getItemCount() - 1).equals("Playlist two");
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String title(int position) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(position).title;
    }

    private View row(int position) {
        RecyclerView list = recycler();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of the given group from its context menu. */
    private void rowMenu(int position, int group) {
        rowMenu(position, group, true);
    }

    private void rowMenu(int position, int group, boolean pump) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                if (pump) {
                    host.pump();
                }
                return;
            }
        }
        fail("no entry of group " + group + " on row " + position);
    }

    /** Plays Android's part until the condition holds; lookups and downloads run on their own threads. */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.pump();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of a view of the track-info dialog once it shows, else null. */
    private String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String playing() {
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        return service().getCurrentItem().title;
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        open(-1);
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        assertEquals("Asset one", title(0));
        assertEquals("Asset two", title(1));
        assertEquals("Live stream", title(3));
        if (expandable()) {
            // The M3U entry became one remote track per entry, and the manager saved the list.
            assertTrue(adapter.getItemCount() > 5);
            assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
        } else {
            assertEquals(4, adapter.getItemCount());
            assertTrue(title(2).startsWith("Remote track"));
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsWork() throws Exception {
        open(-1);
        row(0).performClick();
        host.pump();
        assertEquals("Asset one", playing());
        assertEquals(service().getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(Host.DURATION_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        click(R.id.play);
        assertEquals("Asset one", playing());
        click(R.id.next);
        assertEquals("Asset two", playing());
        click(R.id.prev);
        assertEquals("Asset one", playing());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.pump();
        assertEquals(12000, service().getPosition());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        // A remote track and the live stream play from the media host.
        row(2).performClick();
        host.pump();
        assertTrue(service().getCurrentItem().uri.startsWith("http://127.0.0.1:"));
        assertEquals(title(2), playing());
        row(3).performClick();
        host.pump();
        assertEquals("Live stream", playing());

        // With repeat all, next from the last track wraps to the first.
        menu(R.id.repeat_mode_all);
        row(recycler().getAdapter().getItemCount() - 1).performClick();
        host.pump();
        click(R.id.next);
        assertEquals("Asset one", playing());
    }

    @Test
    public void upReturnsToTheLauncherAndAutoPlayTrackPlaysOnOpen() throws Exception {
        open(1);
        // On the expandable screen the track starts once the manager hands the list over.
        host.await(() -> service().getState() == AudioService.PlaybackState.Playing);
        assertEquals("Asset two", playing());
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shuffleAndRepeatSetAndKeepTheirModes() throws Exception {
        open(-1);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);

        // Reopened, the screen keeps the modes.
        open(-1);
        row(0).performClick();
        host.pump();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open(-1);
        rowMenu(2, 4);
        String text = sharedText();
        assertTrue(text, text.contains(title(2)) && text.contains("http://127.0.0.1:"));

        row(1).performClick();
        host.pump();
        menu(R.id.share);
        assertTrue(sharedText().contains("Asset two"));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        open(-1);
        rowMenu(0, 6);
        await("the asset's tags", () -> infoText(R.id.artist_text) != null);
        assertEquals(assetArtist, infoText(R.id.artist_text));
        // Robolectric's showDialog prepares a dialog only when it creates it, so the info dialog
        // is dropped for the next lookup to fill a new one.
        screen.removeDialog(2);

        rowMenu(2, 6);
        await("the remote track's tags", () -> remoteArtist.equals(infoText(R.id.artist_text)));
        screen.removeDialog(2);

        rowMenu(3, 6);
        await("the stream's status", () -> infoText(R.id.shoutcast_text) != null);
        assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("Live stream", infoText(R.id.title_text).split("\n")[0]);
        screen.removeDialog(2);

        // With the host down the status page does not answer: the dialog shows the title alone.
        MediaHost.stop();
        try {
            rowMenu(3, 6);
            await("the failed lookup", () -> "Live stream".equals(infoText(R.id.title_text)));
            assertNull(infoText(R.id.shoutcast_text));
        } finally {
            MediaHost.start();
        }
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(-1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ((PlaylistAdapter) recycler().getAdapter()).getItem(2).uri;
        rowMenu(2, 12);
        await("the download", () -> cache.isCached(uri));
        assertTrue(new File(cache.getItemPath(uri)).exists());
        rowMenu(2, 19);
        await("the delete", () -> !cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());

        rowMenu(2, 11);
        await("download and play", () -> service().isPlaying());
        assertEquals(uri, service().getCurrentItem().uri);
        assertTrue(cache.isCached(uri));
        rowMenu(2, 19);
        await("the delete", () -> !cache.isCached(uri));

        // Cancel while the download is queued: the screen asks the downloader to stop that track.
        rowMenu(2, 12, false);
        rowMenu(2, 13, false);
        Intent download = shadowOf(screen.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(uri, cancel.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI"));
        assertEquals(download.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI"),
                cancel.getStringExtra("com.mivorio.dev681525.app842056.extra.FROM_URI"));
    }

    @Test
    public void alarmFromTheRowMenuAsksForWriteSettingsAndStorageThenSetsTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITIES);
        open(-1);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_IGNORED);
        rowMenu(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await("the alarm", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        ContentValues row = media.rows.get(ContentUris.parseId(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));
        assertEquals("Asset one", row.getAsString("title"));
        assertTrue(row.getAsBoolean("is_alarm"));
    }

    @Test
    public void refreshExpandsTheExpandableListAgain() throws Exception {
        open(-1);
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        if (!expandable()) {
            assertNull(options.findItem(R.id.refresh));
            return;
        }
        File saved = new File(screen.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.delete());
        menu(R.id.refresh);
        await("the list saved again", saved::exists);
        assertTrue(recycler().getAdapter().getItemCount() > 5);
    }
}
