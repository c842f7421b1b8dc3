// Stand-in for kotlin.jvm.internal.FunctionReferenceImpl under its shrunk name; i is the bound receiver.
package N2;

import kotlin.jvm.internal.FunctionReferenceImpl;

public class g_2 extends FunctionReferenceImpl {
    protected final Object i;

    public g_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
        i = getBoundReceiver();
    }

    public g_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
        i = getBoundReceiver();
    }
}
