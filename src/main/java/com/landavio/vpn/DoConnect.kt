/*
 * Handles a tap on the connect button: it is ignored while an attempt runs, disconnects when
 * connected, and otherwise connects in a coroutine. A connect looks up the selected node in the
 * node list cached in Prefs and asks the api for this device's config for that node. It then
 * caches exit IP and proxy token in Prefs, sets the node info line, and passes the values to
 * requestVpnStart together with the pending-state holders the permission result reads later.
 * connecting covers the whole attempt and is cleared in finally whatever the outcome.
 */
package com.landavio.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.landavio.vpn.net.ApiClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// 连接按钮：已连接时断开；否则取所选节点的配置后请求启动 VPN
fun doConnect(
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    connectText: MutableState<String>,
    ctx: Context,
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
    // Guards against a second tap while the coroutine below is still running.
    if (connecting.value) return
    if (connected.value) {
        // Only the stop call is launched; the state below is reset at once, so the page shows
        // disconnected before stopVpnService has run.
        scope.launch { stopVpnService(ctx) }
        connected.value = false
        connectText.value = "点击连接"
        elapsed.value = "00:00:00"
        return
    }
    connecting.value = true
    scope.launch {
        try {
            // A missing cache parses as an empty array, so indexing it throws and the catch below
            // handles it; an index past the cached list does the same.
            val node = Json.parseToJsonElement(Prefs.cachedNodes ?: "[]").jsonArray[selectedNode.value].jsonObject
            currentNodeCode.value = node["code"]!!.jsonPrimitive.content
            val devId = Prefs.deviceId ?: throw IllegalStateException("no device id")
            val cfg = withContext(Dispatchers.IO) { api.deviceConfig(devId, currentNodeCode.value) }["data"]!!.jsonObject
            val wgConfig = Ref.ObjectRef<String>().apply { element = cfg["wg_config"]!!.jsonPrimitive.content }
            val exitIp = Ref.ObjectRef<String>().apply { element = cfg["exit_ip"]!!.jsonPrimitive.content }
            val proxyToken = Ref.ObjectRef<String>().apply { element = cfg["proxy_token"]!!.jsonPrimitive.content }
            Prefs.cachedExitIp = exitIp.element
            Prefs.cachedProxyToken = proxyToken.element
            nodeInfo.value = "${node["name"]!!.jsonPrimitive.content} · 出口 IP ${exitIp.element}"
            requestVpnStart(ctx, Ref.BooleanRef(), wgConfig, cfg["proxy_host"]!!.jsonPrimitive.content, exitIp, proxyToken,
                vpnLauncher, pendingWgConfig, pendingProxyHost, pendingProxyPort, fullTunnel, pendingFullTunnel,
                pendingExitIP, pendingProxyToken, connected, connectText)
        } catch (_: Exception) {
            // Any failure shows the retry text, including a missing field, no device id or a
            // failed request.
            connected.value = false
            connectText.value = "连接失败，点击重试"
        } finally {
            connecting.value = false
        }
    }
}
