/*
 * Runs the app's launcher activity under Robolectric as a console tool, not an assertion test. It
 * starts the host and seeds devices from system properties, then follows each activity the app
 * starts in turn until none is pending. With -Daudio=on it also switches audio on. Finally it
 * prints the visible texts of the last activity's window and renders that window to a PNG file.
 */
package com.motorola.motosound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): runs the app in Robolectric as its users start it, with the device
 * feature declared and the stand-in audio service bound, prints the texts the screen shows and
 * writes a PNG of it. Options: -Ddevices="address,name[,speaker|earphone][,hfp];..." puts
 * devices in range; -Dintro=viewed starts past the intro; -Daudio=on then taps the main switch
 * and accepts the notice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MotoSoundStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The second argument is true only when -Dintro is exactly "viewed". The returned service
        // is the handle used below to put devices in range.
        MelteviaService service = AppHost.start(app, "viewed".equals(System.getProperty("intro")));
        // With no property, splitting "" gives one empty spec, which has fewer than two fields and
        // is skipped, so no device is added.
        for (String spec : System.getProperty("devices", "").split(";")) {
            String[] f = spec.split(",");
            if (f.length >= 2) {
                // Category and hfp are matched as substrings anywhere in the spec, not by field
                // position: "aa,Hall,earphone,hfp" gives an earphone with hfp, and any spec
                // lacking ",earphone" becomes a speaker.
                service.addDevice(f[0].trim(), f[1].trim(), spec.contains(",earphone")
                        ? MelteviaDevice.CATEGORY_EARPHONE : MelteviaDevice.CATEGORY_SPEAKER,
                        spec.contains(",hfp"));
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MotoSound.class);
        Activity activity = null;
        // Any built activity may start another, such as the intro. The loop keeps building the
        // next started intent, so activity ends as the last one shown; it runs at least once
        // because the launcher intent is never null.
        while (intent != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            // Idling first lets work posted during setup run, so a delayed start is still caught
            // by getNextStartedActivity.
            AppHost.idle(500);
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (activity.isFinishing()) {
            System.out.println("The app closed.");
            return;
        }
        if ("on".equals(System.getProperty("audio"))) {
            activity.findViewById(R.id.switch_activation).performClick();
            // The click may show no dialog, or the latest one may be a stale dialog already
            // closed, hence both checks before accepting.
            AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (notice != null && notice.isShowing()) {
                notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // Waits past the service's discovery window so any devices it finds are on screen
            // before the capture.
            AppHost.idle(MelteviaService.DISCOVERY_MS + 1000);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/motosound-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order, so output follows layout order; a hidden or fully
     * off-screen view is skipped together with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A bare switch with no label prints as [x] or [ ] by its checked state. A labelled
        // CompoundButton is also a TextView, so it falls to the next branch and prints its text.
        if (view instanceof CompoundButton && ((CompoundButton) view).getText().length() == 0) {
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
