/*
 * Drives a quick settings tile whose icon mirrors a state that it reads through Util and receives
 * by broadcast. While the tile is listening, a receiver registered in onStartListening and removed
 * in onStopListening stores each state change, updates a summary value and redraws the icon. The
 * first draw uses the state from Util, or is forced to off while the system is still booting. A
 * tap opens the intro screen until it has been viewed. After that, a tap made while the state is
 * on or off broadcasts a switch request.
 */
package com.motorola.motosound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.motorola.motosound.introscreen.IntroActivity;
import com.meltevia.shared.MelteviaStaticValue;

/**
 * Quick settings tile for the Meltevia adapter state: 10 off, 11 turning on, 12 on, 13 turning off.
 */
public class MotoSoundTileService extends TileService {

    private static final String TAG = "TILEService";

    /**
     * Non-null only between onStartListening and onStopListening. unregisterBroadcast sets it back
     * to null, so a second stop does not unregister twice.
     */
    private MelteviaBroadcastReceiver mMelteviaReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTileAdded() {
        Log.d(TAG, "onTileAdded: ");
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        Log.d(TAG, "onTileRemoved: ");
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening: ");
        super.onStartListening();

        // The receiver is registered before the state is read, so a change that arrives after the
        // read is still delivered and redraws the tile.
        registerBroadcast();

        int state;
        if (Util.isSystemBooting(this)) {
            // system is booting now, set icon to off and init summary to off
            Log.d(TAG, "onStartListening(): before boot completed");
            state = MelteviaStaticValue.STATE_OFF;
            // -1 is the summary value the receiver also sends for any state other than on.
            Util.onSummaryChanged(this, -1);
        } else {
            Log.d(TAG, "onStartListening(): after boot completed");
            state = Util.getMBAEnabledState(this);
        }
        refreshTile(state);
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening: ");
        super.onStopListening();

        unregisterBroadcast();
    }

    @Override
    public void onClick() {
        Log.d(TAG, "enter onClick()");
        super.onClick();

        // Until the intro screen has been viewed, a tap never sends a switch request.
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the quick settings panel so that the opened
        // activity can be seen.
        if (!Util.isIntroScreenViewed(getApplicationContext())) {
            // before the intro screen is viewed, show it first
            Intent intentOpenKeyguard = new Intent(getApplicationContext(), IntroActivity.class);
            // Started from a service, so it needs a task of its own.
            intentOpenKeyguard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentOpenKeyguard);
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } else {
            int state = Util.getMBAEnabledState(this);
            // 10: off, 12: on
            if (MelteviaStaticValue.STATE_OFF != state && MelteviaStaticValue.STATE_ON != state) {
                // A tap during turning on or turning off is dropped, so a second request is not
                // sent in the middle of a transition.
                Log.d(TAG, "onClick(): in transition state, ignore");
            } else {
                // click happened when meltevia service is in stable state: ON or OFF
                Intent intent = new Intent(Consts.ACTION_QUICK_SETTINGS_SWITCH);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Consts.INTENT_ACTION_MOTOSOUND_EXTRA, Consts.INTENT_ACTION_VALUE_MOTOSOUND_EXTRA);
                sendBroadcast(intent);
                // 0 matches none of the listed states, so the tile shows the off icon until the
                // next state broadcast redraws it.
                refreshTile(0);
            }
        }
    }

    private void registerBroadcast() {
        Log.d(TAG, "enter registerBroadcast()");
        mMelteviaReceiver = new MelteviaBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MelteviaStaticValue.ACTION_STATE_CHANGED);
        registerReceiver(mMelteviaReceiver, intentFilter);
    }

    private void unregisterBroadcast() {
        Log.d(TAG, "enter unregisterBroadcast");
        if (null != mMelteviaReceiver) {
            unregisterReceiver(mMelteviaReceiver);
            mMelteviaReceiver = null;
        }
    }

    /**
     * The tile state is always set to ACTIVE, so only the icon shows the state. Both transitions
     * get animated drawables, and any value not listed falls to the off icon.
     */
    private void refreshTile(int state) {
        Log.d(TAG, "refreshTile(): state = " + state);

        Icon icon;

        switch (state) {
            case MelteviaStaticValue.STATE_TURNING_ON:
                Log.d(TAG, "refreshTile(): mba turning on");
                icon = Icon.createWithResource(this, R.drawable.animated_tile_turning_on);
                break;
            case MelteviaStaticValue.STATE_ON:
                Log.d(TAG, "refreshTile(): mba on");
                icon = Icon.createWithResource(this, R.mipmap.q_set_on);
                break;
            case MelteviaStaticValue.STATE_TURNING_OFF:
                Log.d(TAG, "refreshTile(): mba turning off");
                icon = Icon.createWithResource(this, R.drawable.animated_tile_turning_off);
                break;
            default:
                Log.d(TAG, "refreshTile(): mba off");
                icon = Icon.createWithResource(this, R.mipmap.q_set_off);
        }

        Tile tile = getQsTile();
        tile.setIcon(icon);
        tile.setState(Tile.STATE_ACTIVE);
        tile.updateTile();
    }

    private class MelteviaBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "enter onReceive()");
            try {
                // A broadcast without the extra is read as off. If a Util call throws, the
                // exception is printed and the remaining steps, including the redraw, are skipped.
                int state = intent.getIntExtra(MelteviaStaticValue.EXTRA_STATE, MelteviaStaticValue.STATE_OFF);
                // Persist state
                Util.onMelteviaStateChanged(context, state);

                // Update matrix summary
                Util.onSummaryChanged(context, MelteviaStaticValue.STATE_ON == state ? 0 : -1);

                // Show tile
                refreshTile(state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
