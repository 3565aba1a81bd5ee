/*
 * Lists apps by name, each with a checkbox that turns popup notifications for that app on or off
 * through NotificationDao. When no app is left subscribed with popups, the settings screen's
 * static popup switch is turned off. The rows are greyed and disabled when the POPUP_NOTIFICATION
 * preference, which defaults to true, is false. The context, DAO and preferences are all captured
 * when a view holder is created, so binding relies on that having happened first.
 */
package in.channeli.notifi.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import in.channeli.notifi.R;
import in.channeli.notifi.activities.SettingsActivity;
import in.channeli.notifi.models.KeyValue;
import in.channeli.notifi.utilities.NotificationDao;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter
{
    Context context;
    NotificationDao helper;
    SharedPreferences preferences;
    /**
     * Each entry's key is the app name shown and stored.
     */
    List<KeyValue> items;

    public SettingsAdapter(List<KeyValue> items)
    {
        this.items=items;
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent,int viewType)
    {
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_row_apps_for_popup,parent,false);
        // The DAO and preferences are recreated each time a holder is created.
        context=parent.getContext();
        helper=new NotificationDao(context);
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        return new AppViewHolder(v);
    }

    public void bindApp(final AppViewHolder holder,int position)
    {
        holder.appName.setText(items.get(position).getKey());
        holder.checkBox.setChecked(helper.isAppSubscribedFlag(
                                        items.get(position).getKey(),true));
        // Looks up the key by the holder's current position at click time, so a recycled holder
        // writes for the app it is bound to now.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                helper.setAppPopupSubscribed(isChecked,items.get(holder.getAdapterPosition()).getKey());
                if (helper.noAppsSubscribedWithPopup())
                    SettingsActivity.popupSwitch.setChecked(false);
            }
        });
        // Greys out and disables the checkbox while popup notifications are turned off globally.
        // Otherwise it restores the grey text and enables it.
        if (!preferences.getBoolean("POPUP_NOTIFICATION",true))
        {
            holder.appName.setTextColor(ContextCompat.getColor(context, R.color.disabled_text_background));
            holder.checkBox.setEnabled(false);
        }
        else
        {
            holder.appName.setTextColor(ContextCompat.getColor(context, R.color.grey));
            holder.checkBox.setEnabled(true);
        }
    }

    @Override
    public int getItemCount()
    {
        return (items==null)?0:items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position)
    {
        bindApp((AppViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        return createAppViewHolder(parent,viewType);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder
    {
        TextView appName;
        CheckBox checkBox;

        public AppViewHolder(View v)
        {
            super(v);
            appName=(TextView)v.findViewById(R.id.app_name);
            checkBox=(CheckBox)v.findViewById(R.id.check_box);
        }
    }

}
