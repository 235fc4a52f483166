/*
 * Holds the result and status code from an outward SMS reply.
 */
package one.valdelin.sdk

data class YesBankSendOutwardSMSResponse(
    val result: String,
    val statusCode: String
)
