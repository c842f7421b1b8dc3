// Compile-only stand-in for OkHttp's Http2Stream: writeBytesMaximum l, close d.
package o3;

import java.io.IOException;

public abstract class y_2 {
    public long l;

    public abstract void d(b_2 rstStatusCode, IOException cause) throws IOException;
}
