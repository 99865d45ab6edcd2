/*
 * Opens the Audio546036 screen through a ScreenDriver while a TrackServer runs, stores a title
 * straight in its trackInfoTitle field and shows dialog 3 with nothing pending. After the host
 * settles, the dialog that was created last must be showing the kept title, and tearDown closes
 * the server after each test.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rule Audio546036 has that the other screens do not. */
@RunWith(RobolectricTestRunner.class)
public class Audio546036Test {
    private TrackServer server;
    private ScreenDriver s;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer(300);
        s = new ScreenDriver(Audio546036.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** With nothing pending, the progress dialog gives way to the info dialog with the info kept so far. */
    @Test
    public void progressWithNothingPendingShowsTheKeptInfo() {
        Activity a = s.open();
        ((Audio546036) a).trackInfoTitle = "Kept title";
        // Dialog id 3 is asked for directly and no fetch is started first, so any switch to
        // another dialog has to come from the screen itself.
        a.showDialog(3);
        s.host.settle();
        // getLatestDialog returns the most recently created dialog, so this checks which dialog
        // won after settle, not the one showDialog made first.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Kept title", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
