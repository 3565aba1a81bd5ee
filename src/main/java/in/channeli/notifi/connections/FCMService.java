package in.channeli.notifi.connections;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.models.AppCategory;
import in.channeli.notifi.models.Message;
import in.channeli.notifi.utilities.NotificationDao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service to help receive notifications from FCM and to notify when a new Subscription has added
 */
public class FCMService extends FirebaseMessagingService {

    // Hold app preferences
    SharedPreferences preferences;

    /**
     * onMessageReceived fills this list before calling showNotification(), which needs it to be
     * non-null and non-empty because it reads element 0.
     */
    private List<Message> notices;


    // Show custom notification
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent
                                        .getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // Make Multiple notifications stylish
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // If multiple notifications, then name the message string like this
        inboxStyle.setBigContentTitle("New Notifications ");
        int i;

        // Show at most 6 notifications on the system tray
        for(i = 0; i < 6 && i < notices.size(); i++) {
            Message message = notices.get(i);
            inboxStyle.addLine(message.getAppName() + " : " + message.getMessage());
        }
        if (i < notices.size()) {
            inboxStyle.setSummaryText("... " + (notices.size() - i) + " more");
        }

        // Default notification sound, or the one chosen in the settings
        Uri ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // When "NOTIFICATION_URI" is set, it replaces the default notification sound.
        String tone = preferences.getString("NOTIFICATION_URI", null);
        if (tone != null)
            ringTone = Uri.parse(tone);

        // Get the large_icon
        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.app_icon);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon_svg)
                .setLargeIcon(AppUtils.drawableToBitmap(drawable))
                .setAutoCancel(true)
                .setSound(ringTone)
                .setNumber(notices.size())
                .setColor(getResources().getColor(R.color.active_action_buttons))
                .setShowWhen(true) // from the time the notification is shown
                .setTicker("New Notice!")
                .setContentIntent(pendingIntent);

        if (notices.size() > 1) {

            // If there is more than one notification then show the inbox style
            notificationBuilder.setContentTitle("New Notifications");
            notificationBuilder.setStyle(inboxStyle);
            notificationBuilder.setContentText("You have " + notices.size() + " new notifications!");
        }
        else {
            // If only one notification, show its app name and message as the text
            notificationBuilder.setContentTitle("New Notification");

            // Set another extra text with big style so that some text may be shown when the user expands the notification
            notificationBuilder.setContentText(notices.get(0).getAppName() + " : " + notices.get(0).getMessage());
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(notices.get(0).getAppName() + " : " + notices.get(0).getMessage()));
        }

        // The Notification is built here, so the vibration branch below sets DEFAULT_VIBRATE on
        // the built object directly.
        Notification mNotification = notificationBuilder.build();

        // Create a notification manager service class to hold all the notifications
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if vibration is allowed
        if (!preferences.getBoolean("NOTIFICATION_VIBRATION", true)) {
            notificationBuilder.setVibrate(null);
        }
        else {
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Show the notification
        mNotificationManager.notify("Channel i Notifications", 121, mNotification);

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A "changeinapps" message means the list of apps has changed
        if (remoteMessage.getFrom().contains("changeinapps")) {
            final NotificationDao dao = new NotificationDao(this);

            LoginActivity.createService(this, true, true,
                            "https://api.notices.example/", true).getAppCategories().enqueue(new Callback<List<AppCategory>>() {
                @Override
                public void onFailure(Call<List<AppCategory>> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<List<AppCategory>> call, Response<List<AppCategory>> response) {
                    // A non-200 reply or a failure leaves the stored apps and subgroups as they
                    // were.
                    if (response.code() == 200) {

                        // Get list of subscribed apps, clear all the existing subgroups and subscribe for new ones
                        List<String> appNames = dao.getSubscribedAppNames(null);
                        for (String appName: appNames) {
                            dao.clearSubgroups(appName);
                        }
                        List<AppCategory> apps = response.body();

                        for (int i = 0; i < apps.size(); i++) {

                            // If new app subscribed, then add subgroups and subscribe for each subgroup
                            if (!appNames.contains(apps.get(i).getAppName())) {
                                dao.addAppSubscription(apps.get(i).getAppName());
                            }
                            dao.addSubgroups(apps.get(i).getAppName(), apps.get(i).getCategory(),
                                    apps.get(i).getSubgroupNames(), apps.get(i).getSubgroupDescriptions());
                        }
                    }
                }
            });
        }
        else {
            // Convert the message data to a JSON Object
            // Only if the user has globally enabled notification popups, then further parsing will take place
            JSONObject message_js = new JSONObject(remoteMessage.getData());

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Popups default to off, and while they are off the message is neither stored nor
            // shown.
            if (preferences.getBoolean("POPUP_NOTIFICATION", false)) {

                Message message = new Message();
                // If a key is missing, the message is neither stored nor shown.
                try {
                    // Set object values
                    message.setAppName(message_js.getString("app_name"));
                    message.setTitle(message_js.getString("title"));
                    message.setMessage(message_js.getString("message"));
                } catch (JSONException e) {

                    // Log the parse error
                    e.printStackTrace();
                    return;
                }

                final NotificationDao store = new NotificationDao(this);

                // Check if the current user is subscribed to the app else don't show the notification
                if (store.isAppSubscribedFlag(message.getAppName(), true) &&
                        store.isAppSubscribedFlag(message.getAppName(), false)) {
                    // The stored notices are read before the insert, so appending the message by
                    // hand adds it to the list only once.
                    notices = store.getFcmNotifications();

                    // Add this notification to the database
                    store.insertFcmNotification(message.getAppName(), message.getTitle(), message.getMessage());

                    // Append this message to the list of notices
                    notices.add(message);

                    showNotification();
                }
            }
        }
    }



}
