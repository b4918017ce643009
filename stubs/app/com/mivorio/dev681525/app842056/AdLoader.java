// Stand-in for the ads library (README, "Stand-ins"): it shows no ad and leaves the container empty.
package com.mivorio.dev681525.app842056;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the container; the stand-in loads none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad state when a screen comes back; nothing to refresh here. */
    public static void refresh() {
    }
}
