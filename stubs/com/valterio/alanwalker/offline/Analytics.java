// Stand-in for the analytics service: it shows nothing and sends nothing; events go to the
// debug log only.
package com.valterio.alanwalker.offline;

import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }

    /** A screen view: the screen type (e.g. "Audio") and its title. */
    public static void logScreen(String type, String title) {
        Log.d(TAG, "screen " + type + "/" + title);
    }
}
