// Stands in for the lock screen's AIDL interface INavilLockScreenService, which the keyguard of
// the phone's system image serves (action com.android.internal.policy.impl.keyguard.NavilLockScreenService).
// Written in the shape aidl generates, with the methods the launcher calls.
package com.android.internal.policy.impl.keyguard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INavilLockScreenService extends IInterface {

    public static abstract class Stub extends Binder implements INavilLockScreenService {

        private static final String DESCRIPTOR = "com.android.internal.policy.impl.keyguard.INavilLockScreenService";

        static final int TRANSACTION_lockNow = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_actionMove = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_actionUp = (IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements INavilLockScreenService {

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

            public void lockNow() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_lockNow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void actionMove(float distanceY) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloat(distanceY);
                    mRemote.transact(Stub.TRANSACTION_actionMove, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void actionUp(int velocityY) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(velocityY);
                    mRemote.transact(Stub.TRANSACTION_actionUp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INavilLockScreenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INavilLockScreenService) {
                return (INavilLockScreenService) iin;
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
                case TRANSACTION_lockNow: {
                    data.enforceInterface(DESCRIPTOR);
                    this.lockNow();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_actionMove: {
                    data.enforceInterface(DESCRIPTOR);
                    float _arg0 = data.readFloat();
                    this.actionMove(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_actionUp: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.actionUp(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /** Shows the lock screen, which then follows the finger down. */
    public void lockNow() throws RemoteException;

    /** Total downward distance in pixels of the finger since it went down. */
    public void actionMove(float distanceY) throws RemoteException;

    /** Vertical velocity in pixels per second when the finger is lifted. */
    public void actionUp(int velocityY) throws RemoteException;
}
