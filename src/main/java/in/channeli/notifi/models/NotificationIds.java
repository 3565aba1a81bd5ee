/*
 * Gson-mapped wrapper for an id array under the key notification_id; the array is null when the
 * key is absent.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationIds {

    @Expose
    @SerializedName("notification_id")
    private int[] notificationIds = null;

    public int[] getNotificationIds() {
        return notificationIds;
    }

}
