package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() >= TITLES.length);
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

    /** Pumps the host and the main looper until the condition holds (background tasks run meanwhile). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        host.pump();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            host.pump();
        }
        assertTrue("timed out on " + name, condition.getAsBoolean());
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

    @Test
    public void opensAndListsItsTracks() throws Exception {
        open(-1);
        List<String> titles = rowTitles();
        assertEquals(Arrays.asList(TITLES), titles.subList(0, TITLES.length));
        if (name.equals("Audio373725")) {
            // The playlist entry is replaced by the list's tracks, and the expanded list is saved.
            assertTrue(titles.size() > TITLES.length);
            await(() -> screen.getFileStreamPath(name + "_playlist.json").exists());
        } else {
            assertEquals(TITLES.length, titles.size());
        }
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        open(-1);
        tapRow(0);
        await(() -> service().isPlaying());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        await(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        await(() -> service().isPlaying());

        click(R.id.next);
        await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == 0);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION_MS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.pump();
        assertEquals(12000, service().getPosition());

        for (int track = 2; track < TITLES.length; track++) {
            final int index = track;
            tapRow(index);
            await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == index);
        }

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> service().isStopped());
    }

    @Test
    public void upReturnsToTheLauncherAndAutoPlayTrackPlays() throws Exception {
        open(1);
        await(() -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == 1);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
