/*
 * Base for the bitmap descriptor factory binder interface. asInterface returns the local object
 * when the binder lives in this process and otherwise wraps the binder in a proxy.
 */
package maps.ipc;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryDelegateStub extends RemoteStub implements BitmapDescriptorFactoryDelegate {
    public static BitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // Finds an object only if it was registered under this exact descriptor, the one the
        // constructor passes to RemoteStub.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        return (localInterface instanceof BitmapDescriptorFactoryDelegate) ? (BitmapDescriptorFactoryDelegate) localInterface : new BitmapDescriptorFactoryDelegateProxy(binder);
    }
    
    protected BitmapDescriptorFactoryDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
