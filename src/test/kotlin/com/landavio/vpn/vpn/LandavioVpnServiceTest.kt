/*
 * Checks that the VPN service stops itself when started to connect with a config that has only an
 * address and no interface gets established.
 */
package com.landavio.vpn.vpn

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandavioVpnServiceTest {
    @Test fun stopsWhenNoInterfaceIsEstablished() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), LandavioVpnService::class.java)
            .setAction("connect").putExtra("wg_config", "Address = 10.8.1.2/32")
        // Runs create and then onStartCommand with start id 1, as the system would.
        val service = Robolectric.buildService(LandavioVpnService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
