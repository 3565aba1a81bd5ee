/*
 * Checks two NotificationDao queries on rows the test inserts. One is getNotifications filtered by
 * app and by the Home, Bookmarks or Reminders tab. The other is getSubgroupsByCategory, which
 * groups subgroups under their categories with their subscribed flags.
 */
package in.channeli.notifi.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import in.channeli.notifi.TestSupport;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.models.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationDaoTest {

    private static List<Integer> ids(List<Notification> notices) {
        List<Integer> ids = new ArrayList<>();
        for (Notification notice : notices) ids.add(notice.getId());
        return ids;
    }

    @Test
    public void getNotificationsFiltersByAppAndTab() {
        NotificationDao dao = new NotificationDao(TestSupport.context());
        // From the checks below, the second argument is the text and the third the title, and the
        // two booleans are starred then read.
        dao.insertNotification(1, "Exams begin", "Exams", "Noticeboard", "2024-02-10 09:15:00", "u1", true, false, "Academics", "2024-03-04 09:00:00", "Main Building");
        dao.insertNotification(2, "Lost bottle", "Lost", "Lost and Found", "2024-02-19 13:20:00", "u2", false, true, "Lost", "", "");
        dao.insertNotification(3, "Hostel water", "Water", "Noticeboard", "2024-02-12 18:40:00", "u3", false, false, "Hostel", "", "");
        // Marks notice 2 reminded, the only notice the Reminders tab should then return.
        dao.setReminded(true, 2);

        List<Notification> all = dao.getNotifications("Home", "Home");
        // Newest creation time first: 2 is the newest, then 3, then 1.
        assertEquals(java.util.Arrays.asList(2, 3, 1), ids(all));
        Notification exams = all.get(2);
        assertEquals("Exams", exams.getTitle());
        assertEquals("2024-02-10 09:15:00", exams.getDatetimeCreated());
        assertEquals("2024-03-04 09:00:00", exams.getEventDatetime());
        assertTrue(exams.getStarred());
        assertFalse(exams.getRead());

        assertEquals(java.util.Arrays.asList(3, 1), ids(dao.getNotifications("Noticeboard", "Home")));
        // Only notice 1 was stored starred, so Bookmarks holds it alone.
        assertEquals(java.util.Arrays.asList(1), ids(dao.getNotifications("Home", "Bookmarks")));
        assertEquals(java.util.Arrays.asList(2), ids(dao.getNotifications("Home", "Reminders")));
        // The only reminded notice belongs to Lost and Found, so the Noticeboard filter leaves
        // Reminders empty.
        assertTrue(dao.getNotifications("Noticeboard", "Reminders").isEmpty());
    }

    @Test
    public void getSubgroupsByCategoryGroupsEachCategory() {
        NotificationDao dao = new NotificationDao(TestSupport.context());
        // Names and descriptions pair up by index; the null descriptions in the next call are
        // accepted.
        dao.addSubgroups("Noticeboard", "Authorities", new String[]{"Academics", "Hostel"}, new String[]{"Dean", "Wardens"});
        dao.addSubgroups("Noticeboard", "Departments", new String[]{"CSE Department"}, null);
        // Only Hostel is turned off, and the other subgroups come back subscribed.
        dao.updateSubgroupSubscribed(false, "Hostel", "Noticeboard");

        List<List<Preferences>> categories = dao.getSubgroupsByCategory("Noticeboard");
        // Categories come back in the order they were added, each holding its subgroups in their
        // given order.
        assertEquals(2, categories.size());
        List<Preferences> authorities = categories.get(0);
        assertEquals(2, authorities.size());
        assertEquals("Academics", authorities.get(0).getSubgroupName());
        assertEquals("Dean", authorities.get(0).getSubgroupDescription());
        assertTrue(authorities.get(0).isSubscribed());
        assertFalse(authorities.get(1).isSubscribed());
        assertEquals("Authorities", authorities.get(1).getCategory());
        assertEquals("Noticeboard", authorities.get(1).getAppName());
        assertEquals("CSE Department", categories.get(1).get(0).getSubgroupName());
        assertEquals("Departments", categories.get(1).get(0).getCategory());
    }
}
