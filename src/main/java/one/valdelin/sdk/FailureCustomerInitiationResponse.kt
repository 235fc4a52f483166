package one.valdelin.sdk

/**
 * Indicates that the customer initiation failed.
 */
object FailureCustomerInitiationResponse : CustomerInitiationResponse()
