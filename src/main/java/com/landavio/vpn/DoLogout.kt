/*
 * Logs out in one coroutine. It stops the VPN when connected and the service instance exists, then
 * asks the api to delete this device. Afterwards it clears Prefs, the api's tokens and the screen
 * state and returns to Login. The delete is best effort: any error is swallowed, so logout still
 * completes without a network.
 */
package com.landavio.vpn

import androidx.compose.runtime.MutableState
import com.landavio.vpn.net.ApiClient
import com.landavio.vpn.vpn.LandavioVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 退出登录：断开 VPN，注销本设备，清空本地数据并回到登录页
fun doLogout(
    scope: CoroutineScope,
    api: ApiClient,
    view: MutableState<AppView>,
    email: MutableState<String>,
    password: MutableState<String>,
    connected: MutableState<Boolean>,
    connectText: MutableState<String>,
    nodeInfo: MutableState<String>,
    elapsed: MutableState<String>
) {
    scope.launch {
        // While connected the service is running, so it is the context that sends its own disconnect.
        val service = LandavioVpnService.instance
        if (connected.value && service != null) stopVpnService(service)
        val devId = Prefs.deviceId
        withContext(Dispatchers.IO) {
            try {
                // A device that was never registered skips the delete call.
                if (devId != null) api.deleteDevice(devId)
            } catch (_: Exception) {}
        }
        Prefs.clear()
        api.token = null
        api.refreshToken = null
        email.value = ""
        password.value = ""
        connected.value = false
        connectText.value = "点击连接"
        nodeInfo.value = ""
        elapsed.value = "00:00:00"
        view.value = AppView.Login
    }
}
