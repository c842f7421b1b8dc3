// Stand-in for kotlinx.coroutines.BuildersKt.runBlocking(block) under its shrunk name.
package X2;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;

public final class v_2 {
    public static Object k(Function2 block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }
}
