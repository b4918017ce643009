package com.mivorio.dev681525.app842056;

import android.content.Context;

/** The app's name: the string id of its label, and the name for that id. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the app's label (0 if the label is not a resource). */
    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app name for an id from getIndex; the label as installed when the id is not set. */
    public static String getAppName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
