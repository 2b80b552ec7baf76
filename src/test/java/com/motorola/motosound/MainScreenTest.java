/*
 * Drives the main screen end to end against a MelteviaService object in the same process, bound to
 * the audio service's component. It covers the activation switch and its notice, the hand-off from
 * classic Bluetooth, discovery and refresh, pairing prompts, the connect limits, row taps, the
 * settings dialog, calibration, the menu, configuration changes and clearing a notification. Each
 * test starts a fresh host with the intro viewed and one unpaired kitchen speaker. Most steps then
 * run the main looper for a fixed time, so that the service's delayed state changes and callbacks
 * land before the assertions. Dialogs are reached either as the latest AlertDialog or through
 * their fragment tags.
 */
package com.motorola.motosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.widget.EditText;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Switch;
import android.widget.TextView;

import com.meltevia.service.MelteviaService;
import com.meltevia.shared.MelteviaDevice;
import com.meltevia.shared.MelteviaStaticValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The two addresses differ only in the last byte. KITCHEN is added unpaired in setUp; DEN
     * exists only where a test adds it.
     */
    static final String KITCHEN = "00:11:22:33:44:55";
    static final String DEN = "00:11:22:33:44:66";

    private final Application app = RuntimeEnvironment.getApplication();
    private MelteviaService service;
    private ActivityController<MotoSound> controller;
    private MotoSound activity;

    @Before
    public void setUp() {
        service = AppHost.start(app, true);
        service.addDevice(KITCHEN, "Kitchen speaker", MelteviaDevice.CATEGORY_SPEAKER, false);
    }

    /**
     * setup takes the activity through create, start and resume; the short idle lets work posted
     * to the main looper run before the test reads any views.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MotoSound.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MotoSound.class)).setup();
        activity = controller.get();
        AppHost.idle(100);
    }

    private AlertDialog latestDialog() {
        // ShadowAlertDialog remembers the most recently shown AlertDialog; after
        // ShadowAlertDialog.reset this returns null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void tapSwitch() {
        activity.findViewById(R.id.switch_activation).performClick();
        AppHost.idle(100);
    }

    /**
     * The first tap on the switch shows a notice. Accepting it and idling DISCOVERY_MS plus a
     * second covers the enable and one whole discovery run.
     */
    private void switchOnWithTheNotice() {
        tapSwitch();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(MelteviaService.DISCOVERY_MS + 1000);
    }

    private RecyclerView list(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * Reads a laid-out child of the list, so the row must be on screen.
     */
    private String rowName(int listId, int row) {
        return ((TextView) list(listId).getChildAt(row).findViewById(R.id.item_device_name))
                .getText().toString();
    }

    private boolean switchChecked() {
        return ((Switch) activity.findViewById(R.id.switch_activation)).isChecked();
    }

    @Test
    public void switchingOnListsADeviceInRange() {
        launch();
        switchOnWithTheNotice();
        assertTrue(service.isEnabled());
        // After discovery, the unpaired kitchen speaker is the single row of the available list.
        assertEquals(1, list(R.id.list_available).getAdapter().getItemCount());
        assertEquals("Kitchen speaker", rowName(R.id.list_available, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_lists_viewer).getVisibility());
        assertEquals(app.getString(R.string.activation_on),
                ((TextView) activity.findViewById(R.id.text_activation)).getText().toString());
    }

    @Test
    public void dontShowAgainSkipsTheNoticeAndCancelOrBackLeavesTheSwitchOff() {
        launch();
        tapSwitch();
        // Both the negative button and cancelling the dialog must leave the switch unchecked and
        // the service off.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        assertFalse(switchChecked());
        tapSwitch();
        latestDialog().cancel();
        AppHost.idle(100);
        assertFalse(switchChecked());
        assertFalse(service.isEnabled());

        tapSwitch();
        AlertDialog notice = latestDialog();
        ((CheckBox) notice.findViewById(R.id.show_again)).setChecked(true);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        tapSwitch();
        AppHost.idle(1000);
        assertFalse(service.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.devices_lists_viewer).getVisibility());
        // Clearing the remembered dialog lets the null check prove that no new notice was shown.
        ShadowAlertDialog.reset();
        tapSwitch();
        AppHost.idle(1000);
        assertNull(latestDialog());
        assertTrue(service.isEnabled());
    }

    @Test
    public void classicBluetoothIsTurnedOffFirstAndBackOnAfterAnIntendedDisable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Classic Bluetooth starts on. The screen turns it off first, and the service comes on
        // only after the broadcast that reports the adapter off.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        launch();
        switchOnWithTheNotice();
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertFalse(service.isEnabled());
        // Android reports classic Bluetooth off.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.idle(1000);
        assertTrue(service.isEnabled());
        assertTrue(switchChecked());

        // Switching off after that stops the service and turns classic Bluetooth back on.
        tapSwitch();
        AppHost.idle(1000);
        assertFalse(service.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.devices_lists_viewer).getVisibility());
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }

    private MenuItem menuItem(int id) {
        // invalidateOptionsMenu rebuilds the menu, so its enabled state, visibility and titles are
        // read fresh after the idle.
        activity.invalidateOptionsMenu();
        AppHost.idle(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) {
        // Calls the activity's handler directly with the toolbar item, as a tap would.
        activity.onOptionsItemSelected(menuItem(id));
        AppHost.idle(MelteviaService.DISCOVERY_MS + 1000);
    }

    @Test
    public void refreshListsEveryUnpairedDeviceInRangeButCarKits() {
        // Four devices are set up: one paired; one unpaired whose address starts F0:27:65; one
        // named with Car; and the kitchen speaker. Only the kitchen speaker and the later patio
        // speaker should reach the available list, and the paired one goes to the paired list.
        service.addDevice(DEN, "Den speaker", MelteviaDevice.CATEGORY_SPEAKER, false).bond =
                MelteviaDevice.BOND_BONDED;
        service.addDevice("F0:27:65:00:00:01", "Hands free", MelteviaDevice.CATEGORY_SPEAKER, false);
        service.addDevice("00:11:22:33:44:77", "My Car Multi-Media", MelteviaDevice.CATEGORY_SPEAKER,
                false);
        launch();
        switchOnWithTheNotice();
        // Added after the first discovery, so only the refresh icon's new discovery can find it.
        service.addDevice("00:11:22:33:44:88", "Patio speaker", MelteviaDevice.CATEGORY_SPEAKER, false);
        activity.findViewById(R.id.refresh_icon).performClick();
        AppHost.idle(MelteviaService.DISCOVERY_MS + 1000);
        assertEquals(2, list(R.id.list_available).getAdapter().getItemCount());
        assertEquals("Kitchen speaker", rowName(R.id.list_available, 0));
        assertEquals("Patio speaker", rowName(R.id.list_available, 1));
        assertEquals("Den speaker", rowName(R.id.list_paired, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.no_device_tv).getVisibility());
    }

    @Test
    public void theMenuRefreshRestartsADiscoveryAndShowsNoDevicesWhenNoneIsFound() {
        // The only device is paired, so discovery has nothing to list and the no-devices text
        // shows.
        service.device(KITCHEN).bond = MelteviaDevice.BOND_BONDED;
        launch();
        switchOnWithTheNotice();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_tv).getVisibility());
        // While a discovery started from the service side runs, the refresh item reads searching
        // and is disabled.
        service.startDiscovery();
        AppHost.idle(100);
        MenuItem refresh = menuItem(R.id.refresh);
        assertEquals(app.getString(R.string.searching), refresh.getTitle().toString());
        assertFalse(refresh.isEnabled());
        // The handler is called directly even though the item is disabled; the test then expects
        // discovery to be running with the progress bar shown.
        activity.onOptionsItemSelected(refresh);
        AppHost.idle(100);
        assertTrue(service.isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanning_progress).getVisibility());
        // Once discovery ends with nothing new, the no-devices text and the refresh icon show
        // again.
        AppHost.idle(MelteviaService.DISCOVERY_MS + 1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_tv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_icon).getVisibility());
    }

    private void tapAvailable(int row) {
        list(R.id.list_available).getChildAt(row).performClick();
        AppHost.idle(100);
    }

    private String rowStatus(int listId, int row) {
        return ((TextView) list(listId).getChildAt(row).findViewById(R.id.item_device_status))
                .getText().toString();
    }

    @Test
    public void tappingAnAvailableDevicePairsAndConnectsIt() {
        launch();
        switchOnWithTheNotice();
        // Tapping a device that has no PIN or passkey pairs and connects it, moving it from the
        // available list to the paired list with the connected status.
        tapAvailable(0);
        AppHost.idle(1000);
        assertEquals(0, list(R.id.list_available).getAdapter().getItemCount());
        assertEquals("Kitchen speaker", rowName(R.id.list_paired, 0));
        assertEquals(app.getString(R.string.connected), rowStatus(R.id.list_paired, 0));
        assertEquals(1, service.getConnectedDevices().size());
    }

    private AlertDialog pairingPrompt() {
        // The pairing dialog is a fragment under the tag MotoSoundPair; its AlertDialog holds the
        // pin field.
        return (AlertDialog) ((MelteviaPairingDialog) activity.getFragmentManager()
                .findFragmentByTag("MotoSoundPair")).getDialog();
    }

    /**
     * Taps the first available row, types the entry if one is given, and accepts; returns the
     * kitchen speaker's bond state a second later.
     */
    private int pairWith(String entry) {
        tapAvailable(0);
        AlertDialog prompt = pairingPrompt();
        assertTrue(prompt.isShowing());
        if (entry != null) {
            ((EditText) prompt.findViewById(R.id.pin)).setText(entry);
        }
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        return service.device(KITCHEN).bond;
    }

    @Test
    public void aPinPromptSendsTheNumericPinOnly() {
        service.device(KITCHEN).pin = "0012";
        launch();
        switchOnWithTheNotice();
        // The test expects 12ab, which is not all digits, to leave the speaker unbonded, and 0012,
        // the device's PIN, to bond and connect it.
        assertEquals(MelteviaDevice.BOND_NONE, pairWith("12ab"));
        assertEquals(MelteviaDevice.BOND_BONDED, pairWith("0012"));
        assertEquals(MelteviaStaticValue.STATE_CONNECTED, service.device(KITCHEN).connection);
    }

    @Test
    public void aPasskeyEntryPromptSendsTheNumericPasskeyOnly() {
        service.device(KITCHEN).sspVariant = MelteviaDevice.BT_SSP_VARIANT_PASSKEY_ENTRY;
        service.device(KITCHEN).passkey = 123456;
        launch();
        switchOnWithTheNotice();
        // An entry of x leaves the speaker unbonded; the device's passkey, 123456, bonds it.
        assertEquals(MelteviaDevice.BOND_NONE, pairWith("x"));
        assertEquals(MelteviaDevice.BOND_BONDED, pairWith("123456"));
    }

    @Test
    public void confirmNotificationAndConsentPromptsAccept() {
        launch();
        switchOnWithTheNotice();
        // With each of these variants the prompt needs no entry. Accepting bonds the speaker, and
        // removeBond resets it for the next round.
        for (int variant : new int[] {MelteviaDevice.BT_SSP_VARIANT_PASSKEY_CONFIRMATION,
                MelteviaDevice.BT_SSP_VARIANT_PASSKEY_NOTIFICATION,
                MelteviaDevice.BT_SSP_VARIANT_CONSENT}) {
            service.device(KITCHEN).sspVariant = variant;
            service.device(KITCHEN).passkey = 4321;
            assertEquals(MelteviaDevice.BOND_BONDED, pairWith(null));
            service.removeBond(new MelteviaDevice(KITCHEN));
            AppHost.idle(1000);
        }
    }

    @Test
    public void cancellingAPinPromptRefusesThePairing() {
        service.device(KITCHEN).pin = "1234";
        launch();
        switchOnWithTheNotice();
        tapAvailable(0);
        // The negative button on the PIN prompt leaves the speaker unbonded and still in the
        // available list.
        pairingPrompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(1000);
        assertEquals(MelteviaDevice.BOND_NONE, service.device(KITCHEN).bond);
        assertEquals(1, list(R.id.list_available).getAdapter().getItemCount());
    }

    @Test
    public void withFourConnectedTheMaxFourDialogShows() {
        // With four speakers already connected, tapping the kitchen speaker shows the max-four
        // message and the count stays at four.
        AppHost.connectedSpeakers(service, 4);
        launch();
        switchOnWithTheNotice();
        tapAvailable(0);
        assertEquals(app.getString(R.string.max_4_devices_connected),
                shadowOf(latestDialog()).getMessage().toString());
        assertEquals(4, service.getConnectedDevices().size());
    }

    /**
     * 2412 MHz lies inside the limiting band, and one speaker is already connected, so tapping the
     * kitchen speaker raises the Wi-Fi limit dialog.
     */
    private void on24GhzWifiWithOneConnected() {
        AppHost.wifiAt(app, 2412);
        AppHost.paired(service, DEN, "Den speaker", MelteviaDevice.CATEGORY_SPEAKER, true);
        launch();
        switchOnWithTheNotice();
        tapAvailable(0);
    }

    @Test
    public void onTwoPointFourGigahertzWifiTurningWifiOffConnects() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        on24GhzWifiWithOneConnected();
        AlertDialog limit = latestDialog();
        assertEquals(app.getString(R.string.max_1_devices_connected),
                ((TextView) limit.findViewById(R.id.dialog_content)).getText().toString());
        // Accepting turns Wi-Fi off and then connects the tapped speaker, giving two connected
        // devices.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(2, service.getConnectedDevices().size());
    }

    @Test
    public void onTwoPointFourGigahertzWifiLearnMoreOpensTheWifiScreen() {
        on24GhzWifiWithOneConnected();
        // Learn more opens WifiIntroActivity with hotspot_dialog either false or absent.
        latestDialog().findViewById(R.id.learnmore).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiIntroActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("hotspot_dialog", false));
    }

    /** Turns the service on with the given devices paired (and connected), then opens the screen. */
    private void launchOnWith(boolean connect, String... addresses) {
        for (String address : addresses) {
            // Reuses the service's device when it exists; otherwise it adds one named after the
            // last two characters of the address, so 00:11:22:33:44:66 becomes Speaker 66.
            MelteviaService.Device device = service.device(address) != null ? service.device(address)
                    : service.addDevice(address, "Speaker " + address.substring(15),
                            MelteviaDevice.CATEGORY_SPEAKER, false);
            device.bond = MelteviaDevice.BOND_BONDED;
            if (connect) {
                device.connection = MelteviaStaticValue.STATE_CONNECTED;
            }
        }
        // The service is enabled before launch, so the screen opens already on and no switch tap
        // is needed.
        service.enable();
        AppHost.idle(1000);
        launch();
        AppHost.idle(MelteviaService.DISCOVERY_MS + 1000);
    }

    private View pairedRow(int row) {
        return list(R.id.list_paired).getChildAt(row);
    }

    @Test
    public void tappingAPairedRowConnectsOrAsksToDisconnect() {
        launchOnWith(false, KITCHEN);
        // Tapping a disconnected paired row shows connecting at once and connected a second later.
        // Tapping the connected row asks before disconnecting.
        pairedRow(0).performClick();
        AppHost.idle(100);
        assertEquals(app.getString(R.string.connecting), rowStatus(R.id.list_paired, 0));
        AppHost.idle(1000);
        assertEquals(app.getString(R.string.connected), rowStatus(R.id.list_paired, 0));

        pairedRow(0).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        assertEquals(MelteviaStaticValue.STATE_DISCONNECTED, service.device(KITCHEN).connection);
        // After the disconnect, the status line is hidden instead of showing a text.
        assertEquals(View.GONE, pairedRow(0).findViewById(R.id.item_device_status).getVisibility());
    }

    @Test
    public void aConnectedSpeakerOnOneChannelShowsItsBadge() {
        // Set before launch so that the row binds with the right-channel badge.
        service.device(KITCHEN).channels = MelteviaDevice.CHANNEL_RIGHT;
        launchOnWith(true, KITCHEN);
        ImageView badge = (ImageView) pairedRow(0).findViewById(R.id.stereo_icon);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.mipmap.ic_stereo_channel_right_black_16dp,
                shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    private AlertDialog openSettings() {
        pairedRow(0).findViewById(R.id.item_setting).performClick();
        AppHost.idle(100);
        // The settings dialog is a fragment under the tag MotoSoundDialog.
        return (AlertDialog) ((AudioDeviceDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("MotoSoundDialog")).getDialog();
    }

    @Test
    public void theSettingsDialogRenamesAndSetsTheCategory() {
        launchOnWith(true, KITCHEN);
        AlertDialog settings = openSettings();
        EditText name = (EditText) settings.findViewById(R.id.deviceNameET);
        assertEquals("Kitchen speaker", name.getText().toString());
        // The new name goes into the alias, and the radio button sets the category; the row then
        // shows the alias.
        name.setText("Den");
        ((RadioButton) settings.findViewById(R.id.earphone)).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals("Den", service.device(KITCHEN).alias);
        assertEquals(MelteviaDevice.CATEGORY_EARPHONE, service.device(KITCHEN).category);
        assertEquals("Den", rowName(R.id.list_paired, 0));

        settings = openSettings();
        ((EditText) settings.findViewById(R.id.deviceNameET)).setText("");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals(KITCHEN.toUpperCase(), service.device(KITCHEN).alias);
    }

    @Test
    public void theSettingsDialogSetsTheVolumeAndMutesBackToIt() {
        launchOnWith(true, KITCHEN);
        AlertDialog settings = openSettings();
        SeekBar volume = (SeekBar) settings.findViewById(R.id.volumeSB);
        volume.setProgress(70);
        // The test fires onStopTrackingTouch itself, as lifting a finger would, before checking
        // that 70 reached the service.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AppHost.idle(100);
        assertEquals(70, service.device(KITCHEN).volume);

        // Muting sets the bar to 0 but keeps the device's volume at 70, so unmuting brings 70
        // back.
        settings.findViewById(R.id.volumeIB).performClick();
        AppHost.idle(100);
        assertEquals(MelteviaDevice.MUTE_MUTED, service.device(KITCHEN).mute);
        assertEquals(0, volume.getProgress());
        settings.findViewById(R.id.volumeIB).performClick();
        AppHost.idle(100);
        assertEquals(MelteviaDevice.MUTE_NONE, service.device(KITCHEN).mute);
        assertEquals(70, service.device(KITCHEN).volume);
    }

    @Test
    public void theSettingsDialogSurvivesARotationAndIgnoresUpdatesOnceClosed() {
        launchOnWith(true, KITCHEN);
        openSettings().findViewById(R.id.volumeIB).performClick();
        AppHost.idle(100);
        // recreate destroys and rebuilds the activity; the fragment returns under its tag with a
        // new AlertDialog, which must still act on the same device.
        controller.recreate();
        activity = controller.get();
        AppHost.idle(1000);
        AudioDeviceDialogFragment fragment = (AudioDeviceDialogFragment) activity
                .getFragmentManager().findFragmentByTag("MotoSoundDialog");
        AlertDialog settings = (AlertDialog) fragment.getDialog();
        SeekBar volume = (SeekBar) settings.findViewById(R.id.volumeSB);
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AppHost.idle(100);
        // Moving the bar after the rotation unmutes the device as well as setting the volume to
        // 40.
        assertEquals(MelteviaDevice.MUTE_NONE, service.device(KITCHEN).mute);
        assertEquals(40, service.device(KITCHEN).volume);

        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // An update that arrives after the dialog closed must not show it again.
        fragment.updateVolume(new MelteviaDevice(KITCHEN));
        assertFalse(settings.isShowing());
    }

    @Test
    public void forgetRemovesTheRowAndTheDialogClosesWhenTheBondIsGone() {
        launchOnWith(true, KITCHEN, DEN);
        // The negative button in the settings dialog forgets the kitchen speaker, leaving DEN as
        // the single paired row.
        openSettings().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(1000);
        assertEquals(MelteviaDevice.BOND_NONE, service.device(KITCHEN).bond);
        assertEquals(1, list(R.id.list_paired).getAdapter().getItemCount());

        AlertDialog settings = openSettings();
        // Removing DEN's bond on the service side, followed by a pause and resume, must close its
        // open settings dialog.
        service.removeBond(new MelteviaDevice(DEN));
        AppHost.idle(100);
        controller.pause().resume();
        AppHost.idle(100);
        assertFalse(settings.isShowing());
    }

    @Test
    public void theCalibrateIconShowsWithTwoConnectedAndRunsACalibration() {
        launchOnWith(true, KITCHEN);
        // With one connected speaker, the calibrate icon is invisible. The second launchOnWith
        // keeps KITCHEN connected from the first call and adds DEN, giving two connected speakers,
        // and the icon shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.calibrate).getVisibility());
        controller.pause().stop().destroy();
        launchOnWith(true, DEN);
        View calibrate = activity.findViewById(R.id.calibrate);
        assertEquals(View.VISIBLE, calibrate.getVisibility());

        calibrate.performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.calibration_confirm_title), shadowOf(confirm).getTitle());
        ((CheckBox) confirm.findViewById(R.id.skip)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        AlertDialog progress = latestDialog();
        assertEquals(app.getString(R.string.calibration_start_title), shadowOf(progress).getTitle());
        assertEquals(View.VISIBLE, progress.findViewById(R.id.placeholder).getVisibility());
        // After five seconds, both speakers are expected to be calibrated, the progress dialog to
        // be closed and the finish dialog to be showing.
        AppHost.idle(5000);
        assertTrue(service.device(KITCHEN).calibrated && service.device(DEN).calibrated);
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.calibration_finish_title),
                shadowOf(latestDialog()).getTitle());

        // "Don't ask again" was ticked: the next tap starts at once, and Cancel cancels it.
        service.device(KITCHEN).calibrated = false;
        calibrate.performClick();
        AppHost.idle(100);
        progress = latestDialog();
        assertEquals(app.getString(R.string.calibration_start_title), shadowOf(progress).getTitle());
        // Cancel on the progress dialog stops the run: the kitchen speaker stays uncalibrated, and
        // the finish dialog still follows.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(5000);
        assertFalse(service.device(KITCHEN).calibrated);
        assertEquals(app.getString(R.string.calibration_finish_title),
                shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void aSilentRingerBlocksTheCalibration() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_SILENT);
        launchOnWith(true, KITCHEN, DEN);
        activity.findViewById(R.id.calibrate).performClick();
        assertEquals(app.getString(R.string.calibration_dnd_block_msg),
                shadowOf(latestDialog()).getMessage().toString());
        AppHost.idle(5000);
        assertFalse(service.device(KITCHEN).calibrated);
    }

    @Test
    public void theMenuIsDisabledWhileOffAndItsItemsWorkWhileOn() {
        launch();
        // While the service is off, the About item is disabled.
        assertFalse(menuItem(R.id.about).isEnabled());
        controller.pause().stop().destroy();

        // A calibrated, connected speaker makes the stereo item visible and gives reset
        // calibration something to clear; switching the speaker to the earphone category later
        // hides the stereo item.
        service.device(KITCHEN).calibrated = true;
        launchOnWith(true, KITCHEN);
        assertTrue(menuItem(R.id.stereoSystem).isVisible());
        select(R.id.stereoSystem);
        assertEquals(StereoConfigActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        select(R.id.about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The auto-connect title flips from enable to disable once auto-connect is on.
        assertEquals(app.getString(R.string.enable_auto_connect),
                menuItem(R.id.auto_connect).getTitle().toString());
        select(R.id.auto_connect);
        assertTrue(service.autoConnect);
        assertEquals(app.getString(R.string.disable_auto_connect),
                menuItem(R.id.auto_connect).getTitle().toString());
        select(R.id.reset_calibration);
        assertFalse(service.device(KITCHEN).calibrated);

        service.setDeviceCategory(new MelteviaDevice(KITCHEN), MelteviaDevice.CATEGORY_EARPHONE);
        assertFalse(menuItem(R.id.stereoSystem).isVisible());
    }

    @Test
    public void dialogsSurviveAConfigurationChange() {
        launchOnWith(true, KITCHEN);
        // The disconnect dialog opened by this tap must reappear after recreate and still
        // disconnect when it is accepted.
        pairedRow(0).performClick();
        controller.recreate();
        activity = controller.get();
        AppHost.idle(1000);
        AlertDialog disconnect = latestDialog();
        assertTrue(disconnect.isShowing());
        assertEquals(app.getString(R.string.bluetooth_disconnect_title),
                shadowOf(disconnect).getTitle());
        disconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        assertEquals(MelteviaStaticValue.STATE_DISCONNECTED, service.device(KITCHEN).connection);
    }

    @Test
    public void setNowFromTheSecondBluetoothNotificationClearsIt() {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 0, then opens the screen with the clear action and the package extra;
        // the test expects notification 0 to be gone after setup.
        notifications.notify(0, new Notification.Builder(app).setSmallIcon(
                R.drawable.notification_small_icon).build());
        Robolectric.buildActivity(MotoSound.class, new Intent(app, MotoSound.class)
                .setAction("com.motorola.motosound.ACTION_CLEAR_NOTIFICATION_SECOND_BT")
                .putExtra("ACTION_MOTOSOUND_EXTRA", "com.motorola.motosound")).setup();
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
