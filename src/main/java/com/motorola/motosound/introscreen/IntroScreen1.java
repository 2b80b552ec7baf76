package com.motorola.motosound.introscreen;

/**
 * First intro page, on AbstractIntroPage's default layout.
 */
public class IntroScreen1 extends AbstractIntroPage {
}
