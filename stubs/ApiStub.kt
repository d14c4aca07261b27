// Stand-in for the VPN service's HTTP API, which can't be had here: an in-memory server on the
// JDK's com.sun.net.httpserver that serves under /api/v1 every path ApiClient calls.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class StubAccount(val email: String, val password: String, val name: String)
class StubNode(val code: String, val name: String, val proxyHost: String, @Volatile var exitIp: String)

class ApiStub(accounts: List<StubAccount>, val nodes: List<StubNode>, @Volatile var tokenTtlMillis: Long = 3_600_000) : AutoCloseable {
    private class Token(val email: String, val expiresAt: Long)

    private val accounts = accounts.associateBy { it.email }
    private val access = ConcurrentHashMap<String, Token>()
    private val refresh = ConcurrentHashMap<String, String>()
    private val ids = AtomicLong(1)
    /** Registered devices: id to the account's email. */
    val devices = ConcurrentHashMap<Long, String>()
    /** Up and down bytes reported per account. */
    private val traffic = ConcurrentHashMap<String, LongArray>()
    /** Every request as "METHOD path?query", in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Billing stand-in: no plan is paid unless a test's own call sets (plan, expiry) here. */
    @Volatile var paidPlan: Pair<String, String>? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/") { ex -> ex.use { handle(it) } }
        start()
    }
    val base get() = "http://127.0.0.1:${server.address.port}/api"

    override fun close() = server.stop(0)

    private class Reply(val status: Int, val body: JsonObject) : Exception()

    private fun fail(status: Int, code: String, message: String): Nothing =
        throw Reply(status, buildJsonObject { put("error", code); put("message", message) })

    private fun issue(email: String) = buildJsonObject {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        access[token] = Token(email, System.currentTimeMillis() + tokenTtlMillis)
        refresh[refreshToken] = email
        put("access_token", token); put("refresh_token", refreshToken)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val query = ex.requestURI.rawQuery
        requests += "${ex.requestMethod} $path" + (query?.let { "?$it" } ?: "")
        val reply = try {
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            Reply(200, buildJsonObject { put("data", route(ex, path, query, body)) })
        } catch (r: Reply) { r }
        Thread.sleep(50) // a network's delay, so the app's requests end after the screen work that starts them
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, path: String, query: String?, body: JsonObject): JsonElement {
        fun str(key: String) = body[key]?.jsonPrimitive?.content ?: ""
        val call = "${ex.requestMethod} $path"
        if (call == "POST /auth/login") {
            val account = accounts[str("email")]
            if (account == null || account.password != str("password")) fail(401, "INVALID_CREDENTIALS", "邮箱或密码错误")
            return issue(account.email)
        }
        if (call == "POST /auth/refresh") return issue(refresh[str("refresh_token")] ?: fail(401, "INVALID_REFRESH_TOKEN", "请重新登录"))
        val token = access[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""]
            ?: fail(401, "UNAUTHORIZED", "未登录")
        if (token.expiresAt <= System.currentTimeMillis()) fail(401, "TOKEN_EXPIRED", "登录已过期")
        val account = accounts.getValue(token.email)
        fun device(id: Long?) = id?.takeIf { devices[it] == account.email } ?: fail(404, "DEVICE_NOT_FOUND", "设备不存在")
        val pathId = Regex("\\d+").find(path)?.value?.toLong()
        val ok = buildJsonObject { put("ok", true) }
        return when (call.replace(Regex("/\\d+"), "/{id}")) {
            "GET /me" -> buildJsonObject {
                val code = "INV" + account.email.hashCode().toUInt().toString(36).uppercase()
                put("email", account.email); put("name", account.name)
                put("invite_code", code); put("invite_link", "https://vpn-service.example/register?invite=$code")
            }
            "GET /me/subscription" -> buildJsonObject {
                val plan = paidPlan
                put("active", plan != null)
                if (plan != null) { put("plan", plan.first); put("expires_at", plan.second) }
            }
            "GET /nodes/recommend" -> buildJsonArray {
                nodes.forEach { n -> add(buildJsonObject { put("code", n.code); put("name", n.name) }) }
            }
            "POST /me/devices" -> buildJsonObject {
                val id = ids.getAndIncrement()
                devices[id] = account.email
                put("id", id); put("name", str("name")); put("platform", str("platform"))
            }
            "DELETE /me/devices/{id}" -> { devices.remove(device(pathId)); ok }
            "GET /me/devices/{id}/config" -> {
                val id = device(pathId)
                val code = query?.removePrefix("node=")?.let { URLDecoder.decode(it, "UTF-8") }
                val node = (if (code == null) nodes.firstOrNull() else nodes.find { it.code == code })
                    ?: fail(404, "NODE_NOT_FOUND", "节点不存在")
                val key = { seed: String -> Base64.getEncoder().encodeToString(seed.toByteArray().copyOf(32)) }
                buildJsonObject {
                    put("wg_config", "[Interface]\nPrivateKey = ${key("$id")}\nAddress = 10.8.${id % 250}.2/32\nDNS = 10.8.0.1\n" +
                        "[Peer]\nPublicKey = ${key(node.code)}\nEndpoint = ${node.proxyHost}:51820\nAllowedIPs = 10.8.0.0/16\n")
                    put("proxy_host", node.proxyHost); put("exit_ip", node.exitIp)
                    put("proxy_token", UUID.nameUUIDFromBytes("$id/${node.code}".toByteArray()).toString())
                }
            }
            "POST /me/heartbeat" -> { device(body["device_id"]?.jsonPrimitive?.long); ok }
            "GET /me/usage" -> buildJsonObject {
                val t = traffic[account.email] ?: LongArray(2)
                put("up_bytes", t[0]); put("down_bytes", t[1])
            }
            "POST /me/traffic" -> {
                device(body["device_id"]?.jsonPrimitive?.long)
                val t = traffic.getOrPut(account.email) { LongArray(2) }
                synchronized(t) { t[0] += body["up_bytes"]!!.jsonPrimitive.long; t[1] += body["down_bytes"]!!.jsonPrimitive.long }
                ok
            }
            else -> fail(404, "NOT_FOUND", "接口不存在")
        }
    }
}
