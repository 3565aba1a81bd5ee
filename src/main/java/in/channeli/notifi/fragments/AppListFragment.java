package in.channeli.notifi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.channeli.notifi.R;
import in.channeli.notifi.adapters.SubscriptionAdapter;
import in.channeli.notifi.models.KeyValue;
import in.channeli.notifi.utilities.NotificationDao;

import java.util.List;

/**
 * Fragment holding the list of apps subscribed
 */
public class AppListFragment extends Fragment {

    SubscriptionAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize RecyclerView for list of Subscribed apps
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_subscription_apps);
        recyclerView.setHasFixedSize(true);

        // The cast below needs this fragment to be hosted by an AppCompatActivity, otherwise it
        // throws ClassCastException.
        Context context = getActivity();

        // Get the subscribed apps to populate the view
        List<KeyValue> subscriptions = new NotificationDao(context).getAppSubscriptions();


        // Set the title of the activity
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Subscriptions");
        }

        // Set the Adapter and the Layout manager
        adapter = new SubscriptionAdapter(subscriptions);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        return view;
    }

}
