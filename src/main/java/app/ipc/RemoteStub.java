/*
 * Server-side base for Binder stubs that registers itself under a descriptor and hands each
 * incoming call to dispatchTransaction.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface
{
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    public final IBinder asBinder() {
        return this;
    }

    protected abstract boolean dispatchTransaction(int opcode, Parcel data, Parcel reply, int flags);

    public final boolean onTransact(int opcode, Parcel data, Parcel reply, int flags) throws RemoteException {

        // Codes above LAST_CALL_TRANSACTION are system codes and are offered to Binder first. User
        // codes must carry the matching interface token, or enforceInterface throws
        // SecurityException.
        if (opcode > LAST_CALL_TRANSACTION) {
            if (super.onTransact(opcode, data, reply, flags))
                return true;

        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransaction(opcode, data, reply, flags);
    }
}
