/*
 * Records the device's manufacturer, model, API level and release name, read from Build when
 * constructed without arguments.
 */
package one.valdelin.sdk

import android.os.Build

data class DeviceSpecs(
    val manufacturer: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val version: Int = Build.VERSION.SDK_INT,
    val versionRelease: String = Build.VERSION.RELEASE
)
