/*
 * Checks the help guide screen under Robolectric, where each test builds a fresh HelpActivity
 * through startGuide and drives it by setting the pager directly or clicking its buttons.
 * dotsFollowThePager checks that the dot indicator tracks the pager's page.
 * buttonsPageThroughTheGuideAndDoneLeaves checks which buttons show on each page and what Done
 * does. On a repeat visit Done only finishes the guide, and on first launch it also opens
 * LoginActivity.
 */
package in.channeli.notifi.screens;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.matthewtamlin.sliding_intro_screen_library.indicators.DotIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.HelpActivity;
import in.channeli.notifi.activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpGuideTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before a test looks them up; the FIRST_LAUNCH extra decides where Done goes.
     */
    private static HelpActivity startGuide(boolean firstLaunch) {
        Intent intent = new Intent(TestSupport.context(), HelpActivity.class).putExtra("FIRST_LAUNCH", firstLaunch);
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    private static String text(HelpActivity help, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) help.findViewById(id)).getText().toString();
    }

    @Test
    public void dotsFollowThePager() {
        HelpActivity help = startGuide(false);
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        DotIndicator dots = (DotIndicator) help.findViewById(R.id.dot_indicator);
        // The pages are visited as 0, 2, 1 so that a backward move is checked as well as forward
        // ones.
        for (int page : new int[]{0, 2, 1}) {
            pager.setCurrentItem(page);
            for (int i = 0; i < dots.getChildCount(); i++) {
                // Exactly one dot is selected, the one at the pager's index: on page 2, dot 2 is
                // true and dots 0 and 1 are false.
                assertEquals("dot " + i + " on page " + page, i == page, dots.getChildAt(i).isSelected());
            }
        }
    }

    @Test
    public void buttonsPageThroughTheGuideAndDoneLeaves() {
        HelpActivity help = startGuide(false);
        String[] titles = help.getResources().getStringArray(R.array.help_page_titles);
        String[] texts = help.getResources().getStringArray(R.array.help_page_texts);
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        // The page count is the number of help images; with four images, last would be 3 and the
        // loop would check pages 0 to 3.
        int last = AppUtils.helpImageIds.length - 1;
        for (int page = 0; page <= last; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(titles[page], text(help, R.id.title_text));
            assertEquals(texts[page], text(help, R.id.text));
            // Skip shows only on the first page and Back everywhere else; Next shows on every page
            // except the last, where Done takes its place.
            assertEquals(page == 0 ? View.VISIBLE : View.GONE, help.findViewById(R.id.skip_button).getVisibility());
            assertEquals(page == 0 ? View.GONE : View.VISIBLE, help.findViewById(R.id.back_button).getVisibility());
            assertEquals(page == last ? View.GONE : View.VISIBLE, help.findViewById(R.id.next_button).getVisibility());
            assertEquals(page == last ? View.VISIBLE : View.GONE, help.findViewById(R.id.done_button).getVisibility());
            // No click on the last page, because Next is GONE there.
            if (page < last) {
                help.findViewById(R.id.next_button).performClick();
            }
        }
        // Back from the last page goes one page down, which the title text confirms.
        help.findViewById(R.id.back_button).performClick();
        assertEquals(titles[last - 1], text(help, R.id.title_text));
        // The pager is moved straight back to the last page so that Done is visible and can be
        // clicked.
        pager.setCurrentItem(last);
        help.findViewById(R.id.done_button).performClick();
        assertTrue(help.isFinishing());
        // A repeat visit only finishes the guide and starts nothing after it.
        assertNull(shadowOf(help).getNextStartedActivity());

        HelpActivity first = startGuide(true);
        ((ViewPager) first.findViewById(R.id.pager)).setCurrentItem(last);
        // On first launch the same Done click opens LoginActivity and also finishes the guide.
        first.findViewById(R.id.done_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }
}
