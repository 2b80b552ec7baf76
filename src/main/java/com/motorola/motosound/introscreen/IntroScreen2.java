package com.motorola.motosound.introscreen;

import com.motorola.motosound.R;

/**
 * Second and last intro page.
 */
public class IntroScreen2 extends AbstractIntroPage {
    @Override
    public int getLayoutId() {
        return R.layout.fragment_intro2;
    }
}
