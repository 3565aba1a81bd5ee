package in.channeli.notifi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the cookies the server sets (csrftoken, CHANNELI_SESSID) in the app's preferences as
 * "name=value" entries and sends them with every later request.
 */
public class CookieInterceptor implements Interceptor {

    static final String COOKIES = "COOKIES";

    private final SharedPreferences preferences;

    public CookieInterceptor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        Set<String> cookies = preferences.getStringSet(COOKIES, new HashSet<String>());
        if (!cookies.isEmpty()) {
            builder.header("Cookie", TextUtils.join("; ", cookies));
        }
        Response response = chain.proceed(builder.build());

        if (!response.headers("Set-Cookie").isEmpty()) {
            Set<String> stored = new HashSet<>(preferences.getStringSet(COOKIES, new HashSet<String>()));
            for (String header : response.headers("Set-Cookie")) {
                String cookie = header.split(";")[0].trim();
                String name = cookie.substring(0, cookie.indexOf('=') + 1);
                // A cookie set again replaces the stored one of the same name
                for (String old : new HashSet<>(stored)) {
                    if (old.startsWith(name))
                        stored.remove(old);
                }
                stored.add(cookie);
            }
            preferences.edit().putStringSet(COOKIES, stored).apply();
        }
        return response;
    }
}
