package testsupport;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Os.stat and Os.fstat as on a device: a path that does not exist fails with ENOENT (Robolectric's
 * stat gives an empty one), and fstat of an open file is the file's own stat, found through
 * /proc/self/fd as the kernel would (Robolectric leaves it empty).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class LinuxStat extends ShadowLinux {
    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        if (!new File(path).exists()) throw new ErrnoException("stat", OsConstants.ENOENT);
        return super.stat(path);
    }

    @Implementation
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return stat(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString());
        } catch (ReflectiveOperationException | IOException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }
}
