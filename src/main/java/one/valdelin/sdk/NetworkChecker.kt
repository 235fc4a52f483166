/*
 * Answers online status from ConnectivityManager's active network; isConnected and
 * isNetworkAvailable just call isOnline, so all three give the same answer.
 */
package one.valdelin.sdk

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network.
 */
internal object NetworkChecker {
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network (null) counts as offline.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun isConnected(context: Context): Boolean = isOnline(context)

    fun isNetworkAvailable(context: Context): Boolean = isOnline(context)
}
