/*
 * java.util.function.Consumer that reports a delivered Location to AldaVia.onLocationResult with
 * no error reason. It carries the completed flag, the listener and cancel references, the owner,
 * the result and the timeout of one location request.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kotlin.jvm.internal.Ref;

public final class LocationConsumer implements Consumer {
   public final AtomicBoolean completed;
   public final Ref.ObjectRef listenerRef;
   public final Ref.ObjectRef cancelRef;
   public final AldaVia owner;
   public final MethodChannel.Result result;
   public final long timeoutMs;

   public LocationConsumer(AtomicBoolean completed, Ref.ObjectRef listenerRef, Ref.ObjectRef cancelRef, AldaVia owner, MethodChannel.Result result, long timeoutMs) {
      this.completed = completed;
      this.listenerRef = listenerRef;
      this.cancelRef = cancelRef;
      this.owner = owner;
      this.result = result;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final void accept(Object value) {
      // Unlike LocationUpdateListener, this has no null check, so a null value is forwarded as a
      // missing location.
      Location it = (Location)value;
      AldaVia.onLocationResult(completed, listenerRef, cancelRef, owner, result, timeoutMs, it, null);
   }
}
