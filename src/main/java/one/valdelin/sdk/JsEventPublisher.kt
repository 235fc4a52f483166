/*
 * Sends SDK events to the web page by running a JSBridge.publishEvent call in the WebView on the
 * main thread, within the fragment's view lifecycle.
 */
package one.valdelin.sdk

import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class JsEventPublisher(
    private val bridge: ValdelinWebViewFragment?,
    private val webView: WebView?
) :
    StatusListener {

    private fun WebView?.evaluateScript(script: String?) {
        try {
            this?.evaluateJavascript(script, null)
        } catch (e: Exception) {
            e.message
        }
    }

    override fun deliver(event: SdkEvent, payload: String) {
        val jsCall =
            " JSBridge.publishEvent({ type: \"$event\", payload: $payload }) "
        // The event is skipped when the fragment has no view or there is no WebView. The payload
        // must already be a JavaScript expression.
        if (bridge?.view != null && webView != null) {
            bridge?.viewLifecycleOwner?.lifecycleScope?.launch(Dispatchers.Main) {
                this@JsEventPublisher.webView.evaluateScript(
                    jsCall
                )
            }
        }
    }
}
