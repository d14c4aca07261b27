/*
 * Draws the profile view from a ProfileData that may be null, showing a loading line until it
 * arrives, with back and logout buttons. Copy taps go to the caller. Each invite row shows its
 * confirmation only while copyFeedback equals that row's key, "inviteCode" or "inviteLink". An
 * effect keyed on copyFeedback clears it through onClearCopyFeedback two seconds after it becomes
 * non-empty.
 */
package com.landavio.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// 个人页：账号信息、邀请码与邀请链接（可复制）、返回与退出登录
fun ProfilePage(
    profile: ProfileData?,
    copyFeedback: String,
    onCopyInviteCode: () -> Unit,
    onCopyInviteLink: () -> Unit,
    onClearCopyFeedback: () -> Unit,
    onGoConnect: () -> Unit,
    onLogout: () -> Unit,
    composer: Composer,
    changed: Int
) {
    val body: @Composable () -> Unit = {
        // The confirmation goes away after a short while.
        LaunchedEffect(copyFeedback) {
            // A new value restarts the effect, so copying the other item within two seconds
            // restarts the wait; when the value is cleared to empty, the restarted effect does
            // nothing.
            if (copyFeedback.isNotEmpty()) {
                delay(2000)
                onClearCopyFeedback()
            }
        }
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onGoConnect) { Text("← 返回", color = colorResource(R.color.cyan_accent)) }
            if (profile == null) {
                Text("加载中...")
            } else {
                Text("邮箱：${profile.email}")
                // A missing name is shown as --.
                Text("昵称：${profile.name ?: "--"}")
                Text("会员：${profile.vip}")
                Text("到期时间：${profile.expiry}")
                InviteRow("邀请码", profile.inviteCode, copyFeedback == "inviteCode", onCopyInviteCode)
                InviteRow("邀请链接", profile.inviteLink, copyFeedback == "inviteLink", onCopyInviteLink)
            }
            Button(onLogout, Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.navy_border), contentColor = Color.White)) {
                Text("退出登录")
            }
        }
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Shows one labelled value with a copy button; the 已复制 mark sits between them only while copied is
 * true.
 */
@Composable
private fun InviteRow(label: String, value: String, copied: Boolean, onCopy: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$label：$value", Modifier.weight(1f))
        if (copied) Text("已复制", color = colorResource(R.color.green_accent))
        TextButton(onCopy) { Text("复制", color = colorResource(R.color.cyan_accent)) }
    }
}
