package app.aldavia;

import java.util.LinkedHashMap;
import java.util.Set;

import androidx.health.connect.client.HealthConnectClient;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the locals of readHealthData across suspensions. The arguments are passed as null on resume
 * because the state lives here.
 */
public final class RequestContinuation extends ContinuationImpl {
   public HealthConnectClient client;
   public Set names;
   public Object current;
   public Object previous;
   public Object pending;
   public LinkedHashMap firstMap;
   public LinkedHashMap secondMap;
   public String text;
   public int count;
   public Object result;
   public int label;
   public final HealthDataBridge bridge;

   public RequestContinuation(HealthDataBridge bridge, ContinuationImpl completion) {
      super(completion);
      this.bridge = bridge;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit of label is set before re-entry, so the callee can tell a resume from a first
      // call.
      this.label |= Integer.MIN_VALUE;
      return bridge.readHealthData(null, null, this);
   }
}
