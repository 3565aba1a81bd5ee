/*
 * Robolectric tests that check how the notice feed keeps in step with the portal server. Each test
 * logs in through Portal, drives MainActivity by clicking rows or by calling listeners read
 * through reflection, and waits on the static NotificationAdapter.notifications list and the local
 * database. It then checks the app's state and what a second Portal client sees on the server. The
 * helpers read stored notices, and lay out and press the feed's views.
 */
package in.channeli.notifi.server;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.utilities.NotificationDao;

import static in.channeli.notifi.server.Portal.dao;
import static in.channeli.notifi.server.Portal.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest {

    /**
     * Each test logs in and fills the database itself, so it relies on TestSupport.freshProcess
     * running before it.
     */
    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * Keeps list order, so an order of notices can be compared with a plain list such as [10, 8,
     * 7].
     */
    private static List<Integer> ids(List<Notification> notices) {
        List<Integer> ids = new ArrayList<>();
        for (Notification notice : notices)
            ids.add(notice.getId());
        return ids;
    }

    /**
     * Finds the notice's position through its id; an id that is not stored gives indexOf -1, and
     * get then throws, which fails the test.
     */
    private static Notification stored(int id) {
        List<Notification> all = dao().getAllNotifications();
        return all.get(ids(all).indexOf(id));
    }

    /**
     * The RecyclerView binds no rows until it is measured and laid out. After letting pending work
     * run, it is laid out at 480 by 4000 pixels so the rows used here are bound; a position with
     * no bound holder gives null and throws on itemView.
     */
    private static View row(MainActivity main, int position) {
        TestSupport.idleFor(100);
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Presses the positive button of the newest dialog, such as the delete confirmation, then
     * drains the main looper so the click's work is done before the test goes on.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullToRefreshFetchesWhatIsNewAndAppliesTheServersSyncActions() throws Exception {
        Portal.logIn("15114004", "kiran004");
        // Notice 2 is stored unread before the first fetch, so the read flag checked below can
        // only have come from the server's copy.
        TestSupport.insertNotice(2, "Noticeboard", "Water supply interruption",
                "Water supply will be off on Saturday from 10 am to 2 pm.", "2024-02-12 18:40:00", false, false);
        MainActivity main = TestSupport.startFeed();
        // The first load counts as done only once ten notices are listed and FIRST_LOGIN has been
        // set false.
        TestSupport.idleUntil("the feed", () -> NotificationAdapter.notifications.size() == 10
                && !preferences().getBoolean("FIRST_LOGIN", true));
        assertTrue(stored(2).getRead());
        assertTrue(stored(1).getStarred());
        assertEquals("Looking for a geared cycle under Rs 4000.",
                ((TextView) row(main, 0).findViewById(R.id.notification_text)).getText().toString());

        // A second client changes the server behind the app's back: it deletes 3, marks 5 read and
        // stars 7. The next refresh must carry all three changes to the app as sync actions.
        Portal web = new Portal("15114004", "kiran004");
        web.post("notifications/delete/", "notification_id=3&mobile=true");
        web.post("notifications/mark_read/", "notification_id=5&mobile=true");
        // The starred endpoint takes a URL-encoded JSON array of notification_id and star pairs.
        web.post("notifications/starred/", "data=" + URLEncoder.encode("[{\"notification_id\":7,\"star\":true}]", "UTF-8"));
        // As if the last fetch had come between notices 9 and 10
        dao().deleteNotification(9);
        dao().deleteNotification(10);
        // The next fetch asks only for notices newer than this time. So the refresh brings back 10
        // but not 9, and 3 drops out through the server's delete.
        preferences().edit().putString("LAST_FETCH_TIME", "2024/02/22 00:00:00").commit();

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.main_swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it
        // directly does what a pull does, with no touch gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Expected after the refresh: 10 is fetched again, 9 stays gone, and 3 is removed.
        TestSupport.idleUntil("the refresh", () -> ids(NotificationAdapter.notifications).equals(Arrays.asList(10, 8, 7, 6, 5, 4, 2, 1)));
        assertTrue(stored(5).getRead());
        assertTrue(stored(7).getStarred());
        assertTrue(stored(1).getStarred());
        // Empty deleted and read arrays on the server show that no sync action is left over once
        // the refresh has applied them.
        JSONObject sync = new JSONObject(web.get("notifications/sync/"));
        assertEquals(0, sync.getJSONArray("deleted").length());
        assertEquals(0, sync.getJSONArray("read").length());
    }

    @Test
    public void readBookmarkedAndDeletedNoticesReachTheServerOnResume() throws Exception {
        Portal.logIn("15114005", "neha005");
        preferences().edit().putBoolean("FIRST_LAUNCH", false).commit();
        // Built through a controller rather than TestSupport.startFeed, so the test can later
        // pause and resume this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.idleUntil("the feed", () -> NotificationAdapter.notifications.size() == 10);

        // The feed runs 10 down to 1, so positions 3 and 4 are notices 7 and 6. The long click
        // starts multi-select and the click adds the second row.
        row(main, 3).performLongClick();
        row(main, 4).performClick();
        // The fragment keeps its ActionMode in a private field, read here by reflection to reach
        // the multi-select delete item.
        ActionMode mode = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("MainFragment"), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.multiselect_delete, 0);
        confirm();
        // After the delete the list runs 10, 9, 8, 5…, so these clicks open 9 and 10, marking both
        // read. Then 10 is deleted and 8 is bookmarked.
        row(main, 1).performClick();
        row(main, 0).performClick();
        row(main, 0).findViewById(R.id.delete_notification).performClick();
        row(main, 1).findViewById(R.id.action_button_bookmark).performClick();

        final NotificationDao dao = dao();
        // Nothing has been sent yet: the removals show in the list, and the reads, deletes and the
        // one star wait in local queues.
        assertEquals(Arrays.asList(9, 8, 5, 4, 3, 2, 1), ids(NotificationAdapter.notifications));
        assertEquals(new HashSet<>(Arrays.asList(9, 10)), new HashSet<>(dao.getReadNotificationIds()));
        assertEquals(new HashSet<>(Arrays.asList(7, 6, 10)), new HashSet<>(dao.getDeletedNotificationIds()));
        assertEquals(1, dao.getPendingStars().size());

        // Pausing and resuming is what makes the app send its queues. The wait ends when the read,
        // deleted and pending-star queues are all empty.
        controller.pause().resume();
        TestSupport.idleUntil("the syncs", () -> dao.getReadNotificationIds().isEmpty()
                && dao.getDeletedNotificationIds().isEmpty() && dao.getPendingStars().isEmpty());
        Portal web = new Portal("15114005", "neha005");
        assertEquals("[9,10]", new JSONObject(web.get("notifications/read/")).getJSONArray("notification_id").toString());
        JSONArray notices = new JSONArray(web.get("notifications/?mobile=True"));
        List<Integer> ids = new ArrayList<>(), starred = new ArrayList<>();
        for (int i = 0; i < notices.length(); i++) {
            ids.add(notices.getJSONObject(i).getInt("id"));
            if (notices.getJSONObject(i).getBoolean("starred"))
                starred.add(notices.getJSONObject(i).getInt("id"));
        }
        // The server's list matches the app's, with 7, 6 and 10 deleted and only 8 starred.
        assertEquals(Arrays.asList(9, 8, 5, 4, 3, 2, 1), ids);
        assertEquals(Arrays.asList(8), starred);
    }

    @Test
    public void refusedCallsLeaveTheNoticesAndTheQueues() {
        // No login happens here, so the queued read, star and delete below must survive the
        // refused calls the feed makes.
        TestSupport.insertNotice(1, "Noticeboard", "Exams", "Exams begin", "2024-02-10 09:15:00", false, false);
        TestSupport.insertNotice(2, "Noticeboard", "Water", "No water", "2024-02-12 18:40:00", false, false);
        NotificationDao dao = dao();
        dao.insertReadNotification(1);
        dao.insertPendingStar(2, "2024/03/01 10:00:00", true);
        dao.insertDeletedNotification(3);

        TestSupport.startFeed();
        assertEquals(Arrays.asList(2, 1), ids(NotificationAdapter.notifications));
        assertEquals(Arrays.asList(1), dao.getReadNotificationIds());
        assertEquals(1, dao.getPendingStars().size());
        assertEquals(Arrays.asList(3), dao.getDeletedNotificationIds());
        // A registration flag is not set while the calls fail.
        assertFalse(preferences().contains("FCM_is_registered"));
        // A refused fetch leaves the time from which the next fetch asks
        assertFalse(preferences().contains("LAST_FETCH_TIME"));

        // The feed is left before the server answers
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Waits two seconds so answers that come after the activity is destroyed are handled while
        // the test still runs.
        TestSupport.idleFor(2000);
    }
}
