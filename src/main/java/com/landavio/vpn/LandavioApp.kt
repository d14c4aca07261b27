/*
 * Holds every piece of UI state as remembered MutableStates and hands them all to
 * MainActivityAppViewContent. Its result is drawn for the current AppView inside a dark Material
 * theme. Two effects run alongside: entering Connect fetches and caches the node list, and while
 * connected a loop updates the elapsed time each second and refreshes exit info every 60 seconds.
 * The VPN permission launcher finishes the connect path by starting the service with the values
 * held in the pending states.
 */
package com.landavio.vpn

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.landavio.vpn.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Node names of a cached node list (Prefs.cachedNodes), in its order. */
private fun nodeNames(cached: String?): List<String> =
    if (cached.isNullOrEmpty()) emptyList()
    else Json.parseToJsonElement(cached).jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }

// 应用外壳：持有全部界面状态，按 AppView 切换页面
@Composable
fun LandavioApp(api: ApiClient) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The email field starts from the stored email; the password always starts empty.
    val emailState = remember { mutableStateOf(Prefs.email ?: "") }
    val passwordState = remember { mutableStateOf("") }
    val loginErrState = remember { mutableStateOf("") }
    val loggingInState = remember { mutableStateOf(false) }
    val viewState = remember {
        // A saved session opens on Connect with the api holding its tokens.
        mutableStateOf(if (Prefs.token != null) {
            // Because this runs inside remember, the tokens are restored once, on first
            // composition, before the node fetch effect can use the api.
            api.token = Prefs.token
            api.refreshToken = Prefs.refreshToken
            AppView.Connect
        } else AppView.Login)
    }
    val connectTextState = remember { mutableStateOf("点击连接") }
    val nodeInfoState = remember { mutableStateOf("") }
    val connectedState = remember { mutableStateOf(false) }
    val connectingState = remember { mutableStateOf(false) }
    val elapsedState = remember { mutableStateOf("00:00:00") }
    // Names start from the cached list, so a saved session can show nodes before the fetch
    // returns; selection starts at index 0.
    val nodeNamesState = remember { mutableStateOf(nodeNames(Prefs.cachedNodes)) }
    val selectedNodeState = remember { mutableStateOf(0) }
    val fullTunnelState = remember { mutableStateOf(Prefs.fullTunnel) }
    val currentNodeCodeState = remember { mutableStateOf("") }
    val pendingWgConfigState = remember { mutableStateOf("") }
    val pendingProxyHostState = remember { mutableStateOf("") }
    val pendingProxyPortState = remember { mutableStateOf(0) }
    val pendingFullTunnelState = remember { mutableStateOf(false) }
    val pendingExitIPState = remember { mutableStateOf("") }
    val pendingProxyTokenState = remember { mutableStateOf("") }
    val profileDataState = remember { mutableStateOf<ProfileData?>(null) }
    val copyFeedbackState = remember { mutableStateOf("") }
    // VPN 授权结果：同意后用暂存的配置启动服务，拒绝则保持未连接
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startVpnService(context, pendingWgConfigState.value, pendingProxyHostState.value, pendingProxyPortState.value,
                pendingFullTunnelState.value, pendingExitIPState.value, pendingProxyTokenState.value)
            connectedState.value = true
            connectTextState.value = "点击断开"
        } else {
            connectedState.value = false
            connectTextState.value = "点击连接"
        }
    }
    // 进入连接页时加载节点列表
    LaunchedEffect(viewState.value) {
        // Keyed on the view, so the effect reruns on every page switch, but only the Connect view
        // fetches; a failed fetch keeps the names already shown.
        if (viewState.value != AppView.Connect) return@LaunchedEffect
        try {
            // The response's text is stored as the cache that doConnect indexes by selection, then
            // parsed here as an array of nodes with a name each; a parse failure throws inside the
            // try.
            val nodes = withContext(Dispatchers.IO) { api.nodes() }.toString()
            Prefs.cachedNodes = nodes
            nodeNamesState.value = nodeNames(nodes)
        } catch (_: Exception) {}
    }
    // 连接计时与心跳：每秒更新时长，每 60 秒刷新出口信息
    LaunchedEffect(connectedState.value) {
        // Keyed on connected: turning false cancels the running loop, and turning true starts a
        // new one from 0 seconds.
        if (!connectedState.value) return@LaunchedEffect
        var seconds = 0L
        while (true) {
            // For example, 3725 seconds gives 01:02:05 (3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725
            // % 60 = 5).
            elapsedState.value = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
            val devId = Prefs.deviceId
            // The check passes at second 0 as well, so exit info refreshes right after connecting
            // and then at 60, 120 and so on; without a device id only the timer runs.
            if (seconds % 60 == 0L && devId != null) {
                withContext(Dispatchers.IO) { refreshExitInfo(api, devId, currentNodeCodeState.value) }
                nodeNamesState.value = nodeNames(Prefs.cachedNodes)
                // After the refresh, node names and the exit IP are read back from Prefs; the node
                // code is shown when the selected index has no name.
                val name = nodeNamesState.value.getOrNull(selectedNodeState.value) ?: currentNodeCodeState.value
                nodeInfoState.value = "$name · 出口 IP ${Prefs.cachedExitIp}"
            }
            // delay is where the loop suspends, and where cancellation of the effect stops it.
            delay(1000)
            seconds++
        }
    }
    val content = MainActivityAppViewContent(scope, api, context, vpnLauncher, clipboard, emailState, passwordState,
        loginErrState, loggingInState, viewState, connectTextState, nodeInfoState, connectedState, connectingState,
        elapsedState, nodeNamesState, selectedNodeState, fullTunnelState, currentNodeCodeState, pendingWgConfigState,
        pendingProxyHostState, pendingProxyPortState, pendingFullTunnelState, pendingExitIPState, pendingProxyTokenState,
        profileDataState, copyFeedbackState)
    MaterialTheme(darkColorScheme(primary = colorResource(R.color.blue_accent), secondary = colorResource(R.color.cyan_accent),
        background = colorResource(R.color.navy_dark), surface = colorResource(R.color.navy_card),
        surfaceVariant = colorResource(R.color.navy_input), outline = colorResource(R.color.navy_border))) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // content receives the AnimatedContent scope, the target view, the current composer
            // and a zero change mask.
            AnimatedContent(viewState.value, label = "page") { view -> content(this, view, currentComposer, 0) }
        }
    }
}
