/*
 * Base for server-side binder interfaces. The constructor registers this object under a
 * descriptor, and onTransact checks that descriptor on each call in the app's code range before
 * handing it to dispatchTransaction.
 */
package maps.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }
    
    @Override
    public final IBinder asBinder() {
        return this;
    }
    
    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);
    
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF are system transactions handled by Binder itself
        if (code <= 16777215) {
            // Throws SecurityException when the caller's interface token does not match this
            // descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        // A system code that Binder does not handle still reaches here, without an interface
        // check.
        return dispatchTransaction(code, data, reply, flags);
    }
}
