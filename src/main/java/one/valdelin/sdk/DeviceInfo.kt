/*
 * Reads the device's Android id, returning an empty string when Settings gives null, and returns a
 * new DeviceSpecs on each call.
 */
package one.valdelin.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device's id (Settings.Secure.ANDROID_ID) and build facts.
 */
class DeviceInfo(private val context: Context) {
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getSpecs(): DeviceSpecs = DeviceSpecs()
}
