/*
 * Checks SubscriptionActivity, which lists the apps from NotificationDao.getAppSubscriptions with
 * their names and icons. Clicking an app opens its page: a subscription switch plus one category
 * list, each holding subgroup rows with checkboxes. rows() flattens that page into strings so a
 * whole screen compares as one list. The test also checks three behaviours: a rebind sends no
 * request; a change the server refuses is set back with a snackbar; and subgroups of an
 * unsubscribed app are shown checked but disabled.
 */
package in.channeli.notifi.screens;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.SubscriptionActivity;
import in.channeli.notifi.models.KeyValue;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * Assigned inside the test after the DAO is seeded, so that the activity reads the seeded data
     * on creation.
     */
    private SubscriptionActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private static String text(View view, int id) {
        // A view that is not visible reads as "-", so a hidden header or description appears as
        // "-" in the flattened rows.
        return view.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(id)).getText().toString() : "-";
    }

    /** The switch, then each subgroup row as "category|name|description|checked|enabled". */
    private List<String> openApp(int position) {
        ((RecyclerView) activity.findViewById(R.id.rv_subscription_apps)).getChildAt(position).performClick();
        // Idling lets the click's screen change and the nested lists bind before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return rows();
    }

    private List<String> rows() {
        SwitchCompat appSwitch = (SwitchCompat) activity.findViewById(R.id.app_subscription_switch);
        // The first entry is "title|switch text|checked"; every later entry is a subgroup row, and
        // each repeats its category's header.
        List<String> rows = new ArrayList<>(Arrays.asList(activity.getSupportActionBar().getTitle() + "|"
                + appSwitch.getText() + "|" + appSwitch.isChecked()));
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.rv_subscription_subgroups);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View category = categories.getChildAt(i);
            RecyclerView subgroups = (RecyclerView) category.findViewById(R.id.inner_rv_subgroup);
            for (int j = 0; j < subgroups.getChildCount(); j++) {
                View row = subgroups.getChildAt(j);
                CheckBox box = (CheckBox) row.findViewById(R.id.checkBox);
                rows.add(text(category, R.id.category_header) + "|" + text(row, R.id.subgroup_name) + "|"
                        + text(row, R.id.subgroup_description) + "|" + box.isChecked() + "|" + box.isEnabled());
            }
        }
        return rows;
    }

    @Test
    public void appListOpensEachAppsSubgroupsAndSwitch() {
        NotificationDao dao = new NotificationDao(TestSupport.context());
        // Results gets an empty description and reads "-", so an empty description is hidden;
        // Hostel's subgroup has no descriptions at all.
        dao.addSubgroups("Noticeboard", "Academics", new String[]{"Exams", "Results"}, new String[]{"Exam schedules", ""});
        dao.addSubgroups("Noticeboard", "Hostel", new String[]{"Mess"}, null);
        // Results is stored unsubscribed, so its checkbox reads false while the row stays enabled.
        dao.updateSubgroupSubscribed(false, "Results", "Noticeboard");
        dao.addSubgroups("Lost and Found", "Items", new String[]{"Wallets"}, null);
        // With Lost and Found off, its Wallets row reads checked but not enabled.
        dao.setAppSubscribed(false, "Lost and Found");

        activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscriptions", activity.getSupportActionBar().getTitle());
        RecyclerView apps = (RecyclerView) activity.findViewById(R.id.rv_subscription_apps);
        List<KeyValue> stored = dao.getAppSubscriptions();
        // There is one row per stored app in stored order, and each icon is created from the
        // resource id stored as the app's value.
        assertEquals(stored.size(), apps.getChildCount());
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(stored.get(i).getKey(), text(apps.getChildAt(i), R.id.subscription_app_name));
            ImageView icon = (ImageView) apps.getChildAt(i).findViewById(R.id.subscription_app_icon);
            assertEquals((int) stored.get(i).getValue(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        assertEquals(Arrays.asList("Noticeboard|Noticeboard Subscription|true",
                "Academics|Exams|Exam schedules|true|true", "Academics|Results|-|false|true", "Hostel|Mess|-|true|true"),
                openApp(0));
        // A row bound again to another subgroup sends nothing; a change the server refuses
        // (no one is logged in) is set back
        RecyclerView academics = innerList();
        // Binding row 0 to position 1 shows Results on the Exams row; 20 waits of 50 ms, one
        // second in all, must pass with no snackbar.
        academics.getAdapter().bindViewHolder(academics.getChildViewHolder(academics.getChildAt(0)), 1);
        for (int i = 0; i < 20; i++) {
            TestSupport.idleFor(50);
            assertEquals(Arrays.asList(), TestSupport.snackbars(activity));
        }
        // Rebinding puts the row back to showing Exams before the click.
        academics.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = (CheckBox) academics.getChildAt(0).findViewById(R.id.checkBox);
        // Clicking the checked Exams box unchecks it at once; the refusal comes later.
        box.performClick();
        assertFalse(box.isChecked());
        TestSupport.idleUntil("the refusal", () -> !TestSupport.snackbars(activity).isEmpty());
        assertEquals(Arrays.asList("oops! error occurred while changing subscription"), TestSupport.snackbars(activity));
        // Index 1 is the Exams row, since index 0 is the switch line; it reads checked again after
        // the rollback.
        assertEquals("Academics|Exams|Exam schedules|true|true", rows().get(1));

        activity.onBackPressed();
        // Back returns to the app list, where position 2 is Lost and Found.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Lost and Found|Lost and Found Subscription|false", "-|Wallets|-|true|false"),
                openApp(2));
        // Rebound once the app is on, the row is enabled
        dao.setAppSubscribed(true, "Lost and Found");
        innerList().getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Lost and Found|Lost and Found Subscription|false", "-|Wallets|-|true|true"),
                rows());
    }

    /**
     * Returns the subgroup list inside the first category on the open app page.
     */
    private RecyclerView innerList() {
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.rv_subscription_subgroups);
        return (RecyclerView) categories.getChildAt(0).findViewById(R.id.inner_rv_subgroup);
    }
}
