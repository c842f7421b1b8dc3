// Stands in for the device's libcore.io.Linux system calls that Robolectric turns into no-ops:
// rename, chmod, symlink, link and kill act on the real file system and processes, as on a device.
package host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        // Only the nine read, write and execute bits are carried over, so setuid, setgid and
        // sticky bits are dropped, unlike the chmod system call, which sets them too.
        for (int i = 0; i < 9; i++) {
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(bits[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw new ErrnoException("chmod", OsConstants.EIO);
        }
    }

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }

    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("link", OsConstants.EIO);
        }
    }

    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        ProcessHandle process = ProcessHandle.of(pid).orElseThrow(() -> new ErrnoException("kill", OsConstants.ESRCH));
        // Any signal other than SIGKILL ends the process through destroy, unlike the kill system
        // call, which delivers the signal that was asked for.
        if (signal == OsConstants.SIGKILL) {
            process.destroyForcibly();
        } else {
            process.destroy();
        }
    }
}
