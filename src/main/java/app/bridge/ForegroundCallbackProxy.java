/*
 * Holds the remote binder for the foreground callback; TaskRunner kind 0 transacts on it directly.
 */
package app.bridge;

import android.os.IBinder;
import android.os.IInterface;

public final class ForegroundCallbackProxy implements IInterface {
    public IBinder binder;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }
}
