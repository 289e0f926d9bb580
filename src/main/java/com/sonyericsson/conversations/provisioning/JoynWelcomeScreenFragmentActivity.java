/*
 * Shows a three-page onboarding pager with a row of pagination dots and a Next button that becomes
 * a start button on the last page. ScreenPagerAdapter supplies the pages by asking
 * JoynWelcomeScreenFragment for the page at each position. Next and Back move the pager one page
 * at a time and update the dots and button text themselves, and onPageSelected updates them again
 * on any page change, including swipes. Next on the last page records that the screen was shown
 * and finishes with RESULT_OK, while Back on the first page finishes with RESULT_CANCELED.
 */
package com.sonyericsson.conversations.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;

/**
 * The Activity hosting the welcome Screen.
 *
 */
public class JoynWelcomeScreenFragmentActivity extends FragmentActivity {
    /**
     * Must match the positions JoynWelcomeScreenFragment can inflate, 0 to 2; it sizes the dot
     * array, sets the adapter count and marks the last page.
     */
    private static final int NUM_PAGES = 3;
    private ViewPager mPager;
    private LinearLayout mPaginationLayout;
    /**
     * One dot per page, indexed by pager position, shared by the page listener, both buttons and
     * paginationDotMovements.
     */
    private ImageView[] mPaginationImageView;
    private Button mNextButton;
    private int mPaginationPadding;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.joyn_welcome_screen);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        final ScreenPagerAdapter pagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
                // Not used
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                    final int positionOffsetPixels) {
                // Not used
            }

            @Override
            public void onPageSelected(final int position) {
                // Redraws every dot so that only the selected page's dot is active, whichever page
                // was active before.
                for (int i = 0; i < mPaginationImageView.length; i++) {
                    if (i == position) {
                        mPaginationImageView[i].setImageResource(R.drawable.ic_pagination_active);
                    } else {
                        mPaginationImageView[i].setImageResource(R.drawable.ic_pagination_disabled);
                    }
                }
                // With NUM_PAGES at 3, position 2 shows the start text and positions 0 and 1 show
                // Next.
                mNextButton.setText(getResources()
                        .getString((position == (NUM_PAGES - 1))
                        ? R.string.conversations_strings_welcome_screen_start_button_text
                                : R.string.conversations_strings_welcome_screen_next_button));
            }
        });
        mPager.setCurrentItem(0);

        mPaginationLayout = findViewById(R.id.pagination_layout);
        mPaginationImageView = new ImageView[NUM_PAGES];
        mNextButton = findViewById(R.id.next);

        mPaginationPadding = this.getResources().getDimensionPixelSize(R.dimen.joyn_welcome_screen_pagination_padding);
        // Builds the dots in code, with the first one active to match the initial page 0.
        for (int i = 0; i < NUM_PAGES; i++) {
            mPaginationImageView[i] = new ImageView(this);
            if (i == 0) {
                mPaginationImageView[0].setImageResource(R.drawable.ic_pagination_active);
            } else {
                mPaginationImageView[i].setImageResource(R.drawable.ic_pagination_disabled);
            }
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mPaginationImageView[i].setLayoutParams(lp);
            mPaginationImageView[i].setPadding(mPaginationPadding, 0, mPaginationPadding, 0);
            mPaginationLayout.addView(mPaginationImageView[i]);
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int current = mPager.getCurrentItem();
                current++;
                if (current < NUM_PAGES) {
                    // Moves the active dot from the current page to the next one before the pager
                    // changes; onPageSelected then redraws the same state.
                    paginationDotMovements(mPager.getCurrentItem(), current);
                    if (current == NUM_PAGES - 1) {
                        mNextButton.setText(getResources()
                                .getString(R.string.conversations_strings_welcome_screen_start_button_text));
                    }
                    mPager.setCurrentItem(current);
                } else {
                    // Reached only from the last page: from page 2, current becomes 3, which is
                    // not below NUM_PAGES. The flag is saved before the activity finishes with
                    // RESULT_OK.
                    ApiHolder.getApis().getSettingsManager().setJoynWelcomeScreenDisplayed(true);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // Lets the content lay out behind the status and navigation bars in immersive mode, so the
        // welcome pages draw full screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public void onBackPressed() {
        int current = mPager.getCurrentItem();
        current--;
        if (current < 0) {
            // Back on the first page leaves the activity and returns this action in the result
            // intent, so the caller can tell a quit apart from a completed run.
            Intent intent = new Intent("com.sonyericsson.conversations.action.WELCOME_SCREEN_QUIT");
            setResult(RESULT_CANCELED , intent);
            super.onBackPressed();
        } else {
            paginationDotMovements(mPager.getCurrentItem(), current);
            mPager.setCurrentItem(current);
            // True only when stepping back from the last page, for example from 2 to 1, which
            // restores the Next text that the start text replaced.
            if ((current + 1) == NUM_PAGES - 1) {
                mNextButton.setText(getResources()
                        .getString(R.string.conversations_strings_welcome_screen_next_button));
            }
        }
    }

    /**
     * Both indexes must lie in 0 to NUM_PAGES - 1. Next checks current < NUM_PAGES and Back checks
     * current >= 0 before calling.
     */
    private void paginationDotMovements(final int prevPageNo, final int currentPageNo) {
        mPaginationImageView[currentPageNo].setImageResource(R.drawable.ic_pagination_active);
        mPaginationImageView[prevPageNo].setImageResource(R.drawable.ic_pagination_disabled);
    }

    /**
     * Provides the Fragments to be displayed at each Pager position.
     *
     */
    static final class ScreenPagerAdapter extends FragmentStatePagerAdapter {
        ScreenPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentStatePagerAdapter calls this whenever a page is needed and may destroy and
         * recreate fragments, so each page is rebuilt from its position argument.
         */
        @Override
        public Fragment getItem(final int position) {
            return JoynWelcomeScreenFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
