package one.valdelin.sdk

import android.net.Uri

/**
 * Handles URIs opened from the web content.
 */
internal interface UrlHandler {
    /**
     * Asked before handleUri to decide whether this handler takes over navigation.
     */
    fun canHandleNavigation(): Boolean
    fun handleUri(uri: Uri)
}
