/*
 * Checks the app's two start paths: on a first launch the main activity finishes at once and hands
 * over to the guide, which clears the FIRST_LAUNCH preference and whose skip button leads to
 * login; on a later launch the feed stays open under its usual title. Each test resets the shared
 * static state first, so one launch cannot leak into the next.
 */
package in.channeli.notifi;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import in.channeli.notifi.activities.HelpActivity;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Robolectric keeps loaded classes between tests, so the static fields the activities
        // share are put back as a new process has them.
        TestSupport.freshProcess();
    }

    @Test
    public void firstLaunchOpensTheGuideWhichLeadsToLogin() {
        // Only create() runs, and no FIRST_LAUNCH preference is stored yet, so MainActivity takes
        // the first-launch path and is expected to finish while starting the guide.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(main.get().isFinishing());
        Intent guide = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("FIRST_LAUNCH", false));

        // The guide is built from the intent MainActivity sent, so it receives the FIRST_LAUNCH
        // extra; the preference is read with a default of true, so reading false shows the guide
        // wrote it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, guide).setup().get();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(help).getBoolean("FIRST_LAUNCH", true));
        help.findViewById(R.id.skip_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    @Test
    public void laterLaunchOpensTheFeed() {
        // startFeed stores FIRST_LAUNCH as false before building the activity, so this launch goes
        // straight to the feed.
        MainActivity main = TestSupport.startFeed();
        assertFalse(main.isFinishing());
        assertEquals("Channel i feed", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
