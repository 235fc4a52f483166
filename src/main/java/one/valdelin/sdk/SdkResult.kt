/*
 * Sealed SDK outcomes: card detail copied, or a failure carrying an error message.
 */
package one.valdelin.sdk

sealed class SdkResult {
    object CardDetailCopied : SdkResult()
    data class Failure(val error: String) : SdkResult()
}
