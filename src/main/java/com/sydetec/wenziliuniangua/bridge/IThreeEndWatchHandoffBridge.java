/*
 * Defines a Binder interface with two calls, each sending a parcelable request and a callback
 * binder, plus the Stub and Proxy that carry them between processes. A caller gets a Proxy from
 * asInterface. Its call method writes the interface token, a 1 or 0 marker, the request and the
 * callback binder. The Stub's onTransact reads them back in that order and hands them to execute
 * or cancel. The reply carries only exception status, so results come back through the callback.
 */
package com.sydetec.wenziliuniangua.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the A483 watch handoff service (written by hand in the shape the aidl tool
 * gives, contract "service:execute,cancel").
 */
public interface IThreeEndWatchHandoffBridge extends IInterface {
    /**
     * Both ends must agree on this value: it is the token the Proxy writes, the one
     * enforceInterface checks and the key attachInterface registers.
     */
    String DESCRIPTOR = "com.sydetec.wenziliuniangua.bridge.IThreeEndWatchHandoffBridge";
    int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * Codes are fixed by position, so reordering them would route calls to the wrong method on a
     * peer using the old numbering.
     */
    int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 1;

    void execute(ThreeEndWatchHandoffRequest request, IThreeEndWatchHandoffCallback callback) throws RemoteException;

    void cancel(ThreeEndWatchHandoffCancelRequest request, IThreeEndWatchHandoffCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IThreeEndWatchHandoffBridge {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a binder from this process returns the Stub itself, so calls skip
         * parcelling; otherwise a Proxy wraps it.
         */
        public static IThreeEndWatchHandoffBridge asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IThreeEndWatchHandoffBridge) return (IThreeEndWatchHandoffBridge) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_execute: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker yields a null request, so execute must accept null.
                    ThreeEndWatchHandoffRequest request = data.readInt() != 0
                            ? ThreeEndWatchHandoffRequest.CREATOR.createFromParcel(data)
                            : null;
                    // The callback binder is read after the request, as the Proxy writes it; a
                    // null binder becomes a null callback.
                    execute(request, IThreeEndWatchHandoffCallback.Stub.asInterface(data.readStrongBinder()));
                    // Written only after execute returns normally; the Proxy's readException reads
                    // this status.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    ThreeEndWatchHandoffCancelRequest request = data.readInt() != 0
                            ? ThreeEndWatchHandoffCancelRequest.CREATOR.createFromParcel(data)
                            : null;
                    cancel(request, IThreeEndWatchHandoffCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, such as ping, go to Binder, which returns false for unknown
                    // ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IThreeEndWatchHandoffBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void execute(ThreeEndWatchHandoffRequest request, IThreeEndWatchHandoffCallback callback) throws RemoteException {
                call(TRANSACTION_execute, request, callback);
            }

            @Override
            public void cancel(ThreeEndWatchHandoffCancelRequest request, IThreeEndWatchHandoffCallback callback) throws RemoteException {
                call(TRANSACTION_cancel, request, callback);
            }

            /**
             * Both calls share one wire shape, so one method marshals them; flags 0 makes transact
             * block until the remote onTransact returns.
             */
            private void call(int code, Parcelable request, IThreeEndWatchHandoffCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    // Rethrows locally any exception the Stub side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
