package one.valdelin.sdk

/**
 * SDK-wide static state. Holds the URL-domain prefix allowlist used by
 * [SdkWebViewClient.shouldOverrideUrlLoading] to decide whether a URL should
 * open inside the WebView or in a Custom Chrome Tab.
 */
object SdkGlobals {
    /**
     * Mutable and unsynchronised; the list is read on each URL navigation.
     */
    var allowedPrefixes: ArrayList<String> = ArrayList()
}
