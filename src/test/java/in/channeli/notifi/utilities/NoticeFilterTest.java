/*
 * Checks NoticeFilter's search on two notices. A notice stays only when every word of the query
 * appears, regardless of case, in its title or its text. The no-results view shows only when
 * nothing is left.
 */
package in.channeli.notifi.utilities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.models.Notification;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NoticeFilterTest {

    private static Notification notice(int id, String title, String text) {
        Notification notice = new Notification();
        notice.setId(id);
        notice.setTitle(title);
        notice.setNotificationText(text);
        return notice;
    }

    @Test
    public void keepsNoticesHoldingEveryWordInTitleOrText() {
        // Inflating fragment_main gives a real RecyclerView and the no_results_found view of the
        // same layout.
        View root = LayoutInflater.from(TestSupport.context()).inflate(R.layout.fragment_main, null);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv);
        View noResults = root.findViewById(R.id.no_results_found);
        List<Notification> notices = new ArrayList<>();
        notices.add(notice(1, "Mid-term exam schedule", "Rooms are on the exams page"));
        notices.add(notice(2, "Water supply", "Off on Saturday"));
        NotificationAdapter adapter = new NotificationAdapter(notices, null);
        NoticeFilter filter = new NoticeFilter(notices, recyclerView, adapter);

        // "EXAM rooms" keeps 1: exam is in its title and rooms in its text. "exam saturday" keeps
        // nothing, since no single notice has both words. An empty query keeps both in their
        // order.
        String[][] queries = {{"EXAM rooms", "1"}, {"exam saturday", ""}, {"", "1 2"}};
        for (final String[] query : queries) {
            // Cleared first so the wait below sees this query's result, not the previous one.
            NotificationAdapter.notifications = null;
            filter.filter(query[0]);
            TestSupport.idleUntil("the filter", () -> NotificationAdapter.notifications != null);
            StringBuilder found = new StringBuilder();
            for (Notification notice : NotificationAdapter.notifications)
                found.append(found.length() > 0 ? " " : "").append(notice.getId());
            assertEquals(query[0], query[1], found.toString());
            // The no-results view is visible exactly when the expected list is empty.
            assertEquals(query[1].isEmpty() ? View.VISIBLE : View.GONE, noResults.getVisibility());
        }
    }
}
