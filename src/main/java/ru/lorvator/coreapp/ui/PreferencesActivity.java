/*
 * Shows the app's settings as a two-page swipeable screen: the first page holds the general
 * preferences and the second the notification preferences. The static pager adapter builds each
 * page's fragment and title from its position. The activity also plays slide animations on back
 * and hands its title progress bar to the notification page, which shows it while loading.
 */
package ru.lorvator.coreapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.fragments.PreferenceNotificationFragment;
import ru.lorvator.coreapp.ui.fragments.PreferencesFragment;

public class PreferencesActivity extends AppCompatActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;

    /**
     * The bar is looked up on each call, so it returns null when the current layout has no view
     * with this id.
     */
    public ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.title_progress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so that the finish the back press starts uses these slide
        // animations instead of the default ones.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hit is sent before super.onCreate, so it is recorded even when the activity is being
        // recreated from saved state.
        AppApplication.sendActivityHit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        pager = (ViewPager) findViewById(R.id.vpPager);
        // The support fragment manager is used because both pages are support-library fragments.
        pagerAdapter = new PreferencesPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    public static class PreferencesPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the number of cases in getItem and getPageTitle; any other position gives a
         * null fragment and a null title.
         */
        private static int NUM_ITEMS = 2;

        public PreferencesPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment out = null;
            switch (position) {
                case 0: // main settings
                    out = PreferencesFragment.newInstance();
                    break;
                case 1: // notification settings
                    out = PreferenceNotificationFragment.newInstance();
                    break;
            }
            return out;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            String out = null;
            switch (position) {
                case 0:
                    // Titles come from the application context, so they resolve even when the
                    // adapter has no activity at hand.
                    out = AppApplication.getAppContext().getString(R.string.settings_main);
                    break;
                case 1:
                    out = AppApplication.getAppContext().getString(R.string.settings_notifications);
                    break;
            }
            return out;
        }
    }
}
