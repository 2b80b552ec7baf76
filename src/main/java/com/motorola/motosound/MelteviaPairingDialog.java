/*
 * Shows the prompt for one pairing request with a MelteviaDevice and sends the user's answer back.
 * A caller passes the service, device, request type and passkey to showDialog, which stores them
 * and shows the fragment. onCreateDialog then picks one of four builders by the stored type. Their
 * buttons answer through sspReply on the device, or through setDevicePin on the service for a PIN
 * request; the consent dialog's cancel only closes. From attach to detach, a receiver watches
 * bond-state broadcasts and closes the dialog once bonding ends or succeeds.
 */
package com.motorola.motosound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.motorola.motosound.external.Consts;
import com.motorola.motosound.external.Util;
import com.meltevia.shared.IMeltevia;
import com.meltevia.shared.MelteviaDevice;

public class MelteviaPairingDialog extends DialogFragment {

    /**
     * Tag under which show() adds this fragment to the FragmentManager.
     */
    private static final String PAIRING_DIALOG_TAG = "MotoSoundPair";

    private static String TAG = MelteviaPairingDialog.class.getSimpleName();

    /**
     * Dialog last built by onCreateDialog; a type that matches no case leaves it holding whatever
     * it held before, which is null on first use.
     */
    private Dialog mDialog;
    /**
     * Set in onAttach and used for strings, the device name and unregistering the receiver, so it
     * is only valid from attach onward.
     */
    private Context mContext;

    /**
     * Pairing variant from showDialog, -1 until then; it is also passed back unchanged as the
     * variant in every sspReply.
     */
    private int mType = -1;
    private IMeltevia mMelteviaService;
    private MelteviaDevice mDevice;
    /**
     * Passkey from the request; only the confirm and consent dialogs send it back, while the entry
     * and PIN dialogs use what the user types.
     */
    private int mPassKey;

    /**
     * Retaining the instance keeps the request fields when the activity is recreated, so
     * onCreateDialog can rebuild the same prompt from them.
     */
    public MelteviaPairingDialog() {
        setRetainInstance(true);
    }

   @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: enter" );
       Dialog dialog = getDialog();
       // keeps a retained dialog from being dismissed when its view is destroyed
       if (dialog != null && getRetainInstance())
           dialog.setDismissMessage(null);
       super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach and uses the same context it was registered on.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        mContext = context;

