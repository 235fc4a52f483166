package one.valdelin.sdk.ui.util

/**
 * What a partner deep link asks for: the action (e.g. "webview") and the web app route to open.
 */
data class ValdelinDeeplinkData(val action: String, val webRoute: String)
