/*
 * Kotlin no-argument callback that ends a location request with no location and the reason
 * device_controller_closed. It carries the same completed flag, listener and cancel references,
 * owner, result and timeout as the other location callbacks, so this path and theirs report into
 * AldaVia.onLocationResult with one request's shared state.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class DeviceClosedTask implements Function0 {
   public final AtomicBoolean completed;
   public final Ref.ObjectRef listenerRef;
   public final Ref.ObjectRef cancelRef;
   public final AldaVia owner;
   public final MethodChannel.Result result;
   public final long timeoutMs;

   public DeviceClosedTask(AtomicBoolean completed, Ref.ObjectRef listenerRef, Ref.ObjectRef cancelRef, AldaVia owner, MethodChannel.Result result, long timeoutMs) {
      this.completed = completed;
      this.listenerRef = listenerRef;
      this.cancelRef = cancelRef;
      this.owner = owner;
      this.result = result;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final Object invoke() {
      AldaVia.onLocationResult(completed, listenerRef, cancelRef, owner, result, timeoutMs, null, "device_controller_closed");
      return Unit.INSTANCE;
   }
}
