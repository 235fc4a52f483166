/*
 * Receives either the body or the error message of a finished HTTP request.
 */
package one.valdelin.sdk

interface ResponseCallback {
    fun onSuccess(response: String?)
    fun onError(message: String)
}
