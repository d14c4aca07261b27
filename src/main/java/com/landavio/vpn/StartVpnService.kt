/*
 * Starts LandavioVpnService with the connect action and passes every connection value as an intent
 * extra. The service reads them back by the same keys, so a key renamed here must also be renamed
 * there.
 */
package com.landavio.vpn

import android.content.Context
import android.content.Intent
import com.landavio.vpn.vpn.LandavioVpnService

// 启动 VPN 服务：把连接参数作为 extras 交给服务
fun startVpnService(
    ctx: Context, wgConfig: String, host: String, port: Int, fullTunnel: Boolean, exitIp: String, proxyToken: String
) {
    ctx.startService(Intent(ctx, LandavioVpnService::class.java).setAction("connect")
        .putExtra("wg_config", wgConfig).putExtra("proxy_host", host).putExtra("proxy_port", port)
        .putExtra("full_tunnel", fullTunnel).putExtra("exit_ip", exitIp).putExtra("proxy_token", proxyToken))
}
