/*
 * Draws the connect screen from values and callbacks handed in by its caller. It shows the account
 * row, a connect button whose colour and enabled state follow connected and connecting, node info,
 * traffic used, a selectable node list and the full-tunnel switch. Its only own state is the usage
 * text, fetched in an effect keyed on api. Selection, tunnel mode and connection state belong to
 * the caller and change only through onNodeSelected, onToggleFullTunnel, onConnect and onProfile.
 * The composable body is run by calling it with the composer and change mask the caller supplies.
 */
package com.landavio.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.landavio.vpn.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// 连接页：账号、连接按钮、节点信息、节点列表、全局模式开关与已用流量
fun ConnectPage(
    api: ApiClient,
    connecting: Boolean,
    connected: Boolean,
    connectTimerText: String,
    nodeInfo: String,
    nodes: List<String>,
    selectedNodeIndex: Int,
    onNodeSelected: (Int) -> Unit,
    fullTunnel: Boolean,
    onToggleFullTunnel: () -> Unit,
    onConnect: () -> Unit,
    onProfile: () -> Unit,
    email: String,
    composer: Composer,
    changed: Int,
    changed1: Int
) {
    // The body is a composable lambda so that remember and LaunchedEffect have a composition to
    // belong to; it is invoked by the last line of the function.
    val body: @Composable () -> Unit = {
        val usage = remember { mutableStateOf("") }
        LaunchedEffect(api) {
            // Any failure leaves usage empty, and the text line further down then draws nothing.
            // Failures include a request that throws, a missing data object or byte key (the !!
            // throws), or a value that is not a whole number.
            usage.value = try {
                // The request runs on the IO dispatcher. The effect is keyed on api, so
                // recomposition alone does not repeat it.
                val d = withContext(Dispatchers.IO) { api.usage() }["data"]!!.jsonObject
                // Bytes are divided by 1048576 (1024 × 1024) and shown to one decimal: 5242880
                // bytes gives "5.0 MB" and 1572864 gives "1.5 MB".
                val mb = { key: String -> "%.1f MB".format(d[key]!!.jsonPrimitive.long / 1048576.0) }
                "已用流量：上传 ${mb("up_bytes")} / 下载 ${mb("down_bytes")}"
            } catch (_: Exception) { "" }
        }
        // The selection is kept within the list when the list shrinks.
        LaunchedEffect(nodes, selectedNodeIndex) {
            // coerceIn moves an index past the end to the last one, so index 3 with two nodes
            // becomes 1, and a negative index becomes 0. The isNotEmpty check is needed because
            // coerceIn throws on the empty range of an empty list.
            if (nodes.isNotEmpty() && selectedNodeIndex !in nodes.indices) onNodeSelected(selectedNodeIndex.coerceIn(nodes.indices))
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The email takes the remaining width, so the profile link stays at the right end.
                Text(email, Modifier.weight(1f))
                TextButton(onProfile) { Text("个人中心", color = colorResource(R.color.cyan_accent)) }
            }
            // Disabled while an attempt is in flight, so doConnect cannot be started twice by this
            // button; the label is whatever timer or status text the caller passes.
            Button(onConnect, Modifier.fillMaxWidth().padding(vertical = 16.dp), enabled = !connecting,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(if (connected) R.color.green_accent else R.color.blue_accent),
                    contentColor = if (connected) colorResource(R.color.navy_dark) else Color.White)) {
                Text(connectTimerText)
            }
            // This line and the usage line are left out while their text is empty, which is how a
            // failed usage fetch stays silent.
            if (nodeInfo.isNotEmpty()) Text(nodeInfo, color = colorResource(R.color.cyan_accent))
            if (usage.value.isNotEmpty()) Text(usage.value)
            HorizontalDivider(color = colorResource(R.color.navy_divider))
            Text("选择节点")
            // Each row compares its own index with selectedNodeIndex, so at most one row is
            // marked; a tap only reports the index, and the caller decides what is selected.
            nodes.forEachIndexed { i, name ->
                val selected = i == selectedNodeIndex
                Row(Modifier.fillMaxWidth()
                    .background(colorResource(if (selected) R.color.navy_input else R.color.navy_card), RoundedCornerShape(8.dp))
                    .clickable { onNodeSelected(i) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f))
                    if (selected) Text("✓ 已选", color = colorResource(R.color.green_accent))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("全局模式", Modifier.weight(1f))
                // The switch only reports a tap: its checked state follows fullTunnel, so it does
                // not move until the caller flips that value.
                Switch(fullTunnel, { onToggleFullTunnel() })
            }
        }
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}
