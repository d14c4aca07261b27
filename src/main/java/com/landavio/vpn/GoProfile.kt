/*
 * Loads account and subscription data on the IO dispatcher and builds ProfileData from them; the
 * view switches to Profile only after profileData is set. Each missing field takes its value from
 * a fallback built from the stored email. A failed request or a missing data object makes the
 * whole result that fallback.
 */
package com.landavio.vpn

import androidx.compose.runtime.MutableState
import com.landavio.vpn.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

// 个人中心：读取账号与订阅信息后切换到个人页；失败时用本地邮箱和占位值
fun goProfile(scope: CoroutineScope, api: ApiClient, profileData: MutableState<ProfileData?>, view: MutableState<AppView>) {
    scope.launch {
        val fallback = ProfileData(Prefs.email ?: "")
        profileData.value = try {
            withContext(Dispatchers.IO) {
                val me = api.me()["data"]!!.jsonObject
                val sub = api.subscription()["data"]!!.jsonObject
                // A missing key and a JSON null both give null here, so either one takes the
                // fallback value; name has no fallback and stays null.
                fun field(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.contentOrNull
                ProfileData(
                    email = field(me, "email") ?: fallback.email,
                    name = field(me, "name"),
                    vip = field(sub, "plan") ?: fallback.vip,
                    expiry = field(sub, "expires_at") ?: fallback.expiry,
                    inviteCode = field(me, "invite_code") ?: fallback.inviteCode,
                    inviteLink = field(me, "invite_link") ?: fallback.inviteLink
                )
            }
        } catch (_: Exception) {
            fallback
        }
        view.value = AppView.Profile
    }
}
