// Stand-in for the Flutter connectivity plugin's mapping of network capabilities to the names of
// the connection types.
package network

import android.net.NetworkCapabilities

object ConnectivityMapper {
    private val names = linkedMapOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
    )

    /** No network is "none"; a network of no known transport is "other". */
    @JvmStatic
    fun toConnectionTypes(capabilities: NetworkCapabilities?): List<String> {
        if (capabilities == null) return listOf("none")
        return names.filterKeys { capabilities.hasTransport(it) }.values.toList().ifEmpty { listOf("other") }
    }
}
