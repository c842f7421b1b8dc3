/*
 * Wraps a CancellationSignal as a Kotlin no-argument function, so code that expects a () -> Unit
 * callback can cancel it.
 */
package app.aldavia;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Bound function reference that cancels the CancellationSignal held as its receiver.
 */
public final class CancelSignalAction extends FunctionReferenceImpl implements Function0 {
   @Override
   public final Object invoke() {
      ((CancellationSignal) receiver).cancel();
      // Returns Unit.INSTANCE because Function0 must yield a value.
      return Unit.INSTANCE;
   }

   public CancelSignalAction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
      super(arity, receiver, owner, name, signature, flags);
   }
}
