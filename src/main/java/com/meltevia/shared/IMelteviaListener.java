/*
 * Carries a single state-change callback across Binder as a one-way call. A sender gets a Proxy
 * from asInterface, which writes the descriptor token and the int state into a parcel. The
 * receiving Stub checks that token in onTransact and passes the int to onStateChanged.
 */
package com.meltevia.shared;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMelteviaListener extends IInterface {
    public abstract void onStateChanged(int state) throws RemoteException;

    public static abstract class Stub extends Binder implements IMelteviaListener {
        /**
         * Both sides must use this same string: Proxy writes it as the interface token, onTransact
         * checks it, and asInterface looks up local objects by it.
         */
        private static final String DESCRIPTOR = "com.meltevia.shared.IMelteviaListener";

        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMelteviaListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls reach the object
            // directly with no parceling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IMelteviaListener)) {
                return (IMelteviaListener)iin;
            }
            return new IMelteviaListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onStateChanged: {
                    // Throws SecurityException if the token differs, so a parcel meant for another
                    // interface is rejected before its int is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    onStateChanged(_arg0);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMelteviaListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // FLAG_ONEWAY returns without waiting for the receiver, so there is no reply
                    // parcel and onTransact writes nothing back for this call.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
