// Stand-in for an unidentified library fragment that keeps a set of messages.
package methodcalls;

import java.util.Set;

public final class MessageRegistry {
    public Set messages;
}
