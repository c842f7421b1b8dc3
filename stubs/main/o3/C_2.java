// Compile-only stand-in for OkHttp's Settings: merge b, getInitialWindowSize a. Nothing reaches the
// code that builds one (Http2Task kind 2).
package o3;

public class C_2 {
    public void b(C_2 other) {
        throw new UnsupportedOperationException();
    }

    public int a() {
        throw new UnsupportedOperationException();
    }
}
