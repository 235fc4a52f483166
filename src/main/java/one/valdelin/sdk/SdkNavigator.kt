/*
 * Sends SDK outcomes to the web app as JSBridge events. Payloads are turned into JSON with Gson
 * and delivered through one JsEventPublisher that is created lazily on first use.
 */
package one.valdelin.sdk

import android.webkit.WebView
import com.google.gson.Gson

internal class SdkNavigator(
    val bridge: ValdelinWebViewFragment,
    private val webView: WebView,
) {

    private val publisherLazy = lazy { JsEventPublisher(bridge, webView) }
    val publisher by publisherLazy

    /**
     * serializeNulls keeps null fields in the JSON, so the token-error payload still lists its two
     * null fields.
     */
    var gson: Gson = Gson().newBuilder().serializeNulls().create()

    fun sendTokenError(error: YesBankErrorResponse) {
        val payload = error.let {
            val action = "ERROR"
            val statusCode = it.statusCode
            val errorMessage = it.errorMsg
            JsResponseYesBankDeviceToken(action, statusCode, null, null, false, errorMessage)
        }
        val json = gson.toJson(payload)
        publisher.deliver(SdkEvent.YES_BANK_TOKEN_GENERATION_FAILED, json)
    }

    fun sendPermissionResult(result: PermissionResult) {
        // The enum name becomes a JSON string, for example "DENIED" with its quotes.
        publisher.deliver(SdkEvent.PERMISSION_REQUEST_RESULT, gson.toJson(result.name))
    }

    fun requestCustomerAuth() {
        // This payload is a JavaScript object literal, not strict JSON.
        publisher.deliver(SdkEvent.LOAD_URL, "{ url: \"/auth/customerInitiate\" } ")
    }

    companion object {
        /**
         * Tells the web app that no browser could open the link.
         */
        fun sendChromeUnavailable(navigator: SdkNavigator) {
            navigator.publisher.deliver(SdkEvent.CHROME_NOT_AVAILABLE, "{}")
        }
    }
}
