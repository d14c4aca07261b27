package com.landavio.vpn.vpn

import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import java.io.FileInputStream
import java.net.InetAddress
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * VPN service: "connect" builds the TUN interface from the WireGuard config and hands it to the
 * native tunnel; "disconnect" closes the TUN descriptor and stops the service.
 */
class LandavioVpnService : VpnService() {
    private var tunFd = -1

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        closeTun()
        instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "connect" -> if (!connect(intent)) { closeTun(); stopSelf() }
            "disconnect" -> { closeTun(); stopSelf() }
        }
        return START_NOT_STICKY
    }

    /** False when the library is missing, establish() gives no interface or the tunnel refuses to start. */
    private fun connect(intent: Intent): Boolean {
        WireGuardTunnel.load()
        if (!WireGuardTunnel.isAvailable()) return false
        val wgConfig = intent.getStringExtra("wg_config") ?: ""
        val host = intent.getStringExtra("proxy_host") ?: ""
        val port = intent.getIntExtra("proxy_port", 0)
        val fullTunnel = intent.getBooleanExtra("full_tunnel", false)
        val builder = Builder().setSession("Landavio")
        // Reads "Key = a, b" lines of the config; an address is "ip/prefix".
        for (line in wgConfig.lines()) {
            val key = line.substringBefore('=').trim()
            if (key != "Address" && key != "DNS" && key != "AllowedIPs") continue
            for (v in line.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val ip = InetAddress.getByName(v.substringBefore('/'))
                val prefix = v.substringAfter('/', if (ip.address.size == 4) "32" else "128").toInt()
                when (key) {
                    "Address" -> builder.addAddress(ip, prefix)
                    "DNS" -> builder.addDnsServer(ip)
                    "AllowedIPs" -> if (!fullTunnel) builder.addRoute(ip, prefix)
                }
            }
        }
        if (fullTunnel) builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setHttpProxy(ProxyInfo.buildDirectProxy(host, port))
        tunFd = (builder.establish() ?: return false).detachFd()
        val config = buildJsonObject {
            put("wg_config", wgConfig); put("proxy_host", host); put("proxy_port", port); put("full_tunnel", fullTunnel)
            put("exit_ip", intent.getStringExtra("exit_ip") ?: ""); put("proxy_token", intent.getStringExtra("proxy_token") ?: "")
        }
        if (WireGuardTunnel.startTunnelImpl(tunFd, config.toString()) < 0) return false
        protect(WireGuardTunnel.getWireGuardFd())
        return true
    }

    private fun closeTun() {
        if (tunFd < 0) return
        FileInputStream(FileDescriptorHelper.fromInt(tunFd)).close()
        tunFd = -1
    }

    companion object {
        /** The running service, used as the context that sends its own disconnect on logout. */
        @Volatile var instance: LandavioVpnService? = null
    }
}
