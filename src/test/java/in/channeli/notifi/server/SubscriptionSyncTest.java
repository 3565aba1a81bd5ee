/*
 * Robolectric test that subscription changes flow both ways between app and server. Toggling
 * subgroup boxes and the app switch in SubscriptionActivity must reach the server, as a Portal
 * client sees it. A change made on the server must be taken up by the next feed fetch and decide
 * which notices show. The helpers find views by id and text, climb to the clickable row, and read
 * the stored subscribed flag.
 */
package in.channeli.notifi.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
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
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.fragments.SubgroupFragment;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.models.Preferences;

import static in.channeli.notifi.server.Portal.dao;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionSyncTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * A depth-first search that returns the first view, in child order, with this id and text, or
     * null. Any view with the id is cast to TextView.
     */
    private static View find(View view, int id, String text) {
        if (view.getId() == id && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void openApp(SubscriptionActivity activity, String app) {
        TestSupport.idleFor(100);
        // Climbs from the name text to the row layout that takes the click.
        View row = find(activity.getWindow().getDecorView(), R.id.subscription_app_name, app);
        while (row.getId() != R.id.rl_single_row_subscription_main)
            row = (View) row.getParent();
        row.performClick();
        TestSupport.idleFor(100);
    }

    private static void toggle(SubscriptionActivity activity, String subgroup) {
        View row = find(activity.getWindow().getDecorView(), R.id.subgroup_name, subgroup);
        // Climbs until an ancestor holds a checkBox, so the box clicked belongs to this subgroup's
        // row.
        while (row.findViewById(R.id.checkBox) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.checkBox).performClick();
    }

    /**
     * Throws an AssertionError naming the subgroup if no stored subgroup has that name.
     */
    private static boolean subscribed(String app, String subgroup) {
        for (List<Preferences> category : dao().getSubgroupsByCategory(app))
            for (Preferences preferences : category)
                if (preferences.getSubgroupName().equals(subgroup))
                    return preferences.isSubscribed();
        throw new AssertionError(subgroup);
    }

    /**
     * Finds this app's entry in the server's subscription list, failing if it is absent.
     */
    private static JSONObject onServer(Portal web, String app) throws Exception {
        JSONArray apps = new JSONArray(web.get("notifications/subscriptions/"));
        for (int i = 0; i < apps.length(); i++)
            if (apps.getJSONObject(i).getString("app_name").equals(app))
                return apps.getJSONObject(i);
        throw new AssertionError(app);
    }

    @Test
    public void changesReachTheServerAndTheNextFetchFollowsThem() throws Exception {
        Portal.logIn("15114006", "arjun006");
        final Portal web = new Portal("15114006", "arjun006");
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        openApp(activity, "Lost and Found");
        toggle(activity, "Lost");
        TestSupport.idleUntil("Lost unsubscribed", () -> !subscribed("Lost and Found", "Lost"));
        // The server lists the subscribed subgroups, so unsubscribing Lost leaves only Found.
        assertEquals("[\"Found\"]", onServer(web, "Lost and Found").getJSONArray("subgroups").toString());
        // Two rows toggled at once: the second change waits for the first and keeps to its own row
        toggle(activity, "Lost");
        toggle(activity, "Found");
        TestSupport.idleUntil("Lost back and Found off", () -> subscribed("Lost and Found", "Lost")
                && !subscribed("Lost and Found", "Found"));
        assertEquals("[\"Lost\"]", onServer(web, "Lost and Found").getJSONArray("subgroups").toString());
        // Turning off the last subscribed subgroup turns the whole app off: on the server, in the
        // database, on the switch and in an empty subgroup list.
        toggle(activity, "Lost");
        TestSupport.idleUntil("the app off", () -> !onServer(web, "Lost and Found").getBoolean("app_subscription"));
        assertFalse(dao().isAppSubscribed("Lost and Found"));
        assertFalse(subscribed("Lost and Found", "Found"));
        assertFalse(SubgroupFragment.subscriptionSwitch.isChecked());
        assertEquals(0, onServer(web, "Lost and Found").getJSONArray("subgroups").length());

        // Back to the list of apps before opening another one.
        activity.onBackPressed();
        openApp(activity, "Buy and Sell");
        // The switch is a static field of SubgroupFragment, clicked directly to turn the whole app
        // off.
        SubgroupFragment.subscriptionSwitch.performClick();
        TestSupport.idleUntil("Buy and Sell off", () -> !dao().isAppSubscribed("Buy and Sell"));
        assertFalse(onServer(web, "Buy and Sell").getBoolean("app_subscription"));

        // Hostel is turned off on the server only, so the app must learn of it from its own next
        // fetch.
        web.post("notifications/subscriptions/change/",
                "app_name=Noticeboard&subgroup_name=Hostel&app_subscription=true&subgroup_subscription=false");
        TestSupport.startFeed();
        TestSupport.idleUntil("the fetched subscriptions", () -> !subscribed("Noticeboard", "Hostel"));
        assertTrue(subscribed("Noticeboard", "Academics"));
        List<Integer> ids = new ArrayList<>();
        for (Notification notice : NotificationAdapter.notifications)
            ids.add(notice.getId());
        // The feed lists 6, 5, 4, 3, 1 without 2, which checks that the fetched subscriptions
        // decide which notices show.
        assertEquals(Arrays.asList(6, 5, 4, 3, 1), ids);
    }
}
