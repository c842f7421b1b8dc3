package app.aldavia;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Bound function reference that cancels the CancellationSignal held as receiver i.
 */
public final class CancelSignalAction extends N2.g_2 implements Function0 {
   @Override
   public final Object invoke() {
      ((CancellationSignal) i).cancel();
      return Unit.INSTANCE;
   }

   public CancelSignalAction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
      super(arity, receiver, owner, name, signature, flags, extraFlags);
   }
}
