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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private SubscriptionActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private static String text(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(id)).getText().toString() : "-";
    }

    /** The switch, then each subgroup row as "category|name|description|checked|enabled". */
    private List<String> openApp(int position) {
        ((RecyclerView) activity.findViewById(R.id.rv_subscription_apps)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat appSwitch = (SwitchCompat) activity.findViewById(R.id.app_subscription_switch);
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
        dao.addSubgroups("Noticeboard", "Academics", new String[]{"Exams", "Results"}, new String[]{"Exam schedules", ""});
        dao.addSubgroups("Noticeboard", "Hostel", new String[]{"Mess"}, null);
        dao.updateSubgroupSubscribed(false, "Results", "Noticeboard");
        dao.addSubgroups("Lost and Found", "Items", new String[]{"Wallets"}, null);
        dao.setAppSubscribed(false, "Lost and Found");

        activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscriptions", activity.getSupportActionBar().getTitle());
        RecyclerView apps = (RecyclerView) activity.findViewById(R.id.rv_subscription_apps);
        List<KeyValue> stored = dao.getAppSubscriptions();
        assertEquals(stored.size(), apps.getChildCount());
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(stored.get(i).getKey(), text(apps.getChildAt(i), R.id.subscription_app_name));
            ImageView icon = (ImageView) apps.getChildAt(i).findViewById(R.id.subscription_app_icon);
            assertEquals((int) stored.get(i).getValue(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        assertEquals(Arrays.asList("Noticeboard|Noticeboard Subscription|true",
                "Academics|Exams|Exam schedules|true|true", "Academics|Results|-|false|true", "Hostel|Mess|-|true|true"),
                openApp(0));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Lost and Found|Lost and Found Subscription|false", "-|Wallets|-|true|false"),
                openApp(2));
    }
}
