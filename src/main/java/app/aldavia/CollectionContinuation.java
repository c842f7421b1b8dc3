/*
 * Keeps the suspended state of HealthDataBridge.readHeartRate between resumptions: the client, the
 * collection being walked with its iterator, the current item, the destination, and the counters.
 */
package app.aldavia;

import java.util.Collection;
import java.util.Iterator;

import androidx.health.connect.client.HealthConnectClient;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CollectionContinuation extends ContinuationImpl {
   public HealthConnectClient client;
   public Collection collection;
   public Iterator iterator;
   public Object current;
   public Collection destination;
   public int index;
   public int size;
   public int count;
   public Object result;
   public int label;
   public final HealthDataBridge bridge;

   public CollectionContinuation(HealthDataBridge bridge, ContinuationImpl completion) {
      super(completion);
      this.bridge = bridge;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit while keeping the low bits that mark the resume point; readHeartRate
      // gets null and zero arguments because it works from these fields.
      this.label |= Integer.MIN_VALUE;
      return this.bridge.readHeartRate(null, null, null, 0, null, this);
   }
}
