/*
 * Drives four screens under Robolectric and checks their visible state and where they lead: the
 * intro pager, the stereo channel list, the Wi-Fi "learn more" page and About. The intro is
 * reached the way the app reaches it: MotoSound is launched and the activity it starts next is
 * built from that same intent. The stereo test pairs devices on the service that AppHost.start
 * returns, then reads the channels the screen writes back into those Device objects. Every screen
 * is closed through clickUp, which presses the toolbar's navigation button.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;
import com.motorola.motosound.external.Util;
import com.motorola.motosound.introscreen.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The intro, stereo configuration, Wi-Fi "learn more" and About screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application is the context for strings, preferences, the queue of started
     * activities and the list of bound service connections that the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks each direct toolbar child that is an ImageButton, finding the navigation button by
     * type rather than by id. The idle afterwards lets the resulting finish be processed before
     * the caller checks isFinishing.
     */
    private static void clickUp(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppHost.idle(100);
    }

    /**
     * Expects the id to name a TextView in the activity; any other view type fails the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds IntroActivity from the intent MotoSound itself started, so any extras MotoSound puts
     * on it reach the intro as they would in the app.
     */
    private IntroActivity intro() {
        AppHost.start(app, false);
        Robolectric.buildActivity(MotoSound.class, new Intent(Intent.ACTION_MAIN)
                .setClass(app, MotoSound.class)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        AppHost.idle(100);
        return intro;
    }

    /**
     * Returns the drawable resource each indicator dot's background was created from. The first
     * test reads vp_circle_black_dull as the current page and vp_circle_grey as another page.
     */
    private static int dot(IntroActivity intro, int index) {
        ViewGroup dots = (ViewGroup) intro.findViewById(R.id.panel_id);
        return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    /**
     * Traces the whole intro: two dots with the first marked and no left arrow. The right arrow
     * moves to page 1, where the arrow gives way to the text command. The left arrow goes back. A
     * direct page change to the last page shows the text command again. The text command marks the
     * intro viewed and opens the main screen.
     */
    @Test
    public void theIntroPagesThroughTwoPagesAndItsTextCommandOpensTheMainScreen() {
        IntroActivity intro = intro();
        assertEquals(2, ((ViewGroup) intro.findViewById(R.id.panel_id)).getChildCount());
        assertEquals(R.drawable.vp_circle_black_dull, dot(intro, 0));
        assertEquals(R.drawable.vp_circle_grey, dot(intro, 1));
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.cmdLeft).getVisibility());

        intro.findViewById(R.id.cmdRight).performClick();
        // The long idle lets the pager finish changing page before the current item and dots are
        // read.
        AppHost.idle(1000);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.vp_circle_black_dull, dot(intro, 1));
        assertEquals(View.GONE, intro.findViewById(R.id.cmdRight).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.cmdRightText).getVisibility());

        intro.findViewById(R.id.cmdLeft).performClick();
        AppHost.idle(1000);
        assertEquals(0, pager.getCurrentItem());
        // Moving the pager directly, not through the arrows, checks that the text command follows
        // any page change.
        pager.setCurrentItem(1);
        AppHost.idle(1000);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.cmdRightText).getVisibility());

        intro.findViewById(R.id.cmdRightText).performClick();
        assertTrue(Util.isIntroScreenViewed(app));
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MotoSound.class.getName(), next.getComponent().getClassName());
        // Because the intro is now marked viewed, MotoSound stays open and shows its activation
        // switch instead of finishing.
        MotoSound main = Robolectric.buildActivity(MotoSound.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.switch_activation) != null);
    }

    /**
     * Leaving through the toolbar closes the intro but leaves isIntroScreenViewed false.
     */
    @Test
    public void upClosesTheIntroWithoutMarkingIt() {
        IntroActivity intro = intro();
        clickUp(intro);
        assertTrue(intro.isFinishing());
        assertFalse(Util.isIntroScreenViewed(app));
    }

    /**
     * At 320 by 240 dp the first page's content overflows, so its ScrollView can scroll to 40.
     * Native graphics lets the draw below run for real. Trace: scroll to 40, go to page 1 and
     * back, draw the window, and the first page reads 0.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageBeingHiddenScrollsBackToItsTop() {
        IntroActivity intro = intro();
        ScrollView first = (ScrollView) ((ViewPager) intro.findViewById(R.id.pager)).getChildAt(0)
                .findViewById(R.id.scrollLayout);
        first.scrollTo(0, 40);
        assertEquals(40, first.getScrollY());
        intro.findViewById(R.id.cmdRight).performClick();
        AppHost.idle(1000);
        intro.findViewById(R.id.cmdLeft).performClick();
        AppHost.idle(1000);
        // The page scrolls as it is drawn again.
        View screen = intro.getWindow().getDecorView();
        // The bitmap matches the decor view's size so the whole window, with the returning page,
        // is drawn.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888)));
        assertEquals(0, first.getScrollY());
    }

    @Test
    @Config(qualifiers = "ar")
    public void pagesFlipForRightToLeftLayouts() {
        IntroActivity intro = intro();
        // With an Arabic locale the layout is right to left, and the pager is turned 180 degrees
        // about its Y axis so its pages run the other way; the delta of 0 demands an exact match.
        assertEquals(180f, intro.findViewById(R.id.pager).getRotationY(), 0f);
    }

    /**
     * Pairs a device through AppHost with its flag set to true and sets its channels. The stereo
     * screen reads and writes the channels field of this same object.
     */
    private MelteviaService.Device connected(MelteviaService service, String address, String name,
            int category, int channels) {
        MelteviaService.Device device = AppHost.paired(service, address, name, category, true);
        device.channels = channels;
        return device;
    }

    /**
     * Two speakers and one earphone are connected, but the list has two rows, so the earphone is
     * left out. Ticking left on the stereo speaker unticks its left side, leaving CHANNEL_RIGHT.
     * Unticking the only ticked side of the left speaker is refused with the hint toast, and both
     * box and channel stay LEFT. After the service disconnects, ticking left again leaves the
     * stored value at RIGHT.
     */
    @Test
    public void stereoConfigurationSetsEachSpeakersChannelsAndKeepsOneTicked() {
        MelteviaService service = AppHost.start(app, true);
        MelteviaService.Device left = connected(service, "00:00:00:00:00:01", "Left speaker",
                MelteviaDevice.CATEGORY_SPEAKER, MelteviaDevice.CHANNEL_LEFT);
        MelteviaService.Device both = connected(service, "00:00:00:00:00:02", "Both speaker",
                MelteviaDevice.CATEGORY_SPEAKER, MelteviaDevice.CHANNEL_STEREO);
        connected(service, "00:00:00:00:00:03", "Earphones", MelteviaDevice.CATEGORY_EARPHONE,
                MelteviaDevice.CHANNEL_STEREO);
        StereoConfigActivity activity = Robolectric.buildActivity(StereoConfigActivity.class)
                .setup().get();
        AppHost.idle(1000);
        ListView rows = (ListView) activity.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getCount());
        View leftRow = rows.getChildAt(0);
        View bothRow = rows.getChildAt(1);
        assertEquals("Left speaker", ((TextView) leftRow.findViewById(R.id.deviceName)).getText());
        CheckBox leftOfLeft = (CheckBox) leftRow.findViewById(R.id.checkbox_left);
        assertTrue(leftOfLeft.isChecked());
        assertFalse(((CheckBox) leftRow.findViewById(R.id.checkbox_right)).isChecked());

        bothRow.findViewById(R.id.checkbox_left).performClick();
        assertEquals(MelteviaDevice.CHANNEL_RIGHT, both.channels);

        leftOfLeft.performClick();
        assertEquals(app.getString(R.string.stereo_setting_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(leftOfLeft.isChecked());
        assertEquals(MelteviaDevice.CHANNEL_LEFT, left.channels);

        // The service goes away: a tick no longer reaches it, and the screen stays.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(AppHost.MELTEVIA);
        bothRow.findViewById(R.id.checkbox_left).performClick();
        assertEquals(MelteviaDevice.CHANNEL_RIGHT, both.channels);

        clickUp(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * Without extras, section 3 shows the Wi-Fi strings. An intent with "hotspot_dialog" set to
     * true switches the same views to the hotspot strings.
     */
    @Test
    public void theWifiScreenShowsItsSectionsAndTheHotspotVariant() {
        WifiIntroActivity wifi = Robolectric.buildActivity(WifiIntroActivity.class).setup().get();
        assertEquals(app.getString(R.string.wifi_intro_subtitle3), text(wifi, R.id.subtitle_3));
        assertEquals(app.getString(R.string.wifi_intro_content3), text(wifi, R.id.content3));
        clickUp(wifi);
        assertTrue(wifi.isFinishing());

        WifiIntroActivity hotspot = Robolectric.buildActivity(WifiIntroActivity.class,
                new Intent(app, WifiIntroActivity.class).putExtra("hotspot_dialog", true))
                .setup().get();
        assertEquals(app.getString(R.string.hotspot_intro_subtitle3), text(hotspot, R.id.subtitle_3));
        assertEquals(app.getString(R.string.hotspot_intro_content3), text(hotspot, R.id.content3));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Expects version_label formatted with "1.0".
        assertEquals(app.getString(R.string.version_label, "1.0"), text(about, R.id.about_version));
        clickUp(about);
        assertTrue(about.isFinishing());
    }
}
