/*
 * Checks the reminder flow for a single feed row, a stored notice with id 7 that TestSupport
 * inserts before MainActivity starts. The row's reminder button opens a set dialog with date and
 * time pickers. Setting a reminder writes it to NotificationDao, lists it on the reminders tab and
 * schedules an RTC_WAKEUP alarm aimed at AlarmReceiver. Once a reminder exists, the same button
 * opens a cancel dialog that removes both the alarm and the stored reminder. The alarm test calls
 * the receiver directly with the scheduled intent and checks the posted notification and the
 * cleared reminder.
 */
package in.channeli.notifi.screens;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.utilities.AlarmReceiver;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private MainActivity activity;
    private NotificationDao dao;
    /**
     * Robolectric's shadow of the alarm service, which records alarms instead of firing them.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // The feed then holds exactly one notice, so the tests can always read its row at index 0.
        TestSupport.insertNotice(7, "Noticeboard", "Exams", "Exam timetable out", "2024-03-10 10:00:00", false, false);
        activity = TestSupport.startFeed();
        dao = new NotificationDao(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private View row() {
        // Idling first lets pending adapter updates bind. The result is null when the list is
        // empty, which the cancel test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(0);
    }

    /** Clicks the row's reminder button and returns the dialog it opens. */
    private View openDialog(String tag) {
        // The tag passed in must match the dialog the button opens for the row's current state:
        // the set dialog before a reminder exists, the cancel dialog after.
        row().findViewById(R.id.action_button_add_reminder).performClick();
        // The fragment transaction only commits once the looper idles, so it runs before the
        // lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Sets a reminder for 15 May 2030, 5:45 PM. */
    private void setReminder() {
        View dialog = openDialog("Set Reminder Dialog");
        ((DatePicker) dialog.findViewById(R.id.reminder_date_picker)).updateDate(2030, 4, 15);
        // DatePicker months are zero-based, so 4 is May.
        TimePicker time = (TimePicker) dialog.findViewById(R.id.reminder_time_picker);
        // The hour is on a 24-hour clock: 17 is shown as "5:45 PM".
        time.setCurrentHour(17);
        time.setCurrentMinute(45);
        dialog.findViewById(R.id.set_reminder).performClick();
    }

    @Test
    public void reminderIsStoredShownInRemindersAndScheduled() {
        setReminder();
        // The DAO keeps the date and time as display strings keyed by the notice id.
        assertEquals("15 May 2030", dao.getReminderDate(7));
        assertEquals("5:45 PM", dao.getReminderTime(7));
        assertEquals(View.VISIBLE, row().findViewById(R.id.reminder_indicator).getVisibility());

        // The reminders tab lists the same notice, now with its date and time visible.
        activity.findViewById(R.id.tab_reminders).performClick();
        View row = row();
        assertEquals(View.VISIBLE, row.findViewById(R.id.reminder_datetime).getVisibility());
        assertEquals("15 May 2030", text(row, R.id.reminder_date));
        assertEquals("5:45 PM", text(row, R.id.reminder_time));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the expected trigger time matches
        // the alarm exactly; month 4 is May.
        when.clear();
        when.set(2030, 4, 15, 17, 45, 0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        // The pending intent's saved intent is aimed at AlarmReceiver and carries the notice id
        // and text.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("NOTIFICATION_ID", 0));
        assertEquals("Exam timetable out", intent.getStringExtra("NOTIFICATION_TEXT"));
    }

    @Test
    public void alarmPostsTheReminderAndClearsIt() {
        setReminder();
        // Delivers the scheduled intent to a new receiver instead of waiting for the alarm to
        // fire.
        new AlarmReceiver().onReceive(activity, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted with the notice id, 7, as its notification id.
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Notif-i Reminder", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Exam timetable out", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once it fires, the reminder is gone from the DAO and the notice is no longer marked as
        // reminded.
        assertNull(dao.getReminderDate(7));
        assertFalse(dao.getAllNotifications().get(0).getRemindered());
    }

    @Test
    public void cancelReminderDialogRemovesAlarmAndReminder() {
        setReminder();
        // With a reminder set, the button opens the cancel dialog, which shows the stored date and
        // time.
        View dialog = openDialog("Cancel Reminder Dialog");
        assertEquals("15 May 2030", text(dialog, R.id.reminder_date));
        assertEquals("5:45 PM", text(dialog, R.id.reminder_time));
        dialog.findViewById(R.id.cancel_reminder).performClick();

        // Cancelling removes the scheduled alarm along with the stored reminder.
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(dao.getReminderDate(7));
        assertFalse(dao.getAllNotifications().get(0).getRemindered());
        activity.findViewById(R.id.tab_reminders).performClick();
        // The reminders tab is then empty, so row() returns null.
        assertNull(row());
    }
}
