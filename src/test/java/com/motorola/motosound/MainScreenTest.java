package com.motorola.motosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MelteviaService service;
    private MotoSound activity;

    @Before
    public void setUp() {
        service = AppHost.start(app, true);
        service.addDevice("00:11:22:33:44:55", "Kitchen speaker", MelteviaDevice.CATEGORY_SPEAKER, false);
        activity = Robolectric.buildActivity(MotoSound.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MotoSound.class)).setup().get();
        AppHost.idle(100);
    }

    private void switchOnWithTheNotice() {
        activity.findViewById(R.id.switch_activation).performClick();
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(5000);
    }

    @Test
    public void switchingOnListsADeviceInRange() {
        switchOnWithTheNotice();
        assertTrue(service.isEnabled());
        RecyclerView available = (RecyclerView) activity.findViewById(R.id.list_available);
        assertEquals(1, available.getAdapter().getItemCount());
        TextView name = (TextView) available.getChildAt(0).findViewById(R.id.item_device_name);
        assertEquals("Kitchen speaker", name.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_lists_viewer).getVisibility());
    }
}
