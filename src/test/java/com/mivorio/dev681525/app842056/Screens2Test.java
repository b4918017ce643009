package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the screens of issue 11, each opened from the launcher as a user would, with the
 * shared Host helper. Needs the stand-in media host: run under flock /tmp/mediahost.lock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens2Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio373777"}, {"Audio373783"}, {"Audio373792"},
                {"Audio373800"}, {"Audio373804"}});
    }

    private final String name;
    private Host host;
    private MainActivity launcher;
    private Activity screen;
    private ActivityController<? extends Activity> controller;

    public Screens2Test(String name) {
        this.name = name;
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
}
