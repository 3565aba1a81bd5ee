/*
 * Read-only Gson mapping of a user's profile: photo, name, degree, branch code and year.
 */
package in.channeli.notifi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @Expose
    @SerializedName("photo")
    private String photo;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("degree")
    private String degree;

    @Expose
    @SerializedName("branch_code")
    private String branchCode;

    /**
     * Primitive int, so a missing or null year key leaves 0, which callers cannot tell apart from
     * a zero that was actually sent.
     */
    @Expose
    @SerializedName("year")
    private int year;

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getDegree() {
        return degree;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public int getYear() {
        return year;
    }
}
