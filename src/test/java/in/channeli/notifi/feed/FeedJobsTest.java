/*
 * Drives the feed's row actions through its RecyclerView and checks both the screen and the stored
 * notices: expanding and reading, bookmarking, links, deleting by button, swipe or multi-select,
 * search, mark-all-read and the back key. setUp stores three notices, starts the feed and lays the
 * list out. Every action helper then idles the main looper and lays the list out again through
 * settle, so that view holders exist for the rows a test reads next. Stored state is read through
 * a NotificationDao, and the order on screen is read through the adapter's static list.
 */
package in.channeli.notifi.feed;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.fragments.MainFragment;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * Built in setUp; tests reach views, menus and the fragment through it.
     */
    private MainActivity activity;
    /**
     * The feed list; settle measures and lays it out by hand so that its rows get view holders.
     */
    private RecyclerView rv;
    private NotificationDao dao;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // Creation times fall as the id rises, so the feed shows ids 1, 2, 3 in that order. Notice
        // 2 starts read and notice 3 starts starred, which later checks rely on: mark-all-read
        // expects read ids 1 and 3, and the bookmarks tab lists notice 3.
        TestSupport.insertNotice(1, "Noticeboard", "Exam timetable", "Mid term exams begin on Monday", "2024-03-03 10:00:00", false, false);
        TestSupport.insertNotice(2, "Noticeboard", "Library hours", "The library stays open late", "2024-03-02 10:00:00", false, true);
        TestSupport.insertNotice(3, "Noticeboard", "Fest", "Cultural fest passes on sale", "2024-03-01 10:00:00", true, false);
        activity = TestSupport.startFeed();
        rv = (RecyclerView) activity.findViewById(R.id.rv);
        dao = new NotificationDao(activity);
        // Half a second of looper time plus a layout pass, so row view holders exist before any
        // test asks for one.
        settle();
    }

    private void settle() {
        // The default wait is 500 ms; the swipe tests pass 1000 or 2000 ms to land before or after
        // the two-second delete delay.
        settle(500);
    }

    /**
     * idleFor advances the main looper's clock and runs the tasks due in that span, including
     * delayed ones. The exact 480 by 1600 layout then makes the RecyclerView bind the rows that
     * fit.
     */
    private void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers settle before reading a row.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position, int viewId) {
        row(position).findViewById(viewId).performClick();
        settle();
    }

    /**
     * The tests read a line limit of 100 as expanded and 2 as collapsed.
     */
    private int maxLines(int position) {
        return ((TextView) row(position).findViewById(R.id.notification_text)).getMaxLines();
    }

    /**
     * Scans every stored notice for the id and returns null once that notice is deleted; tests use
     * the null to check removal.
     */
    private Notification stored(int id) {
        for (Notification n : dao.getAllNotifications()) {
            if (n.getId() == id) return n;
        }
        return null;
    }

    /**
     * Maps each laid-out child to its adapter position, then to the adapter's static list, giving
     * ids in screen order. Only rows inside the 1600-pixel layout are counted.
     */
    private List<Integer> shownIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            ids.add(NotificationAdapter.notifications.get(rv.getChildAdapterPosition(rv.getChildAt(i))).getId());
        }
        return ids;
    }

    /**
     * A leftward drag across the row's vertical middle: down at x 440, then ten moves of 40 pixels
     * spaced 30 ms apart, then up at x 40 after 330 ms. For example, the fifth move is at x 240,
     * 150 ms in. Every event shares the same down time, so together they form one gesture.
     */
    private void swipe(int position) {
        View item = row(position);
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 440, y);
        for (int i = 1; i <= 10; i++) {
            touch(t, t + i * 30, MotionEvent.ACTION_MOVE, 440 - i * 40, y);
        }
        touch(t, t + 330, MotionEvent.ACTION_UP, 40, y);
        settle();
    }

    /**
     * Events go through the RecyclerView's dispatchTouchEvent so that its touch handling sees
     * them, and each event is recycled once it has been dispatched.
     */
    private void touch(long down, long at, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Robolectric's drawable shadow reports the resource id a drawable was created from, which
     * lets tests tell the active icon from the plain one.
     */
    private int iconOf(int position, int viewId) {
        return shadowOf(((ImageView) row(position).findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapExpandsOneNoticeMarksItReadAndTapAgainCollapses() {
        // A tap expands the card and marks notice 1 read. A tap on a second card collapses the
        // first card and selects the second. A tap on the selected card clears the selection. The
        // read ids stay [1] because notice 2 was already read when it was stored.
        click(0, R.id.cv);
        assertEquals(100, maxLines(0));
        assertTrue(stored(1).getRead());
        assertEquals(Arrays.asList(1), dao.getReadNotificationIds());

        click(1, R.id.cv);
        assertEquals(2, maxLines(0));
        assertEquals(100, maxLines(1));
        assertSame(NotificationAdapter.notifications.get(1), NotificationAdapter.selectedNotification);

        click(1, R.id.cv);
        assertEquals(2, maxLines(1));
        assertNull(NotificationAdapter.selectedNotification);
        assertEquals(Arrays.asList(1), dao.getReadNotificationIds());
    }

    /**
     * Gson turns the pending star changes into JSON, so the test can match their exact shape:
     * notification_id, a date_modified as four-digit year, month and day joined by slashes
     * followed by a time, and the star flag.
     */
    private String pendingStars() {
        return new Gson().toJson(dao.getPendingStars());
    }

    @Test
    public void bookmarkButtonStarsTheNoticeAndTheBookmarksTabListsIt() {
        click(0, R.id.cv);
        click(0, R.id.action_button_bookmark);
        assertTrue(stored(1).getStarred());
        assertEquals(R.drawable.ic_bookmark_active, iconOf(0, R.id.action_button_bookmark));
        // The star is kept both in the stored notice and in one pending change for notice 1 with
        // star true.
        assertTrue(pendingStars().matches("\\[\\{\"notification_id\":1,\"date_modified\":\"\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\",\"star\":true}]"));

        activity.findViewById(R.id.tab_bookmarks).performClick();
        settle();
        // The bookmarks tab lists notice 1, starred just now, and notice 3, starred in setUp, in
        // feed order.
        assertEquals(Arrays.asList(1, 3), shownIds());

        click(0, R.id.cv);
        click(0, R.id.action_button_bookmark);
        assertFalse(stored(1).getStarred());
        // Unstarring adds a pending change whose star flag is false.
        assertTrue(pendingStars().contains("\"star\":false"));
    }

    @Test
    public void linkButtonOpensTheUrlAndLongPressCopiesIt() {
        click(0, R.id.cv);
        click(0, R.id.action_button_go_to_link);
        // Opening the link marks the notice visited, switches the icon to its active drawable and
        // starts an ACTION_VIEW intent for the URL that insertNotice built from the id.
        assertTrue(stored(1).getVisited());
        assertEquals(R.drawable.ic_go_to_link_active, iconOf(0, R.id.action_button_go_to_link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://portal.example/notices/1/", opened.getDataString());

        // performLongClick returns true only when a long-click listener handled the press; the URL
        // is then expected as the clipboard's first item.
        assertTrue(row(0).findViewById(R.id.action_button_go_to_link).performLongClick());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://portal.example/notices/1/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteRowOfTheExpandedNoticeRemovesItAtOnce() {
        // Deleting from the expanded notice removes it from the store and the list at once, with
        // no undo wait. The swipe and long press that follow check that the deleted notice no
        // longer blocks those gestures as the selected one.
        click(1, R.id.cv);
        click(1, R.id.delete_notification);
        assertNull(stored(2));
        assertEquals(Arrays.asList(1, 3), shownIds());
        // The deleted notice is no longer the selected one: swipes and long presses work again
        swipe(0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.undo_delete).getVisibility());
        longPress(1);
        assertTrue(fragment().isActionModeActive());
    }

    @Test
    public void swipeDeletesAfterTwoSecondsUnlessUndone() {
        // A swipe shows the row's undo view in place of its content. Undo followed by the full two
        // seconds keeps all three notices and brings back the normal row.
        swipe(0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.undo_delete).getVisibility());
        click(0, R.id.undo_delete);
        settle(2000);
        assertEquals(Arrays.asList(1, 2, 3), shownIds());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.rl_single_row).getVisibility());

        swipe(0);
        // One second in, the swiped notice is still stored. After the next second it is gone from
        // the store and the list and is recorded among the deleted ids.
        settle(1000);
        assertTrue(stored(1) != null);
        settle(1000);
        assertNull(stored(1));
        assertEquals(Arrays.asList(2, 3), shownIds());
        assertEquals(Arrays.asList(1), dao.getDeletedNotificationIds());

        // A tab that leaves the swiped notice out of the list opens before the two seconds end
        swipe(0);
        // Notice 2 is now at position 0. Switching to bookmarks, where it is not listed, must not
        // cancel its pending delete, so after two seconds it is deleted and recorded after notice
        // 1.
        activity.findViewById(R.id.tab_bookmarks).performClick();
        settle(2000);
        assertNull(stored(2));
        assertEquals(Arrays.asList(1, 2), dao.getDeletedNotificationIds());
    }

    @Test
    public void swipingABookmarkedNoticeAsksFirst() {
        // Position 2 holds notice 3, the starred one. Its swipe opens a confirmation dialog and
        // leaves the notice stored until the positive button is pressed.
        swipe(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(stored(3) != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(stored(3));
        assertEquals(Arrays.asList(1, 2), shownIds());
        assertEquals(Arrays.asList(3), dao.getDeletedNotificationIds());
    }

    private MainFragment fragment() {
        // The feed fragment is looked up by its tag in the support fragment manager.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    private ActionBarContextView modeBar() {
        return (ActionBarContextView) activity.findViewById(R.id.action_mode_bar);
    }

    /**
     * Looks through the contextual bar's children for its ActionMenuView and performs the item
     * through that menu, as a tap on the item would, then settles.
     */
    private void modeAction(int itemId) {
        ActionBarContextView bar = modeBar();
        Menu menu = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) menu = ((ActionMenuView) bar.getChildAt(i)).getMenu();
        }
        menu.performIdentifierAction(itemId, 0);
        settle();
    }

    private void longPress(int position) {
        // The assertion shows the long press was handled; in these tests the press starts
        // multi-select.
        assertTrue(row(position).performLongClick());
        settle();
    }

    @Test
    public void multiSelectActsOnTheSelectedNotices() {
        // Notice 2 gets a reminder first, so the discard-reminders action has something to clear.
        dao.setReminded(true, 2);
        dao.insertReminder(2, "5/3/2024", "10:00");
        // A long press starts action mode with one notice selected. A tap on another card then
        // adds it to the selection, and select all raises the count in the bar's title to 3.
        longPress(0);
        assertTrue(fragment().isActionModeActive());
        assertEquals("1", modeBar().getTitle().toString());
        click(1, R.id.cv);
        assertEquals("2", modeBar().getTitle().toString());
        modeAction(R.id.multiselect_select_all);
        assertEquals("3", modeBar().getTitle().toString());
        // Mark-as-read applies to every selected notice and ends action mode, so each later action
        // starts a new selection with a long press.
        modeAction(R.id.multiselect_mark_as_read);
        assertFalse(fragment().isActionModeActive());
        for (Notification n : dao.getAllNotifications()) assertTrue(n.getRead());

        longPress(0);
        click(1, R.id.cv);
        modeAction(R.id.multiselect_bookmark);
        assertTrue(stored(1).getStarred() && stored(2).getStarred());
        // Bookmarking notices 1 and 2 together leaves one pending star change for each.
        assertEquals(2, dao.getPendingStars().size());
        longPress(1);
        modeAction(R.id.multiselect_remove_bookmarks);
        assertFalse(stored(2).getStarred());
        longPress(1);
        modeAction(R.id.multiselect_discard_reminders);
        assertFalse(stored(2).getRemindered());
        assertNull(dao.getReminderDate(2));

        // Selects positions 0 and 2, notices 1 and 3. Delete asks for confirmation; after yes only
        // notice 2 is shown and stored, and action mode has ended.
        longPress(0);
        click(2, R.id.cv);
        modeAction(R.id.multiselect_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(fragment().isActionModeActive());
        assertEquals(Arrays.asList(2), shownIds());
        assertEquals(1, dao.getAllNotifications().size());
    }

    @Test
    public void searchKeepsNoticesHoldingEveryWord() {
        // A notice is kept only if it holds every query word, whatever the case. "monday
        // TIMETABLE" keeps notice 1, whose title and text hold one word each. "library monday"
        // keeps none, since no notice holds both words. The bottom bar hides during search and
        // comes back once the search view collapses.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        SearchView box = (SearchView) search.getActionView();
        final ImageView noResults = (ImageView) activity.findViewById(R.id.no_results_found);

        box.setQuery("monday TIMETABLE", false);
        // The result is awaited through the adapter's item count with idleUntil instead of being
        // read at once.
        TestSupport.idleUntil("the search", () -> rv.getAdapter().getItemCount() == 1);
        settle();
        assertEquals(View.GONE, MainActivity.bottomBar.getVisibility());
        assertEquals(Arrays.asList(1), shownIds());

        box.setQuery("library monday", false);
        TestSupport.idleUntil("no results", () -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());

        search.collapseActionView();
        TestSupport.idleUntil("the feed", () -> rv.getAdapter().getItemCount() == 3);
        settle();
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.bottomBar.getVisibility());
        assertEquals(Arrays.asList(1, 2, 3), shownIds());
    }

    @Test
    public void markAllReadReadsEveryNotice() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The menu handler reports the item as handled. Every notice then reads as read, the read
        // ids are 1 and 3 because notice 2 was already read, and every row shows the read
        // background colour.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_view_mark_all_read)));
        settle();
        for (Notification n : dao.getAllNotifications()) assertTrue(n.getRead());
        assertEquals(Arrays.asList(1, 3), dao.getReadNotificationIds());
        int read = activity.getResources().getColor(R.color.read_card_background);
        for (int i = 0; i < 3; i++) {
            assertEquals(read, ((ColorDrawable) row(i).findViewById(R.id.rl_single_row).getBackground()).getColor());
        }
    }

    @Test
    public void backClosesTheDrawerThenReturnsHomeThenLeaves() {
        // Back first closes an open drawer without a toast. On another tab, back returns to Home
        // and shows the exit hint. Once two seconds have passed, one more press does not leave,
        // and a second press right after finishes the activity.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The window draws no frames here: run the drawer's slide as frames would
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // computeScroll moves the drawer one step along its slide; 40 rounds of 20 ms cover
            // 800 ms.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.tab_bookmarks).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals("Home", MainActivity.currentTab);
        assertTrue(activity.findViewById(R.id.tab_home).isSelected());
        assertEquals(Arrays.asList(1, 2, 3), shownIds());
        assertFalse(activity.isFinishing());

        settle(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
