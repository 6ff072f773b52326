// Stand-in for the TUN device: under Robolectric VpnService.Builder can neither parse numeric
// addresses (InetAddress.parseNumericAddress is Android-only) nor ask the system for a tunnel.
// This shadow takes the builder's settings as given, and establish() hands out one end of a pipe
// as the tunnel's descriptor while a VPN network stands in the connectivity service, as a real
// tunnel brings one up; closing the descriptor takes that network down again.
package stubs.tun

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = ShadowNetwork.newInstance(VPN_NET_ID)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED,
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).addNetwork(net, info)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        val pipe = ParcelFileDescriptor.createPipe()
        return object : ParcelFileDescriptor(pipe[0]) {
            override fun close() {
                super.close()
                pipe[1].close()
                shadowOf(cm).removeNetwork(net)
            }
        }
    }

    companion object {
        private const val VPN_NET_ID = 4242
    }
}
