package in.channeli.notifi.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    private MainActivity activity;
    private RecyclerView rv;
    private NotificationDao dao;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        TestSupport.insertNotice(1, "Noticeboard", "Exam timetable", "Mid term exams begin on Monday", "2024-03-03 10:00:00", false, false);
        TestSupport.insertNotice(2, "Noticeboard", "Library hours", "The library stays open late", "2024-03-02 10:00:00", false, false);
        TestSupport.insertNotice(3, "Noticeboard", "Fest", "Cultural fest passes on sale", "2024-03-01 10:00:00", false, false);
        activity = TestSupport.startFeed();
        rv = (RecyclerView) activity.findViewById(R.id.rv);
        dao = new NotificationDao(activity);
        layout();
    }

    private void layout() {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
    }

    private View row(int position) {
        layout();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private int maxLines(int position) {
        return ((TextView) row(position).findViewById(R.id.notification_text)).getMaxLines();
    }

    @Test
    public void tapExpandsMarksReadAndTapAgainCollapses() {
        System.out.println("count " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        row(0).performClick();
        assertEquals(100, maxLines(0));
        assertSame(NotificationAdapter.notifications.get(0), NotificationAdapter.selectedNotification);
        assertTrue(dao.getAllNotifications().get(0).getRead());
        assertEquals(1, dao.getReadNotificationIds().size());
        row(1).performClick();
        assertEquals(2, maxLines(0));
        assertEquals(100, maxLines(1));
        row(1).performClick();
        assertEquals(2, maxLines(1));
        assertNull(NotificationAdapter.selectedNotification);
    }
}
