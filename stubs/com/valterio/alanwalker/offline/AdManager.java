// Stand-in for the ad network: it shows nothing and sends nothing.
package com.valterio.alanwalker.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    /** Leaves the banner space empty and hidden. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset: no ads are held. */
    public static void reset() {
    }
}
