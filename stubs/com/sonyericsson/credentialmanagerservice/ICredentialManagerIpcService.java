// Stand-in for com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService, the Binder
// interface of a device service (outside code not served by any registry), written as aidl
// writes it. No such service runs here, so binding to it fails and CredentialManager's own
// fallback runs.
package com.sonyericsson.credentialmanagerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICredentialManagerIpcService extends IInterface {

    /**
     * Puts the credential of the given id into credential[0].
     *
     * @return 0 on success, else an error code.
     */
    int getCredential(String credentialId, String[] credential) throws RemoteException;

    abstract class Stub extends Binder implements ICredentialManagerIpcService {

        private static final String DESCRIPTOR =
                "com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService";

        static final int TRANSACTION_getCredential = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICredentialManagerIpcService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICredentialManagerIpcService) {
                return (ICredentialManagerIpcService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCredential: {
                    data.enforceInterface(DESCRIPTOR);
                    String credentialId = data.readString();
                    int length = data.readInt();
                    String[] credential = length < 0 ? null : new String[length];
                    int result = getCredential(credentialId, credential);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(credential);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICredentialManagerIpcService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getCredential(String credentialId, String[] credential)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(credentialId);
                    data.writeInt(credential == null ? -1 : credential.length);
                    mRemote.transact(TRANSACTION_getCredential, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    reply.readStringArray(credential);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
