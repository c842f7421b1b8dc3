// Stand-in for a tar stream reader: commons-compress TarArchiveInputStream, whose reads end with
// the current entry.
package tar;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public final class TarReader extends TarArchiveInputStream {
    public TarReader(InputStream input) {
        super(input);
    }

    public TarRecord nextEntry() throws IOException {
        TarArchiveEntry entry = getNextEntry();
        return entry == null ? null : new TarRecord(entry);
    }
}
