/*
 * Dialog that shows when a stored reminder is due and lets the user cancel it. The reminder id and
 * text travel in the fragment arguments and are read back in onCreate, before the view is built.
 * Cancelling removes the pending alarm broadcast, deletes the reminder through NotificationDao,
 * clears its reminded flag and then calls the static DiscardListener.
 */
package in.channeli.notifi.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import in.channeli.notifi.R;
import in.channeli.notifi.utilities.AlarmReceiver;
import in.channeli.notifi.utilities.NotificationDao;

public class CancelReminderDialog extends DialogFragment {

    /**
     * Static, so it is shared by all instances and holds whichever listener was passed to the
     * latest newInstance call.
     */
    private static DiscardListener listener;

    int notificationId;
    String notificationText;

    public static CancelReminderDialog newInstance(String notificationText, int notificationId, DiscardListener discardListener){
        Bundle reminder = new Bundle();
        reminder.putInt("NOTIFICATION_ID", notificationId);
        reminder.putString("NOTIFICATION_TEXT", notificationText);
        CancelReminderDialog fragment = new CancelReminderDialog();
        fragment.setArguments(reminder);
        listener = discardListener;
        return fragment;
    }

    public static void cancelReminder(Context context, int notificationId){
        NotificationDao notificationDao = new NotificationDao(context);
        notificationDao.deleteReminder(notificationId);
        notificationDao.setReminded(false, notificationId);

    }

    /**
     * The intent is rebuilt with the same receiver and with the reminder id as request code.
     * PendingIntent matching ignores extras, so this matches a broadcast created for the same
     * receiver and id, and FLAG_UPDATE_CURRENT returns that broadcast rather than a new one.
     */
    public static void discardReminder(Context context, int notificationId, String content){
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("NOTIFICATION_TEXT", content);
        alarmIntent.putExtra("NOTIFICATION_ID", notificationId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,  alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm manager is stored in a shared static field of ReminderAlarms before it is used
        // to cancel the alarm.
        ReminderAlarms.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent.cancel();
        ReminderAlarms.alarmManager.cancel(pendingIntent);
        Toast.makeText(context, "Discarded Successfully", Toast.LENGTH_LONG).show();
        // Database rows change only after the alarm is cancelled. cancelReminder deletes the
        // reminder and resets its reminded flag.
        cancelReminder(context, notificationId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the id stays 0 and the text stays null.
        if (args != null){
            notificationId = args.getInt("NOTIFICATION_ID");
            notificationText = args.getString("NOTIFICATION_TEXT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.cancel_reminder_dialog,container,false);
        final TextView reminderDate = (TextView) v.findViewById(R.id.reminder_date);
        final TextView reminderTime = (TextView) v.findViewById(R.id.reminder_time);
        Button cancelReminder = (Button) v.findViewById(R.id.cancel_reminder);
        Button discard = (Button) v.findViewById(R.id.discard_action);

        NotificationDao notificationDao = new NotificationDao(getActivity());
        reminderDate.setText(notificationDao.getReminderDate(notificationId));
        reminderTime.setText(notificationDao.getReminderTime(notificationId));
        // This button performs the discard, notifies the listener and dismisses the dialog. The
        // discard_action button below only dismisses it.
        cancelReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discardReminder(getActivity(), notificationId, notificationText);
                listener.onDiscard();
                onDismiss(getDialog());
            }
        });

        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDismiss(getDialog());
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }

    public interface DiscardListener{
       void onDiscard();
    }
}
