/*
 * Covers login validation, login, logout and token refresh through the screen against the API
 * stub. Each test checks what the stub recorded (requests, devices) and what Prefs ends up
 * holding.
 */
package com.landavio.vpn

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.landavio.vpn.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppTestBase() {
    private fun login(password: String) {
        launch()
        rule.onNodeWithText("邮箱").performTextInput(account.email)
        // The email is always typed; an empty password leaves its field blank.
        if (password.isNotEmpty()) rule.onNodeWithText("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    @Test fun emptyPasswordSendsNothing() {
        login("")
        waitForText("请输入邮箱和密码")
        // An empty stub request log shows the check runs in the app before any call.
        assertEquals(emptyList<String>(), stub.requests)
    }

    @Test fun wrongPasswordShowsServerError() {
        login("wrong")
        // This text is the message of the stub's INVALID_CREDENTIALS reply, so the app shows the
        // server's message.
        waitForText("邮箱或密码错误")
    }

    @Test fun loginSavesSessionAndRegistersDevice() {
        login(account.password)
        waitForText("点击连接")
        assertEquals(stub.devices.keys.single(), Prefs.deviceId)
        // Throws ApiException unless the stub still accepts the saved token.
        ApiClient().apply { token = Prefs.token }.me()
    }

    @Test fun loginKeepsRegisteredDevice() {
        saveSession()
        // Keeps the saved device id but drops the session, so the login below must reuse that
        // device, leaving the count at 1.
        Prefs.token = null
        Prefs.email = null
        login(account.password)
        waitForText("点击连接")
        assertEquals(1, stub.devices.size)
    }

    @Test fun logoutDeletesDeviceAndClearsPrefs() {
        saveSession()
        launch()
        rule.onNodeWithText("个人中心").performClick()
        waitForText("退出登录")
        rule.onNodeWithText("退出登录").performClick()
        waitForText("立即注册")
        assertEquals(0, stub.devices.size)
        assertNull(Prefs.token)
    }

    @Test fun expiredTokenIsRefreshedAndSaved() {
        saveSession()
        // A TTL of -1 makes the access token issued at login expired on arrival, since its
        // expiresAt is already in the past.
        stub.tokenTtlMillis = -1
        ApiClient().run { login(account.email, account.password); Prefs.token = token; Prefs.refreshToken = refreshToken }
        // Restored before launch, so the token the app gets by refreshing is valid.
        stub.tokenTtlMillis = 60_000
        val expired = Prefs.refreshToken
        launch()
        waitForText("日本 02")
        assertNotEquals(expired, Prefs.refreshToken)
        ApiClient().apply { token = Prefs.token }.me()
    }
}
