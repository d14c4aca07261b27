package com.landavio.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class AppTest : AppTestBase() {
    @Test fun opensOnLoginWithoutSession() {
        launch()
        rule.onNodeWithText("登录").assertIsDisplayed()
    }
}
