/*
 * Opens the launcher and checks that its list holds one "Audio <number>" row for each entry of
 * SCREENS, in that order, and that clicking row i starts the activity class named "Audio" plus the
 * same number in the app's package.
 */
package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] SCREENS = {"373725", "373734", "373749", "373766", "373769", "373775", "373777",
            "373783", "373792", "373800", "373804", "373815", "373816", "373824", "373827"};

    @Test
    public void listsTheScreensInTheBuildAndOpensTheOneChosen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals("Audio " + SCREENS[i], list.getAdapter().getItem(i));
            // The started intent is read right after each click, so intent i is always paired with
            // row i and an extra or missing start fails at once.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getPackage().getName() + ".Audio" + SCREENS[i],
                    started.getComponent().getClassName());
        }
    }
}
