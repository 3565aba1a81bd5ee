package in.channeli.notifi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import in.channeli.notifi.ApiService;
import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.SubscriptionActivity;
import in.channeli.notifi.adapters.CategoryAdapter;
import in.channeli.notifi.models.Preferences;
import in.channeli.notifi.utilities.NotificationDao;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment holding the list of Subgroups for a specific app
 */
public class SubgroupFragment extends Fragment {

    /**
     * These fields are static and shared by every instance, so the most recently created fragment
     * overwrites them, and refresh() acts on whichever instance ran last.
     */
    static Context context;
    public static String appName;
    public static SwitchCompat subscriptionSwitch;
    NotificationDao store;
    List<List<Preferences>> subgroups;
    public static CategoryAdapter categoryAdapter;

    /**
     * The name goes into the arguments Bundle under "APP_NAME" and is read back in onCreate.
     */
    public static SubgroupFragment newInstance(String appName) {
        Bundle bundle = new Bundle();
        bundle.putString("APP_NAME", appName);
        SubgroupFragment fragment = new SubgroupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // Used to refresh the view after changing any subscriptions
    public static void refresh() {
        // refresh() works only after onCreate and onCreateView have set context and
        // categoryAdapter, only inside a SubscriptionActivity, and only when the fragment was
        // added under the tag "SubgroupFragment".
        FragmentManager fragmentManager = ((SubscriptionActivity)context).getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentByTag("SubgroupFragment");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.detach(currentFragment);
        fragmentTransaction.attach(currentFragment);
        categoryAdapter.notifyDataSetChanged();
        fragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle bundle = this.getArguments();
        // Without arguments appName keeps the value left by an earlier instance, because the field
        // is static.
        if (bundle != null) {
            appName = bundle.getString("APP_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Initialize view
        View view = inflater.inflate(R.layout.fragment_subscription_subgroup, container, false);
        subscriptionSwitch = (SwitchCompat) view.findViewById(R.id.app_subscription_switch);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_subscription_subgroups);
        // This local context hides the static field, and the callbacks below capture it.
        final Context context  = getActivity();
        recyclerView.setHasFixedSize(true);


        // Set activity title
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(appName);
        }

        // Label the switch with the app name
        String app = appName + " Subscription";
        subscriptionSwitch.setText(app);

        // Create service to communicate with the server for changing app subscriptions
        final ApiService apiService;
        // One service per view, which every toggle of the switch reuses.
        apiService = LoginActivity.createService(context, true, true, "https://api.notices.example/", true);

        // Initialize the store and check if app is subscribed
        store = new NotificationDao(getActivity());
        // The checked state is set before the listener is attached, so showing the stored state
        // does not send a request to the server.
        subscriptionSwitch.setChecked(store.isAppSubscribed(appName));


        // Define behavior of switch on being toggled
        subscriptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // isChecked is the state the user asked for; the local store is changed only once
                // the server answers.
                final Call<String> call = apiService.changeSubscription(appName, null, isChecked, false);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Log.i("Failure: ", " in app subscription change");
                        AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main), "error! check your connection");
                        // Rebuilding the view sets the switch back to the stored state
                        refresh();
                    }

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Only code 200 counts as success; every other code, including other 2xx
                        // codes, takes the error branch, leaves the store unchanged and sets the
                        // switch back to it.
                        if (response.code() == 200) {
                            Log.i("response :", response.body());
                            // A return value of 1 is treated as success; any other count is only
                            // logged.
                            if (store.setAppSubscribed(isChecked, appName) == 1) {
                                Log.i("success", " in app subscription change");
                                AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main),
                                        "Subscription successfully changed!");
                            } else {
                                Log.i("error", " in app subscription change");
                            }
                            // This runs whenever the server returned 200, whatever the local write
                            // reported.
                            refresh();
                        }
                        else {
                            Log.i("error", " in app subscription change" + response.body() + response.code());
                            AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main),
                                        "oops! error occurred while changing subscription");
                            refresh();
                        }
                    }
                });
            }
        });


        // If no network is available then disable the switch and show the error
        if (!(AppUtils.isNetworkAvailable(context))) {
            // This check happens once, when the view is created; the switch stays disabled until
            // the view is rebuilt, even if the network returns.
            subscriptionSwitch.setClickable(false);
            subscriptionSwitch.setEnabled(false);
            AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main),
                        "Check network connection!");
        }

        // Get all the subgroups for current app
        subgroups = store.getSubgroupsByCategory(appName);
        // Initialize the adapter with the subgroups and the current app name
        categoryAdapter = new CategoryAdapter(subgroups, appName);

        // Set the adapter and the layout manager for the recyclerview
        recyclerView.setAdapter(categoryAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        return view;
    }

}
