/*
 * Looks up, through the package manager, the theme resource of the calling activity or of the
 * application, and the application's display label.
 */
package com.valterio.alanwalker.offline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The app's theme and name as the package manager knows them. */
public class AppInfo {

    /** The activity's theme resource id, or the application's theme for other contexts. */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                // The lookup is for this exact activity component; if it fails, control falls to
                // the application theme below.
                return context.getPackageManager()
                        .getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application theme
            }
        }
        // Both contexts that are not activities and failed lookups end here.
        return context.getApplicationInfo().theme;
    }

    /** The application label. The label does not depend on the theme id. */
    public static String getAppName(Context context, int themeId) {
        // loadLabel returns a CharSequence, hence the toString.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
