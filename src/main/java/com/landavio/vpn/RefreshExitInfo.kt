/*
 * Reports a heartbeat for the device, then caches the exit IP from its config and the serialized
 * node list in Prefs; an exception skips any later steps silently.
 */
package com.landavio.vpn

import com.landavio.vpn.net.ApiClient
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// 刷新出口信息 - 心跳上报后获取最新出口 IP 和节点列表并缓存
suspend fun refreshExitInfo(api: ApiClient, devId: Long, code: String) {
    try {
        api.heartbeat(devId)
        // 使用 deviceConfig 获取出口 IP
        val cfg = api.deviceConfig(devId, code)
        // If data or exit_ip is absent, an empty string overwrites the cached IP.
        val exitIp = cfg["data"]?.jsonObject?.get("exit_ip")
            ?.jsonPrimitive?.content ?: ""
        Prefs.cachedExitIp = exitIp
        Prefs.cachedNodes = api.nodes().toString()
    } catch (_: Exception) {}
}
