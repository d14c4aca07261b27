// Stand-in for the TUN device, which can't be had here: Robolectric's VpnService.Builder.establish()
// returns null, so this shadow hands out the write end of a real pipe in its place.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sun.jna.Function
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        /** The last pipe handed out: its read end, then its write end as the TUN descriptor; non-blocking. */
        val pipe = IntArray(2)
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        Function.getFunction("c", "pipe2").invokeInt(arrayOf(pipe, 2048)) // O_NONBLOCK
        // Robolectric's detachFd needs Android's FileDescriptor; this one hands the number over itself.
        return object : ParcelFileDescriptor(FileDescriptor()) {
            override fun detachFd() = pipe[1]
        }
    }
}
