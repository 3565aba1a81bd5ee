/*
 * Gson-mapped notification item: id, source app, creation time, text, title, link, the flags
 * starred, read, remindered and visited, subgroup, and event time and place. Every field is a
 * boxed type starting null, so a missing JSON key or an unset property reads as null rather than 0
 * or false. Each getter and setter touches only its own field, and nothing converts or checks the
 * date strings.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification {

    /**
     * Boxed Integer, so unboxing getId() into an int throws NullPointerException when the JSON
     * carried no id.
     */
    @SerializedName("id")
    @Expose
    private Integer id = null;

    @SerializedName("appName")
    @Expose
    private String appName = null;

    /**
     * Kept as raw text with no parsing here, so its format is whatever the JSON supplies.
     */
    @SerializedName("datetime_created")
    @Expose
    private String datetimeCreated = null;

    @SerializedName("notificationText")
    @Expose
    private String notificationText = null;

    @SerializedName("title")
    @Expose
    private String title = null;

    @SerializedName("url")
    @Expose
    private String url = null;

    /**
     * These four flags are Boolean, not boolean, so each has three states: true, false and absent
     * (null). A test such as if (getRead()) throws when the flag is absent.
     */
    @SerializedName("starred")
    @Expose
    private Boolean starred = null;

    @SerializedName("read")
    @Expose
    private Boolean read = null;

    @SerializedName("remindered")
    @Expose
    private Boolean remindered = null;

    @SerializedName("visited")
    @Expose
    private Boolean visited = null;

    @SerializedName("subgroupname")
    @Expose
    private String subgroupName = null;

    @SerializedName("eventDatetime")
    @Expose
    private String eventDatetime = null;

    @SerializedName("eventPlace")
    @Expose
    private String eventPlace = null;

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public void setDatetimeCreated(String datetimeCreated) {
        this.datetimeCreated = datetimeCreated;
    }

    public Integer getId() {
        return id;
    }

    public void setRemindered(Boolean remindered) {
        this.remindered = remindered;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getAppName() {
        return appName;
    }

    public void setVisited(Boolean visited) {
        this.visited = visited;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDatetimeCreated() {
        return datetimeCreated;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setSubgroupName(String subgroupName) {
        this.subgroupName = subgroupName;
    }

    public String getTitle() {
        return title;
    }

    public void setEventDatetime(String eventDatetime) {
        this.eventDatetime = eventDatetime;
    }

    public String getUrl() {
        return url;
    }

    public void setEventPlace(String eventPlace) {
        this.eventPlace = eventPlace;
    }

    public Boolean getRemindered() {
        return remindered;
    }

    public Boolean getVisited() {
        return visited;
    }

    public String getSubgroupName() {
        return subgroupName;
    }

    public String getEventDatetime() {
        return eventDatetime;
    }

    public String getEventPlace() {
        return eventPlace;
    }
}
