package com.mivorio.dev681525.app842056;

import android.content.Context;

/** The app's name: the string id of its label, and the name for that id. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the app's label. */
    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name for an id from getIndex. */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
