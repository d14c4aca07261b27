/*
 * Holds profile fields; only email is required, the rest have placeholder defaults.
 */
package com.landavio.vpn

data class ProfileData(
    val email: String,
    val name: String? = null,
    val vip: String = "普通用户",
    val expiry: String = "--",
    val inviteCode: String = "--",
    val inviteLink: String = "--"
)
