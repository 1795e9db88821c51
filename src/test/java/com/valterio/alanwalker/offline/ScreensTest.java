/*
 * Checks that each screen is declared as a launcher entry and lists its tracks in order. After
 * starting the screen through AppHost, the list is laid out at a fixed size so rows exist, and
 * their titles are compared with the screen's string array. Then the initial player state is
 * checked: no track shown, play visible, pause gone.
 */
package com.valterio.alanwalker.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each launcher screen opens with its three tracks, the "no track" status and the play button. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final AppHost host = new AppHost();

    @Test
    public void audio627801OpensWithItsTracks() {
        assertOpensWithTracks(Audio627801.class, R.array.Audio627801_track_titles);
    }

    @Test
    public void audio627804OpensWithItsTracks() {
        assertOpensWithTracks(Audio627804.class, R.array.Audio627804_track_titles);
    }

    private void assertOpensWithTracks(Class<? extends Activity> screenClass, int titlesRes) {
        assertTrue(host.launcherScreens().contains(screenClass.getName()));
        Activity screen = host.start(screenClass).get();

        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without measure and layout, no row views are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Titles must match the array exactly, in order and count.
        assertEquals(Arrays.asList(screen.getResources().getStringArray(titlesRes)), shown);

        assertEquals(screen.getString(R.string.no_track),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
