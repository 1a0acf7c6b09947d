/*
 * Checks Opener.open from a view in a resumed activity. On success it returns an empty string and
 * starts a chooser. The chooser's inner ACTION_VIEW intent carries the file's content Uri, MIME
 * type and a read grant. When no activity can handle it, it returns a message naming the file.
 */
package com.renlera.powerdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View view = new View(activity);

    {
        // Puts the view in the activity before each test, as Opener is given a view, not an
        // activity.
        activity.setContentView(view);
    }

    @Test
    public void handsTheFileToTheViewerTheUserPicks() throws Exception {
        FilesTest.put("a b.pdf", "the report");
        // The space in the name checks that the Uri and the chooser title keep it as given.
        assertEquals("", Opener.open(view, "a b.pdf"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open a b.pdf", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent viewIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals(FilesTest.uri("a b.pdf"), viewIntent.getData());
        assertEquals("a b.pdf", viewIntent.getData().getLastPathSegment());
        assertEquals("application/pdf", viewIntent.getType());
        // Without the read grant, the viewer could not open the content Uri, which the following
        // read stands in for.
        assertTrue((viewIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("the report", FilesTest.read(activity.getContentResolver(), viewIntent.getData()));
    }

    @Test
    public void saysSoWhenNoAppOpensIt() {
        // checkActivities(true) makes Robolectric fail starts with no matching activity, the case
        // Opener reports as text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("No app on this phone opens x.pdf.", Opener.open(view, "x.pdf"));
    }
}
