/*
 * Creates one ApiClient per activity instance, initialises Prefs, wires token refreshes back into
 * Prefs, then hands the client to the Compose content.
 */
package com.landavio.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.landavio.vpn.net.ApiClient

class MainActivity : ComponentActivity() {

    private val api = ApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any Prefs access, or reads return null and writes are dropped.
        Prefs.init(this)

        // Set before setContent, so api already has the hook when the UI receives it.
        api.onTokenRefreshed = {
            // persist refreshed tokens
            Prefs.token = api.token
            Prefs.refreshToken = api.refreshToken
        }

        setContent {
            LandavioApp(api)
        }
    }
}
