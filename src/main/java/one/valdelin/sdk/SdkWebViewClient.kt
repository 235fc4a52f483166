/*
 * Drives the SDK's WebView. It reveals the view and reports a load only for pages that finished
 * cleanly or at the bridge base URL. It turns main-frame errors into WebViewErrorData for
 * errorCallback and cancels SSL errors with a toast and a log line. It sends URLs matching
 * SdkGlobals.allowedPrefixes to a lazily created custom tab. onPageStarted clears pageErrored,
 * onReceivedError sets it and onPageFinished reads it.
 */
package one.valdelin.sdk

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.net.URI
import java.util.Objects

/**
 * WebViewClient that watches page lifecycle, surfaces error events via [errorCallback],
 * and routes allowed-domain URLs through a Custom Chrome Tab.
 */
internal class SdkWebViewClient(
    private val context: Context,
    private val navigator: SdkNavigator,
    private val errorCallback: (WebViewErrorData) -> Unit,
    private val pageLoadedCallback: () -> Unit,
    private val logger: CrashReporterHolder,
) : WebViewClient() {
    // Custom tab helper class
    private val browserLauncher = lazy { CustomChromeTabHandler(context) }
    /**
     * This flag only suppresses the finish of the same load in which the error happened.
     */
    private var pageErrored = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // After an error this returns unless the finished URL starts with the bridge base URL. For
        // example, baseUrl + "home" still shows the view, but a null URL returns.
        if (pageErrored && (url == null || !url.startsWith(navigator.bridge.baseUrl))) return // if any error occurred while page loading
        pageLoadedCallback.invoke()
        view?.visibility = View.VISIBLE

        // History is cleared on a logout path or on any URL containing the base URL, so Back
        // cannot reach earlier pages from these screens.
        if (URI(url).path.contains("auth/logout")) { // path for webview when user logged out
            view?.clearHistory()
        } else if (URI(url).toString().contains(navigator.bridge.baseUrl)) { // if url contains base url or home page
            view?.clearHistory()
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // A new load starts clean, so an earlier page's error cannot hide this one.
        pageErrored = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // A failed image or script leaves the page itself loaded.
        if (request?.isForMainFrame == false) return
        pageErrored = true
        // With no error object, the code falls back to ERROR_CONNECT, which maps to "Connection
        // failed".
        val errorCode = error?.errorCode ?: WebViewClient.ERROR_CONNECT
        val currentUrl = view?.url ?: ""
        val description = error?.description?.toString() ?: ""

        // For example, ERROR_HOST_LOOKUP gives the connection hint, and an unlisted code such as
        // ERROR_AUTHENTICATION gives "Something went wrong".
        val errorMessage = when (errorCode) {
            WebViewClient.ERROR_UNKNOWN -> {
                "Unknown error"
            }
            WebViewClient.ERROR_HOST_LOOKUP -> {
                "No Internet, Please check your connection/wifi"
            }
            WebViewClient.ERROR_CONNECT -> {
                "Connection failed"
            }
            WebViewClient.ERROR_TIMEOUT -> {
                "Error: Timeout"
            }
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> {
                "Unsupported scheme"
            }
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> {
                "Failed SSL handshake"
            }
            WebViewClient.ERROR_BAD_URL -> {
                "Bad URL"
            }
            WebViewClient.ERROR_FILE -> {
                "File error"
            }
            WebViewClient.ERROR_FILE_NOT_FOUND -> {
                "File not found"
            }
            WebViewClient.ERROR_TOO_MANY_REQUESTS -> {
                "Too many requests"
            }
            else -> {
                "Something went wrong"
            }
        }
        // The raw code and WebView description travel with the message, along with the view's URL
        // or an empty string.
        val data = WebViewErrorData(errorCode = errorCode, errorMsg = errorMessage, errorDesc = description, currentUrl = currentUrl)
        data.toString()
        errorCallback.invoke(data)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        Objects.toString(error)
        // cancel() stops the load instead of proceeding past the certificate error.
        handler?.cancel()
        logger.crashReporter.logMessage("onReceivedSslError: Something went wrong, SSL Error code: $error ,SSL error while redirecting, url: ${view?.url ?: ""}")
        Toast.makeText(
            context.applicationContext,
            "Something went wrong",
            Toast.LENGTH_SHORT,
        ).show()
    }

    override fun onSafeBrowsingHit(view: WebView?, request: WebResourceRequest?, threatType: Int, response: SafeBrowsingResponse?) {
        super.onSafeBrowsingHit(view, request, threatType, response)
        Toast.makeText(
            context.applicationContext,
            "Something went wrong",
            Toast.LENGTH_SHORT,
        ).show()
        logger.crashReporter.logMessage("onSafeBrowsingHit-> threatType: $threatType  url ${view?.url ?: ""}, ")
        // backToSafety(true) leaves the flagged page and asks for a threat report.
        response?.backToSafety(true)
    }

    // Opens allow-listed URLs in a custom tab instead of the WebView
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL gets the default handling.
        val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
        // Matching is a plain startsWith on the full URL string, so stored prefixes must include
        // the scheme to match.
        if (SdkGlobals.allowedPrefixes.none { uri.toString().startsWith(it) }) {
            // Not an allowed domain, continue with Webview.
            return super.shouldOverrideUrlLoading(view, request)
        }
        // Check if custom tab is available
        if (browserLauncher.value.canHandleNavigation()) {
            uri.toString()
            browserLauncher.value.handleUri(uri)
        } else {
            // When no custom tab can open, the navigator is told Chrome is unavailable and the URL
            // is not loaded anywhere.
            SdkNavigator.sendChromeUnavailable(navigator)
            Toast.makeText(
                context.applicationContext,
                "Your default browser does not support this feature. Please use Chrome",
                Toast.LENGTH_SHORT,
            ).show()
        }

        // This is true in both branches, so an allow-listed URL never loads inside the WebView.
        return true
    }
}
