/*
 * Enumerates three view states: Login, Connect and Profile.
 */
package com.landavio.vpn

enum class AppView { Login, Connect, Profile }
