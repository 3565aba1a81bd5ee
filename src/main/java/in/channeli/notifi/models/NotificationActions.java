/*
 * Gson-mapped lists of notification ids grouped by action: starred, deleted and read. Each array
 * stays null when its key is missing, and getters return the arrays uncopied.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationActions {

    @Expose
    @SerializedName("starred")
    private int[] starred;

    @Expose
    @SerializedName("deleted")
    private int[] deleted;

    @Expose
    @SerializedName("read")
    private int[] read;

    public int[] getDeleted() {
        return deleted;
    }

    public int[] getStarred() {
        return starred;
    }

    public int[] getRead() {
        return read;
    }
}
