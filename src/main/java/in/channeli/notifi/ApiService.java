package in.channeli.notifi;

import in.channeli.notifi.models.AppCategory;
import in.channeli.notifi.models.AppSubscription;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.models.NotificationActions;
import in.channeli.notifi.models.NotificationIds;
import in.channeli.notifi.models.UserProfile;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The portal's endpoints, as the login screen, the feed, the subscriptions and FCM call them.
 */
public interface ApiService {

    // Sets the csrftoken cookie
    @GET("login/")
    Call<ResponseBody> getCsrfToken();

    // Answers 302 with the session cookie for a right pair
    @FormUrlEncoded
    @POST("login/")
    Call<ResponseBody> postCredentials(@Field("username") String enrolmentNumber, @Field("password") String password,
                                       @Field("remember_me") String rememberMe, @Field("csrfmiddlewaretoken") String csrfToken);

    @GET("api/user/")
    Call<UserProfile> getUser();

    @GET("notifications/subgroups/")
    Call<List<AppCategory>> getSubgroups();

    @GET("notifications/app_categories/")
    Call<List<AppCategory>> getAppCategories();

    @GET("notifications/subscriptions/")
    Call<List<AppSubscription>> getSubscriptions();

    // A null subgroup changes the whole app
    @FormUrlEncoded
    @POST("notifications/subscriptions/change/")
    Call<String> changeSubscription(@Field("app_name") String appName, @Field("subgroup_name") String subgroupName,
                                    @Field("app_subscription") boolean appSubscribed, @Field("subgroup_subscription") boolean subgroupSubscribed);

    @FormUrlEncoded
    @POST("notifications/fcm/register/")
    Call<String> registerToken(@Field("token") String token);

    @FormUrlEncoded
    @POST("notifications/fcm/delete/")
    Call<ResponseBody> deleteToken(@Field("token") String token);

    // lastFetchTime is "yyyy/MM/dd HH:mm:ss"
    @GET("notifications/")
    Call<List<Notification>> getNotifications(@Query("mobile") String mobile, @Query("last_fetch_time") String lastFetchTime);

    @GET("notifications/read/")
    Call<NotificationIds> getReadNotificationIds(@Query("mobile") String mobile, @Query("read") String read, @Query("ids_only") String idsOnly);

    @GET("notifications/sync/")
    Call<NotificationActions> getSyncActions();

    @FormUrlEncoded
    @POST("notifications/sync/clear/")
    Call<ResponseBody> clearBuffer(@Field("clear") boolean clear);

    @FormUrlEncoded
    @POST("notifications/delete/")
    Call<String> deleteNotifications(@Field("notification_id") List<Integer> notificationIds, @Field("mobile") boolean mobile);

    @FormUrlEncoded
    @POST("notifications/mark_read/")
    Call<String> markRead(@Field("notification_id") List<Integer> notificationIds, @Field("mobile") boolean mobile);

    // json is a list of {notification_id, date_modified, star}
    @FormUrlEncoded
    @POST("notifications/starred/")
    Call<String> updateStarred(@Field("data") String json);
}
