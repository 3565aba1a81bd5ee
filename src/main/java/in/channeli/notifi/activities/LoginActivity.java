/*
 * Logs a user in to the portal with an enrolment number and password through a chain of
 * asynchronous Retrofit calls, then saves the profile and opens MainActivity. Pressing submit
 * checks the two fields, disables the button and starts fetchCsrfToken. Its success calls
 * postCredentials, whose success calls fetchUser, which saves the user, launches MainActivity and
 * starts fetchSubgroups. The steps share state through fields: the entered credentials and the
 * CSRF token are written before the calls that read them. Any failure before the profile is saved
 * restores the button label and reattaches submitListener so the user can try again.
 */
package in.channeli.notifi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.channeli.notifi.ApiService;
import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.helpers.CookieInterceptor;
import in.channeli.notifi.helpers.HeaderInterceptor;
import in.channeli.notifi.models.AppCategory;
import in.channeli.notifi.models.UserProfile;
import in.channeli.notifi.utilities.NotificationDao;
import in.channeli.notifi.utilities.NotificationDao.DatabaseHelper;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A login screen that offers login via enrollment number/password.
 */
public class LoginActivity extends AppCompatActivity {
    // UI references.
    private EditText usernameEditText;
    /**
     * Read only when submit is pressed; its text is copied into password.
     */
    private EditText passwordEditText;
    private CoordinatorLayout coordinatorLayout;

    // Retrofit service that interacts with the server
    private ApiService apiService;

    /**
     * Written by fetchCsrfToken from the Set-Cookie header and sent by postCredentials as the
     * form's token argument.
     */
    private String csrfToken;
    /**
     * Captured from the fields on each submit and read later by postCredentials, so a retry always
     * sends the latest input.
     */
    private String enrolmentNumber;
    private String password;

    private Button submitButton;
    /**
     * Checks the input and starts the login chain. The listener removes itself from the button
     * while a request is in flight, and every failure branch of the chain puts it back.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enrolmentNumber = usernameEditText.getText().toString();
            // An entry made only of whitespace counts as empty. A non-empty value is kept
            // untrimmed and sent exactly as typed.
            boolean usernameError = enrolmentNumber.trim().isEmpty();

            password = passwordEditText.getText().toString();
            boolean passwordError = password.trim().isEmpty();

            // Picks one message: both empty gives the credentials prompt, and only one empty names
            // that field.
            String errorString = "";
            if (usernameError && passwordError) {
                errorString = "Please enter your credentials";
            } else if (usernameError) {
                errorString = "Please enter your enrollment number";
            } else if (passwordError) {
                errorString = "Please enter your password";
            }

            if (usernameError || passwordError) {
                AppUtils.showSnackbar(coordinatorLayout, errorString);
            } else {
                submitButton.setText("Logging in");
                // Taking the listener off stops a second tap from starting a parallel chain while
                // this one runs.
                submitButton.setOnClickListener(null);

                try {
                    // Hides the soft keyboard so that the snackbars shown by later steps are not
                    // covered. A failure here is only logged and does not stop the login.
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (NullPointerException e) {
                    Log.e("Keyboard collapse", e.getMessage());
                }
                fetchCsrfToken();
            }
        }
    };

    /**
     * Builds a new OkHttp client and Retrofit ApiService on each call. The cookie and header
     * interceptors are always added, and a BASIC request log is added only when isAddCookie is
     * true.
     */
    public static ApiService createService(Context context, boolean isAddCookie, boolean isFollowRedirects, String url, boolean addGsonConverter) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(new CookieInterceptor(context));

        httpClient.addInterceptor(new HeaderInterceptor(context));

