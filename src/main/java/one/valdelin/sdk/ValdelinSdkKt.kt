@file:JvmName("ValdelinSdkKt")

package one.valdelin.sdk

import android.content.Context

/**
 * Logs the user out of the SDK.
 */
fun valdelinSdkLogout(context: Context) {
    // Logout only clears the session; the partner config and other stored prefs stay.
    val pref = ServiceLocator.factory.getInstance(context.applicationContext)
    pref.clearSession()
}

fun getValdelinSdkVersion(): String = "1.2.1"
