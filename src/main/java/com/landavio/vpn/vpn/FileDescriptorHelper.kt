package com.landavio.vpn.vpn

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor

object FileDescriptorHelper {
    /** Where reflection is blocked, the descriptor with the given number comes from ParcelFileDescriptor. */
    fun fromInt(fd: Int): FileDescriptor {
        val fdObj = FileDescriptor()
        try {
            val field = FileDescriptor::class.java.getDeclaredField("fd")
            field.isAccessible = true
            field.setInt(fdObj, fd)
        } catch (_: Exception) {
            return ParcelFileDescriptor.adoptFd(fd).fileDescriptor
        }
        return fdObj
    }
}
