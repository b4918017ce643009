package com.mivorio.dev681525.app842056;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook,
 * installs the layout's Toolbar and shows Up when the parent can be reached; Up starts the first
 * class of getParentClassNamesArray() that exists. onDelayedAdLoad() runs once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private boolean adLoadPosted;

    /** Answers whether a screen's parent (a class of getParentClassNamesArray()) exists. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** The style argument is ignored. */
        public boolean isReachable(Activity activity, String style) {
            return (activity instanceof MivorioActivity)
                    && findClass(((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    private static Class<?> findClass(String[] classNames) {
        if (classNames != null) {
            for (String name : classNames) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Try the next one.
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is picked: the colours come from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findClass(getParentClassNamesArray());
            if (parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout; called by onCreate before the subclass goes on. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract boolean getHandleCustomWindowColor();

    /** Analytics hooks: nothing is logged. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called with the toolbar and title colours; -1 means none was picked (take the theme's). */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    /** Called once the screen is up; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** The base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    /**
     * Sets the track-info dialog's title, artist, album, year, Shoutcast and description texts, in
     * that order, from a screen's fields; the screens' track-info helpers call it once the fields are
     * set. Nothing happens before the dialog's view exists.
     */
    static void setTrackInfoTexts(View trackInfoView, String... texts) {
        if (trackInfoView == null) {
            return;
        }
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            TextView textView = (TextView) trackInfoView.findViewById(ids[i]);
            if (textView != null) {
                textView.setText(texts[i]);
            }
        }
    }
}
