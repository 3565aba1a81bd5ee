/*
 * Checks the feed's screens beyond row actions: each tab's notices or its empty image, the
 * date-range filter with its detail line, clear button and back key, drawer entries that filter by
 * app, and drawer entries that start other screens. Tests that need notices in the first load
 * store them before starting the feed. Helpers idle the main looper after each click, and then
 * read the texts of the rows that are laid out.
 */
package in.channeli.notifi.screens;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.HelpActivity;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.activities.SettingsActivity;
import in.channeli.notifi.activities.SubscriptionActivity;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    /**
     * Set by each test once its notices are stored; setUp only resets the static state.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the main looper's pending tasks, so the feed's reaction to the click is in place
        // before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows() {
        // Idles first so that pending list updates are applied, then reads each laid-out row's
        // notice text in screen order.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.notification_text)).getText().toString());
        }
        return texts;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void clickTabExpectingEmpty(int tab, int mipmap) {
        // The empty image must be visible and created from the tab's own mipmap, as the drawable
        // shadow reports.
        click(tab);
        ImageView empty = (ImageView) activity.findViewById(R.id.no_results_found);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mipmap, shadowOf(empty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tabsShowTheirNoticesOrTheirEmptyImage() {
        activity = TestSupport.startFeed();
        // With no notices stored, each tab shows its own empty image.
        clickTabExpectingEmpty(R.id.tab_reminders, R.mipmap.no_reminders_message);
        clickTabExpectingEmpty(R.id.tab_bookmarks, R.mipmap.no_bookmarks_message);
        clickTabExpectingEmpty(R.id.tab_home, R.mipmap.no_notifications_message);

        // These notices are stored after the feed has started, and the tab clicks below show them.
        // Home lists the newest first: the 12th, then the 11th, then the 10th.
        TestSupport.insertNotice(1, "Noticeboard", "Exams", "starred", "2024-03-10 10:00:00", true, false);
        TestSupport.insertNotice(2, "Noticeboard", "Fees", "reminded", "2024-03-11 10:00:00", false, false);
        TestSupport.insertNotice(3, "Placement Online", "Drive", "plain", "2024-03-12 10:00:00", false, false);
        NotificationDao dao = new NotificationDao(activity);
        // Notice 2 appears on the reminders tab only after it is flagged reminded and given a
        // reminder row.
        dao.setReminded(true, 2);
        dao.insertReminder(2, "1 Apr 2024", "9:00 AM");
        click(R.id.tab_reminders);
        assertEquals(Arrays.asList("reminded"), rows());
        assertEquals(View.GONE, activity.findViewById(R.id.no_results_found).getVisibility());
        click(R.id.tab_bookmarks);
        assertEquals(Arrays.asList("starred"), rows());
        click(R.id.tab_home);
        assertEquals(Arrays.asList("plain", "reminded", "starred"), rows());
    }

    private AlertDialog pickerDialog(List<DatePicker> pickers) {
        shadowOf(Looper.getMainLooper()).idle();
        // The range picker is a platform DialogFragment tagged "smoothDateRangePicker" in the
        // framework fragment manager. Its window's views are searched for DatePickers; the tests
        // treat the first as the start and the second as the end.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("smoothDateRangePicker")).getDialog();
        collectPickers(dialog.getWindow().getDecorView(), pickers);
        return dialog;
    }

    /**
     * Depth-first search that stops at each DatePicker, so pickers are collected in view order and
     * nothing inside a picker is searched.
     */
    private static void collectPickers(View view, List<DatePicker> found) {
        if (view instanceof DatePicker) {
            found.add((DatePicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void dateFilterShowsTheRangeUntilTheFabClearsIt() {
        // The notices sit one second outside and exactly on the edges of 9 to 12 March, so the
        // filter is shown to include both end days in full and nothing beyond them.
        TestSupport.insertNotice(1, "Noticeboard", "Before", "day before", "2024-03-08 23:59:59", false, false);
        TestSupport.insertNotice(2, "Noticeboard", "Start", "first moment", "2024-03-09 00:00:00", false, false);
        TestSupport.insertNotice(3, "Noticeboard", "End", "last moment", "2024-03-12 23:59:59", false, false);
        TestSupport.insertNotice(4, "Noticeboard", "After", "day after", "2024-03-13 00:00:00", false, false);
        activity = TestSupport.startFeed();

        shadowOf(activity).clickMenuItem(R.id.action_view_filter_by_date);
        List<DatePicker> pickers = new ArrayList<>();
        AlertDialog dialog = pickerDialog(pickers);
        // DatePicker months count from zero, so 2 is March.
        pickers.get(0).updateDate(2024, 2, 9);
        pickers.get(1).updateDate(2024, 2, 12);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the two in-range notices show, newest first, and the detail line spells out the
        // chosen range.
        assertEquals(Arrays.asList("last moment", "first moment"), rows());
        assertEquals("Date filter", text(R.id.toolbar_title));
        assertEquals("Mar 9, 2024 - Mar 12, 2024", text(R.id.date_range_detail));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.date_range_detail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // Tapping the range detail reopens the picker set to the current start. Moving the end to
        // the 13th brings in "day after" at its first second.
        click(R.id.date_range_detail);
        pickers.clear();
        dialog = pickerDialog(pickers);
        DatePicker start = pickers.get(0);
        assertEquals(Arrays.asList(2024, 2, 9), Arrays.asList(start.getYear(), start.getMonth(), start.getDayOfMonth()));
        pickers.get(1).updateDate(2024, 2, 13);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("day after", "last moment", "first moment"), rows());

        // The fab clears the filter: all four notices show again, the detail line and the fab
        // hide, and the title is restored.
        click(R.id.fab);
        assertEquals(4, rows().size());
        assertEquals(View.GONE, activity.findViewById(R.id.date_range_detail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals("Channel i feed", text(R.id.toolbar_title));

        // Back while the filter is on ends it as the clear button does, and goes no further
        shadowOf(activity).clickMenuItem(R.id.action_view_filter_by_date);
        pickerDialog(new ArrayList<DatePicker>()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back with the filter on ends it. The bottom bar returns and the drawer unlocks, but the
        // activity does not finish.
        activity.onBackPressed();
        assertEquals("Channel i feed", text(R.id.toolbar_title));
        assertEquals(View.GONE, activity.findViewById(R.id.date_range_detail).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.bottomBar.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    private void clickDrawer(long packedPosition) {
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.navigationmenu);
        // A packed group or child position becomes a flat list position, and subtracting the first
        // visible position turns it into a child index for the click.
        int flat = menu.getFlatListPosition(packedPosition);
        menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, menu.getItemIdAtPosition(flat));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerFeedEntriesFilterTheNoticesByApp() {
        TestSupport.insertNotice(1, "Noticeboard", "Exams", "noticeboard", "2024-03-10 10:00:00", false, false);
        TestSupport.insertNotice(2, "Placement Online", "Drive", "placement", "2024-03-11 10:00:00", false, false);
        TestSupport.insertNotice(3, "Placement Online", "Intern", "placement bookmark", "2024-03-09 10:00:00", true, false);
        TestSupport.insertNotice(4, "Noticeboard", "Fees", "noticeboard bookmark", "2024-03-08 10:00:00", true, false);
        activity = TestSupport.startFeed();

        // Clicking group 1 and then its child 1 selects the Placement Online feed; its notices
        // show newest first, and the bookmarks tab keeps the app filter.
        clickDrawer(ExpandableListView.getPackedPositionForGroup(1));
        clickDrawer(ExpandableListView.getPackedPositionForChild(1, 1));
        assertEquals("Placement Online", text(R.id.toolbar_title));
        assertEquals(Arrays.asList("placement", "placement bookmark"), rows());
        click(R.id.tab_bookmarks);
        assertEquals(Arrays.asList("placement bookmark"), rows());

        // Group 0 returns to the whole feed while the bookmarks tab stays, so bookmarks from both
        // apps are listed, newest first.
        clickDrawer(ExpandableListView.getPackedPositionForGroup(0));
        assertEquals("Channel i feed", text(R.id.toolbar_title));
        assertEquals(Arrays.asList("placement bookmark", "noticeboard bookmark"), rows());
    }

    private String startedAfterDelay(int group) {
        // Nothing is started right after the click; the screen starts once 250 ms of looper time
        // pass. An explicit intent is reported by class name, and any other intent by its action
        // and data.
        clickDrawer(ExpandableListView.getPackedPositionForGroup(group));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + " " + started.getData();
    }

    @Test
    public void drawerEntriesStartTheirScreens() {
        activity = TestSupport.startFeed();
        assertEquals(SubscriptionActivity.class.getName(), startedAfterDelay(2));
        assertEquals(SettingsActivity.class.getName(), startedAfterDelay(3));
        assertEquals(HelpActivity.class.getName(), startedAfterDelay(4));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=in.channeli.notifi", startedAfterDelay(5));
        // Group 6 starts login at once, with no delay.
        clickDrawer(ExpandableListView.getPackedPositionForGroup(6));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With checkActivities on, Robolectric refuses to start an intent that no activity
        // resolves. Only a browser for the web store URL is registered, so the entry is expected
        // to start the web store page in place of the market: link.
        String store = "https://play.google.com/store/apps/details?id=in.channeli.notifi";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(Intent.ACTION_VIEW + " " + store, startedAfterDelay(5));
    }
}
