package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensInTheBuildAndOpensTheOneChosen() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> expected = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (ActivityInfo info : activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.equals(MainActivity.class.getName())) {
                Class.forName(info.name);
                expected.add(info.name);
                titles.add(info.loadLabel(activity.getPackageManager()).toString());
            }
        }
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(expected.size(), list.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(titles.get(i), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected.get(i), started.getComponent().getClassName());
        }
    }
}
