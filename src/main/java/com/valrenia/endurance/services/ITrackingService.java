/*
 * Binder interface with a single call, update(long), for use across processes. asInterface returns
 * the local object when the binder lives in this process; otherwise it wraps the binder in Proxy,
 * which writes the interface token and the long into a Parcel and transacts it. On the receiving
 * side, Stub.onTransact checks the token, reads the long back in the same order, calls update, and
 * writes an empty no-exception reply.
 */
package com.valrenia.endurance.services;

public interface ITrackingService extends android.os.IInterface{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.valrenia.endurance.services.ITrackingService{
        private static final java.lang.String DESCRIPTOR = "com.valrenia.endurance.services.ITrackingService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.valrenia.endurance.services.ITrackingService interface,
         * generating a proxy if needed.
         */
        public static com.valrenia.endurance.services.ITrackingService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // queryLocalInterface finds the object only when the Stub lives in this process, so
            // local calls skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.valrenia.endurance.services.ITrackingService))) {
                return ((com.valrenia.endurance.services.ITrackingService)iin);
            }
            return new com.valrenia.endurance.services.ITrackingService.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers descriptor queries with the same string that enforceInterface checks.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_update:
                {
                    // Rejects a parcel whose leading token differs from DESCRIPTOR; the read order
                    // here must match the write order in Proxy.update.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.update(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.valrenia.endurance.services.ITrackingService
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void update(long last_update) throws android.os.RemoteException
            {
                // Both parcels come from the pool and go back through the finally block, even if
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(last_update);
                    mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
                    // Rethrows on this side any exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * The only method code; onTransact hands every other code to Binder.
         */
        static final int TRANSACTION_update = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    public void update(long last_update) throws android.os.RemoteException;
}
