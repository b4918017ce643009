/*
 * Starts SetRingtoneService with the same three extras a screen sets, and records the action of
 * each RINGTONE_SET or ERROR broadcast it answers with. A LocalBroadcastManager receiver,
 * registered before each test, collects those actions. setTone waits until the first answer
 * arrives and then asserts there is exactly one, so a second broadcast that lands before the check
 * fails the test. The single case checks that an ASSET item named missing.mp3 answers ERROR. It
 * also checks that the item leaves the default notification tone unset and adds no row to the
 * media provider.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as a screen's row menu starts it, answering as the screens listen. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder path sent as the AUDIO_FOLDER extra. The same folder holds the asset1.mp3 that
     * TrackInfoTasksTest reads.
     */
    private static final String FOLDER = "Audio373725/playlist_2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> answers = new ArrayList<>();
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        // Registering the provider under MediaStoreProvider.AUTHORITIES routes content-resolver
        // calls for that authority to this instance, whose rows the test inspects afterwards.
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

    @Test
    public void aMissingFileAnswersError() throws Exception {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.ERROR, setTone(item, RingtoneManager.TYPE_NOTIFICATION));
        // getActualDefaultRingtoneUri reads the system setting for the tone type, so null means
        // nothing was stored for notifications.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }
}
