/*
 * Checks the typed email and password, then logs in through the api on the IO dispatcher and
 * stores the email and tokens in Prefs. A device is registered only when Prefs has no device id,
 * so later logins reuse the stored one. On success the connect state is reset and the view
 * switches to Connect; on failure loginErr is filled instead. loggingIn is cleared in finally
 * either way.
 */
package com.landavio.vpn

import android.os.Build
import androidx.compose.runtime.MutableState
import com.landavio.vpn.net.ApiClient
import com.landavio.vpn.net.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// 登录：保存会话，首次登录时注册本设备，然后进入连接页
fun doLogin(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    loginErr: MutableState<String>,
    api: ApiClient,
    loggingIn: MutableState<Boolean>,
    view: MutableState<AppView>,
    connectText: MutableState<String>,
    nodeInfo: MutableState<String>,
    connected: MutableState<Boolean>,
    connecting: MutableState<Boolean>
) {
    // Only the email is trimmed; the password is sent exactly as typed.
    val email = emailState.value.trim()
    val password = passwordState.value
    if (email.isEmpty() || password.isEmpty()) {
        loginErr.value = "请输入邮箱和密码"
        return
    }
    loginErr.value = ""
    loggingIn.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                api.login(email, password)
                Prefs.email = email
                // The tokens are read from api after login returns, so Prefs stores whatever login
                // left there.
                Prefs.token = api.token
                Prefs.refreshToken = api.refreshToken
                if (Prefs.deviceId == null) {
                    val device = api.createDevice(Build.MODEL ?: "Android", "android")
                    Prefs.deviceId = device["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
                }
            }
            // Connection state is reset before the view switches, so the connect page opens on
            // 点击连接 with no node info.
            connected.value = false
            connecting.value = false
            connectText.value = "点击连接"
            nodeInfo.value = ""
            view.value = AppView.Connect
        } catch (e: ApiException) {
            // The server's message when its body carries one, else the raw body.
            loginErr.value = "登录失败：" + (runCatching {
                Json.parseToJsonElement(e.raw).jsonObject["message"]!!.jsonPrimitive.content
            }.getOrNull() ?: e.raw)
        } catch (e: Exception) {
            // Anything that is not an ApiException, such as a connection error, is shown with its
            // exception message.
            loginErr.value = "网络错误：${e.message}"
        } finally {
            loggingIn.value = false
        }
    }
}
