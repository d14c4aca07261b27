/*
 * Wraps a JSON-over-HTTP service: each public method builds a path and an optional JSON body and
 * hands them to call, which runs execute and returns the parsed top-level object. login stores the
 * access and refresh tokens, and execute then sends the access token as a Bearer header on later
 * requests. On a 401 whose body mentions TOKEN_EXPIRED, call runs refresh, which replaces the
 * tokens and fires onTokenRefreshed, then retries once. Non-2xx responses surface as ApiException.
 */
package com.landavio.vpn.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal JSON API client built on OkHttp.
 */
class ApiClient(private val base: String = System.getProperty("api.base") ?: "https://service.example/api") {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Mutable session state shared by execute, call and refresh; while token is null, requests go
     * out without an Authorization header.
     */
    var token: String? = null
    var refreshToken: String? = null
    /**
     * Invoked synchronously inside refresh after the new tokens are stored, so callers can persist
     * them.
     */
    var onTokenRefreshed: (() -> Unit)? = null

    fun login(email: String, password: String): JsonObject {
        val body = buildJsonObject {
            put("email", email); put("password", password)
        }
        val r = call("/v1/auth/login", "POST", body)
        // Throws NullPointerException if the response lacks a data object or an access_token, and
        // the stored token then stays unchanged.
        val d = r["data"]!!.jsonObject
        token = d["access_token"]!!.jsonPrimitive.content
        // A missing refresh_token sets this to null, which turns off automatic refresh in call.
        refreshToken = d["refresh_token"]?.jsonPrimitive?.content
        return r
    }

    fun me() = call("/v1/me", "GET", null)

    fun subscription() = call("/v1/me/subscription", "GET", null)

    fun nodes(): JsonArray =
        call("/v1/nodes/recommend", "GET", null)["data"]!!.jsonArray

    fun createDevice(name: String, platform: String): JsonObject = call("/v1/me/devices", "POST",
        buildJsonObject { put("name", name); put("platform", platform) })

    fun deleteDevice(id: Long) = call("/v1/me/devices/$id", "DELETE", null)

    fun deviceConfig(id: Long, node: String = ""): JsonObject {
        // The node value is URL-encoded, so "eu west" becomes node=eu+west; an empty string leaves
        // out the query.
        val path = if (node.isNotEmpty()) "/v1/me/devices/$id/config?node=${URLEncoder.encode(node, "UTF-8")}"
                   else "/v1/me/devices/$id/config"
        return call(path, "GET", null)
    }

    fun heartbeat(deviceId: Long) = call("/v1/me/heartbeat", "POST",
        buildJsonObject { put("device_id", deviceId) })

    fun usage() = call("/v1/me/usage", "GET", null)

    fun reportTraffic(deviceId: Long, nodeCode: String, up: Long, down: Long): JsonObject =
        call("/v1/me/traffic", "POST", buildJsonObject {
            put("device_id", deviceId); put("node_code", nodeCode)
            put("up_bytes", up); put("down_bytes", down)
        })

    // On 401 token-expired, transparently refresh once then retry.
    private fun call(path: String, method: String, body: JsonObject?): JsonObject {
        return try {
            execute(path, method, body)
        } catch (e: ApiException) {
            // The retry happens only once: the second execute is not wrapped, so a repeated 401 or
            // a failing refresh propagates as ApiException.
            if (e.code == 401 && e.raw.contains("TOKEN_EXPIRED") && !refreshToken.isNullOrEmpty()) {
                refresh()
                execute(path, method, body)
            } else throw e
        }
    }

    private fun execute(path: String, method: String, body: JsonObject?): JsonObject {
        val b = Request.Builder()
            .url("$base$path")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
        val req = if (body != null)
            b.method(method, body.toString().toRequestBody("application/json".toMediaType())).build()
        else b.method(method, null).build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body!!.string()
            if (!resp.isSuccessful) throw ApiException(resp.code, raw)
            return json.parseToJsonElement(raw).jsonObject
        }
    }

    private fun refresh() {
        // This request carries no Authorization header; the refresh token travels only in the JSON
        // body.
        val body = buildJsonObject { put("refresh_token", refreshToken ?: "") }
        val req = Request.Builder().url("$base/v1/auth/refresh")
            .method("POST", body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body!!.string()
            if (!resp.isSuccessful) throw ApiException(resp.code, raw)
            val d = json.parseToJsonElement(raw).jsonObject["data"]!!.jsonObject
            token = d["access_token"]!!.jsonPrimitive.content
            // Keeps the old refresh token when the response does not include a new one.
            refreshToken = d["refresh_token"]?.jsonPrimitive?.content ?: refreshToken
            onTokenRefreshed?.invoke()
        }
    }
}