        if (isAddCookie) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BASIC keeps credentials and session cookies out of the log
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            httpClient.addInterceptor(loggingInterceptor);
        }
        // The login service turns redirects off so the 302 from the credential post reaches
        // postCredentials. The profile and subgroup services follow redirects.
        httpClient.followRedirects(isFollowRedirects);

        OkHttpClient client = httpClient.build();
        Retrofit.Builder builder = new Retrofit.Builder().client(client).baseUrl(url);
        // The login service is built without a converter, because its calls return a raw
        // ResponseBody. The profile and subgroup services need Gson to map JSON into UserProfile
        // and AppCategory, and it is made lenient to accept loosely formed JSON.
        if (addGsonConverter) {
            builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                    .setLenient()
                    .create()));
        }
        Retrofit retrofit = builder.build();
        return retrofit.create(ApiService.class);
    }

    /**
     * First step of the chain. It requests the CSRF cookie, and on success passes control to
     * postCredentials.
     */
    private void fetchCsrfToken() {

        //Initialising the database
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        // Sets up the local database before any network work, so it is ready when fetchSubgroups
        // writes to it at the end of the chain.
        databaseHelper.initialize();

        Call<ResponseBody> call = apiService.getCsrfToken();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String cookiesString = response.headers().get("Set-Cookie");
                // A 200 without the csrftoken cookie fails as any other answer does
                if (response.code() == 200 && cookiesString != null && cookiesString.contains("csrftoken=")) {
                    // Example: for the header "csrftoken=abc123; Path=/", index points just past
                    // "csrftoken=", and the substring runs up to the ';', giving "abc123".
                    int index = cookiesString.indexOf("csrftoken=") + "csrftoken=".length();
                    csrfToken = cookiesString.substring(index, cookiesString.indexOf(';'));

                    postCredentials();
                } else {
                    // This branch shows no snackbar; it only restores the button so the user can
                    // submit again.
                    Log.e("Failure", "getCsrf()");
                    submitButton.setText(getResources().getString(R.string.log_in));
                    usernameEditText.requestFocus();
                    submitButton.setOnClickListener(submitListener);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Failure", "Could not get CSRF token");
                AppUtils.showSnackbar(coordinatorLayout, "Please check your connectivity");
                submitButton.setText(getResources().getString(R.string.log_in));
                usernameEditText.requestFocus();
                submitButton.setOnClickListener(submitListener);
            }
        });
    }

    /**
     * Stores the profile as JSON under USER and turns POPUP_NOTIFICATION on. It then opens
     * MainActivity with LOGGED_IN set and finishes this screen, so back from MainActivity does not
     * return to the login form.
     */
    private void saveUserAndLaunch(UserProfile userProfile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        editor.putString("USER", gson.toJson(userProfile));
        editor.putBoolean("POPUP_NOTIFICATION", true);
        editor.apply();

        Bundle bundle = new Bundle();
        bundle.putBoolean("LOGGED_IN", true);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Second step: posts the enrolment number, password, the literal "on" and the stored CSRF
     * token.
     */
    private void postCredentials() {

        Call<ResponseBody> call = apiService.postCredentials(enrolmentNumber, password, "on", csrfToken);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Redirects are not followed on this service, so a 302 is the success case. The
                // session cookie name in the headers confirms that a session was opened; a 302
                // without it is refused as wrong credentials are.
                if (response.code() == 302 && response.headers().toString().contains("CHANNELI_SESSID")) {
                    // The later services follow redirects and are built separately from the login
                    // service.
                    fetchUser();
                } else {
                    Log.e("Failure", "postCredentials()" + response.code());
                    AppUtils.showSnackbar(coordinatorLayout, "Your credentials are incorrect");
                    submitButton.setText(getResources().getString(R.string.log_in));
                    usernameEditText.requestFocus();
                    submitButton.setOnClickListener(submitListener);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unlike the response branch, a transport failure here shows no snackbar.
                Log.e("Failure", "Could not post credentials");
                submitButton.setText(getResources().getString(R.string.log_in));
                usernameEditText.requestFocus();
                submitButton.setOnClickListener(submitListener);
            }
        });
    }

    /**
     * Third step: a new service that follows redirects and converts JSON fetches the profile of
     * the logged-in user.
     */
    private void fetchUser() {
        //This method fetches data of the authenticated user.
        boolean addCookie = true;
        boolean isFollowRedirects = true;
        Call<UserProfile> call = createService(getApplicationContext(), addCookie, isFollowRedirects, "https://portal.example/", true).getUser();
        call.enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                if (response.code() == 200) {

                    UserProfile responseBody = response.body();
                    // saveUserAndLaunch finishes this activity before fetchSubgroups is queued.
                    // The subgroup request still runs because it uses the application context, not
                    // the activity.
                    saveUserAndLaunch(responseBody);
                    Log.e("Success", " " + response.body());

                    fetchSubgroups();
                } else {
                    Log.e("Failure", "response code:" + response.code() + response.body());
                    submitButton.setText(getResources().getString(R.string.log_in));
                    usernameEditText.requestFocus();
                    submitButton.setOnClickListener(submitListener);
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                Log.e("Failure", "user could not be fetched" + t.getMessage());
                submitButton.setText(getResources().getString(R.string.log_in));
                usernameEditText.requestFocus();
                submitButton.setOnClickListener(submitListener);
            }
        });

    }

    /**
     * Last step: it merges the user's app categories and subgroups into the local database.
     * Nothing here changes the UI, and a failure is only logged, because the user has already
     * moved on to MainActivity.
     */
    private void fetchSubgroups() {
        boolean addCookie = true;
        boolean isFollowRedirects = true;
        Call<List<AppCategory>> call = createService(getApplicationContext(), addCookie, isFollowRedirects, "https://portal.example/", true).getSubgroups();
        call.enqueue(new Callback<List<AppCategory>>() {
            @Override
            public void onResponse(Call<List<AppCategory>> call, Response<List<AppCategory>> response) {
                if (response.code() == 200) {
                    List<AppCategory> appCategories = response.body();

                    NotificationDao notificationDao = new NotificationDao(getApplicationContext());

                    //Obtaining the list of subscribed apps of the user from the server, and
                    // seeing which of them are already present in the local database.
                    List<String> appNames = notificationDao.getSubscribedAppNames(null);

                    // An app subscription is added only when its name is not already stored, which
                    // avoids duplicate app rows. Subgroups are passed to addSubgroups for every
                    // category, whether or not the app was already present.
                    for (int i = 0; i < appCategories.size(); i++) {
                        if (!appNames.contains(appCategories.get(i).getAppName())) {
                            notificationDao.addAppSubscription(appCategories.get(i).getAppName());
                        }
                        notificationDao.addSubgroups(appCategories.get(i).getAppName(),
                                appCategories.get(i).getCategory(),
                                appCategories.get(i).getSubgroupNames(),
                                appCategories.get(i).getSubgroupDescriptions());
                    }
                }
            }

            @Override
            public void onFailure(Call<List<AppCategory>> call, Throwable t) {
                Log.e("Failure :", "in inserting subgroup details");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default handling already closes the activity; the extra finish() makes sure this
        // screen is gone when back is pressed.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Resizes the layout when the keyboard opens, so the fields and button stay reachable
        // above it.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.login_coordinator);

        ImageView loginLogo = (ImageView) findViewById(R.id.login_logo);
        usernameEditText = (EditText) findViewById(R.id.username_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        TextView loginTroublesText = (TextView) findViewById(R.id.log_in_troubles);
        TextView madeWithLove = (TextView) findViewById(R.id.made_with_love);


        // The login service does not follow redirects and has no Gson converter, because
        // postCredentials tests the raw 302 and its headers.
        boolean addCookie = true;
        boolean isFollowRedirects = false;
        apiService = createService(getApplicationContext(), addCookie, isFollowRedirects, "https://portal.example/", false);

        //Submit Button
        submitButton = (Button) findViewById(R.id.submit);
        // Removing the transformation shows the button label exactly as written instead of in the
        // button's default text transformation.
        submitButton.setTransformationMethod(null);
        submitButton.setOnClickListener(submitListener);


        //Text Trouble
        String loginText = getResources().getString(R.string.log_in_troubles);
        SpannableStringBuilder loginSSB = new SpannableStringBuilder(loginText);
        String contactText = "Contact IMG";
        // Makes only the "Contact IMG" part of the help text a link that opens a contact page in a
        // browser. The log_in_troubles string must contain that exact phrase, because with indexOf
        // returning -1 the span range would be invalid.
        loginSSB.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://team.example/contact/"));
                startActivity(intent);
            }
        }, loginText.indexOf(contactText), loginText.indexOf(contactText) + contactText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginTroublesText.setMovementMethod(LinkMovementMethod.getInstance());
        loginTroublesText.setText(loginSSB, TextView.BufferType.SPANNABLE);
        loginTroublesText.setGravity(Gravity.CENTER_HORIZONTAL);

        //Credits
        String credits = getResources().getString(R.string.credits);
        SpannableStringBuilder creditsSSB = new SpannableStringBuilder(credits);
        // Colours one character, the one at index 10, in the credits text, so that string needs at
        // least eleven characters.
        creditsSSB.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorRed)), 10, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        madeWithLove.setText(creditsSSB, TextView.BufferType.SPANNABLE);

        // Gives the initial focus to the logo instead of the first text field, so the screen does
        // not open with a field focused.
        loginLogo.setFocusableInTouchMode(true);
        loginLogo.requestFocus();
    }
}
