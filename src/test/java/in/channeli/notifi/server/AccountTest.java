/*
 * Runs end-to-end account flows through the Portal helper, whose statics give the DAO, the
 * preferences and per-category subgroup titles, and whose instances post to the server as a given
 * user. Login refuses a blank or wrong password. A good password stores the user, fetches
 * subgroups and opens MainActivity. Once the feed is open, the push token is registered. A push on
 * the changeinapps topic reloads the categories, and FCMIDService registers the token by itself
 * when FCMIDService.activity is null. Logout clears local data, deletes the token on the server
 * and opens LoginActivity.
 */
package in.channeli.notifi.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.connections.FCMIDService;
import in.channeli.notifi.connections.FCMService;

import static in.channeli.notifi.server.Portal.dao;
import static in.channeli.notifi.server.Portal.preferences;
import static in.channeli.notifi.server.Portal.subgroupTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Posting a token that is already registered returns "Token_already_exist", while a token the
     * server lacks returns "success"; the tests use this to see the server's state.
     */
    private static final String REGISTER = "notifications/fcm/register/";

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void loginRefusesMissingOrWrongCredentialsThenOpensTheFeedOfTheUser() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button submit = (Button) login.findViewById(R.id.submit);
        // A password of a single space is rejected as missing.
        Portal.submit(login, "15114001", " ");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.snackbars(login).contains("Please enter your password"));

        // While the request runs, the button reads "Logging in" and has no click listener, so it
        // cannot be submitted twice; after the refusal both are restored.
        Portal.submit(login, "15114001", "alpha12");
        assertEquals("Logging in", submit.getText().toString());
        assertFalse(submit.hasOnClickListeners());
        TestSupport.idleUntil("the refusal", () -> TestSupport.snackbars(login).contains("Your credentials are incorrect"));
        assertEquals("Log in", submit.getText().toString());
        assertTrue(submit.hasOnClickListeners());
        // A refused login stores no USER.
        assertFalse(preferences().contains("USER"));

        Portal.submit(login, "15114001", "alpha123");
        // Waits until the Buy and Sell subgroups are stored, then checks the user and each app's
        // categories.
        TestSupport.idleUntil("the subgroups", () -> !dao().getSubgroupsByCategory("Buy and Sell").isEmpty());
        assertTrue(preferences().getString("USER", "").contains("Asha Verma"));
        assertEquals(Arrays.asList(Arrays.asList("Academics", "Hostel"), Arrays.asList("CSE Department", "ECE Department")),
                subgroupTitles("Noticeboard"));
        assertEquals(Arrays.asList(Arrays.asList("Books"), Arrays.asList("Cycles")), subgroupTitles("Buy and Sell"));
        // A successful login starts MainActivity and finishes itself.
        Intent feed = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(login.isFinishing());

        preferences().edit().putBoolean("FIRST_LAUNCH", false).commit();
        // The feed is built from the intent that login started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, feed).setup().get();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Asha Verma", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("B.Tech. 3rd year CSE", ((TextView) header.findViewById(R.id.user_details)).getText().toString());
        // The feed has loaded once its adapter holds 10 notifications.
        TestSupport.idleUntil("the feed", () -> MainActivity.notificationAdapter.getItemCount() == 10);
    }

    @Test
    public void feedRegistersThePushTokenAndAChangeInAppsPushReloadsTheCategories() throws Exception {
        Portal.logIn("15114007", "divya007");
        TestSupport.startFeed();
        // FCM_is_registered turns true once the feed has sent the token.
        TestSupport.idleUntil("the token", () -> preferences().getBoolean("FCM_is_registered", false));
        Portal web = new Portal("15114007", "divya007");
        String token = "token=" + FirebaseInstanceId.getInstance().getToken();
        // Posting the same token again returns "Token_already_exist", which shows the server holds
        // it.
        assertEquals("Token_already_exist", web.post(REGISTER, token));

        // The Lost and Found categories are cleared first, so their return can only come from the
        // changeinapps push; Noticeboard is left as it was.
        dao().clearSubgroups("Lost and Found");
        Intent push = new Intent().putExtra("from", "/topics/changeinapps");
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        TestSupport.idleUntil("the categories", () -> !dao().getSubgroupsByCategory("Lost and Found").isEmpty());
        assertEquals(Arrays.asList(Arrays.asList("Lost", "Found")), subgroupTitles("Lost and Found"));
        assertEquals(Arrays.asList(Arrays.asList("Academics", "Hostel"), Arrays.asList("CSE Department", "ECE Department")),
                subgroupTitles("Noticeboard"));

        // A refresh in a process where the feed has not run: the service sends the token itself
        web.post("notifications/fcm/delete/", token);
        preferences().edit().remove("FCM_is_registered").commit();
        // Nulling FCMIDService.activity sets up a process where the feed has not run.
        FCMIDService.activity = null;
        Robolectric.buildService(FCMIDService.class).create().startCommand(0, 1);
        TestSupport.idleUntil("the refreshed token", () -> preferences().getBoolean("FCM_is_registered", false));
        // The server again reports the token as existing, so the service itself registered it.
        assertEquals("Token_already_exist", web.post(REGISTER, token));
    }

    @Test
    public void logoutClearsTheAppDeletesTheTokenAndOpensLogin() throws Exception {
        Portal.logIn("15114008", "vikram008");
        MainActivity main = TestSupport.startFeed();
        TestSupport.idleUntil("the feed", () -> dao().getAllNotifications().size() == 10
                && preferences().getBoolean("FCM_is_registered", false));
        // Clearing the started activities means the next one read is the one that logout starts.
        shadowOf(main).clearNextStartedActivities();

        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.navigationmenu);
        // Position 6 in the navigation menu opens the log-out confirmation dialog.
        menu.performItemClick(menu.getChildAt(6), 6, menu.getItemIdAtPosition(6));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button logOut = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("LOG OUT", logOut.getText().toString());
        logOut.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout opens LoginActivity and finishes the feed.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // USER is removed off the main thread, so the test waits for it before checking the rest.
        TestSupport.idleUntil("the preferences cleared", () -> !preferences().contains("USER"));
        assertFalse(preferences().contains("FCM_is_registered"));
        // FIRST_LAUNCH survives as false: the default given is true, so the check passes only if
        // false is still stored.
        assertFalse(preferences().getBoolean("FIRST_LAUNCH", true));
        assertTrue(dao().getAllNotifications().isEmpty());
        String token = "token=" + FirebaseInstanceId.getInstance().getToken();
        // "success" means the server no longer held the token, so logout deleted it.
        assertEquals("success", new Portal("15114008", "vikram008").post(REGISTER, token));
    }
}
