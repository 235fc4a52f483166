package one.valdelin.sdk

import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import one.valdelin.sdk.ui.ValdelinActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Plays Android and the web page for one SDK screen: launches ValdelinActivity with the intent the
 * SDK started, runs the main thread, and records each script the SDK evaluates in the page.
 */
class SdkRun(intent: Intent) {
    init {
        // This init block runs before the controller below is built, so the key store is in place
        // before the activity starts.
        AndroidKeyStoreStandIn.install()
    }

    val controller = Robolectric.buildActivity(ValdelinActivity::class.java, intent).setup()
    val activity: ValdelinActivity get() = controller.get()

    internal val fragment: ValdelinWebViewFragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.valdelin_activity_container_layout) as? ValdelinWebViewFragment

    val webView: WebView get() = fragment!!.webView!!

    /** The object the page reaches as AndroidBridge. */
    internal val bridge: ValdelinJsBridge
        get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as ValdelinJsBridge

    val loadedUrl: String get() = shadowOf(webView).lastLoadedUrl

    /** Every script the SDK has evaluated in the page, in order. */
    val scripts: List<String> get() = fragment?.webView?.let { Shadow.extract<RecordingWebViewShadow>(it).scripts }.orEmpty()

    /** Events published into the page so far, as "TYPE payload". */
    val events: List<String>
        get() = scripts.mapNotNull { Regex("""type: "(\w+)", payload: (.*) \}\) $""", RegexOption.DOT_MATCHES_ALL).find(it) }
            .map { it.groupValues[1] + " " + it.groupValues[2] }

    /** Runs the main thread until it is idle. */
    fun drain(): SdkRun {
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** Runs the main thread until [done] holds; background steps (the remote config) may take a while. */
    fun await(done: (SdkRun) -> Boolean): SdkRun {
        // After 30 seconds it stops waiting without failing; the caller's asserts then report what
        // is missing.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done(this) && System.currentTimeMillis() < deadline) {
            drain()
            // Sleeping lets background threads make progress between drains.
            Thread.sleep(20)
        }
        return drain()
    }

    /** Waits until the web view is open. */
    fun awaitWebApp(): SdkRun = await { fragment?.webView != null }
}

/**
 * Robolectric's WebView shadow, keeping every script evaluated in the page rather than only the
 * last, so scripts that ran while the activity was being set up are seen too. Registered in
 * robolectric.properties.
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the base shadow still keeps the last script too.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** A GET of [url], of the page itself unless [mainFrame] is false, as the WebView hands it to its client. */
fun pageRequest(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    // The request counts as made by a user gesture and not as a redirect.
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
