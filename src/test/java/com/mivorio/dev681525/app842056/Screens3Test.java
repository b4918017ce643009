package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;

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
        host = new Host(AudioService.class, AudioCacheService.class);
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
    }

    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        host.pump();
        assertTrue(done.getAsBoolean());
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
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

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
}
