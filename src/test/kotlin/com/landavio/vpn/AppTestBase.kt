package com.landavio.vpn

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.landavio.vpn.net.ApiClient
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ApiStub
import stubs.ShadowTunBuilder
import stubs.StubAccount
import stubs.StubNode

/** MainActivity against a fresh API stand-in, with Prefs empty unless a test saves a session. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class], qualifiers = "w411dp-h891dp")
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    val account = StubAccount("user@test.dev", "secret1", "小明")
    val stub = ApiStub(listOf(account), listOf(
        StubNode("hk", "香港 01", "localhost", "203.0.113.10"), StubNode("jp", "日本 02", "localhost", "203.0.113.20")))
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        System.setProperty("api.base", stub.base)
        Prefs.init(app)
    }

    @After fun stopStub() = stub.close()

    /** Logs in and registers a device straight through ApiClient, as a saved session. */
    fun saveSession() {
        val api = ApiClient()
        api.login(account.email, account.password)
        Prefs.email = account.email
        Prefs.token = api.token
        Prefs.refreshToken = api.refreshToken
        Prefs.deviceId = api.createDevice("test", "android")["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits for the text, moving the app's clock on by advanceMillis at each look that misses it. */
    fun waitForText(text: String, advanceMillis: Long = 0) = rule.waitUntil(10_000) {
        awaitIo()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
            .also { if (!it && advanceMillis > 0) rule.mainClock.advanceTimeBy(advanceMillis) }
    }

    /** Waits, at most a second, while a coroutine worker runs: the test rule resumes the app's coroutines on the
     *  IO thread that ends a request, and Compose can lose a change made there while this thread composes. */
    fun awaitIo() {
        repeat(200) {
            if (Thread.getAllStackTraces().keys.none { it.name.startsWith("DefaultDispatcher") && it.state == Thread.State.RUNNABLE }) return
            Thread.sleep(5)
        }
    }
}
