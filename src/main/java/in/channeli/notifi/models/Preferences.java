/*
 * Flat record of one subgroup preference: its name and description, the owning app and category,
 * and whether it is subscribed. Its fields mirror one entry of AppCategory's subgroup arrays plus
 * AppSubscription's subscribed flag. Nothing here links these types, so whoever fills a
 * Preferences copies the values across.
 */
package in.channeli.notifi.models;

/**
 * Plain holder with no Gson annotations. Strings start null and subscribed starts false until the
 * setters run; nothing here checks the input.
 */
public class Preferences {

    private String subgroupName;
    private String subgroupDescription;
    private String appName;
    /**
     * Changing this flag affects only this object; no AppSubscription is updated by it.
     */
    private boolean subscribed;
    private String category;

    public void setSubgroupName(String subgroupName) {
        this.subgroupName = subgroupName;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isSubscribed() {

        return subscribed;
    }

    public String getSubgroupName() {

        return subgroupName;
    }

    public void setSubgroupDescription(String subgroupDescription) {
        this.subgroupDescription = subgroupDescription;
    }

    public String getSubgroupDescription() {

        return subgroupDescription;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
