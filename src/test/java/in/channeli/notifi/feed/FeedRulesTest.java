/*
 * Checks the adapter's bulk removal and its pending deletes directly, without gestures. setUp
 * stores ten notices whose creation dates fall as the id rises, so at the start adapter position p
 * holds id p + 1. The list is then laid out 2000 pixels tall.
 */
package in.channeli.notifi.feed;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    private RecyclerView rv;
    private NotificationAdapter adapter;
    private NotificationDao dao;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        for (int id = 1; id <= 10; id++) {
            TestSupport.insertNotice(id, "Noticeboard", "Notice " + id, "Text " + id,
                    String.format("2024-03-%02d 10:00:00", 20 - id), false, false);
        }
        MainActivity activity = TestSupport.startFeed();
        rv = (RecyclerView) activity.findViewById(R.id.rv);
        adapter = (NotificationAdapter) rv.getAdapter();
        dao = new NotificationDao(activity);
        settle(500);
    }

    private void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
    }

    private static List<Integer> ids(List<Notification> notices) {
        List<Integer> ids = new ArrayList<>();
        for (Notification n : notices) ids.add(n.getId());
        return ids;
    }

    @Test
    public void removeItemsDeletesRunsAndSinglesAtTheirPositions() {
        // Positions 3, 9, 7 and 8 hold ids 4, 10, 8 and 9. The unsorted input mixes a run,
        // positions 7 to 9, with a single position, and both are removed from the static list and
        // the store, leaving ids 1, 2, 3, 5, 6, 7.
        adapter.removeItems(new ArrayList<>(Arrays.asList(3, 9, 7, 8)));
        settle(500);
        List<Integer> left = Arrays.asList(1, 2, 3, 5, 6, 7);
        assertEquals(left, ids(NotificationAdapter.notifications));
        assertEquals(left, ids(dao.getAllNotifications()));
        assertEquals(6, rv.getChildCount());

        // Positions now index the shortened list 1, 2, 3, 5, 6, 7, so positions 0, 1, 4 and 5
        // remove ids 1, 2, 6 and 7, leaving 3 and 5.
        adapter.removeItems(new ArrayList<>(Arrays.asList(0, 4, 5, 1)));
        assertEquals(Arrays.asList(3, 5), ids(NotificationAdapter.notifications));
        assertEquals(Arrays.asList(3, 5), ids(dao.getAllNotifications()));
    }

    @Test
    public void undoKeepsItsNoticeWhileAnotherPendingDeleteGoesAhead() {
        // Position 2 is id 3, and position 0, scheduled twice, is id 1. Only id 1 is deleted and
        // recorded, so the repeated schedule does not also take id 2.
        adapter.scheduleDelete(2);
        adapter.scheduleDelete(0);
        adapter.scheduleDelete(0);
        settle(500);
        // Undo on position 2's row cancels only the delete of id 3. After two seconds id 1 is
        // gone, and id 3, now at position 1, shows its normal row again.
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.undo_delete).performClick();
        settle(2000);
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10), ids(NotificationAdapter.notifications));
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10), ids(dao.getAllNotifications()));
        assertEquals(Arrays.asList(1), dao.getDeletedNotificationIds());
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_single_row).getVisibility());
    }
}
