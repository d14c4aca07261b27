package com.landavio.vpn.vpn

import android.util.Log

/**
 * JNI bridge to the native tunnel library (libtunnel.so).
 */
object WireGuardBridge {
    private var loaded = false
    private var tunnelFd = -1

    /** Starts the tunnel on the given TUN fd with a JSON config. */
    external fun startTunnel(tunFd: Int, configJson: String): Int

    /**
     * Load native library. Does nothing if it is already loaded.
     */
    fun load() {
        if (loaded) return
        try {
            System.loadLibrary("tunnel")
            // Set only after loading succeeds, so a failed load is retried on the next call.
            loaded = true
        } catch (e: UnsatisfiedLinkError) {
            Log.e("LandavioWG", "Failed to load libtunnel.so", e)
        }
    }

    val isLoaded: Boolean get() = loaded

    fun stop() {
        // Only clears the stored fd; no native call is made.
        tunnelFd = -1
    }
}
