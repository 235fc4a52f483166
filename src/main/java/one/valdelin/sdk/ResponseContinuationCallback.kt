/*
 * Bridges a ResponseCallback to a suspended coroutine by resuming it with a string. Success and
 * error both resume normally, so the caller gets text either way. A null or empty success result
 * becomes "Empty response".
 */
package one.valdelin.sdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ResponseContinuationCallback(private val continuation: Continuation<String?>) :
    ResponseCallback {
    override fun onSuccess(result: String?) {
        try {
            if (result != null && result.isNotEmpty()) {
                continuation.resume(result)
            } else {
                continuation.resume("Empty response")
            }
        } catch (e: Exception) {
            continuation.resume(e.message ?: "Unknown error")
        }
    }

    override fun onError(errorMessage: String) {
        continuation.resume(errorMessage)
    }
}
