/*
 * Immutable record of a web view error: code, message, description and current URL.
 */
package one.valdelin.sdk

internal data class WebViewErrorData(
    val errorCode: Int,
    val errorMsg: String,
    val errorDesc: String,
    val currentUrl: String
)
