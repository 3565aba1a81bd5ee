/*
 * Shows a swipeable help tour of the images in AppUtils.helpImageIds, with a title and body text
 * for each page taken from string arrays, and then leaves either by returning to the caller or by
 * opening LoginActivity. onCreate wires up the buttons and attaches PageListener. PageListener's
 * onPageSelected is the one place that animates the texts, moves the dot indicator and decides
 * which of back, next, skip and done are visible. The FIRST_LAUNCH intent extra, kept in
 * firstLaunch, picks the exit: when true, done, skip and back all start LoginActivity and finish;
 * when false, they go back to the previous screen.
 */
package in.channeli.notifi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.matthewtamlin.sliding_intro_screen_library.indicators.DotIndicator;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.adapters.ImagePagerAdapter;

public class HelpActivity extends AppCompatActivity {

    private ViewPager pager;
    private ImageButton backButton;
    private ImageButton nextButton;
    private Button doneButton;
    private Button skipButton;
    private DotIndicator dotIndicator;
    private TextView bodyText;
    private TextView titleText;
    private String[] pageTexts;
    private String[] pageTitles;
    /**
     * Set once in onCreate from the intent extra, and read by the done, skip and back handlers to
     * choose the exit route.
     */
    private boolean firstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        firstLaunch = getIntent().getBooleanExtra("FIRST_LAUNCH", false);

        // On a first launch the stored FIRST_LAUNCH preference is cleared as soon as the tour
        // opens, not when the user finishes it, so leaving early still counts as having seen it.
        if (firstLaunch) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("FIRST_LAUNCH", false);
            editor.apply();
        }

        int[] imageIds = AppUtils.helpImageIds;
        // PageListener indexes both arrays by page position, so each one needs at least as many
        // entries as imageIds.
        pageTexts = getResources().getStringArray(R.array.help_page_texts);
        pageTitles = getResources().getStringArray(R.array.help_page_titles);

        ImagePagerAdapter adapter = new ImagePagerAdapter(imageIds, this);
        // The listener is given the page count so that it can recognise the last page.
        PageListener listener = new PageListener(imageIds.length);

        pager = (ViewPager) findViewById(R.id.pager);
        dotIndicator = (DotIndicator) findViewById(R.id.dot_indicator);
        backButton = (ImageButton) findViewById(R.id.back_button);
        nextButton = (ImageButton) findViewById(R.id.next_button);
        doneButton = (Button) findViewById(R.id.done_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        bodyText = (TextView) findViewById(R.id.text);
        titleText = (TextView) findViewById(R.id.title_text);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Medium.ttf");
        bodyText.setTypeface(typeface);
        titleText.setTypeface(typeface);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps one page back. PageListener hides this arrow on the first page and hides
                // the next arrow on the last page, so the shown buttons never ask for a page
                // outside the adapter.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning users leave through onBackPressed, which on this branch uses the
                // default back handling. First-launch users are sent on to LoginActivity instead.
                if (!firstLaunch) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent(HelpActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Follows the same exit rule as the done button, but is offered on the first page
                // instead of the last.
                if(!firstLaunch) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent(HelpActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        // The listener is attached before the adapter. The pager reports no change for the page
        // it opens on, so that page is set up here.
        pager.setOnPageChangeListener(listener);
        pager.setAdapter(adapter);
        listener.onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        // During a first launch the system back key also leads to LoginActivity instead of going
        // back to the previous screen.
        if(firstLaunch) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home arrow, is handled as a back press.
        onBackPressed();
        return true;
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        /**
         * Number of pages in the adapter; position pageCount - 1 is the last page.
         */
        private int pageCount;

        public PageListener(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //Do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // The pager calls this on each page change, and onCreate calls it once directly for
            // the starting page.
            AppUtils.animateText(titleText, pageTitles[position], HelpActivity.this);
            AppUtils.animateText(bodyText, pageTexts[position], HelpActivity.this);
            dotIndicator.setSelectedItem(position, true);
            // All four buttons are first reset to the middle-page layout, and then the first or
            // last page overrides it. With three images, page 0 shows skip and next, page 1 shows
            // back and next, and page 2 shows back and done.
            backButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);

            if (position == 0) {
                backButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.VISIBLE);
            } else if (position == pageCount - 1) {
                nextButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //Do nothing
        }
    }

}
