/*
 * Callback for update information that works across processes through Binder. The receiving side
 * subclasses Stub, whose onTransact unpacks each parcel and calls the matching method. The calling
 * side gets a Proxy from asInterface, which packs the arguments in the same order and waits on
 * transact. In the same process asInterface returns the Stub itself, so calls are direct. Both
 * sides must agree on the descriptor, the transaction codes and the argument order.
 */
package tv.zalvetra.systemupdater;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateInformationListener extends IInterface
{
    public static abstract class Stub extends Binder implements IUpdateInformationListener
    {
        /**
         * Written as the interface token on every call and checked by enforceInterface on receipt;
         * a mismatch throws SecurityException.
         */
        private static final String DESCRIPTOR = "tv.zalvetra.systemupdater.IUpdateInformationListener";
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION; renumbering one breaks callers built
         * with the old numbers.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub()
        {
            // attachInterface makes queryLocalInterface return this object for DESCRIPTOR, which
            // lets asInterface skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IUpdateInformationListener asInterface(IBinder obj)
        {
            // A null binder yields a null listener, not a proxy.
            if((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin != null) && (iin instanceof IUpdateInformationListener))) {
                return ((IUpdateInformationListener)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code) {
                // Answers an interface query with the descriptor, without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // A leading int flags whether a Bundle follows; the Proxy writes 1 and then
                    // the bundle, or 0 alone for null.
                    Bundle _arg2 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onFailure(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUpdateInformationListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // The proxy hands back the remote binder, so passing it on reaches the same remote
                // object.
                return mRemote;
            }

            @Override
            public void onSuccess(String result) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    // Flag 0 makes the call synchronous: the thread waits for the reply, and
                    // readException rethrows an exception the other side reported in it.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // The parcels are recycled in finally even when transact throws, so they
                    // always return to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, Bundle optional) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    // A null bundle is sent as the flag 0 alone.
                    if (optional != null) {
                        _data.writeInt(1);
                        optional.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCancel, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onSuccess(String result) throws RemoteException;

    public void onFailure(int errorCode, String errorMessage, Bundle optional) throws RemoteException;

    public void onCancel() throws RemoteException;
}
