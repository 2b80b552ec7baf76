/*
 * Base fragment for one intro page: it inflates a page layout, finds the activity's shared pager
 * and dot indicator, and mirrors its views for right-to-left locales. Visibility changes drive
 * refreshScreen. It runs at once if the fragment is resumed, and otherwise mRefreshNeeded defers
 * it until onResume. A page that becomes hidden is scrolled back to its top. Subclasses can
 * override getLayoutId and refreshScreen.
 */
package com.motorola.motosound.introscreen;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.motorola.motosound.R;

public abstract class AbstractIntroPage extends Fragment {
    public static final String PANEL_ID = "panel_id";

    protected BottomPanel mPanelIdView;
    protected ViewPager mPager;
    protected ScrollView mScrollLayout;
    protected ImageView mFgImage;
    protected View mTextHolder;
    protected boolean mRefreshNeeded;
    protected int mPanelId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Looks up views in the hosting activity, so the activity's layout must already be set and
        // contain panel_id and pager. Arguments must be set before the view is created, and a
        // missing PANEL_ID reads as 0.
        mPanelIdView = (BottomPanel)getActivity().findViewById(R.id.panel_id);
        mPanelId = getArguments().getInt(PANEL_ID);

        mPanelIdView.setIsBlackDull(true);
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(
                getLayoutId(), container, false);
        mScrollLayout = (ScrollView) rootView.findViewById(R.id.scrollLayout);
        mPager = (ViewPager)getActivity().findViewById(R.id.pager);

        mTextHolder = rootView.findViewById(R.id.textHolder);
        mFgImage = (ImageView) rootView.findViewById(R.id.fgImage);

        //flip layout
        boolean isRightToLeft;
        isRightToLeft  = getResources().getBoolean(R.bool.is_right_to_left);
        // Rotating the pager 180 degrees about Y mirrors the page order. The text holder and image
        // sit inside a page, so rotating them again undoes the mirror on their own content and it
        // reads normally.
        if(isRightToLeft) {
            mPager.setRotationY(180f);
            mTextHolder.setRotationY(180f);
            mFgImage.setRotationY(180f);
        }

        return rootView;
    }

    public void onResume(){
        super.onResume();
        if(mRefreshNeeded){
            refreshScreen(true);
            mRefreshNeeded = false;
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stores the latest hint so that a visible hint arriving before the fragment is resumed is
        // still applied in onResume. A hidden hint that arrives early is not replayed there.
        mRefreshNeeded = isVisibleToUser;
        if(isResumed()){
            refreshScreen(isVisibleToUser);
            mRefreshNeeded = false;
        }
    }

    public int getLayoutId(){
        return R.layout.fragment_intro1;
    }

    public void scollUp() {
        if (mScrollLayout != null) {
            mScrollLayout.smoothScrollTo(0, 0);
        }
    }

    public void refreshScreen(boolean isVisibleToUser) {
        if(!isVisibleToUser){
            scollUp();
        }
    }

}
