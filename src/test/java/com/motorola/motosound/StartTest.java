/*
 * Checks what MotoSound does when the launcher opens it, according to whether the device declares
 * its system feature. With the feature on a first run, it starts IntroActivity and finishes.
 * Without the feature, it finishes, shows the install error toast and starts nothing. launch only
 * calls create, so each test sees what onCreate alone did.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.motorola.motosound.introscreen.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MotoSound launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MotoSound.class);
        return Robolectric.buildActivity(MotoSound.class, launcher).create().get();
    }

    @Test
    public void firstRunOpensTheIntro() {
        // Declares the system feature that MotoSound checks before it will run.
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.software.motosound", true);
        MotoSound activity = launch();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheDeviceFeatureTheAppRefuses() {
        MotoSound activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.install_error_msg), ShadowToast.getTextOfLatestToast());
        // A null next activity proves the refusal starts no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
