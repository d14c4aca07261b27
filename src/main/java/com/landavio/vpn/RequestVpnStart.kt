/*
 * Starts the VPN directly, or first asks the user for VPN consent. When consent is needed, the
 * current config values are copied into the pending states and the consent screen is launched.
 * Otherwise the service starts at once on proxy port 8081 and the UI is marked connected.
 */
package com.landavio.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

// 请求 VPN 启动 - 检查权限后启动或等待授权（接收 Ref 获取最新 config 值）
suspend fun requestVpnStart(
    ctx: Context, needPermission: Ref.BooleanRef,
    wgConfig: Ref.ObjectRef<String>, host: String, exitIp: Ref.ObjectRef<String>, proxyToken: Ref.ObjectRef<String>,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingWgConfig: MutableState<String>, pendingProxyHost: MutableState<String>,
    pendingProxyPort: MutableState<Int>, fullTunnel: MutableState<Boolean>,
    pendingFullTunnel: MutableState<Boolean>, pendingExitIP: MutableState<String>,
    pendingProxyToken: MutableState<String>,
    connected: MutableState<Boolean>, connectText: MutableState<String>
) {
    // prepare returns null when this app already holds VPN permission, and returns a consent
    // Intent otherwise.
    val prep = VpnService.prepare(ctx)
    if (prep != null) {
        // needPermission is a Ref, so the caller still sees this flag after the function returns.
        needPermission.element = true
        pendingWgConfig.value = wgConfig.element
        pendingProxyHost.value = host
        pendingProxyPort.value = 8081
        pendingFullTunnel.value = fullTunnel.value
        pendingExitIP.value = exitIp.element
        pendingProxyToken.value = proxyToken.element
        vpnLauncher.launch(prep)
    } else {
        // Ref elements are read here, at call time, so the caller's latest values are used;
        // connected is set without checking any result.
        startVpnService(ctx, wgConfig.element, host, 8081, fullTunnel.value, exitIp.element, proxyToken.element)
        connected.value = true
        connectText.value = "点击断开"
    }
}
