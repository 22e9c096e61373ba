/*
 * Stand-in for the AmneziaWG library's config classes (org.amnezia.awg.config), which are not
 * served: only the members that AmneziaWgVpnGateway calls. Keys, addresses, endpoints and networks
 * are parsed by the WireGuard config classes of com.wireguard.android:tunnel, so a bad value
 * throws as it would there; the Amnezia values are kept on the Interface as they are set.
 */
package org.amnezia.awg.config

import java.net.InetAddress
import com.wireguard.config.Config as WgConfig
import com.wireguard.config.InetAddresses as WgInetAddresses
import com.wireguard.config.InetNetwork as WgInetNetwork
import com.wireguard.config.Interface as WgInterface
import com.wireguard.config.Peer as WgPeer

class InetNetwork private constructor(val wireGuard: WgInetNetwork) {
    override fun toString(): String = wireGuard.toString()

    companion object {
        @JvmStatic
        fun parse(network: String): InetNetwork = InetNetwork(WgInetNetwork.parse(network))
    }
}

object InetAddresses {
    @JvmStatic
    fun parse(address: String): InetAddress = WgInetAddresses.parse(address)
}

/** amneziaValues holds the obfuscation values by their config-file keys (Jc, Jmin, …, I1). */
class Interface private constructor(val wireGuard: WgInterface, val amneziaValues: Map<String, String>) {
    class Builder {
        private val wireGuard = WgInterface.Builder()
        private val amneziaValues = linkedMapOf<String, String>()

        fun parsePrivateKey(privateKey: String) = apply { wireGuard.parsePrivateKey(privateKey) }

        fun setMtu(mtu: Int) = apply { wireGuard.setMtu(mtu) }

        fun addAddress(address: InetNetwork) = apply { wireGuard.addAddress(address.wireGuard) }

        fun addDnsServer(dnsServer: InetAddress) = apply { wireGuard.addDnsServer(dnsServer) }

        fun setJunkPacketCount(count: Int) = amnezia("Jc", count)

        fun setJunkPacketMinSize(size: Int) = amnezia("Jmin", size)

        fun setJunkPacketMaxSize(size: Int) = amnezia("Jmax", size)

        fun setInitPacketJunkSize(size: Int) = amnezia("S1", size)

        fun setResponsePacketJunkSize(size: Int) = amnezia("S2", size)

        fun setCookieReplyPacketJunkSize(size: Int) = amnezia("S3", size)

        fun setTransportPacketJunkSize(size: Int) = amnezia("S4", size)

        fun setInitPacketMagicHeader(header: String) = amnezia("H1", header)

        fun setResponsePacketMagicHeader(header: String) = amnezia("H2", header)

        fun setUnderloadPacketMagicHeader(header: String) = amnezia("H3", header)

        fun setTransportPacketMagicHeader(header: String) = amnezia("H4", header)

        fun setSpecialJunkI1(junk: String) = amnezia("I1", junk)

        private fun amnezia(key: String, value: Any) = apply { amneziaValues[key] = value.toString() }

        fun build(): Interface = Interface(wireGuard.build(), amneziaValues.toMap())
    }
}

class Peer private constructor(val wireGuard: WgPeer) {
    class Builder {
        private val wireGuard = WgPeer.Builder()

        fun parsePublicKey(publicKey: String) = apply { wireGuard.parsePublicKey(publicKey) }

        fun parseEndpoint(endpoint: String) = apply { wireGuard.parseEndpoint(endpoint) }

        fun setPersistentKeepalive(seconds: Int) = apply { wireGuard.setPersistentKeepalive(seconds) }

        fun addAllowedIp(network: InetNetwork) = apply { wireGuard.addAllowedIp(network.wireGuard) }

        fun build(): Peer = Peer(wireGuard.build())
    }
}

class Config private constructor(val `interface`: Interface, val wireGuard: WgConfig) {
    class Builder {
        private val wireGuard = WgConfig.Builder()
        private var iface: Interface? = null

        fun setInterface(iface: Interface) = apply {
            this.iface = iface
            wireGuard.setInterface(iface.wireGuard)
        }

        fun addPeer(peer: Peer) = apply { wireGuard.addPeer(peer.wireGuard) }

        fun build(): Config {
            val config = wireGuard.build()
            return Config(requireNotNull(iface), config)
        }
    }
}
