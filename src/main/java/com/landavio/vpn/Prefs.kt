/*
 * Keeps login, device and cached connection values in one private SharedPreferences file, each
 * property using its own key. Every accessor goes through the nullable sp, so before init reads
 * give null (false for fullTunnel) and writes do nothing. Setters use apply, which writes
 * asynchronously.
 */
package com.landavio.vpn

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val NAME = "landavio_prefs"
    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    var email: String?
        get() = sp?.getString("email", null)
        set(v) { sp?.edit()?.putString("email", v)?.apply() }

    var token: String?
        get() = sp?.getString("token", null)
        set(v) { sp?.edit()?.putString("token", v)?.apply() }

    var refreshToken: String?
        get() = sp?.getString("refresh_token", null)
        set(v) { sp?.edit()?.putString("refresh_token", v)?.apply() }

    /**
     * -1 marks "no id": setting null stores -1 and reading -1 returns null, so a real id of -1
     * cannot be kept.
     */
    var deviceId: Long?
        get() = sp?.getLong("device_id", -1L)?.takeIf { it != -1L }
        set(v) { sp?.edit()?.putLong("device_id", v ?: -1L)?.apply() }

    var cachedNodes: String?
        get() = sp?.getString("cached_nodes", null)
        set(v) { sp?.edit()?.putString("cached_nodes", v)?.apply() }

    var cachedExitIp: String?
        get() = sp?.getString("cached_exit_ip", null)
        set(v) { sp?.edit()?.putString("cached_exit_ip", v)?.apply() }

    var cachedProxyToken: String?
        get() = sp?.getString("cached_proxy_token", null)
        set(v) { sp?.edit()?.putString("cached_proxy_token", v)?.apply() }

    var fullTunnel: Boolean
        get() = sp?.getBoolean("full_tunnel", false) ?: false
        set(v) { sp?.edit()?.putBoolean("full_tunnel", v)?.apply() }

    /**
     * Removes every key, tokens and cached data included.
     */
    fun clear() {
        sp?.edit()?.clear()?.apply()
    }
}
