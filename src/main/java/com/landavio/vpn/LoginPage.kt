/*
 * Draws the login form from the values and callbacks passed in. It keeps no state of its own: text
 * edits, the login tap and the register tap all go back to the caller, which owns email, password,
 * loginErr and loggingIn. The column centres its items vertically with 16 dp between them. The
 * composable body is called with the composer and change mask the caller supplies.
 */
package com.landavio.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 登录页：邮箱、密码、错误提示、登录按钮与注册链接
fun LoginPage(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    loginErr: String,
    loggingIn: Boolean,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    composer: Composer,
    changed: Int
) {
    val body: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Landavio VPN", color = colorResource(R.color.cyan_accent), fontSize = 28.sp)
            OutlinedTextField(email, onEmailChange, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
            // PasswordVisualTransformation only masks what is drawn; onPasswordChange still
            // receives the plain text.
            OutlinedTextField(password, onPasswordChange, Modifier.fillMaxWidth(), label = { Text("密码") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            // The error line exists only while loginErr is non-empty, so setting it to an empty
            // string removes it.
            if (loginErr.isNotEmpty()) Text(loginErr, color = Color(0xFFFF6B6B))
            // Disabled while loggingIn, so a second tap cannot start another login; the label
            // switches to 登录中... for the same span.
            Button(onLogin, Modifier.fillMaxWidth(), enabled = !loggingIn,
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.blue_accent), contentColor = Color.White)) {
                Text(if (loggingIn) "登录中..." else "登录")
            }
            TextButton(onRegister) { Text("没有账号？立即注册", color = colorResource(R.color.cyan_accent)) }
        }
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
}
