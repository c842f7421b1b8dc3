// Compile-only stand-in for OkHttp's Http2Connection (okhttp3.internal.http2): listener g, streams i,
// connectionName j, settingsListenerQueue q, peerSettings y, writer D, close b.
package o3;

import java.io.IOException;
import java.util.Map;

public abstract class q_2 {
    public Listener g;
    public Map<Integer, y_2> i;
    public String j;
    public k3.c_2 q;
    public C_2 y;
    public Writer D;

    public abstract void b(b_2 connectionCode, b_2 streamCode, IOException cause);

    /** Http2Connection.Listener: onStream (b) and onSettings (a). */
    public abstract static class Listener {
        public abstract void b(y_2 stream) throws IOException;

        public abstract void a(q_2 connection, C_2 settings);
    }

    /** Http2Writer: applyAndAckSettings (b). */
    public abstract static class Writer {
        public abstract void b(C_2 peerSettings) throws IOException;
    }
}
