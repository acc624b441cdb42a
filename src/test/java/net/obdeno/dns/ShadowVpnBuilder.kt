package net.obdeno.dns

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The Android host's part of VpnService.Builder, which Robolectric does not implement: records the
 * address and DNS server of each tunnel and hands back one end of a pipe as its interface.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    class Tunnel(val address: String, val dns: String, val pfd: ParcelFileDescriptor)

    @RealObject
    lateinit var builder: VpnService.Builder
    private var address = ""
    private var dns = ""

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        this.address = "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dns = address
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        tunnels.add(Tunnel(address, dns, pipe[0]))
        return pipe[0]
    }

    companion object {
        val tunnels = mutableListOf<Tunnel>()
    }
}
