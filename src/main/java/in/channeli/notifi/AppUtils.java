package in.channeli.notifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Helpers shared by the screens: the known apps, the help pages, dates and small view effects.
 */
public class AppUtils {

    // Images of the help guide's pages, in order
    public static int[] helpImageIds = {R.drawable.help_page_feed, R.drawable.help_page_tabs,
            R.drawable.help_page_drawer, R.drawable.help_page_multiselect};

    // The apps seeded into the database; appIcons holds each one's icon
    public static String[] appNames = {"Noticeboard", "Placement Online", "Lost and Found", "Buy and Sell"};
    public static int[] appIcons = {R.drawable.ic_app_noticeboard, R.drawable.ic_app_placement,
            R.drawable.ic_app_lost_and_found, R.drawable.ic_app_buy_and_sell};

    // The server's datetime_created format
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void animateText(TextView textView, String text, Context context) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        textView.setText(text);
        textView.startAnimation(fadeIn);
    }

    public static void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    // Epoch millis of a datetime_created string, 0 when it does not parse
    public static long parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat(DATETIME_FORMAT).parse(dateTime).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static String getOrdinal(int number) {
        String[] suffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        if (number % 100 >= 11 && number % 100 <= 13)
            return number + "th";
        return number + suffixes[number % 10];
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
