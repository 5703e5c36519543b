/*
 * Defines a Binder interface with a single call, onScreenLockMove, that carries one float progress
 * value between processes. Stub.asInterface returns the local object for a same-process binder and
 * otherwise wraps it in a Proxy. The Proxy writes the descriptor token and then the float into a
 * Parcel. On the receiving side, onTransact checks the token, reads the float in that same order
 * and calls the implementation.
 */
package com.android.internal.policy.impl.keyguard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INavilLauncherService extends IInterface {

    public static abstract class Stub extends Binder implements INavilLauncherService {

        /**
         * Both sides must use this same string: it is the token written by the Proxy and checked
         * by enforceInterface, and the key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.android.internal.policy.impl.keyguard.INavilLauncherService";

        static final int TRANSACTION_onScreenLockMove = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements INavilLauncherService {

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

            public void onScreenLockMove(float progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloat(progress);
                    // Flag 0 makes this a blocking two-way call, so the caller waits for the
                    // remote reply.
                    mRemote.transact(Stub.TRANSACTION_onScreenLockMove, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply, so remote
                    // failures surface to the caller.
                    _reply.readException();
                } finally {
                    // The parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object, so
            // same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INavilLauncherService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INavilLauncherService) {
                return (INavilLauncherService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onScreenLockMove: {
                    // A parcel whose leading token does not match DESCRIPTOR is rejected before
                    // the float is read.
                    data.enforceInterface(DESCRIPTOR);
                    float _arg0 = data.readFloat();
                    this.onScreenLockMove(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    public void onScreenLockMove(float progress) throws RemoteException;
}
