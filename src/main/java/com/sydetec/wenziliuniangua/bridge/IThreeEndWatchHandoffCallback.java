/*
 * Defines the Binder callback with one call, onResult, which carries a response that may be null.
 * The Proxy writes the interface token, a 1 or 0 marker and the response, then waits for the
 * reply. The Stub checks the token, rebuilds the response, calls onResult and writes a
 * no-exception status. asInterface picks the local Stub or a Proxy.
 */
package com.sydetec.wenziliuniangua.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the A483 bridge reports a handoff result (written by hand in the
 * shape the aidl tool gives, contract "callback:onResult").
 */
public interface IThreeEndWatchHandoffCallback extends IInterface {
    String DESCRIPTOR = "com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffCallback";
    /**
     * The only call code; the Stub passes every other code to Binder.
     */
    int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

    void onResult(ThreeEndWatchHandoffResponse response) throws RemoteException;

    abstract class Stub extends Binder implements IThreeEndWatchHandoffCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * For a binder from this process the Stub itself is returned, so onResult then runs
         * directly on the caller's thread without parcelling.
         */
        public static IThreeEndWatchHandoffCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IThreeEndWatchHandoffCallback) return (IThreeEndWatchHandoffCallback) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_onResult) return super.onTransact(code, data, reply, flags);
            // Throws when the token is not DESCRIPTOR, before any data is read.
            data.enforceInterface(DESCRIPTOR);
            // A null result is sent as a 0 marker, as the aidl tool does for typed objects.
            ThreeEndWatchHandoffResponse response = data.readInt() != 0
                    ? ThreeEndWatchHandoffResponse.CREATOR.createFromParcel(data)
                    : null;
            onResult(response);
            // reply is null for a one-way transaction; this Proxy sends with flags 0, so it always
            // gets one.
            if (reply != null) reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IThreeEndWatchHandoffCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(ThreeEndWatchHandoffResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Synchronous: the reporting side waits until the receiver's onResult has
                    // returned.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
