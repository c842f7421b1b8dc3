/*
 * Runnable that reads the last known location through AldaVia.lastKnownLocation and reports it to
 * AldaVia.onLocationResult with the shared request state and no error reason.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public final class LocationFetchTask implements Runnable {
   public final AldaVia owner;
   public final LocationManager locationManager;
   public final AtomicBoolean completed;
   public final Ref.ObjectRef listenerRef;
   public final Ref.ObjectRef cancelRef;
   public final MethodChannel.Result result;
   /**
    * timeoutMs is not checked here; it is handed on to onLocationResult.
    */
   public final long timeoutMs;

   public LocationFetchTask(AldaVia owner, LocationManager locationManager, AtomicBoolean completed, Ref.ObjectRef listenerRef, Ref.ObjectRef cancelRef, MethodChannel.Result result, long timeoutMs) {
      this.owner = owner;
      this.locationManager = locationManager;
      this.completed = completed;
      this.listenerRef = listenerRef;
      this.cancelRef = cancelRef;
      this.result = result;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final void run() {
      // Whatever lastKnownLocation returns, including null, goes straight to onLocationResult;
      // this task does not wait for a fresh fix.
      Location location = AldaVia.lastKnownLocation(locationManager);
      AldaVia.onLocationResult(completed, listenerRef, cancelRef, owner, result, timeoutMs, location, null);
   }
}
