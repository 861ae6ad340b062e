// Stand-in for the device's lseek where Robolectric only records the offset: the descriptor's
// file position really moves, as the next read on it expects.
package host;

import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class Seek {
    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        long base = whence == OsConstants.SEEK_CUR ? channel.position() : whence == OsConstants.SEEK_END ? channel.size() : 0;
        channel.position(base + offset);
        return channel.position();
    }

    @Implementation
    protected static long sysconf(int name) {
        return name == OsConstants._SC_PAGESIZE ? 4096 : 1;
    }
}
