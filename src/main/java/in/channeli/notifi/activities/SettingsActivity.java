package in.channeli.notifi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import in.channeli.notifi.R;
import in.channeli.notifi.adapters.SettingsAdapter;
import in.channeli.notifi.utilities.NotificationDao;

/**
 * Popup notifications (globally and per app), vibration and the notification tone. FCMService
 * reads the stored values.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final int PICK_TONE = 1;

    /**
     * SettingsAdapter turns this off when the last app with popups is unchecked.
     */
    public static SwitchCompat popupSwitch;

    SharedPreferences preferences;
    NotificationDao dao;
    SettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dao = new NotificationDao(this);

        // Apps, each with its own popup checkbox
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_settings_apps);
        adapter = new SettingsAdapter(dao.getAppSubscriptions());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        // The checked state is set before the listeners are attached, so showing it stores nothing
        popupSwitch = (SwitchCompat) findViewById(R.id.popup_switch);
        popupSwitch.setChecked(preferences.getBoolean("POPUP_NOTIFICATION", true));
        popupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("POPUP_NOTIFICATION", isChecked).apply();
                // Every app follows the global switch; the rows are redrawn enabled or greyed out
                dao.setAppPopupSubscribed(isChecked, "All");
                adapter.notifyDataSetChanged();
            }
        });

        SwitchCompat vibrationSwitch = (SwitchCompat) findViewById(R.id.vibration_switch);
        vibrationSwitch.setChecked(preferences.getBoolean("NOTIFICATION_VIBRATION", true));
        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("NOTIFICATION_VIBRATION", isChecked).apply();
            }
        });

        findViewById(R.id.notification_tone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Notification tone");
                // "Silent" would come back as a null uri, which cannot be stored
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                String tone = preferences.getString("NOTIFICATION_URI", null);
                if (tone != null)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
                startActivityForResult(intent, PICK_TONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TONE && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null)
                preferences.edit().putString("NOTIFICATION_URI", uri.toString()).apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
