/*
 * Value holder for one permission request: the input map, the expiry time in milliseconds, the
 * Flutter result and the permission names asked for. Equality and hashing cover all four fields.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import java.util.LinkedHashSet;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionRequest {
   public final Object input;
   public final long expiresAtMs;
   public final MethodChannel.Result result;
   /**
    * LinkedHashSet keeps names in the order they were added and drops duplicates; equality uses
    * Set.equals, so the same names in a different order still compare equal.
    */
   public final LinkedHashSet<String> permissions;

   public PermissionRequest(Map input, long expiresAtMs, MethodChannel.Result result, LinkedHashSet<String> permissions) {
      Intrinsics.checkNotNullParameter(result, "result");
      this.input = input;
      this.expiresAtMs = expiresAtMs;
      this.result = result;
      this.permissions = permissions;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof PermissionRequest) {
            PermissionRequest request = (PermissionRequest) other;
            if (input.equals(request.input) && expiresAtMs == request.expiresAtMs && Intrinsics.areEqual(result, request.result) && permissions.equals(request.permissions)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Hash is ((input*31 + Long.hashCode(expiresAtMs))*31 + result)*31 + permissions.
      int inputHash = input.hashCode() * 31;
      int expiryHash = (Long.hashCode(expiresAtMs) + inputHash) * 31;
      int resultHash = (result.hashCode() + expiryHash) * 31;
      return permissions.hashCode() + resultHash;
   }

   @Override
   public final String toString() {
      return "PendingRequest(input=" + this.input + ", expiresAtMs=" + this.expiresAtMs + ", result=" + this.result + ", permissions=" + this.permissions + ")";
   }
}
