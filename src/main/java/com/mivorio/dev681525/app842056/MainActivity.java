/*
 * Builds two parallel lists from the package's declared activities: class names kept in
 * screenClasses and labels handed to the list adapter. A tapped row's position indexes back into
 * screenClasses to start that class.
 */
package com.mivorio.dev681525.app842056;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the audio screens declared in the manifest by their titles and opens
 * the one chosen. Up from a screen returns here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds one class name per row, in the same order as the titles, so both lists must be
     * appended together.
     */
    private final List<String> screenClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        List<String> titles = new ArrayList<>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Compares against the runtime class name, so this screen and any subclass of it
                // leave themselves out of the list.
                if (!info.name.equals(getClass().getName())) {
                    screenClasses.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Launches by class name within this package; the position comes straight from the adapter
        // built on titles.
        startActivity(new Intent().setClassName(this, screenClasses.get(position)));
    }
}
