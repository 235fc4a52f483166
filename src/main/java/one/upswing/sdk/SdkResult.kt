package one.upswing.sdk

sealed class SdkResult {
    object CardDetailCopied : SdkResult()
    data class Failure(val error: String) : SdkResult()
}
