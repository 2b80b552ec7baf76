/*
 * Hosts a two-page intro in a ViewPager, with a dot indicator and left and right commands kept in
 * step with the current page. onCreate builds both pages, passes each its panel index as an
 * argument, and hands them to an adapter that reads from fragmentList. Swipes and arrow clicks
 * both reach onPageSelected, which updates mSelectedPos, the dots and the commands. The text
 * command on the last page records that the intro was viewed, opens the main screen and closes
 * this activity.
 */
package com.motorola.motosound.introscreen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.motorola.motosound.MotoSound;
import com.motorola.motosound.R;
import com.motorola.motosound.external.Util;

import java.util.Vector;

public class IntroActivity extends AppCompatActivity {
    /**
     * Backing list for ScreenAdapter: its order is the page order and its size is the page count.
     */
    private Vector<Fragment> fragmentList = new Vector<Fragment>();

    private final int PAGE_NUM = 2;
    protected ViewPager mPager;
    protected ScreenAdapter mAdapter;
    protected ImageView mLeftCmd;
    protected ImageView mRightCmd;
    protected View mRightCmdText;
    protected int mSelectedPos = 0;

    private BottomPanel mPanelIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mPager = (ViewPager) findViewById(R.id.pager);
        // With two pages, an offscreen limit of 2 keeps every page alive while swiping.
        mPager.setOffscreenPageLimit(PAGE_NUM);
        mLeftCmd = (ImageView) findViewById(R.id.cmdLeft);
        mRightCmd = (ImageView) findViewById(R.id.cmdRight);
        mRightCmdText = findViewById(R.id.cmdRightText);
        mAdapter = new ScreenAdapter(this, getFragmentManager());
        mPanelIdView = (BottomPanel)findViewById(R.id.panel_id);
        mPanelIdView.init(PAGE_NUM);

        // The pages must be in the list before setAdapter, because the adapter reads the count and
        // the items from it.
        fragmentList.clear();
        AbstractIntroPage intro1 = new IntroScreen1();
        Bundle b = new Bundle();
        b.putInt(AbstractIntroPage.PANEL_ID, 0);
        intro1.setArguments(b);
        fragmentList.add(intro1);

        AbstractIntroPage intro2 = new IntroScreen2();
        Bundle b2 = new Bundle();
        b2.putInt(AbstractIntroPage.PANEL_ID, 1);
        intro2.setArguments(b2);
        fragmentList.add(intro2);

        mPager.setAdapter(mAdapter);
        mPanelIdView.setSelectedPanel(mSelectedPos);
        setCommands(mSelectedPos);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPos = position;
                mPanelIdView.setSelectedPanel(position);
                setCommands(mSelectedPos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Only the first and last indexes are handled. With PAGE_NUM 2, index 0 shows the right arrow
     * and hides the left one. Index 1 shows the left arrow and replaces the right arrow with the
     * text command.
     */
    public void setCommands(int index) {
        if (index == 0) {
            mLeftCmd.setVisibility(View.INVISIBLE);
            mRightCmd.setVisibility(View.VISIBLE);
            mRightCmdText.setVisibility(View.GONE);
        } else if (index == (PAGE_NUM - 1)) {
            mLeftCmd.setVisibility(View.VISIBLE);
            mRightCmd.setVisibility(View.GONE);
            mRightCmdText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    protected boolean hasNext() {
        // With a count of 2, there is a next page only when mSelectedPos is 0.
        return mSelectedPos < (mAdapter.getCount() - 1);
    }

    public void onClickRightCmd(View v) {
        if (hasNext()) {
            mSelectedPos++;
            Log.i("VpActivity", "Moving to next:" + mSelectedPos);
            // Moving the pager to a different item also fires onPageSelected, which refreshes the
            // commands for that position.
            mPager.setCurrentItem(mSelectedPos, true);
            mPanelIdView.setSelectedPanel(mSelectedPos);
        } else {
            mSelectedPos = mAdapter.getCount() - 1;
        }
    }

    public void onClickRightCmdText(View v) {
        // Marks the intro as seen before launching the main screen. finish then removes this
        // activity from the back stack.
        Util.introScreenViewed(getApplicationContext());
        Intent in = new Intent(getApplicationContext(), MotoSound.class);
        startActivity(in);
        finish();
    }

    public void onClickLeftCmd(View v) {
        if (mSelectedPos > 0) {
            mSelectedPos--;
            mPager.setCurrentItem(mSelectedPos, true);
            mPanelIdView.setSelectedPanel(mSelectedPos);
        } else {
            mSelectedPos = 0;
        }
    }

    private class ScreenAdapter extends FragmentPagerAdapter {
        private IntroActivity mPropActivity;

        public ScreenAdapter(IntroActivity propActivity, FragmentManager fm) {
            super(fm);
            this.mPropActivity = propActivity;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed whenever the adapter's
            // data set is reported as changed.
            return POSITION_NONE;
        }

    }
}
