/*
 * Lists the subgroups of one app as checkbox rows and sends each toggle to the server, one request
 * at a time. Toggling a checkbox builds a changeSubscription call and appends it, with the new
 * state and its row, to three queues; it is sent at once only when the queue was empty. When a
 * request finishes, sendChange updates the model and NotificationDao on success, or rebinds the
 * row on failure. It then drops the heads of the queues and sends the next change. Rows are
 * disabled when the app is not subscribed or no network is available.
 */
package in.channeli.notifi.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.ApiService;
import in.channeli.notifi.R;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.SubscriptionActivity;
import in.channeli.notifi.fragments.SubgroupFragment;
import in.channeli.notifi.models.Preferences;
import in.channeli.notifi.utilities.NotificationDao;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubgroupAdapter extends RecyclerView.Adapter {
    
    /**
     * Set when a row is inflated. The callbacks cast it to SubscriptionActivity to find the
     * snackbar's parent view, so the adapter has to be shown inside that activity.
     */
    Context context;
    List<Preferences> subgroups;
    String appName;

    /**
     * These are parallel FIFO queues. The head of each is the call in flight, the state it sets
     * and the row it was sent from. Items are always added and removed together, so the three
     * queues stay the same length.
     */
    Queue<Call<String>> pendingCalls = new ArrayDeque<>();
    Queue<Boolean> pendingStates = new ArrayDeque<>();
    Queue<SubgroupViewHolder> pendingHolders = new ArrayDeque<>();

    SubgroupAdapter(List<Preferences> subgroups, String appName) {
        this.subgroups = subgroups;
        this.appName = appName;
    }

    public class SubgroupViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView description;
        CheckBox checkBox;

        Preferences subgroup;

        public SubgroupViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.subgroup_name);
            description = (TextView) itemView.findViewById(R.id.subgroup_description);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }
    }

    /**
     * Sends one queued change and, from its callback, the next, so at most one request is in
     * flight. Callers pass the heads of the queues, and each outcome removes those heads before
     * sending again. For example, toggling A on and then B off sends A at once while B waits as
     * the second entry; when A's response arrives, the heads are removed and B goes out with its
     * own row and state.
     */
    private void sendChange(final SubgroupViewHolder holder, final boolean subscribed, Call<String> apiCall) {
        apiCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Any code other than 200 counts as a failure. The model and the database are left
                // as they were, and rebinding the row resets the checkbox to them.
                if (response.code() != 200) {
                    Log.i("error"," in subscription change"+ response.body() + response.code());
                    AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main), "oops! error occurred while changing subscription");
                    notifyItemChanged(holder.getAdapterPosition());

                    pendingCalls.remove();
                    pendingStates.remove();
                    pendingHolders.remove();

                    if (pendingCalls.size() != 0) {
                        sendChange(pendingHolders.element(), pendingStates.element(), pendingCalls.element());
                    }
                    return;
                }

                // The model takes the new state before the database is written, and it keeps that
                // state whatever count the update returns.
                NotificationDao notificationDao = new NotificationDao(context);
                holder.subgroup.setSubscribed(subscribed);
                int count = notificationDao.updateSubgroupSubscribed(subscribed, holder.subgroup.getSubgroupName(), holder.subgroup.getAppName());
                // A count of 1 means exactly one stored row matched this subgroup and app.
                if (count == 1) {
                    Log.i("success"," in subscription change"+ response.body());
                    AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main), "Subscription successfully changed!");

                    // Unsubscribing the last subscribed subgroup also unsubscribes the whole app,
                    // turns off the fragment's switch and refreshes the fragment.
                    if (notificationDao.hasNoSubscribedSubgroups(appName)) {
                        notificationDao.setAppSubscribed(false, appName);
                        SubgroupFragment.subscriptionSwitch.setChecked(false);
                        SubgroupFragment.refresh();
                    }
                } else {
                    Log.i("error"," in subscription change"+ response.body());
                }

                // The heads are removed only after this change is stored, so a toggle made
                // meanwhile stays queued behind it instead of being sent in parallel.
                pendingCalls.remove();
                pendingStates.remove();
                pendingHolders.remove();

                if (pendingCalls.size() != 0) {
                    sendChange(pendingHolders.element(), pendingStates.element(), pendingCalls.element());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure takes the same path as a non-200 response: the row is rebound
                // from the unchanged model and the next queued change is sent.
                Log.i("Failure: ", " in subscription change");
                AppUtils.showSnackbar(((SubscriptionActivity)context).findViewById(R.id.rl_subscription_main), "error! check your connection");
                notifyItemChanged(holder.getAdapterPosition());

                pendingCalls.remove();
                pendingStates.remove();
                pendingHolders.remove();

                if (pendingCalls.size() != 0) {
                    sendChange(pendingHolders.element(), pendingStates.element(), pendingCalls.element());
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SubgroupViewHolder)holder, position);
    }

    public SubgroupViewHolder inflateHolder (final ViewGroup parent, int viewType) {
        View singleRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_inner_subgroups_rv, parent, false);
        context = parent.getContext();
        return new SubgroupViewHolder(singleRow);
    }

    public void bindHolder(final SubgroupViewHolder holder, int position) {
        // The listener reads holder.subgroup when it fires, so it acts on the preference currently
        // bound to this row.
        holder.subgroup = subgroups.get(position);
        holder.name.setText(subgroups.get(position).getSubgroupName());
        holder.description.setText(subgroups.get(position).getSubgroupDescription());
        // A non-empty description is made visible. For an empty one, the visibility from the
        // layout or an earlier binding is kept.
        if (holder.description.getText().length() != 0)
            holder.description.setVisibility(View.VISIBLE);
        // The listener of the row's earlier binding must not take this state for a toggle
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(subgroups.get(position).isSubscribed());

        final NotificationDao notificationDao = new NotificationDao(context);

        // A service is built on each bind, and the listener below captures it.
        final ApiService apiService = LoginActivity.createService(context,true, true,"http://api.example/", true);

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean subscribed) {
                // The request carries the app and subgroup names from the bound preference plus
                // the new checked state.
                Call<String> apiCall = apiService.changeSubscription(holder.subgroup.getAppName(), holder.subgroup.getSubgroupName(), true, subscribed);
                pendingCalls.add(apiCall);
                pendingStates.add(subscribed);
                pendingHolders.add(holder);

                // changes are sent one at a time; the next queued one goes out when the previous finishes
                if (pendingCalls.size() == 1) {
                    sendChange(holder, subscribed, apiCall);
                }
            }
        });

        //checks if user is subscribed to notification and the network is available
        //if not then the subgroups are disabled
        if (!notificationDao.isAppSubscribed(appName) || !AppUtils.isNetworkAvailable(context)) {
            // Disabled rows cannot be toggled, so no change can be queued from them, and the grey
            // text marks them. The else branch restores the normal colors and state for a recycled
            // row.
            holder.checkBox.setEnabled(false);
            holder.checkBox.setClickable(false);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.disabled_text_background));
            holder.description.setTextColor(ContextCompat.getColor(context, R.color.disabled_text_background));
        } else {
            holder.checkBox.setEnabled(true);
            holder.checkBox.setClickable(true);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
            holder.description.setTextColor(ContextCompat.getColor(context, R.color.grey));
        }
    }

    @Override
    public int getItemCount() {
        if (subgroups == null) {
            return 0;
        } else {
            return subgroups.size();
        }
    }
}
