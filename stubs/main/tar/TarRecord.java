// Stand-in for a tar entry: commons-compress TarArchiveEntry (name, mode, link flag, link name).
package tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public final class TarRecord {
    public final String name;
    public final int mode;
    public final byte typeFlag;
    public final String linkName;
    private final TarArchiveEntry entry;

    TarRecord(TarArchiveEntry entry) {
        this.entry = entry;
        name = entry.getName();
        mode = entry.getMode();
        typeFlag = entry.getLinkFlag();
        linkName = entry.getLinkName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
