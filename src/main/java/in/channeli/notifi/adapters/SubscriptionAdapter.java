/*
 * Lists the apps a user can manage subscriptions for, each row showing a name and an icon. Tapping
 * a row opens SubgroupFragment for that app in place of the activity's main layout. The step is
 * added to the back stack, so Back returns to this list.
 */
package in.channeli.notifi.adapters;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.channeli.notifi.R;
import in.channeli.notifi.fragments.SubgroupFragment;
import in.channeli.notifi.models.KeyValue;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter {
    /**
     * Each key is an app name, which is shown and passed to SubgroupFragment. Each value is the
     * drawable resource id for that app's icon.
     */
    List<KeyValue> subscriptions;
    /**
     * Captured in inflateHolder. The click handler casts it to AppCompatActivity to reach the
     * fragment manager.
     */
    Context context;

    public SubscriptionAdapter(List<KeyValue> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        KeyValue subscription;
        RelativeLayout rowLayout;
        TextView appName;
        ImageView appIcon;

        public SubscriptionViewHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_single_row_subscription_main);
            appName = (TextView) itemView.findViewById(R.id.subscription_app_name);
            appIcon = (ImageView) itemView.findViewById(R.id.subscription_app_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SubscriptionViewHolder)holder, position);
    }

    public SubscriptionViewHolder inflateHolder (final ViewGroup parent, int viewType) {
        View singleRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_subscription_main, parent, false);
        context = parent.getContext();
        return new SubscriptionViewHolder(singleRow);
    }

    public void bindHolder(final SubscriptionViewHolder holder, int position) {
        holder.subscription = subscriptions.get(position);
        holder.appName.setText(subscriptions.get(position).getKey());
        holder.appIcon.setImageResource(subscriptions.get(position).getValue());

        // The position is read again at click time via getAdapterPosition, so a row that has moved
        // since binding still opens the right app.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubgroupFragment subgroupFragment = SubgroupFragment.newInstance(subscriptions.get(holder.getAdapterPosition()).getKey());
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                // replace swaps out whatever fragment sits in rl_subscription_main, and the tag
                // lets the new fragment be found later by that name.
                fragmentTransaction.replace(R.id.rl_subscription_main, subgroupFragment, "SubgroupFragment");
                // Passing null leaves the back stack entry unnamed; popping it restores the list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        if (subscriptions == null) {
            return 0;
        } else {
            return subscriptions.size();
        }
    }
}
