/*
 * Gson-mapped payload naming a notification, a modification date and a star flag. It has no
 * getters, so its values are set through the setters and read back only by serializing it.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationUpdate {

    @SerializedName("notification_id")
    @Expose
    private Integer notificationId = null;

    @SerializedName("date_modified")
    @Expose
    private String dateModified = null;

    @SerializedName("star")
    @Expose
    private boolean star = false;

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

}
