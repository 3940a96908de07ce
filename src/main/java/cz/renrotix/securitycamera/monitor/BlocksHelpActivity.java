/*
 * Shows a two-page swipeable help pager with dot indicators and Next/Finish buttons. onCreate
 * builds the adapter and dots, restores the saved page index and draws the initial button state.
 * Each onResume registers the event receiver and attaches a fresh page listener that redraws the
 * buttons on every page change. onPause undoes both, so registration stays paired with the resumed
 * state.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.BaseCameraSettings;

import unnamed.CameraEventReceiver;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import unnamed.LocalizedActivity;
import cz.renrotix.securitycamera.R;

public class BlocksHelpActivity extends LocalizedActivity {

    /*
     * Creates the small help on blocks with slide sliding
     */

    private static final int NUM_PAGES = 2;

    private ViewPager mPager;
    private Button btnNext;
    private Button btnFinish;
    private ImageView[] dots;

    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private CameraEventReceiver toastInformator;

    /**
     * Gives the dot at currentItem the selected drawable and every other dot the unselected one.
     * On the last page (currentItem 1 with two pages, since 1+1 == 2) Next is hidden and Finish
     * shown. INVISIBLE keeps each button's layout space, so the row does not shift.
     */
    private void refreshButtons(int currentItem) {
        // refresh all page indicators currently switched
        for (int i = 0; i < NUM_PAGES; i++) {
            int resId = (i == currentItem) ? R.drawable.intro_indicator_sel : R.drawable.intro_indicator_unsel;
            dots[i].setImageResource(resId);
        }
        // if last fragment visible show finish button instead of next
        if (currentItem+1 == NUM_PAGES) {
            // last
            btnNext.setVisibility(View.INVISIBLE);
            btnFinish.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.INVISIBLE);
        }
    }

    public void buttonFinishClick (View v) {
        // finish available only from last fragment
        finish();
    }

    public void buttonNextClick (View v) {
        // Next is only visible before the last page, so the target index stays within the
        // adapter's range.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocks_help);

        // create the pager with two pages
        mPager = findViewById(R.id.pref_blocks_help_pager);
        BlocksPagerAdapter pagerAdapter = new BlocksPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        btnNext = findViewById(R.id.pref_blocks_help_btn_next);
        btnFinish = findViewById(R.id.pref_blocks_help_btn_finish);

        // create the indicator icons
        LinearLayout dotsLayout = findViewById(R.id.pref_blocks_help_dots);
        dots = new ImageView[NUM_PAGES];

        for (int i = 0; i < NUM_PAGES; i++) {
            dots[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // These margins are in pixels, not density-independent units.
            params.setMargins(4, 0, 4, 0);
            dotsLayout.addView(dots[i], params);
        }

        int currentItem = 0;
        // On a fresh start the pager already sits on page 0, so only a restored index needs
        // setCurrentItem.
        if (savedInstanceState != null) {
            currentItem = savedInstanceState.getInt("pageItem", 0);
            mPager.setCurrentItem(currentItem);
        }

        // refresh the navigation buttons to defaults
        refreshButtons(currentItem);

        toastInformator = new CameraEventReceiver(this);
    }

    /*
     * One of the options menu was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Removing the listener lets onResume attach a new instance each time without stacking
        // duplicates.
        toastInformator.unregisterReceiver();
        mPager.removeOnPageChangeListener(mOnPageChangeListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toastInformator.registerReceiver();

        // refresh the indicators when swiping pages manually
        mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshButtons(position);
            }
        };
        mPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "pageItem" key must match the key read back in onCreate.
        outState.putInt("pageItem", mPager.getCurrentItem());
    }

    /**
     * Pager adapter - just wraps two fragments
     */
    private static class BlocksPagerAdapter extends FragmentPagerAdapter {

        BlocksPagerAdapter(FragmentManager fm) {
            // With this behavior, only the visible page's fragment is moved to the resumed state;
            // off-screen pages stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position yet,
            // so each page index gets its own new fragment.
            return BlocksHelpFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
