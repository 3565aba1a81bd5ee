package in.channeli.notifi.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import in.channeli.notifi.R;
import in.channeli.notifi.utilities.AlarmReceiver;
import in.channeli.notifi.utilities.NotificationDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Lets the user pick a date and time for a reminder. Setting it stores the reminder, schedules
 * an alarm for AlarmReceiver and then tells the callback.
 */
public class ReminderAlarms extends DialogFragment {

    /**
     * Shared with CancelReminderDialog, which uses it to cancel the alarm.
     */
    public static AlarmManager alarmManager;

    /**
     * Static like CancelReminderDialog's listener: every instance uses the callback of the most
     * recent newInstance call.
     */
    private static ReminderCallback callback;

    int notificationId;
    String notificationText;

    public static ReminderAlarms newInstance(String notificationText, int notificationId, ReminderCallback callback) {
        Bundle reminder = new Bundle();
        reminder.putInt("NOTIFICATION_ID", notificationId);
        reminder.putString("NOTIFICATION_TEXT", notificationText);
        ReminderAlarms fragment = new ReminderAlarms();
        fragment.setArguments(reminder);
        ReminderAlarms.callback = callback;
        return fragment;
    }

    /**
     * Stores the reminder and schedules its alarm. The intent must match the one
     * CancelReminderDialog.discardReminder rebuilds: AlarmReceiver, request code notificationId.
     */
    private void setReminder(Context context, Calendar calendar) {
        NotificationDao notificationDao = new NotificationDao(context);
        // These strings are shown as they are by the Reminders tab and CancelReminderDialog
        String date = new SimpleDateFormat("d MMM yyyy").format(calendar.getTime());
        String time = new SimpleDateFormat("h:mm a").format(calendar.getTime());
        notificationDao.insertReminder(notificationId, date, time);

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("NOTIFICATION_TEXT", notificationText);
        alarmIntent.putExtra("NOTIFICATION_ID", notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            notificationId = args.getInt("NOTIFICATION_ID");
            notificationText = args.getString("NOTIFICATION_TEXT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.reminder_alarms_dialog, container, false);
        final DatePicker datePicker = (DatePicker) v.findViewById(R.id.reminder_date_picker);
        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.reminder_time_picker);
        Button setReminder = (Button) v.findViewById(R.id.set_reminder);
        Button cancel = (Button) v.findViewById(R.id.cancel_set_reminder);

        setReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // getCurrentHour/getCurrentMinute also work below API 23
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                calendar.set(Calendar.MILLISECOND, 0);
                setReminder(getActivity(), calendar);
                // Runs after the reminder is stored, so the caller refreshes from the updated data
                callback.onReminderSet();
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog and changes nothing
                dismiss();
            }
        });
        return v;
    }

    public interface ReminderCallback {
        void onReminderSet();
    }
}