        // Registered on each attach and removed in onDetach, so bond changes are only handled
        // while the fragment is attached.
        context.registerReceiver(mReceiver,
                new IntentFilter(MelteviaDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * False before any dialog has been created.
     */
    public boolean isShowing() {
        return getDialog() != null ? getDialog().isShowing() : false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d(TAG, "onCreateDialog: " + mType);

        // Confirmation and notification share one yes/no dialog, entry asks for a number, consent
        // asks yes/no, and the PIN variant asks for a PIN.
        switch (mType) {

            case MelteviaDevice.BT_SSP_VARIANT_PASSKEY_CONFIRMATION:
            case MelteviaDevice.BT_SSP_VARIANT_PASSKEY_NOTIFICATION:
                mDialog = createConfirmDialog();
                break;

            case MelteviaDevice.BT_SSP_VARIANT_PASSKEY_ENTRY:
                mDialog = createEntryDialog();
                break;

            case MelteviaDevice.BT_SSP_VARIANT_CONSENT:
                mDialog = createConsentDialog();
                break;

            case Consts.BT_PIN_REQUEST_VARIANT:
                mDialog = createPINDialog();
                break;

            // Any other type builds nothing new and returns the earlier mDialog.
            default:
                Log.d(TAG, "showDialog: ");
                break;
        }

        return mDialog;
    }

    /**
     * The request must be stored before show(), because onCreateDialog runs afterwards and reads
     * only these fields.
     */
    public void showDialog(IMeltevia service, MelteviaDevice device, int type, int passkey, FragmentManager fragmentManager) {
        Log.d(TAG, "showDialog: " + type);

        mType = type;
        mMelteviaService = service;
        mDevice = device;
        mPassKey = passkey;

        show(fragmentManager, PAIRING_DIALOG_TAG);
    }

    private Dialog createPINDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Uses the same pin_confirm layout as the entry dialog; its R.id.pin field is read when OK
        // is tapped.
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.pin_confirm, null);

        // The title format gets the device name from Util.getDeviceName as its only argument.
        String title = String.format(getResources().getString(R.string.pair_dialog_title), Util.getDeviceName(mContext, mDevice));
        builder.setTitle(title);
        builder.setMessage(mContext.getString(R.string.pair_dialog_msg));
        builder.setView(layout);
        builder.setCancelable(true);

        // An AlertDialog closes itself when a button is clicked, so OK needs no dismiss call.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: ");

                try {
                    EditText editText = (EditText) layout.findViewById(R.id.pin);
                    // throws if the entered pin is not numeric
                    Integer.valueOf(editText.getText().toString());

                    // The text is converted, not the parsed number, so "0012" passes the numeric
                    // check and keeps its leading zeros. A PIN that is not numeric refuses the
                    // pairing, as cancel does, so it does not stay pending.
                    mMelteviaService.setDevicePin(mDevice, Util.convertPinToBytes(editText.getText().toString()));

                } catch (Exception e) {
                    Log.e(TAG, "onClick: ", e);
                    mDevice.sspReply(mType, false, 0);
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: cancel ");
                // Sends an explicit refusal before closing, as every cancel button here does
                // except the consent one.
                mDevice.sspReply(mType, false, 0);
                MelteviaPairingDialog.this.dismiss();

            }
        });

        return builder.create();

    }

    /**
     * Asks for a numeric passkey and answers with sspReply; the stored mPassKey is not used here.
     */
    private Dialog createEntryDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.pin_confirm, null);

        String title = String.format(getResources().getString(R.string.pair_dialog_title), Util.getDeviceName(mContext, mDevice));
        builder.setTitle(title);
        builder.setMessage(mContext.getString(R.string.pair_dialog_msg));
        builder.setView(layout);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: ");

                try {
                    EditText editText = (EditText) layout.findViewById(R.id.pin);
                    // Empty text, non-digits or values beyond int range throw here and refuse the
                    // pairing, as cancel does. Leading zeros are lost: "0123" becomes 123.
                    int passKey = Integer.valueOf(editText.getText().toString());

                    mDevice.sspReply(mType, true, passKey);

                } catch (Exception e) {
                    Log.e(TAG, "onClick: ", e);
                    mDevice.sspReply(mType, false, 0);
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: cancel ");
                mDevice.sspReply(mType, false, 0);
                MelteviaPairingDialog.this.dismiss();

            }
        });

        return builder.create();
    }

    /**
     * Yes/no dialog with a title only; OK accepts with the stored mPassKey, and cancel refuses
     * with passkey 0.
     */
    private Dialog createConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = String.format(getResources().getString(R.string.pair_dialog_title), Util.getDeviceName(mContext, mDevice));
        builder.setTitle(title);
        builder.setCancelable(true);


        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: ");

                try {
                    // A failing reply is only logged; the dialog still closes, as it does after
                    // any button click.
                    mDevice.sspReply(mType, true, mPassKey);
                } catch (Exception e) {
                    Log.e(TAG, "onClick: ", e);
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: cancel ");
                mDevice.sspReply(mType, false, 0);
                MelteviaPairingDialog.this.dismiss();

            }
        });

        return builder.create();
    }

    /**
     * Same as createConfirmDialog except that cancel sends no reply and only closes the dialog.
     */
    private Dialog createConsentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = String.format(getResources().getString(R.string.pair_dialog_title), Util.getDeviceName(mContext, mDevice));
        builder.setTitle(title);
        builder.setCancelable(true);


        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: ");

                try {
                    mDevice.sspReply(mType, true, mPassKey);
                } catch (Exception e) {
                    Log.e(TAG, "onClick: ", e);
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "onClick: cancel ");
                dismiss();
            }
        });

        return builder.create();
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive: " + intent.getAction());

            if (intent.getAction().equals(MelteviaDevice.ACTION_BOND_STATE_CHANGED)) {
                try {
                    // Only BOND_NONE and BOND_BONDED close the dialog; any other value, such as
                    // bonding in progress, leaves it open.
                    final int state = intent.getIntExtra(MelteviaDevice.EXTRA_BOND_STATE, -1);
                    // close the dialog once bonding has finished or failed
                    if ((state == MelteviaDevice.BOND_NONE || state == MelteviaDevice.BOND_BONDED)
                            && getDialog() != null) {

                        getDialog().dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

}
