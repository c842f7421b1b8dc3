/*
 * Value holder for one pending call: the action name, the input map, the expiry time in
 * milliseconds and the Flutter result to answer. equals, hashCode and toString use all four
 * fields.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PendingRequest {
   public final String action;
   public final Object input;
   public final long expiresAtMs;
   public final MethodChannel.Result result;

   public PendingRequest(String action, Map input, long expiresAtMs, MethodChannel.Result result) {
      // Only result is null-checked at construction.
      Intrinsics.checkNotNullParameter(result, "result");
      this.action = action;
      this.input = input;
      this.expiresAtMs = expiresAtMs;
      this.result = result;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof PendingRequest) {
            PendingRequest request = (PendingRequest) other;
            // action and input use their own equals, expiresAtMs must match exactly, and result is
            // compared with Intrinsics.areEqual.
            if (action.equals(request.action) && input.equals(request.input) && expiresAtMs == request.expiresAtMs && Intrinsics.areEqual(result, request.result)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Hash is ((action*31 + input)*31 + Long.hashCode(expiresAtMs))*31 + result.
      int actionHash = action.hashCode() * 31;
      int inputHash = (input.hashCode() + actionHash) * 31;
      int expiryHash = (Long.hashCode(expiresAtMs) + inputHash) * 31;
      return result.hashCode() + expiryHash;
   }

   @Override
   public final String toString() {
      return "PendingRequest(action=" + this.action + ", input=" + this.input + ", expiresAtMs=" + this.expiresAtMs + ", result=" + this.result + ")";
   }
}
