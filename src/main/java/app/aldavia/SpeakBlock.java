/*
 * Runs bridge.readHealthData(client, params) as a Kotlin suspend lambda for runBlocking, written
 * out as its coroutine state machine. invoke builds a fresh copy through create and starts it with
 * Unit. label records whether the read has begun, so a resume after suspension returns the read's
 * result.
 */
package app.aldavia;

import androidx.health.connect.client.HealthConnectClient;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * The suspend block that runBlocking runs for a health read: readHealthData(client, params).
 */
public final class SpeakBlock extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Map<String, ? extends Object>>, Object> {
   /**
    * 0 before the read starts, 1 once it has been called; any other value reaches the default
    * branch and throws.
    */
   public int label;
   public final HealthDataBridge bridge;
   public final HealthConnectClient client;
   public final Map params;

   public SpeakBlock(HealthDataBridge bridge, HealthConnectClient client, Map params, Continuation completion) {
      super(2, completion);
      this.bridge = bridge;
      this.client = client;
      this.params = params;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new SpeakBlock(bridge, client, params, completion);
   }

   @Override
   public final Object invoke(CoroutineScope scope, Continuation<? super Map<String, ? extends Object>> completion) {
      return ((SpeakBlock) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
      switch (label) {
      case 0:
         ResultKt.throwOnFailure(result);
         // Set before the call, so a resume from a suspended read lands in case 1 instead of
         // starting a second read.
         label = 1;
         Object outcome = bridge.readHealthData(client, params, this);
         // A suspended read resumes this block through case 1 with its result.
         return outcome == suspended ? suspended : outcome;
      case 1:
         // On resume the value is either the read's map or a failure; a failure is rethrown here.
         ResultKt.throwOnFailure(result);
         return result;
      default:
         throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
      }
   }
}
