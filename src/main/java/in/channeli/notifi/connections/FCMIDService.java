package in.channeli.notifi.connections;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import in.channeli.notifi.ApiService;
import in.channeli.notifi.activities.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service to get an InstanceID Token for FCM
 */


public class FCMIDService extends FirebaseInstanceIdService {


    // Hold context to change the preference
    public static Context activity = null;
    // To hold various app options
    SharedPreferences preferences;

    // Call this function to create a service with valid context, only then can it be saved to the settings
    public static FCMIDService create(Context context) {
        activity = context;
        return new FCMIDService();
    }

    @Override
    public void onTokenRefresh() {
        // Where no context is held (the app has not run in this process), the service uses its own
        if (activity == null) activity = getApplicationContext();
        sendTokenToServer();
    }

    // Function to send the FCM ID to be used by the server for sending notifications to the device
    public void sendTokenToServer() {

        // Token to register with the server
        String token = FirebaseInstanceId.getInstance().getToken();

        if (activity != null) {
            // "changeinapps" is the same string FCMService.onMessageReceived checks for.
            FirebaseMessaging.getInstance().subscribeToTopic("changeinapps");

            // Create a ApiService to consume the subscribed api
            ApiService apiService = LoginActivity.createService(activity, true, true,
                                    "https://api.notices.example/", true);
            // Send the created fcm token to the server
            Call<String> call = apiService.registerToken(token);
            call.enqueue(new Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // On failure the registered flag is left unset.
                    Log.d("FCMIDService", "Failure :" + t.getMessage());
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // If the request was successfully processed
                    if (response.code() == 200) {
                        String res = response.body();

                        Log.d("FCMIDService", "response : " + res + "  " + response.code());

                        // if the token was successfully uploaded
                        if (res.equals("success") || res.equals("Token_already_exist")) {

                            // Mark the token as registered in the settings
                            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor editor = preferences.edit();

                            // This class only ever sets the flag to true and never clears it.
                            editor.putBoolean("FCM_is_registered", true);
                            editor.apply();
                        }

                    }
                }
            });
        }
    }


}
