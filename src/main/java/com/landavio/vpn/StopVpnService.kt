/*
 * Sends the "disconnect" action to LandavioVpnService and returns the result of startService.
 */
package com.landavio.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.landavio.vpn.vpn.LandavioVpnService

// 停止 VPN 服务
suspend fun stopVpnService(ctx: Context): ComponentName? {
    // The result is null when no matching service is found.
    return ctx.startService(Intent(ctx, LandavioVpnService::class.java).setAction("disconnect"))
}
