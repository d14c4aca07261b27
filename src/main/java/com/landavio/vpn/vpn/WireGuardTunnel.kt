package com.landavio.vpn.vpn

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * JNA wrapper for the native tunnel library (libtunnel.so).
 */
object WireGuardTunnel {

    private var lib: TunnelLib? = null

    fun isAvailable(): Boolean = lib != null

    fun load() {
        if (lib != null) return
        // If loading fails, lib stays null and a later call retries.
        lib = try {
            Native.load("tunnel", TunnelLib::class.java)
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    /** Native fd for the WireGuard socket, or -1 if the library isn't loaded. */
    fun getWireGuardFd(): Int = lib?.getWireGuardFd() ?: -1

    /** Start the tunnel; returns -1 if the library isn't loaded. */
    fun startTunnelImpl(tunFd: Int, configJson: String): Int =
        lib?.startTunnelImpl(tunFd, configJson) ?: -1

    /**
     * Method names must match the native exports, since JNA binds them by name.
     */
    interface TunnelLib : Library {
        fun startTunnelImpl(tunFd: Int, configJson: String): Int
        fun getWireGuardFd(): Int
    }
}
