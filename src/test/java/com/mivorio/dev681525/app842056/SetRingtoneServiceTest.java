package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as a screen's row menu starts it, answering as the screens listen. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio373725/playlist_2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> answers = new ArrayList<>();
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITIES);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the extras a screen puts in (Audio373725.setTrackAsTone). */
    private String setTone(AudioItem item, int toneType) throws InterruptedException {
        Intent serviceIntent = new Intent(app, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        serviceIntent.putExtra("com.mivorio.dev681525.app842056.SetRingtoneService.RINGTONE_TYPE", toneType);
        app.startService(serviceIntent);
        host.await(() -> !answers.isEmpty());
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private void assertToneSet(String asset, String title, String directory, int toneType, String flag) throws Exception {
        File tone = new File(Environment.getExternalStoragePublicDirectory(directory), asset);
        byte[] original;
        try (InputStream in = app.getAssets().open(FOLDER + "/" + asset)) {
            original = in.readAllBytes();
        }
        assertArrayEquals(original, Files.readAllBytes(tone.toPath()));

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, toneType);
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        assertEquals(tone.getAbsolutePath(), row.getAsString("_data"));
        assertEquals(title, row.getAsString("title"));
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void setsAnAssetAsTheRingtone() throws Exception {
        AudioItem item = new AudioItem("asset1.mp3", "Amber Harbor", "", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.RINGTONE_SET, setTone(item, RingtoneManager.TYPE_RINGTONE));
        assertToneSet("asset1.mp3", "Amber Harbor", Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE, "is_ringtone");
    }

    @Test
    public void setsAnAssetAsTheAlarm() throws Exception {
        AudioItem item = new AudioItem("asset2.mp3", "Second Light", "", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.RINGTONE_SET, setTone(item, RingtoneManager.TYPE_ALARM));
        assertToneSet("asset2.mp3", "Second Light", Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM, "is_alarm");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingFileAnswersError() throws Exception {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.ERROR, setTone(item, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }
}
