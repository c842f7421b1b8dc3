/*
 * LocationListener that reports each location update to AldaVia.onLocationResult with the shared
 * state of one request; Http2Task kind 0 removes it from LocationManager updates.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.location.Location;
import android.location.LocationListener;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class LocationUpdateListener implements LocationListener {
   public final AtomicBoolean completed;
   public final Ref.ObjectRef listenerRef;
   public final Ref.ObjectRef cancelRef;
   public final AldaVia owner;
   public final MethodChannel.Result result;
   public final long timeoutMs;

   public LocationUpdateListener(AtomicBoolean completed, Ref.ObjectRef listenerRef, Ref.ObjectRef cancelRef, AldaVia owner, MethodChannel.Result result, long timeoutMs) {
      this.completed = completed;
      this.listenerRef = listenerRef;
      this.cancelRef = cancelRef;
      this.owner = owner;
      this.result = result;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final void onLocationChanged(Location it) {
      // The Kotlin check throws if the Location is null. Every update calls onLocationResult again
      // with the same completed flag and references.
      Intrinsics.checkNotNullParameter(it, "it");
      AldaVia.onLocationResult(completed, listenerRef, cancelRef, owner, result, timeoutMs, it, null);
   }
}
