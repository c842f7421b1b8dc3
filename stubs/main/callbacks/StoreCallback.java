// Stand-in for datatransport's Uploader lambda eventStore::cleanUp.
package callbacks;

import storage.EventQueue;
import sync.CriticalSectionGuard;

/**
 * execute always throws; arguments are ignored.
 */
public final class StoreCallback implements CriticalSectionGuard.CriticalSection {
    public StoreCallback(int kind, EventQueue eventStore) {
    }

    @Override
    public Object execute() {
        throw new UnsupportedOperationException();
    }
}
