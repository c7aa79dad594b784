/*
 * Looks up an IPv4 address on whichever network is currently active, using ConnectivityManager
 * link properties, and returns null when no network is active or it has no usable address.
 */
package pl.valnevo.gemmaserver.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import java.net.Inet4Address

object NetworkInfo {
    /** First non-loopback IPv4 address of the active network, or null if none. */
    fun wifiIpv4(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without an active network there is no address to report.
        val network = cm.activeNetwork ?: return null
        val props: LinkProperties = cm.getLinkProperties(network) ?: return null
        return props.linkAddresses
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    }
}
