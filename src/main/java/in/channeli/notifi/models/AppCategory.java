/*
 * Gson-mapped record of one app's category and its subgroups. It has only getters, so instances
 * get their values from deserialization.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppCategory {

    @Expose
    @SerializedName("app_name")
    private String appName = null;

    @Expose
    @SerializedName("category")
    private String category = null;

    @Expose
    @SerializedName("subgroup_name")
    private String[] subgroupNames = null;

    @Expose
    @SerializedName("subgroup_description")
    private String[] subgroupDescriptions = null;

    /**
     * Both arrays stay null when the JSON lacks their key. The getters hand out the same array
     * object, not a copy.
     */
    public String[] getSubgroupNames() {
        return subgroupNames;
    }

    public String getCategory() {
        return category;
    }

    public String getAppName() {
        return appName;
    }

    public String[] getSubgroupDescriptions() {
        return subgroupDescriptions;
    }
}
