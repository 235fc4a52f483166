/*
 * Token result fields; GetTokenContract fills each one from an extra, or with an empty string when
 * it is missing.
 */
package one.valdelin.sdk

data class YesBankDeviceTokenResponse(
    val result: String,
    val statusCode: String,
    val deviceToken: String,
    val yppReferenceNumber: String
)
