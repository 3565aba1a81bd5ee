package in.channeli.notifi.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import in.channeli.notifi.R;
import in.channeli.notifi.fragments.AppListFragment;

/**
 * Hosts the list of apps and, on top of it, the subgroups of one app. The fragments set the
 * title; rl_subscription_main is their container and the snackbars' anchor.
 */
public class SubscriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the fragments itself
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rl_subscription_main, new AppListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back: it leaves the subgroups for the app list, or else the screen
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
