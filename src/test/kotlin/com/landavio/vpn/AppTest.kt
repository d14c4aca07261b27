/*
 * UI tests run through AppTestBase: the login screen's register link, choosing a node in a saved
 * session, and copying invite values on the profile page before going back to Connect.
 */
package com.landavio.vpn

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppTest : AppTestBase() {
    @Test fun opensOnLoginWhoseRegisterLinkOpensBrowser() {
        launch()
        rule.onNodeWithText("没有账号？立即注册").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://vpn-service.example/register", intent.action to intent.dataString)
    }

    @Test fun savedSessionOpensConnectWithNodesToChoose() {
        saveSession()
        launch()
        // Waits until the node names have been drawn before tapping one.
        waitForText("日本 02")
        rule.onNodeWithText("日本 02").performClick()
        rule.onNodeWithText("✓ 已选", substring = true).assertTextContains("日本 02")
    }

    @Test fun profileCopiesInviteCodeAndLinkThenGoesBack() {
        saveSession()
        stub.paidPlan = "VIP 年付" to "2027-12-31"
        launch()
        rule.onNodeWithText("个人中心").performClick()
        waitForText("会员：VIP 年付")
        val clip = { app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
        for ((i, label) in listOf("邀请码：", "邀请链接：").withIndex()) {
            rule.onAllNodesWithText("复制")[i].performClick()
            // Each copy must put the row's value on the clipboard, matched as a substring of that
            // row's text.
            rule.onNodeWithText(label, substring = true).assertTextContains(clip(), substring = true)
            waitForText("已复制")
            // 2500 ms is past the page's two-second clear, so the mark must be gone before the
            // next row is tried.
            rule.mainClock.advanceTimeBy(2500)
            rule.onNodeWithText("已复制").assertDoesNotExist()
        }
        rule.onNodeWithText("← 返回").performClick()
        waitForText("点击连接")
    }
}
