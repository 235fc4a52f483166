package one.valdelin.sdk

import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import one.valdelin.sdk.ui.ValdelinActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Plays Android and the web page for one SDK screen: launches ValdelinActivity with the intent the
 * SDK started, runs the main thread, and records each script the SDK evaluates in the page.
 */
class SdkRun(intent: Intent) {
    init {
        AndroidKeyStoreStandIn.install()
    }

    val controller = Robolectric.buildActivity(ValdelinActivity::class.java, intent).setup()
    val activity: ValdelinActivity get() = controller.get()
    val scripts = mutableListOf<String>()
    private var lastSeen: String? = null

    internal val fragment: ValdelinWebViewFragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.valdelin_activity_container_layout) as? ValdelinWebViewFragment

    val webView: WebView get() = fragment!!.webView!!

    /** The object the page reaches as AndroidBridge. */
    internal val bridge: ValdelinJsBridge
        get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as ValdelinJsBridge

    val loadedUrl: String get() = shadowOf(webView).lastLoadedUrl

    /** Events published into the page so far, as "TYPE payload". */
    val events: List<String>
        get() = scripts.mapNotNull { Regex("""type: "(\w+)", payload: (.*) \}\) $""", RegexOption.DOT_MATCHES_ALL).find(it) }
            .map { it.groupValues[1] + " " + it.groupValues[2] }

    /** Runs the main thread until it is idle, recording evaluated scripts one task at a time. */
    fun drain(): SdkRun {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            fragment?.webView?.let { shadowOf(it).lastEvaluatedJavascript }?.let {
                if (it !== lastSeen) {
                    scripts += it
                    lastSeen = it
                }
            }
        }
        return this
    }

    /** Runs the main thread until [done] holds; background steps (the remote config) may take a while. */
    fun await(done: (SdkRun) -> Boolean): SdkRun {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done(this) && System.currentTimeMillis() < deadline) {
            drain()
            Thread.sleep(20)
        }
        return drain()
    }

    /** Waits until the web view is open. */
    fun awaitWebApp(): SdkRun = await { fragment?.webView != null }
}

/** A main-frame GET of [url], as the WebView hands it to its client. */
fun pageRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
