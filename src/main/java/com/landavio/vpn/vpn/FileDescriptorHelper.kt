package com.landavio.vpn.vpn

import java.io.FileDescriptor

object FileDescriptorHelper {
    /**
     * Any reflection failure is ignored, and the descriptor is then returned without the given
     * number.
     */
    fun fromInt(fd: Int): FileDescriptor {
        val fdObj = FileDescriptor()
        try {
            val field = FileDescriptor::class.java.getDeclaredField("fd")
            field.isAccessible = true
            field.setInt(fdObj, fd)
        } catch (_: Exception) {
        }
        return fdObj
    }
}
