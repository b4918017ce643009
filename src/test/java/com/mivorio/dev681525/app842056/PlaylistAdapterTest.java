package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String TRACK1 = "http://127.0.0.1:8642/tracks/track1.mp3";
    private static final String TRACK2 = "http://127.0.0.1:8642/tracks/track2.mp3";

    private final List<Integer> clicked = new ArrayList<>();
    private Activity activity;
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private RecyclerView list;

    @Override
    public void onItemClick(int position) {
        clicked.add(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Before
    public void showList() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // A remote track, an asset, and a remote track the service is playing.
        playlist = new Playlist("Audio373725/playlist_2", Arrays.asList(
                new AudioItem(TRACK1, "One", "First track", AudioItem.Type.REMOTE),
                new AudioItem("asset1.mp3", "Two", "", AudioItem.Type.ASSET),
                new AudioItem(TRACK2, "Three", null, AudioItem.Type.REMOTE)));
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setCached(TRACK1, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        adapter = new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio373725);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        layOut();
    }

    @After
    public void forgetCache() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        TextView view = row(position).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String menuOf(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            out.append(menu.getItem(i).getGroupId()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void rowsShowTheTracksInListOrderWithThePlayingMarkAndDownloads() {
        assertEquals(3, list.getChildCount());
        assertEquals("One", text(0, R.id.row_title));
        assertEquals("First track", text(0, R.id.row_description));
        assertEquals("Downloaded", text(0, R.id.row_cache));
        assertEquals("Two", text(1, R.id.row_title));
        assertNull(text(1, R.id.row_description));
        assertEquals("", text(1, R.id.row_cache));
        assertEquals("", text(2, R.id.row_cache));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_marker).getVisibility());
        assertEquals("Play", row(2).findViewById(R.id.row_marker).getContentDescription());

        playlist.playbackState = AudioService.PlaybackState.Paused;
        adapter.notifyDataSetChanged();
        layOut();
        assertEquals("Pause", row(2).findViewById(R.id.row_marker).getContentDescription());
        playlist.playbackState = AudioService.PlaybackState.Stopped;
        adapter.notifyDataSetChanged();
        layOut();
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.row_marker).getVisibility());

        row(1).performClick();
        assertEquals(Arrays.asList(1), clicked);
    }

    @Test
    public void contextMenusAddDownloadsToRemoteRowsAndPlayerActionsToThePlayingRow() {
        assertEquals("6 11 12 13 19", menuOf(0));
        assertEquals("6", menuOf(1));
        assertEquals("6 11 12 13 19 16 17 18", menuOf(2));
    }
}
