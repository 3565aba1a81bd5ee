package in.channeli.notifi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Sends the stored CSRF token (the csrftoken cookie) as the X-CSRFToken header.
 */
public class HeaderInterceptor implements Interceptor {

    private final SharedPreferences preferences;

    public HeaderInterceptor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (String cookie : preferences.getStringSet(CookieInterceptor.COOKIES, new HashSet<String>())) {
            if (cookie.startsWith("csrftoken="))
                builder.header("X-CSRFToken", cookie.substring("csrftoken=".length()));
        }
        return chain.proceed(builder.build());
    }
}
