// Stand-in for the TUN device, which can't be had here: Robolectric's VpnService.Builder.establish()
// returns null, so this shadow hands out a real descriptor (of /dev/null) in its place.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        // Kept open so that no cleaner closes a descriptor the service has taken over.
        private val devices = mutableListOf<RandomAccessFile>()
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val fd = RandomAccessFile("/dev/null", "rw").also { devices += it }.fd
        // Robolectric's detachFd needs Android's FileDescriptor; this one reads the number itself.
        return object : ParcelFileDescriptor(fd) {
            override fun detachFd() = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        }
    }
}
