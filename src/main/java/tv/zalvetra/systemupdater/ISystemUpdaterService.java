/*
 * Binder IPC contract with two calls: one applies an update named by a file string, the other
 * requests update details through a listener callback. A client passes a service's IBinder to
 * asInterface and gets either the service object itself, when it is in the same process, or a
 * Proxy. The Proxy writes the token and arguments into a Parcel and calls transact.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method and writes the reply, so Proxy's write order and Stub's read order must match field by
 * field.
 */
package tv.zalvetra.systemupdater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemUpdaterService extends IInterface
{
    public static abstract class Stub extends Binder implements ISystemUpdaterService
    {
        /**
         * Token that each proxy call writes and enforceInterface checks; the caller and the
         * service must agree on it exactly.
         */
        private static final String DESCRIPTOR = "tv.zalvetra.systemupdater.ISystemUpdaterService";
        /**
         * Proxy and Stub share these codes, so renumbering them on one side only would route a
         * call to the wrong method.
         */
        static final int TRANSACTION_applyUpdate = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getUpdateDetails = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and asInterface can skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static tv.zalvetra.systemupdater.ISystemUpdaterService asInterface(android.os.IBinder obj)
        {
            // A null binder yields a null service rather than a Proxy.
            if((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if(((iin != null) && (iin instanceof tv.zalvetra.systemupdater.ISystemUpdaterService))) {
                return ((tv.zalvetra.systemupdater.ISystemUpdaterService)iin);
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
            boolean result;
            switch(code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                }
                case TRANSACTION_applyUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.applyUpdate(_arg0);
                    // writeNoException comes first because Proxy calls readException before it
                    // reads the result int.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    result = true;
                    break;
                }
                case TRANSACTION_getUpdateDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Booleans travel as ints; any nonzero value reads as true.
                    _arg0 = (0 != data.readInt());
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    IUpdateInformationListener _arg2;
                    _arg2 = IUpdateInformationListener.Stub.asInterface(data.readStrongBinder());
                    this.getUpdateDetails(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }

        private static class Proxy implements ISystemUpdaterService
        {
            private IBinder mRemote;
    
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
    
            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }
    
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
    
            @Override
            public boolean applyUpdate(String file) throws RemoteException
            {
                // Both parcels are recycled in finally, so they return to the pool even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(file);
                    // Flags 0 makes a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_applyUpdate, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result is
                    // read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
    
            @Override
            public void getUpdateDetails(boolean forceUpdate, boolean fromOOBE, IUpdateInformationListener listener)
                    throws RemoteException 
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((forceUpdate) ? 1 : 0));
                    _data.writeInt(((fromOOBE) ? 1 : 0));
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_getUpdateDetails, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public boolean applyUpdate(String file) throws RemoteException;

    public void getUpdateDetails(boolean forceUpdate, boolean fromOOBE, IUpdateInformationListener listener) throws RemoteException;
    
}
