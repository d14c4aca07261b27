/*
 * Restarts the VPN connection. It sends a "disconnect" action to LandavioVpnService, clears the
 * connection flags, waits 800 ms, and then passes every state holder and the launcher unchanged to
 * doConnect. It suspends during the wait, so it must run inside a coroutine.
 */
package com.landavio.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.landavio.vpn.net.ApiClient
import com.landavio.vpn.vpn.LandavioVpnService

// 断开→恢复步骤：先断开 VPN 服务，稍候后重新连接
suspend fun disconnectThenConnect(
    ctx: Context,
    connecting: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    connectText: MutableState<String>,
    nodeInfo: MutableState<String>,
    elapsed: MutableState<String>,
    api: ApiClient,
    selectedNode: MutableState<Int>,
    currentNodeCode: MutableState<String>,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingWgConfig: MutableState<String>,
    pendingProxyHost: MutableState<String>,
    pendingProxyPort: MutableState<Int>,
    fullTunnel: MutableState<Boolean>,
    pendingFullTunnel: MutableState<Boolean>,
    pendingExitIP: MutableState<String>,
    pendingProxyToken: MutableState<String>
) {
    // connecting goes back to false before the delay, so for the whole 800 ms pause both
    // connecting and connected read false.
    connecting.value = true
    // startService only delivers the intent and the service acts on it asynchronously, which is
    // why a pause comes before reconnecting.
    ctx.startService(Intent(ctx, LandavioVpnService::class.java).setAction("disconnect"))
    connected.value = false
    connecting.value = false
    // 等待 800ms 后再连接
    kotlinx.coroutines.delay(800)
    // 继续连接
    doConnect(scope, connecting, connected, connectText, ctx, nodeInfo, elapsed, api,
        selectedNode, currentNodeCode, vpnLauncher,
        pendingWgConfig, pendingProxyHost, pendingProxyPort,
        fullTunnel, pendingFullTunnel, pendingExitIP, pendingProxyToken)
}
