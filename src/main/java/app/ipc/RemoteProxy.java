/*
 * Client-side base for Binder proxies. Subclasses obtain a request parcel already stamped with the
 * interface descriptor, write their arguments into it, then send it either waiting for a reply or
 * one-way.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface
{
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void transactAndRead(int opcode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(opcode, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply. Both parcels are
            // recycled afterwards, so the caller must not touch data after this call.
            reply.readException();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int opcode, Parcel data) {

        try
        {
            try
            {
                // One-way calls return without waiting, so no reply parcel is passed, and a
                // RemoteException is rethrown unchecked.
                binder.transact(opcode, data, null, IBinder.FLAG_ONEWAY);

            } finally{
                data.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
