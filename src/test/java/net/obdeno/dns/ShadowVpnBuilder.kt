package net.obdeno.dns

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * The Android host's part of VpnService.Builder, which Robolectric does not implement: records the
 * address and DNS server of each tunnel and hands back a file as its interface.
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
        val pfd = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        tunnels.add(Tunnel(address, dns, pfd))
        return pfd
    }

    companion object {
        val tunnels: MutableList<Tunnel> = java.util.concurrent.CopyOnWriteArrayList()
    }
}
