/*
 * Runs the app's main screen: a toolbar, a navigation drawer built from an expandable list, a
 * bottom bar of Home, Reminders and Bookmarks tabs, and a MainFragment that shows the notification
 * list. The static notifications list and notificationAdapter, with currentTab and currentFilter,
 * hold what is displayed; showTab reloads notifications from NotificationDao for one tab and
 * filter and pushes them into the adapter. A date filter narrows all stored notifications to a
 * chosen range and locks the drawer and bottom bar until the floating button or Back clears it. On
 * create and on every resume, static methods send locally recorded deletions, reads and stars to
 * the server and pull the subscription list.
 */
package in.channeli.notifi.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.squareup.picasso.Picasso;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.adapters.ExpandableMenuAdapter;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.connections.FCMIDService;
import in.channeli.notifi.fragments.MainFragment;
import in.channeli.notifi.models.AppSubscription;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.models.NotificationUpdate;
import in.channeli.notifi.models.Token;
import in.channeli.notifi.models.UserProfile;
import in.channeli.notifi.utilities.NotificationDao;
import in.channeli.notifi.utilities.NotificationDao.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static fields outlive any one instance of this activity within the process, so values such as
 * currentTab and currentFilter carry over when the activity is recreated unless logout resets
 * them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The list currently shown; showTab and the date filter replace it as a whole rather than
     * changing it in place.
     */
    public static List<Notification> notifications;
    /**
     * Receives each new list through setNotifications, and is notified directly after mark all
     * read.
     */
    public static NotificationAdapter notificationAdapter;
    /**
     * Assigned in onCreate; the date filter hides and disables it, and Back selects its first tab.
     */
    public static BottomBar bottomBar;

    /**
     * currentFilter is Home or an app name picked from the drawer, and currentTab is Home,
     * Reminders or Bookmarks; both are passed to NotificationDao.getNotifications in showTab.
     */
    public static String currentFilter = "Home";
    public static String currentTab = "Home";
    /**
     * Skips the first Home selection event from the bottom bar listener, so that event does not
     * reload the list; after it the flag stays false.
     */
    public static boolean isInitialTabSelect = true;

    /**
     * Toolbar title restored when the date filter ends; it is captured from the toolbar when a
     * filter is first applied.
     */
    String defaultTitle = "Channel i feed";
    /**
     * True while a date range filter is shown; it changes what Back does and which empty-state
     * image appears.
     */
    boolean dateFilterActive = false;
    /**
     * True for 2000 ms after the first Back press; a second press inside that window exits.
     */
    boolean backPressedOnce = false;

    FloatingActionButton fab;
    ActionBarDrawerToggle drawerToggle;

    DrawerLayout drawerLayout;
    ExpandableListView navigationMenu;
    ExpandableMenuAdapter navigationAdapter;

    Context context;
    NotificationDao dbHelper;
    UserProfile user;
    Boolean loggedIn;

    /**
     * Drawer groups in display order; the group click switch in onCreate depends on these
     * positions.
     */
    List<Token> menuItems;
    /**
     * Maps only the View by apps group to its app names; no other group has children.
     */
    HashMap<Token, List<String>> menuChildren;

    /**
     * Kept from onCreateOptionsMenu so the date filter can clear the toolbar actions.
     */
    private Menu optionsMenu;

    /**
     * Builds seven groups in the order the group click switch expects: 0 home, 1 apps, 2
     * subscriptions, 3 settings, 4 help, 5 feedback, 6 logout. Reordering them here requires
     * changing both drawer listeners in onCreate.
     */
    private void populateNavigationMenu() {
        menuItems = new ArrayList<>();
        menuChildren = new HashMap<>();

        Token homeTab = new Token();
        homeTab.setValue("Channel i feed");
        homeTab.setIcon(R.drawable.ic_menu_home);
        menuItems.add(homeTab);

        Token viewByApps = new Token();
        viewByApps.setValue("View by apps");
        viewByApps.setIcon(R.drawable.ic_view_by_apps);
        menuItems.add(viewByApps);

        Token subscription = new Token();
        subscription.setValue("Subscriptions");
        subscription.setIcon(R.drawable.ic_menu_subscriptions);
        menuItems.add(subscription);

        Token settings = new Token();
        settings.setValue("Settings");
        settings.setIcon(R.drawable.ic_menu_settings);
        menuItems.add(settings);

        Token help = new Token();
        help.setValue("Help");
        help.setIcon(R.drawable.ic_menu_help);
        menuItems.add(help);

        Token feedback = new Token();
        feedback.setValue("Feedback");
        feedback.setIcon(R.drawable.ic_menu_feedback);
        menuItems.add(feedback);

        Token logout = new Token();
        logout.setValue("Logout");
        logout.setIcon(R.drawable.ic_menu_logout);
        menuItems.add(logout);

        // The app names under View by apps are read from the database once, when the drawer is
        // built.
        List<String> appNames = (new NotificationDao(this)).getSubscribedAppNames(true);
        menuChildren.put(menuItems.get(1), appNames);
    }

    /**
     * Opens a range picker starting at the given date; its listener filters every stored
     * notification, whatever the current tab or app filter, to the chosen days and switches the
     * screen into filter mode.
     */
    private void showDateRangePicker(final int initialYear, final int initialMonth, final int initialDay) {

        SmoothDateRangePickerFragment rangePicker = SmoothDateRangePickerFragment.newInstance(new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
            @Override
            public void onDateRangeSet(SmoothDateRangePickerFragment view, int startYear, int startMonthOfYear, int startDayOfMonth,
                                                int endYear, int endMonthOfYear, int endDayOfMonth) {

                // The start is set to midnight with milliseconds zeroed and the end to 23:59:59 of
                // the end day, so both days are included; choosing a single day gives a window of
                // just under 24 hours.
                Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
                startCalendar.set(startYear, startMonthOfYear, startDayOfMonth, 0, 0, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                endCalendar.set(endYear, endMonthOfYear, endDayOfMonth, 23, 59, 59);
                long startMillis = startCalendar.getTimeInMillis();
                long endMillis = endCalendar.getTimeInMillis();

                //Adding filter to notifications
                dbHelper = new NotificationDao(context);
                // Starts from getAllNotifications, so the current tab and app filter play no part
                // in the date filter.
                notifications = dbHelper.getAllNotifications();

                List<Notification> updatedNotifications = new ArrayList<>();

                for (int i = 0; i < notifications.size(); i++) {
                    // Each notification's created time is parsed to milliseconds and kept only if
                    // it falls inside the inclusive window.
                    long notificationTimeStamp = AppUtils.parseDateTime(notifications.get(i).getDatetimeCreated());
                    if (notificationTimeStamp >= startMillis && notificationTimeStamp <= endMillis) {
                        updatedNotifications.add(notifications.get(i));
                    }
                }

                notifications = updatedNotifications;
                // The title is captured only on the first application, so picking a new range
                // while filtered keeps the pre-filter title instead of storing "Date filter".
                if (!dateFilterActive)
                    defaultTitle = (String) ((TextView) findViewById(R.id.toolbar_title)).getText();
                dateFilterActive = true;

                //No results, to be displayed on the screen
                ImageView noResultsFound = (ImageView) findViewById(R.id.no_results_found);
                // Must run after notifications is replaced, because updateEmptyView reads that
                // field and dateFilterActive, now true, to show the range message.
                updateEmptyView(noResultsFound);

                //Update notification adapter
                notificationAdapter.setNotifications(notifications);
                // Filter mode: tabs, pull to refresh and the drawer are disabled so nothing
                // reloads the list under the filter, leaving the floating button and Back as the
                // ways out.
                fab.setVisibility(View.VISIBLE);
                bottomBar.setEnabled(false);
                bottomBar.setVisibility(View.GONE);
                MainFragment.swipeRefreshLayout.setEnabled(false);
                MainFragment.swipeRefreshLayout.setRefreshing(false);
                //DisableDrawerController
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
                toolbarTitle.setText("Date filter");
                drawerToggle.setDrawerIndicatorEnabled(false);

                // The pattern gives the abbreviated month, the unpadded day and a four-digit year,
                // using the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                String fromDateString = sdf.format(startCalendar.getTime());
                String toDateString = sdf.format(endCalendar.getTime());
                TextView dateRange = (TextView) findViewById(R.id.date_range_detail);
                String dateRangeString = fromDateString + " - " + toDateString;
                SpannableString str = new SpannableString(dateRangeString);
                str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
                dateRange.setText(str);
                dateRange.setVisibility(View.VISIBLE);
                // Tapping the underlined range reopens the picker at the chosen start date, and a
                // new choice runs this listener again.
                dateRange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showDateRangePicker(startYear, startMonthOfYear, startDayOfMonth);
                    }
                });

//                RemoveMenu Icon
                optionsMenu.clear();
            }
        }, initialYear, initialMonth, initialDay);
        // Uses the platform fragment manager, not the support manager that holds MainFragment.
        rangePicker.show(getFragmentManager(), "smoothDateRangePicker");
    }

    /**
     * Sync deleted notifications with the server
     */

    public static void deleteNotifications(Context context) {
        // The ids marked deleted in the database are sent in one request, and no call is made when
        // the list is empty.
        final NotificationDao dbHelper = new NotificationDao(context);
        List<Integer> toDeleteNotificationId = dbHelper.getDeletedNotificationIds();
        if (toDeleteNotificationId.size() != 0) {
            //sending call to the server:
            Call<String> call = LoginActivity.createService(context, true, true, "http://portal.example/", true)
                    .deleteNotifications(toDeleteNotificationId, true);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Pending deletions are removed locally only on status 200 with a body of
                    // exactly "success"; any other reply or a failure leaves them for the next
                    // onCreate or onResume call.
                    if (response.code() == 200 && response.body().equals("success")) {
                        dbHelper.deleteDeletedNotifications();
                        Log.i("Deleting Notification:", "Successful" + response.body());
                    }
                    Log.i("Deleting Notification:", "Failure" + response.body());

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.i("Deleting Notification:", "failure");
                }
            });
        }
    }

    /**
     * Shows the empty-state image only when notifications is empty: the range message while a date
     * filter is on, otherwise a message per tab, with Home and any other tab name using the
     * notifications message. A null view is ignored.
     */
    private void updateEmptyView(ImageView emptyView) {
        if (emptyView != null) {
            if (notifications.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                switch (currentTab) {
                    case "Reminders":
                        emptyView.setImageResource(dateFilterActive ? R.mipmap.no_filter_range_message : R.mipmap.no_reminders_message);
                        break;
                    case "Bookmarks":
                        emptyView.setImageResource(dateFilterActive ? R.mipmap.no_filter_range_message : R.mipmap.no_bookmarks_message);
                        break;
                    default:
                        emptyView.setImageResource(dateFilterActive ? R.mipmap.no_filter_range_message : R.mipmap.no_notifications_message);
                        break;
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the tab and filter in the static fields first, because getNotifications,
     * updateEmptyView and onPrepareOptionsMenu read them.
     */
    private void showTab(String currentTabArg, String currentFilterArg) {
        currentTab = currentTabArg;
        currentFilter = currentFilterArg;
        dbHelper = new NotificationDao(this);
        ImageView noResultsFound = (ImageView) findViewById(R.id.no_results_found);
        notifications = dbHelper.getNotifications(currentFilter, currentTab);
        notificationAdapter.setNotifications(notifications);
        //To show no notifications found view
        updateEmptyView(noResultsFound);

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(currentFilterArg);
        // The toolbar shows the filter name, except Home, which shows the feed title;
        // invalidateOptionsMenu then re-runs onPrepareOptionsMenu so the date filter item shows
        // only for Home.
        if (currentFilterArg.equals("Home"))
            title.setText("Channel i feed");
        invalidateOptionsMenu();
    }

    private void registerFcmToken() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sends the token only while FCM_is_registered is false or absent; this method only reads
        // the flag.
        boolean FCMTokenRegistered = sharedPreferences.getBoolean("FCM_is_registered", false);
        if (!FCMTokenRegistered) {
            FCMIDService fcmidService = FCMIDService.create(this);
            fcmidService.sendTokenToServer();
        }

    }

    /**
     * Same pattern as deleteNotifications for ids marked read: one markRead request, with the
     * local read records removed only on status 200 and body "success".
     */
    public static void syncReadNotifications(final Context context) {
        final NotificationDao dbHelper = new NotificationDao(context);

        List<Integer> readNotificationIds = dbHelper.getReadNotificationIds();

        if (readNotificationIds.size() != 0) {
            Call<String> call = LoginActivity.createService(context, true, true, "http://portal.example/", true)
                    .markRead(readNotificationIds, true);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.code() == 200 && response.body().equals("success")) {
                        dbHelper.deleteReadNotifications();
                        Log.i("Sync read Notification:", "Successful" + response.body());
                    }
                    Log.i("Sync read Notification:", "fail" + response.body());
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.i("Sync read Notification:", "failure");
                }
            });
        }

    }

    /**
     * Called from onCreate before MainFragment is added, so the rows deleteFcmNotifications
     * removes are gone before the list is first shown.
     */
    private void cleanUpNotifications() {
        NotificationDao dbHelper = new NotificationDao(this);
        dbHelper.deleteFcmNotifications();
    }

    /**
     * Unlike the id lists, pending star changes are sent as one JSON array string that Gson builds
     * from the NotificationUpdate objects. They are deleted locally only on status 200 with body
     * "success"; a 200 with any other body is neither cleared nor logged.
     */
    public static void syncStarredNotifications(Context context) {

        final NotificationDao dbHelper = new NotificationDao(context);
        List<NotificationUpdate> starredNotifications = dbHelper.getPendingStars();

        if (starredNotifications.size() != 0) {
            Gson gson = new Gson();
            String jsonString = gson.toJson(starredNotifications);
            Call<String> call = LoginActivity.createService(context, true, true, "http://portal.example/", true)
                    .updateStarred(jsonString);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.code() == 200) {
                        if (response.body().equals("success")) {
                            dbHelper.deletePendingStars();
                            Log.i("Sync starred:", "Successful" + response.body());
                        }
                    } else {
                        Log.i("Sync starred:", "fail" + response.body());
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Log.i("Sync starred", "failure");
                }
            });
        }

    }

    /**
     * A missing USER preference means logged out; otherwise the stored JSON is parsed into user.
     * loggedIn is assigned on both paths, which matters because onCreate and the logout item unbox
     * it.
     */
    private void loadLoggedInUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Gson gson = new Gson();
        String userprofile = sharedPreferences.getString("USER", "NOT_FOUND");
        if (userprofile.equals("NOT_FOUND"))
            loggedIn = false;
        else {
            loggedIn = true;
            user = gson.fromJson(userprofile, UserProfile.class);
        }
    }

    /**
     * Wipes every default preference, USER and FCM_is_registered included, then writes
     * FIRST_LAUNCH false so onCreate does not send the user back to the help guide.
     */
    private static void clearPreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.clear();
        editor.putBoolean("FIRST_LAUNCH", false);
        editor.apply();
    }

    /**
     * Clears and deletes the notification database, unsubscribes from the changeinapps topic, asks
     * the server to delete the FCM token, resets the static selection state and replaces this
     * screen with LoginActivity. context is cast to Activity, so it must be one.
     */
    public static void logout(final Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.clearData();
        context.deleteDatabase("notificationDatabase");

        //Deleting and removing FCM token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging defaultMessage = FirebaseMessaging.getInstance();
        defaultMessage.unsubscribeFromTopic("changeinapps");

        // The preferences hold the session cookie the delete needs, so they are cleared after it
        LoginActivity.createService(context, true, true, "http://portal.example/", true)
                .deleteToken(refreshedToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any HTTP reply, error codes included, lands here; preferences are cleared in
                // both callbacks so logout also completes offline.
                Log.i("delete token", "success");
                clearPreferences(context);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("delete token", "failure");
                clearPreferences(context);
            }
        });
        // These static values survive the finished activity, so without this reset the next
        // MainActivity would open on the old tab, filter and drawer highlight.
        currentFilter = "Home";
        currentTab = "Home";
        ExpandableMenuAdapter.selectedChild = -1;
        ExpandableMenuAdapter.selectedGroup = 0;
        Intent i = new Intent(context, LoginActivity.class);


        ((Activity) context).finish();
        context.startActivity(i);

    }

    /**
     * Mirrors the server's subscription list into the database: each app's subscribed flag is set,
     * then all its subgroups are set unsubscribed, and only the subgroups the server lists are set
     * subscribed again.
     */
    public static void fetchSubscriptions(final Context context) {
        Call<List<AppSubscription>> call = LoginActivity.createService(context, true, true, "http://portal.example/", true)
                .getSubscriptions();
        call.enqueue(new Callback<List<AppSubscription>>() {
            @Override
            public void onResponse(Call<List<AppSubscription>> call, Response<List<AppSubscription>> response) {
                if (response.code() == 200) {
                    List<AppSubscription> subscriptions = response.body();
                    Log.i("Response: ", response.body().toString());
                    NotificationDao dbHelper = new NotificationDao(context);
                    for (int i = 0; i < subscriptions.size(); i++) {
                        dbHelper.setAppSubscribed(subscriptions.get(i).isSubscribed(), subscriptions.get(i).getAppName());
                        dbHelper.setSubgroupsSubscribed(false, subscriptions.get(i).getAppName());
                        String[] subgroups = subscriptions.get(i).getSubgroups();
                        // Clearing first is what turns off subgroups the server no longer lists;
                        // an app that arrives with an empty subgroup array ends with every
                        // subgroup unsubscribed.
                        for (String subgroupName : subgroups) {
                            dbHelper.updateSubgroupSubscribed(true, subgroupName, subscriptions.get(i).getAppName());
                        }
                    }
                } else {
                    Log.e("Main Activity: ", "error in fetching subscription list" + response.code() + String.valueOf(response.body()));
                }
            }

            @Override
            public void onFailure(Call<List<AppSubscription>> call, Throwable t) {
                Log.e("Main Activity: ", "Failure in fetching subscription list " + t.getMessage() + call.toString());
            }
        });
    }

    /**
     * Checks run in order: an open drawer closes first, then an active date filter ends, then the
     * double-press exit applies. The first press of that exit also returns to the Home tab and
     * filter.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (dateFilterActive) {
            // Back ends the date filter as the clear button does
            fab.performClick();
        } else {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                // The drawer highlight returns to the feed group with no app selected, matching
                // the Home filter showTab applies below.
                bottomBar.selectTabAtPosition(0);
                ExpandableMenuAdapter.selectedChild = -1;
                ExpandableMenuAdapter.selectedGroup = 0;
                navigationAdapter.notifyDataSetChanged();
                showTab("Home", "Home");
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                // After 2000 ms the flag resets, so a later second press repeats the reset and the
                // toast instead of exiting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the user is loaded before the header is filled, and fab,
        // drawerLayout and drawerToggle are assigned before any listener can use them.
        super.onCreate(savedInstanceState);
        // Until the guide has been seen, the app opens on it
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FIRST_LAUNCH", true)) {
            // The return stops the rest of setup, since this activity finishes without ever
            // setting its layout.
            startActivity(new Intent(this, HelpActivity.class).putExtra("FIRST_LAUNCH", true));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(null);

        // Kept for the logout dialog builder and the date picker listener, which need the activity
        // as a Context.
        context = this;
        loadLoggedInUser();
        registerFcmToken();
        cleanUpNotifications();

        //Display the main fragment:
        MainFragment mainFragment = new MainFragment();
        FragmentTransaction fmTransaction = getSupportFragmentManager().beginTransaction();
        fmTransaction.add(R.id.rl_content_main, mainFragment, "MainFragment");
        fmTransaction.commit();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("LOGGED_IN")) {

            }
        }

        // The header is filled only when logged in, since user stays null otherwise.
        if (loggedIn) {
            NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
            View header = nv.getHeaderView(0);
            ((TextView) header.findViewById(R.id.username)).setText(user.getName());
            ((TextView) header.findViewById(R.id.user_details)).setText(user.getDegree() + " "
                    + AppUtils.getOrdinal(user.getYear()) + " year " + user.getBranchCode());
            ImageView userPhoto = (ImageView) header.findViewById(R.id.user_image);
            Picasso.with(getApplicationContext()).load("http://portal.example/media/" + user.getPhoto()).
                    placeholder(R.mipmap.ic_user_image_placeholder).into(userPhoto);
        }
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Ends the date filter: showTab reloads the list for the tab and filter kept from before
        // filtering, and each control disabled when the filter began is turned back on.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab(currentTab, currentFilter);
                fab.setVisibility(View.GONE);
                bottomBar.setEnabled(true);
                bottomBar.setVisibility(View.VISIBLE);
                MainFragment.swipeRefreshLayout.setEnabled(true);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                TextView title = (TextView) findViewById(R.id.toolbar_title);
                title.setText(defaultTitle);
                dateFilterActive = false;
                invalidateOptionsMenu();
                drawerToggle.setDrawerIndicatorEnabled(true);

                TextView dateRange = (TextView) findViewById(R.id.date_range_detail);
                dateRange.setVisibility(View.GONE);
            }
        });

        //Navigation drawer:
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle shows the drawer icon in the toolbar; the date filter turns that icon off and
        // the floating button turns it back on.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navigationMenu = (ExpandableListView) findViewById(R.id.navigationmenu);
        navigationMenu.setGroupIndicator(null);
        navigationMenu.setDivider(null);
        populateNavigationMenu();
        navigationAdapter = new ExpandableMenuAdapter(this, menuItems, menuChildren, navigationMenu);
        navigationMenu.setAdapter(navigationAdapter);

        navigationMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only group 1 has children; the chosen app name becomes the filter while the tab
                // stays. Setting selectedGroup to -1 moves the drawer highlight from the group to
                // that child.
                if (groupPosition == 1) {
                    String title = menuChildren.get(menuItems.get(groupPosition)).get(childPosition);
                    ExpandableMenuAdapter.selectedChild = childPosition;
                    ExpandableMenuAdapter.selectedGroup = -1;
                    showTab(currentTab, title);
                    navigationAdapter.notifyDataSetChanged();
                }
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        navigationMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                // Cases follow the positions set in populateNavigationMenu. Group 1 has no case,
                // and because false is returned the list's own expand and collapse handles it.
                switch (groupPosition) {
                    case 0:
                        showTab(currentTab, "Home");
                        drawerLayout.closeDrawer(GravityCompat.START);
                        ExpandableMenuAdapter.selectedChild = -1;
                        ExpandableMenuAdapter.selectedGroup = groupPosition;
                        navigationAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        // The 250 ms delay lets the drawer start closing before the new screen
                        // opens.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
                            }
                        }, 250);
                        drawerLayout.closeDrawer(GravityCompat.START);
                        break;
                    case 3:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                            }
                        }, 250);
                        drawerLayout.closeDrawer(GravityCompat.START);
                        break;
                    case 4:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MainActivity.this, HelpActivity.class));
                            }
                        }, 250);
                        drawerLayout.closeDrawer(GravityCompat.START);
                        break;
                    case 5:
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Opens the store listing for this package, and falls back to the
                                // web listing when no app handles market links.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        }, 250);
                        drawerLayout.closeDrawer(GravityCompat.START);
                        break;
                    case 6:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        // Logged-in users confirm in a dialog before logout; others go straight to
                        // LoginActivity.
                        if (loggedIn) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setMessage("Are you sure?").
                                    setPositiveButton("LOG OUT", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            logout(MainActivity.this);
                                        }
                                    }).setNegativeButton("CANCEL", null).
                                    show();
                        } else {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        }
                        break;
                }
                return false;
            }
        });

        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // Every tab keeps the current app filter; only the first Home event is skipped,
                // through isInitialTabSelect.
                if (tabId == R.id.tab_home) {

                    if (!isInitialTabSelect)
                        showTab("Home", currentFilter);
                    isInitialTabSelect = false;

                } else if (tabId == R.id.tab_reminders) {

                    showTab("Reminders", currentFilter);

                } else if (tabId == R.id.tab_bookmarks) {

                    showTab("Bookmarks", currentFilter);

                }
            }
        });

        // Each of these enqueues a request and returns at once; onResume runs the same four.
        fetchSubscriptions(this);
        deleteNotifications(this);
        syncReadNotifications(this);
        syncStarredNotifications(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is rebuilt on each invalidateOptionsMenu, so this reference always points at
        // the latest one.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Marks every notification read in the database, then in the list NotificationAdapter
        // holds, so the change shows without reloading.
        if (id == R.id.action_view_mark_all_read) {
            NotificationDao dbHelper = new NotificationDao(MainActivity.this);
            dbHelper.markAllRead();
            for (int i = 0; i < NotificationAdapter.notifications.size(); i++) {
                NotificationAdapter.notifications.get(i).setRead(true);
            }
            notificationAdapter.notifyDataSetChanged();
            return true;
        } else if (id == R.id.action_view_filter_by_date) {
            // The picker opens on today's date; Calendar.MONTH is zero-based, the same form the
            // picker's callback passes to Calendar.set.
            Calendar cal = Calendar.getInstance();
            int initialYear = cal.get(Calendar.YEAR);
            int initialMonth = cal.get(Calendar.MONTH);
            int initialDay = cal.get(Calendar.DATE);
            MainActivity.this.showDateRangePicker(initialYear, initialMonth, initialDay);
            return true;
        } else if (id == R.id.search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The date filter is offered only with the Home filter, not while an app is selected.
        MenuItem dateFilterOption = menu.findItem(R.id.action_view_filter_by_date);
        if (!currentFilter.equals("Home"))
            dateFilterOption.setVisible(false);
        else
            dateFilterOption.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Each return to this screen retries the pending syncs and refreshes subscriptions.
        super.onResume();
        fetchSubscriptions(this);
        deleteNotifications(this);
        syncReadNotifications(this);
        syncStarredNotifications(this);
    }

}
