// Compile-only stand-in for OkHttp's Http2Connection.ReaderRunnable: i is its connection.
package o3;

public abstract class p_2 {
    public q_2 i;
}
