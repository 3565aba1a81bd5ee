package in.channeli.notifi;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.adapters.ExpandableMenuAdapter;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.connections.FCMIDService;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a fresh process's static state, waiting for the server's answers on
 * the main looper, notices in the database as the fetch stores them, and the feed's start.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's static fields as a new process has them (Robolectric keeps classes between tests). */
    public static void freshProcess() {
        MainActivity.currentFilter = "Home";
        MainActivity.currentTab = "Home";
        MainActivity.isInitialTabSelect = true;
        MainActivity.notifications = null;
        MainActivity.notificationAdapter = null;
        MainActivity.bottomBar = null;
        NotificationAdapter.notifications = new java.util.ArrayList<>();
        NotificationAdapter.selectedNotification = null;
        ExpandableMenuAdapter.selectedGroup = 0;
        ExpandableMenuAdapter.selectedChild = -1;
        FCMIDService.activity = null;
    }

    /** Runs the main looper for about the given real time, so that server answers arrive. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A notice stored as the feed's fetch stores it. */
    public static void insertNotice(int id, String app, String title, String text, String created,
                                    boolean starred, boolean read) {
        new NotificationDao(context()).insertNotification(id, text, title, app, created,
                "http://portal.example/notices/" + id + "/", starred, read, "Academics", "", "");
    }

    /** Starts the feed as a later launch does (the guide seen), and lets its first fetch finish. */
    public static MainActivity startFeed() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("FIRST_LAUNCH", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no one logged in the fetch is refused and sets no fetch time
        if (PreferenceManager.getDefaultSharedPreferences(context()).contains("USER"))
            idleUntil("the first fetch", () -> PreferenceManager.getDefaultSharedPreferences(context()).contains("LAST_FETCH_TIME"));
        else
            idleFor(1000);
        idleFor(1000);
        return activity;
    }

    /** The texts of the snackbars that the activity shows. */
    public static List<String> snackbars(Activity activity) {
        return snackbars(activity.getWindow().getDecorView());
    }

    private static List<String> snackbars(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getId() == android.support.design.R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(snackbars(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
