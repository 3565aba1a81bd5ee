/*
 * Sends pushes through FCMService and checks both the NotificationDao store and the single
 * notification posted under tag "Channel i Notifications" and id 121. The first push shows as
 * plain text, and later pushes replace it with an inbox list. The other tests drive
 * SettingsActivity and check that its popup, per-app, vibration and tone settings are written to
 * the default SharedPreferences and the DAO. They also check that those settings change what the
 * next push stores and shows. setUp turns popups on, so each test starts from a state where pushes
 * are shown.
 */
package in.channeli.notifi.screens;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.SettingsActivity;
import in.channeli.notifi.connections.FCMService;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    /**
     * A fixed content URI stands in as the picked ringtone; it is compared against both the stored
     * preference and the posted notification's sound.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/42");

    private Context context;
    private SharedPreferences preferences;
    private NotificationDao dao;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        context = TestSupport.context();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Popups are switched on as the baseline, so any test that wants them off must say so.
        preferences.edit().putBoolean("POPUP_NOTIFICATION", true).commit();
        dao = new NotificationDao(context);
    }

    /**
     * Builds the extras an FCM message carries and runs FCMService through create and
     * startCommand, as if the message had just arrived.
     */
    private void push(String app, String message) {
        Intent intent = new Intent(context, FCMService.class).putExtra("from", "1234567890")
                .putExtra("app_name", app).putExtra("title", "Title").putExtra("message", message);
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push reuses this tag and id, so each call sees only the latest notification, or
        // null when nothing was posted.
        return shadowOf(manager).getNotification("Channel i Notifications", 121);
    }

    private static String extra(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", and the summary check on two
        // pushes depends on that.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static String lines(Notification notification) {
        // Arrays.toString also yields "null" when the notification carries no inbox lines.
        return Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void pushesAreStoredAndShownOneThenInboxThenMore() {
        // The first push is stored and shown on its own as "app : message", with vibration in its
        // defaults and the system default sound.
        push("Noticeboard", "Exam timetable out");
        assertEquals("Exam timetable out", dao.getFcmNotifications().get(0).getMessage());
        Notification one = shown();
        assertEquals("New Notification", extra(one, Notification.EXTRA_TITLE));
        assertEquals("Noticeboard : Exam timetable out", extra(one, Notification.EXTRA_TEXT));
        assertTrue((one.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, one.sound);

        // The second push replaces the same notification with an inbox: a plural title, a count,
        // and one line per stored push in arrival order.
        push("Placement Online", "Company visit");
        Notification two = shown();
        assertEquals("New Notifications", extra(two, Notification.EXTRA_TITLE));
        assertEquals("You have 2 new notifications!", extra(two, Notification.EXTRA_TEXT));
        assertEquals("[Noticeboard : Exam timetable out, Placement Online : Company visit]", lines(two));
        // With every line fitting in the inbox there is no summary text.
        assertEquals("null", extra(two, Notification.EXTRA_SUMMARY_TEXT));

        // Pushes 3 to 8 bring the total to 8. The inbox lists only the first six lines, and the
        // summary counts the rest: 8 - 6 = 2, so "... 2 more".
        for (int i = 3; i <= 8; i++) {
            push("Noticeboard", "Text " + i);
        }
        assertEquals(8, dao.getFcmNotifications().size());
        Notification eight = shown();
        assertEquals("You have 8 new notifications!", extra(eight, Notification.EXTRA_TEXT));
        assertEquals("[Noticeboard : Exam timetable out, Placement Online : Company visit, Noticeboard : Text 3, "
                + "Noticeboard : Text 4, Noticeboard : Text 5, Noticeboard : Text 6]", lines(eight));
        assertEquals("... 2 more", extra(eight, Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void pushIsDroppedWithPopupsOffOrAppUnsubscribed() {
        // Three pushes, each blocked by one setting: popups off globally, the app unsubscribed,
        // and then only the app's popup unsubscribed. Each setting is restored before the next
        // push, so only one condition blocks each push.
        preferences.edit().putBoolean("POPUP_NOTIFICATION", false).commit();
        push("Noticeboard", "Exam timetable out");
        preferences.edit().putBoolean("POPUP_NOTIFICATION", true).commit();
        dao.setAppSubscribed(false, "Noticeboard");
        push("Noticeboard", "Exam timetable out");
        dao.setAppSubscribed(true, "Noticeboard");
        dao.setAppPopupSubscribed(false, "Noticeboard");
        push("Noticeboard", "Exam timetable out");
        // A dropped push is neither stored nor shown.
        assertEquals(0, dao.getFcmNotifications().size());
        assertNull(shown());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs any work the click posted before the caller checks its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertApps(Activity activity, boolean popup, int textColor) {
        RecyclerView apps = (RecyclerView) activity.findViewById(R.id.rv_settings_apps);
        // Expects one row per name in AppUtils.appNames, in the same order.
        assertEquals(AppUtils.appNames.length, apps.getChildCount());
        for (int i = 0; i < apps.getChildCount(); i++) {
            String app = AppUtils.appNames[i];
            CheckBox box = (CheckBox) apps.getChildAt(i).findViewById(R.id.check_box);
            TextView name = (TextView) apps.getChildAt(i).findViewById(R.id.app_name);
            assertEquals(app, name.getText().toString());
            // The app name is passed as the assertion message, so a failure names the app. The DAO
            // flag and the checkbox being both checked and enabled must each equal the popup
            // state.
            assertEquals(app, popup, dao.isAppSubscribedFlag(app, true));
            assertEquals(app, popup, box.isChecked() && box.isEnabled());
            assertEquals(app, ContextCompat.getColor(activity, textColor), name.getCurrentTextColor());
        }
    }

    private static void pickTone(Activity activity) {
        click(activity, R.id.notification_tone);
        // The tone row must launch the system ringtone picker for the notification type.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // Sends RESULT_OK with TONE back to the activity, as if the user had picked it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TONE));
    }

    @Test
    public void settingsStorePopupsVibrationAndTone() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat popup = (SwitchCompat) activity.findViewById(R.id.popup_switch);
        // The switch starts checked because setUp stored popups as on.
        assertTrue(popup.isChecked());
        assertApps(activity, true, R.color.grey);
        click(activity, R.id.popup_switch);
        // The default passed to getBoolean is the opposite of the expected value, so the check
        // passes only if the value was actually written.
        assertFalse(preferences.getBoolean("POPUP_NOTIFICATION", true));
        // With popups off, every app row is unsubscribed, unchecked or disabled, and drawn in the
        // disabled colour.
        assertApps(activity, false, R.color.disabled_text_background);
        click(activity, R.id.popup_switch);
        assertTrue(preferences.getBoolean("POPUP_NOTIFICATION", false));
        assertApps(activity, true, R.color.grey);

        RecyclerView apps = (RecyclerView) activity.findViewById(R.id.rv_settings_apps);
        // Apps are unchecked one at a time; the master switch stays on while any app is still
        // checked.
        for (int i = 0; i < apps.getChildCount(); i++) {
            assertTrue(popup.isChecked());
            apps.getChildAt(i).findViewById(R.id.check_box).performClick();
            assertFalse(dao.isAppSubscribedFlag(AppUtils.appNames[i], true));
        }
        // Unchecking the last app turns the master switch off and stores popups as off.
        assertFalse(popup.isChecked());
        assertFalse(preferences.getBoolean("POPUP_NOTIFICATION", true));

        click(activity, R.id.vibration_switch);
        // Vibration starts on, so one click stores false.
        assertFalse(preferences.getBoolean("NOTIFICATION_VIBRATION", true));
        pickTone(activity);
        assertEquals(TONE.toString(), preferences.getString("NOTIFICATION_URI", null));
    }

    @Test
    public void settingsChangeWhatTheNextPushDoes() {
        // Settings changed on screen apply to the next push: with vibration off the defaults lack
        // DEFAULT_VIBRATE, and the sound is the picked tone.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, R.id.vibration_switch);
        pickTone(activity);
        push("Noticeboard", "Exam timetable out");
        assertEquals(0, shown().defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(TONE, shown().sound);

        // Once popups are off, the next push is neither stored nor shown, so the earlier
        // notification stays on screen unchanged.
        click(activity, R.id.popup_switch);
        push("Noticeboard", "Fee deadline");
        assertEquals(1, dao.getFcmNotifications().size());
        assertEquals("Noticeboard : Exam timetable out", extra(shown(), Notification.EXTRA_TEXT));
    }
}
