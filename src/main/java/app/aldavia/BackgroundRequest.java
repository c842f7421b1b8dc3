/*
 * Holds one method-channel call that runs in the background: the action name, the Flutter result
 * to answer, a cancel flag created unset, and the Future of the running work, which starts null
 * and is assigned later. equals, hashCode and toString cover all four fields.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class BackgroundRequest {
   public final String action;
   public final MethodChannel.Result result;
   /**
    * Created in the constructor, so each request owns its own flag; AtomicBoolean compares by
    * identity, so two separately built requests never compare equal.
    */
   public final AtomicBoolean canceled;
   public Future<?> future;

   public BackgroundRequest(String action, MethodChannel.Result result) {
      AtomicBoolean canceled = new AtomicBoolean(false);
      Intrinsics.checkNotNullParameter(action, "action");
      Intrinsics.checkNotNullParameter(result, "result");
      this.action = action;
      this.result = result;
      this.canceled = canceled;
      this.future = null;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof BackgroundRequest)) {
         return false;
      }
      BackgroundRequest request = (BackgroundRequest) other;
      if (!Intrinsics.areEqual(action, request.action)) {
         return false;
      }
      if (!Intrinsics.areEqual(result, request.result)) {
         return false;
      }
      if (!Intrinsics.areEqual(canceled, request.canceled)) {
         return false;
      }
      if (!Intrinsics.areEqual(future, request.future)) {
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Hash is ((action*31 + result)*31 + canceled)*31 + future, with 0 for a null future, so the
      // value changes once future is assigned.
      int actionHash = action.hashCode() * 31;
      int resultHash = (result.hashCode() + actionHash) * 31;
      int canceledHash = (canceled.hashCode() + resultHash) * 31;
      Future<?> future = this.future;
      return canceledHash + (future == null ? 0 : future.hashCode());
   }

   @Override
   public final String toString() {
      Future<?> future = this.future;
      return "BackgroundRequest(action=" + action + ", result=" + result + ", canceled=" + canceled + ", future=" + future + ")";
   }
}
