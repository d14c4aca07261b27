// Stand-in for the TUN device, which can't be had here: Robolectric's VpnService.Builder.establish()
// returns null, so this shadow hands out a real descriptor (of /dev/null) in its place.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
