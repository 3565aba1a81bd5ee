/*
 * Receives a scheduled reminder broadcast and turns it into a system notification. onReceive reads
 * the text and id from the intent extras and has CancelReminderDialog cancel the reminder for that
 * id. It then calls showNotification, which posts a notification under that id that reopens
 * MainActivity when tapped. The context field is set on each broadcast before showNotification
 * uses it.
 */
package in.channeli.notifi.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.fragments.CancelReminderDialog;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Assigned at the start of each onReceive; it is the receiver's only state.
     */
    Context context;

    private void showNotification(int id, int smallIcon, String title, String message) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Drawable largeIcon = ContextCompat.getDrawable(context, R.mipmap.app_icon);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and finishes the activities above
        // it, instead of stacking a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The reminder's id as the request code with FLAG_ONE_SHOT: each reminder has its own
        // PendingIntent, which can fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setLargeIcon(AppUtils.drawableToBitmap(largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(soundUri)
                .setGroup("new group")
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentIntent(contentIntent).build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the reminder id means a later alarm with the same id replaces this
        // notification instead of adding a second one.
        notificationManager.notify(id, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // A missing text extra gives null here, and a missing id extra gives 0 on the next line.
        String message = intent.getExtras().getString("NOTIFICATION_TEXT");
        int id = intent.getExtras().getInt("NOTIFICATION_ID");
        CancelReminderDialog.cancelReminder(context, id);
        showNotification(id, R.drawable.app_icon_svg, "Notif-i Reminder", message);
    }
}
