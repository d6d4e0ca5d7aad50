package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private static String text(Audio467243 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screenOpensWithTitleTracksAndIdleControls() {
        Audio467243 screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("Nasheeds", screen.getSupportActionBar().getTitle().toString());
        String[] titles = {"Opening Nasheed", "Nasheed One", "Nasheed Two", "Nasheed Radio (live)"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
