/*
 * A no-argument task whose kind picks one of four actions: 0 stops location updates for a
 * LocationUpdateListener, 1 passes a new stream to connection.g.b, 2 merges received settings into
 * a connection and adjusts its open streams, and any other kind calls connection.g.a with the
 * merged settings. Kind 2 builds a kind-3 task itself and hands it to k3.c_2.b, so the settings
 * callback runs apart from the merge.
 */
package app.aldavia;

import android.location.LocationManager;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class Http2Task implements Function0 {
   /**
    * Selects the switch branch; target and argument are cast to the types that branch expects, so
    * a mismatched pair fails with ClassCastException.
    */
   public final int kind;
   public final Object target;
   public final Object argument;

   public Http2Task(int kind, Object target, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            ((LocationManager) this.target).removeUpdates((LocationUpdateListener) argument);
            break;
         case 1:
            {
               // Hand the new stream to the connection listener; close the stream if that fails.
               o3.q_2 connection = (o3.q_2) this.target;
               o3.y_2 stream = (o3.y_2) argument;
               try {
                  if (false) {
                     throw (IOException) null;
                  }
                  connection.g.b(stream);
               } catch (IOException e) {
                  r3.e_2.a.j("Http2Connection.Listener failure for " + connection.j, 4, e);
                  try {
                     if (false) {
                        throw (IOException) null;
                     }
                     stream.d(o3.b_2.PROTOCOL_ERROR, e);
                  } catch (IOException ignored) {}
               }
               return Unit.INSTANCE;
            }
         case 2:
            {
               // Merge the received settings into the peer settings and grow the write window of open streams.
               o3.p_2 reader = (o3.p_2) this.target;
               o3.C_2 received = (o3.C_2) argument;
               Ref.ObjectRef merged = new Ref.ObjectRef();
               o3.q_2 connection = reader.i;
               long delta;
               int index;
               o3.y_2[] streams;
               // Locks connection.D and then the connection; the new settings are stored and
               // queued while both are held, and the open streams are copied to an array so they
               // can be updated after the locks are released.
               synchronized (connection.D) {
                  synchronized (connection) {
                     o3.C_2 previous = connection.y;
                     o3.C_2 combined = new o3.C_2();
                     combined.b(previous);
                     combined.b(received);
                     merged.element = combined;
                     // Example: a previous a() of 100 and a combined a() of 150 give a delta of
                     // 50; equal values give 0, which skips the stream copy.
                     delta = (long) combined.a() - previous.a();
                     index = 0;
                     if (delta != 0L && !connection.i.isEmpty()) {
                        streams = (o3.y_2[]) connection.i.values().toArray(new o3.y_2[0]);
                     } else {
                        streams = null;
                     }
                     o3.C_2 newSettings = (o3.C_2) merged.element;
                     Intrinsics.checkNotNullParameter(newSettings, "<set-?>");
                     connection.y = newSettings;
                     k3.c_2.b(connection.q, connection.j + " onSettings", new Http2Task(3, connection, merged));
                  }
                  try {
                     connection.D.b((o3.C_2) merged.element);
                  } catch (IOException e) {
                     o3.b_2 errorCode = o3.b_2.PROTOCOL_ERROR;
                     connection.b(errorCode, errorCode, e);
                  }
               }
               if (streams != null) {
                  int length = streams.length;
                  while (index < length) {
                     o3.y_2 stream = streams[index];
                     // Each stream's l changes under that stream's own lock; only a positive delta
                     // calls notifyAll, so a shrink wakes no waiting thread.
                     synchronized (stream) {
                        stream.l += delta;
                        if (delta > 0L) {
                           stream.notifyAll();
                        }
                        index++;
                     }
                  }
               }
               return Unit.INSTANCE;
            }
         default:
            {
               o3.q_2 connection = (o3.q_2) this.target;
               Ref.ObjectRef settingsRef = (Ref.ObjectRef) argument;
               connection.g.a(connection, (o3.C_2) settingsRef.element);
               break;
            }
      }
      return Unit.INSTANCE;
   }
}
