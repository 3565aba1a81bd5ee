/*
 * Gson-mapped subscription state of one app: whether it is subscribed and which subgroups are
 * listed, exposed read-only.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppSubscription {

    @Expose
    @SerializedName("app_name")
    private String appName = null;

    /**
     * Primitive, so a missing key leaves false rather than null.
     */
    @Expose
    @SerializedName("app_subscription")
    private boolean subscribed = false;

    @Expose
    @SerializedName("subgroups")
    private String[] subgroups = null;

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getAppName() {
        return appName;
    }

    public String[] getSubgroups() {
        return subgroups;
    }
}
