/*
 * Drives the app in Robolectric as a first launch would. With the media host and a Host for
 * AudioService and AudioCacheService running, it creates MainActivity, prints its title and each
 * list entry, and clicks the first entry. It then builds whichever activity that click started,
 * from the captured intent. After waiting until that screen's RecyclerView has at least one row,
 * it lays the list out by hand and prints each bound row as the texts of its TextViews joined by "
 * | ". With an empty launcher list it returns right after printing the title.
 */
package com.mivorio.dev681525.app842056;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): starts the launcher as Android would, prints what it shows, then
 * opens the first screen listed and prints its rows. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaHost.start();
        Host host = new Host(AudioService.class, AudioCacheService.class);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // Expects the ListView to be the first child of the content view; the cast throws if the
        // layout puts anything else there.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        if (list.getAdapter().getCount() == 0) {
            return;
        }
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screenClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Building from the captured intent keeps the extras the launcher put in, so the screen
        // starts with what a click on a device would give it.
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The playlist may come from the screen's manager, on its worker thread.
        host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // Without a measure and layout pass the RecyclerView creates no child views and nothing
        // would print. The 1000 by 4000 pixel box bounds how many rows get bound.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + texts(rows.getChildAt(i)));
        }
        host.close();
        MediaHost.stop();
    }

    /**
     * Depth-first. A TextView gives its text, a ViewGroup the non-empty texts of its descendants
     * joined by " | ", and any other view "". For example, a row holding "A", an empty TextView
     * and "B" gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }
}
