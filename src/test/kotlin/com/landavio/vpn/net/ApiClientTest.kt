/*
 * Exercises ApiClient straight against ApiStub, without Android. One test calls each endpoint
 * once, one pins down when a refresh is tried, and one checks how the node query is encoded.
 * Failed calls surface as ApiException, with the HTTP code and the raw error body.
 */
package com.landavio.vpn.net

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.ApiStub
import stubs.StubAccount
import stubs.StubNode

class ApiClientTest {
    private val stub = ApiStub(listOf(StubAccount("a@test.dev", "pw", "阿明")), listOf(StubNode("hk", "香港 01", "localhost", "203.0.113.10")))
    private val api = ApiClient(stub.base)

    @After fun stop() = stub.close()

    /**
     * The new device's id sits under data.id of the reply.
     */
    private fun device() = api.createDevice("phone", "android")["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
    private fun failure(call: () -> Unit) = assertThrows(ApiException::class.java) { call() }

    @Test fun everyCallAgainstServer() {
        api.login("a@test.dev", "pw")
        val id = device()
        // The stub sums reports per account: 100+1 and 200+2 give 101 and 202.
        api.reportTraffic(id, "hk", 100, 200)
        api.reportTraffic(id, "hk", 1, 2)
        assertEquals("""{"up_bytes":101,"down_bytes":202}""", api.usage()["data"].toString())
        api.heartbeat(id)
        assertEquals("hk", api.nodes()[0].jsonObject["code"]!!.jsonPrimitive.content)
        assertEquals("阿明", api.me()["data"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        // With no paid plan set on the stub, only active=false comes back.
        assertEquals("""{"active":false}""", api.subscription()["data"].toString())
        assertEquals("203.0.113.10", api.deviceConfig(id, "hk")["data"]!!.jsonObject["exit_ip"]!!.jsonPrimitive.content)
        api.deleteDevice(id)
        // Once the device is deleted, the stub's ownership check answers 404.
        assertEquals(404, failure { api.heartbeat(id) }.code)
    }

    /**
     * An unknown token gives 401, and an expired token with no refresh token gives TOKEN_EXPIRED.
     * Neither sends a refresh, as the zero count confirms. Only an expired token with a refresh
     * token tries one, and the stub's refusal of "revoked" then surfaces.
     */
    @Test fun refreshesOnlyOnTokenExpiredWithRefreshToken() {
        api.token = "unknown"
        api.refreshToken = "r"
        assertEquals(401, failure { api.me() }.code)
        stub.tokenTtlMillis = -1
        api.login("a@test.dev", "pw")
        api.refreshToken = null
        assertEquals(true, failure { api.me() }.raw.contains("TOKEN_EXPIRED"))
        assertEquals(0, stub.requests.count { it.endsWith("/auth/refresh") })
        api.refreshToken = "revoked"
        assertEquals(true, failure { api.me() }.raw.contains("INVALID_REFRESH_TOKEN"))
    }

    @Test fun deviceConfigNodeQuery() {
        api.login("a@test.dev", "pw")
        val id = device()
        api.deviceConfig(id)
        api.deviceConfig(id, "hk")
        // "a b" is no node, so the stub gives NODE_NOT_FOUND. The request log below shows the
        // client encoded it as a+b.
        assertEquals(404, failure { api.deviceConfig(id, "a b") }.code)
        // Without a node no query is sent, and the stub then serves its first node.
        assertEquals(listOf("", "?node=hk", "?node=a+b").map { "GET /me/devices/$id/config$it" }, stub.requests.takeLast(3))
    }
}
