// Compile-only stand-in for OkHttp's TaskQueue: b is execute$default (delay 0, cancelable).
package k3;

import kotlin.jvm.functions.Function0;

public abstract class c_2 {
    public abstract void a(String name, long delayNanos, boolean cancelable, Function0 block);

    public static void b(c_2 queue, String name, Function0 block) {
        queue.a(name, 0L, true, block);
    }
}
