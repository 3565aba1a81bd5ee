/*
 * Helpers for the server tests. preferences and dao give the default shared preferences and a new
 * NotificationDao on the test context. logIn drives LoginActivity and waits until the subgroups
 * are stored. A Portal instance logs in over HTTP and keeps its cookies across get and post calls,
 * so its session and CSRF token go with every later request.
 */
package in.channeli.notifi.server;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.channeli.notifi.R;
import in.channeli.notifi.TestSupport;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.models.Preferences;
import in.channeli.notifi.utilities.NotificationDao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the server tests: logging in through the app's login screen, and a second
 * client of the portal (another device, or the website) speaking plain HTTP.
 */
final class Portal {

    /**
     * Cookie name to value, filled from each response's Set-Cookie headers; a later value for the
     * same name replaces the earlier one.
     */
    private final Map<String, String> cookies = new HashMap<>();

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
    }

    static NotificationDao dao() {
        // A new NotificationDao on every call, so callers never share one instance.
        return new NotificationDao(TestSupport.context());
    }

    /** The subgroup names of the app, one list per category. */
    static List<List<String>> subgroupTitles(String app) {
        List<List<String>> titles = new ArrayList<>();
        // Keeps the DAO's category order and the subgroup order inside each category.
        for (List<Preferences> category : dao().getSubgroupsByCategory(app)) {
            List<String> names = new ArrayList<>();
            for (Preferences subgroup : category)
                names.add(subgroup.getSubgroupName());
            titles.add(names);
        }
        return titles;
    }

    static void submit(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.submit).performClick();
    }

    /** Logs in on the login screen; returns the intent it starts once the subgroups are stored. */
    static Intent logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, username, password);
        // Stored Buy and Sell subgroups are taken as the sign that the login finished saving
        // subgroups.
        TestSupport.idleUntil("the subgroups", () -> !dao().getSubgroupsByCategory("Buy and Sell").isEmpty());
        // The intent the login screen started, or null if it started none.
        return shadowOf(login).getNextStartedActivity();
    }

    /** A second client logged in as the user. */
    Portal(String username, String password) throws IOException {
        // The first GET collects the csrftoken cookie, which the login form must send back as
        // csrfmiddlewaretoken.
        request("GET", "login/", null);
        // Only the password is URL-encoded, so a username with characters such as & or = would
        // break the form.
        request("POST", "login/", "username=" + username + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&remember_me=on&csrfmiddlewaretoken=" + cookies.get("csrftoken"));
        // The session cookie is the proof that the login worked.
        assertTrue(cookies.containsKey("CHANNELI_SESSID"));
    }

    String get(String path) throws IOException {
        return request("GET", path, null);
    }

    String post(String path, String form) throws IOException {
        return request("POST", path, form);
    }

    private String request(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://portal.example/" + path).openConnection();
        // Redirects are not followed, so the Set-Cookie headers of a redirect answer, such as one
        // after login, are read here. A 3xx code still passes the check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Sends every cookie held, each as name=value followed by "; ".
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet())
            cookie.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
        connection.setRequestProperty("Cookie", cookie.toString());
        // Once a CSRF token is known, every request also carries it as the X-CSRFToken header.
        if (cookies.containsKey("csrftoken"))
            connection.setRequestProperty("X-CSRFToken", cookies.get("csrftoken"));
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Asking for the code sends the request, including any form written above.
        int code = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey()))
                continue;
            for (String value : header.getValue()) {
                // Keeps only the name=value part before the first ';', splitting at the first '='.
                // So "a=b=c; Path=/" stores a as "b=c", and a pair with no '=' would throw.
                String pair = value.split(";")[0];
                cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // Any 4xx or 5xx code fails the test, with a message naming the method, path and code.
        assertTrue(method + " " + path + " answered " + code, code < 400);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
