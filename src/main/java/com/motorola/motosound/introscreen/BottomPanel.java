/*
 * Horizontal row of small circle views used as a page indicator. init builds one circle per page
 * and tags each with its index. setSelectedPanel repaints the circles: the one whose tag matches
 * the selection gets a dull black or white drawable, chosen by isBlackDull, and the rest are grey.
 */
package com.motorola.motosound.introscreen;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.motorola.motosound.R;

public class BottomPanel extends LinearLayout {

    private Context mContext;
    private int mSelectedPanel;
    private boolean isBlackDull = true;
    private static final int TOTAL_PANELS = 3;

    public BottomPanel(Context context) {
        super(context);
        mContext = context;
    }

    public BottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public int getSelectedPanel() {
        return mSelectedPanel;
    }

    public void setSelectedPanel(int mSelectedPanel) {
        this.mSelectedPanel = mSelectedPanel;
        adjustPanels();
    }

    public void init(int total){
        Resources res = mContext.getResources();
        // Each circle is side by side pixels with a start margin of the same size, so three
        // circles of 10 px take 3 × (10 + 10) = 60 px across.
        int side = (int)res.getDimension(R.dimen.panel_circle_size);
        // Clearing first lets init be called again without duplicating circles.
        removeAllViews();
        setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams para = new LayoutParams(side, side);
        para.setMarginStart(side);
        for(int i=0; i<total; i++) {
            addPanel(i, para);
        }
    }

    /**
     * Only stores the flag, which takes effect at the next setSelectedPanel.
     */
    public void setIsBlackDull(boolean isBlack){
        isBlackDull = isBlack;
    }

    private void addPanel(int index, LayoutParams para){
        View panel = new View(mContext);
        panel.setLayoutParams(para);
        panel.setBackgroundResource(R.drawable.vp_circle_grey);
        panel.setTag(index);
        addView(panel);
    }

    private void adjustPanels(){
        int colorDull = 0, count = 0;
        View view;
        for(int i=0; i<getChildCount(); i++) {
            view = getChildAt(i);
            // Relies on every child having been added by addPanel, whose Integer tag is the
            // circle's index.
            count = (int)view.getTag();
            if(count == mSelectedPanel){
                if(isBlackDull) {
                    colorDull = R.drawable.vp_circle_black_dull;
                } else {
                    colorDull = R.drawable.vp_circle_white_dull;
                }
            } else {
                colorDull = R.drawable.vp_circle_grey;
            }
            view.setBackgroundResource(colorDull);
        }
    }
}
