/*
 * Opens URIs in a browser custom tab, tinted with a fixed dark material colour.
 * canHandleNavigation binds to a custom-tabs provider and, when the asynchronous connection
 * arrives, stores the client and a new session in the two fields. handleUri then builds its intent
 * on that session. Calling handleUri before the connection completes still works, but with a null
 * session.
 */
package one.valdelin.sdk

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat

internal class CustomChromeTabHandler(private val context: Context): UrlHandler {

    private var customTabsClient: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null

    override fun canHandleNavigation(): Boolean {
        // A null package name means no custom-tabs provider was found, so the handler reports that
        // it cannot navigate.
        val packageName = CustomTabsClient.getPackageName(context, null) ?: return false  // No browser installed

        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                customTabsClient = client
                client?.warmup(0L) // Prepares Chrome for faster loading
                customTabsSession = customTabsClient?.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                customTabsClient = null
            }
        }
        // Returns whether binding started; the session fields are only filled later, inside
        // onCustomTabsServiceConnected.
        return CustomTabsClient.bindCustomTabsService(context, packageName, connection)
    }

    override fun handleUri(uri: Uri) {
        // Show Chrome Custom Tab
        val toolbarColor = ContextCompat.getColor(context, androidx.appcompat.R.color.primary_dark_material_dark)
        val navigationBarColor = ContextCompat.getColor(context, androidx.appcompat.R.color.primary_dark_material_dark)

        val intent = CustomTabsIntent.Builder(customTabsSession)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(toolbarColor)
                    .setSecondaryToolbarColor(toolbarColor)
                    .setNavigationBarColor(navigationBarColor)
                    .build()
            )
            .setShowTitle(true)
            .build()
        // Launch failures are logged through the crash reporter rather than thrown to the caller.
        try {
            intent.launchUrl(context, uri)
        } catch(error: Exception) {
            CrashReporterHolder.getValue(context.applicationContext).crashReporter.log("CustomChromeTabHandler: ${error.localizedMessage}")
        }
    }
}
