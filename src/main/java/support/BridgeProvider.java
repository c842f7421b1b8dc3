package support;

import locks.CacheLock;

/**
 * The bridge singleton's companion, merged with others and told apart by kind. Its one instance,
 * AndroidAldaVia.PROVIDER, is also the lock read as AndroidAldaVia.cache.
 */
public final class BridgeProvider extends CacheLock {
    public final int kind;

    public BridgeProvider(int kind) {
        this.kind = kind;
    }
}
