/*
 * Drives the connect flow through the Compose screen under Robolectric and checks the service
 * intents it starts, how the VPN service reacts to them and what lands in Prefs. Each test builds
 * on AppTestBase's session, launch and wait helpers against the API stub. Started-service intents
 * are read through services(), which drains the queue, so each call sees only the starts made
 * since the previous one.
 */
package com.landavio.vpn

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landavio.vpn.vpn.LandavioVpnService
import com.landavio.vpn.vpn.WireGuardTunnel
import com.sun.jna.Function
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowTunBuilder

class ConnectTest : AppTestBase() {
    /**
     * Robolectric's nextStartedService removes the intent it returns and gives null once the queue
     * is empty, which ends the sequence.
     */
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Connects on the given node with VPN consent already given. */
    private fun connect(node: String = "香港 01") {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen opens and the click starts the service directly.
        ShadowVpnService.setPrepareResult(null)
        saveSession()
        launch()
        waitForText("日本 02")
        rule.onNodeWithText(node).performClick()
        rule.onNodeWithText("点击连接").performClick()
        waitForText("00:00:00")
    }

    @Test fun connectsWithConsentGivenOnChosenNode() {
        connect("日本 02")
        assertTrue(stub.requests.any { it.endsWith("/config?node=jp") })
        val start = services().single()
        assertEquals("connect", start.action)
        assertTrue(start.getStringExtra("wg_config")!!.contains("Address = "))
        // Runs the app's own start intent through onStartCommand, then checks that the tunnel got
        // a descriptor.
        val service = Robolectric.buildService(LandavioVpnService::class.java, start).create().startCommand(0, 1)
        assertTrue(WireGuardTunnel.getWireGuardFd() >= 0)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The disconnect reuses the same intent with only its action changed, sent as start id 2.
        service.withIntent(Intent(start).setAction("disconnect")).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The TUN pipe's read end is at its end once the service has closed the write end.
        assertEquals(0, Function.getFunction("c", "read").invokeInt(arrayOf(ShadowTunBuilder.pipe[0], ByteArray(1), 1)))
    }

    @Test fun timerTicksAndDisconnectStopsService() {
        connect()
        waitForText("00:00:02", 500)
        // Drains the connect start, so the single() below sees only the disconnect.
        services()
        // A substring match finds the running timer whatever second it shows, and clicking it
        // disconnects.
        rule.onNodeWithText("00:00:0", substring = true).performClick()
        waitForText("点击连接")
        assertEquals("disconnect", services().single().action)
    }

    @Test fun consentResultDecidesConnect() {
        saveSession()
        lateinit var activity: MainActivity
        launch().onActivity { activity = it }
        waitForText("香港 01")
        // The consent is refused first and then accepted. Because services() drains the queue,
        // each round sees only its own starts: no connect after RESULT_CANCELED, and a connect
        // after RESULT_OK.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            rule.onNodeWithText("点击连接").performClick()
            rule.waitUntil { awaitIo(); shadowOf(activity).peekNextStartedActivityForResult() != null }
            // Hands the consent intent's result back to the activity, as the system consent screen
            // would.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, null)
            rule.waitForIdle()
            assertEquals(result == Activity.RESULT_OK, services().any { it.action == "connect" })
        }
        waitForText("00:00:00")
    }

    @Test fun fullTunnelIsSavedAndRebuildsLiveTunnel() {
        connect()
        val started = services().toMutableList()
        rule.onNode(isToggleable()).performClick()
        assertTrue(Prefs.fullTunnel)
        // Moves the Compose clock on by 1000 ms, then collects starts until the newest one carries
        // full_tunnel=true. The live tunnel must be stopped and started again, giving connect,
        // disconnect, connect.
        rule.mainClock.advanceTimeBy(1000)
        rule.waitUntil { awaitIo(); started += services(); started.last().getBooleanExtra("full_tunnel", false) }
        assertEquals(listOf("connect", "disconnect", "connect"), started.map { it.action })
    }

    @Test fun refusedConfigShowsFailure() {
        saveSession()
        // With no device registered, the stub's config call fails with DEVICE_NOT_FOUND (404).
        stub.devices.clear()
        launch()
        waitForText("香港 01")
        rule.onNodeWithText("点击连接").performClick()
        waitForText("连接失败")
    }

    @Test fun heartbeatRefreshesExitIp() {
        connect()
        // Only the stub's config reply carries exit_ip, so the new address can reach the screen
        // and Prefs only through a later config request.
        stub.nodes[0].exitIp = "203.0.113.99"
        waitForText("203.0.113.99", 1000)
        assertEquals("203.0.113.99", Prefs.cachedExitIp)
    }
}
