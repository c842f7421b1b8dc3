// Stand-in for datatransport's SQLiteEventStore.
package storage;

import sync.CriticalSectionGuard;

public abstract class SqlEventQueue implements EventQueue, CriticalSectionGuard {
}
