/*
 * Exposes a settable binder through IInterface, returning whatever the binder field currently
 * holds.
 */
package app.bridge;

import android.os.IBinder;
import android.os.IInterface;

public final class BinderWrapper implements IInterface {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
