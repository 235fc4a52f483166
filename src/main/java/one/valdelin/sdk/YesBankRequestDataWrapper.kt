/*
 * Inputs for the token request; serviceName and showLoader stay mutable after construction.
 */
package one.valdelin.sdk

data class YesBankRequestDataWrapper(
    val key: String?,
    val encryptionKey: String?,
    val simSlot: String?,
    val partnerReferenceNumber: String,
    val mobileNumber: String,
    var serviceName: String,
    var showLoader: Boolean
)
