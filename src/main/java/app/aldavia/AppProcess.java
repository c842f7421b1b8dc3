/*
 * Value object for a process id, its parent's id and its command line, with equality, hashing and
 * toString over all three fields.
 */
package app.aldavia;

import kotlin.jvm.internal.Intrinsics;

public final class AppProcess {

    public AppProcess(final String commandLine, final int pid, final int parentPid) {
        this.pid = pid;
        this.parentPid = parentPid;
        this.commandLine = commandLine;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppProcess)) {
            return false;
        }
        final AppProcess appProcess = (AppProcess) o;
        return this.pid == appProcess.pid && this.parentPid == appProcess.parentPid
                && Intrinsics.areEqual(this.commandLine, appProcess.commandLine);
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with multiplier 31. For pid 1, parentPid 0 and
        // command line c the result is 31 * (31 * 1 + 0) + c.hashCode(), which is 961 +
        // c.hashCode().
        return (31 * (31 * Integer.hashCode(this.pid) + Integer.hashCode(this.parentPid))
                + this.commandLine
                .hashCode());
    }

    @Override
    public final String toString() {
        return "AppProcess(pid=" + this.pid + ", parentPid=" + this.parentPid + ", commandLine="
                + this.commandLine
                + ")";
    }

    public final int pid;
    public final int parentPid;
    public final String commandLine;
}
